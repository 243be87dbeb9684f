/*
 * Gives view attributes a typed getView, which returns the host.
 */
package minezo.binding;

import android.view.View;

public abstract class ViewAttribute<V extends View, T> extends Attribute<V, T> {
	public ViewAttribute(Class<T> type, V view, String name) {
		super(type, view, name);
	}

	public V getView() {
		return getHost();
	}
}
