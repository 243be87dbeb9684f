/*
 * Fans each tab callback out to every listener in the inherited listeners collection, in iteration
 * order, so several listeners can share one tab.
 */
package minezo.binding.v30.actionbar;

import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;

import minezo.binding.MulticastListener;

public class TabListenerMulticast
	extends MulticastListener<Tab, TabListener>
	implements TabListener{

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		for(TabListener l : listeners)
			l.onTabReselected(tab, ft);
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		for(TabListener l : listeners)
			l.onTabSelected(tab, ft);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		for(TabListener l : listeners)
			l.onTabUnselected(tab, ft);
	}

	@Override
	public void registerToHost(Tab host) {
		// A tab holds one listener, so this multicast is installed in that slot in place of any
		// single listener.
		host.setTabListener(this);
	}
}
