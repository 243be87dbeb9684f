/*
 * Returns the attribute for a layout name, or null to fall back to ViewAttributes.
 */
package minezo.binding;

import android.view.View;

/**
 * A view with attributes of its own. The Binder asks it first, and uses its built-in attributes
 * when this returns null.
 */
public interface IBindableView<T extends View> {
	ViewAttribute<? extends View, ?> createViewAttribute(String attributeId);
}
