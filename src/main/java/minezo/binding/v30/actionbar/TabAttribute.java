/*
 * Base class for bound attributes whose host is an ActionBar tab, passing value type, tab and
 * attribute name on.
 */
package minezo.binding.v30.actionbar;

import android.app.ActionBar.Tab;

import minezo.binding.Attribute;

public abstract class TabAttribute<T>
	extends Attribute<Tab, T>{

	public TabAttribute(Class<T> type, Tab view, String attributeName) {
		super(type, view, attributeName);
	}

}
