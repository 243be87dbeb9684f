/*
 * Binds an ActionBar tab's selection to a command by making the attribute the tab's listener;
 * reselect and unselect events are ignored.
 */
package minezo.binding.v30.actionbar;

import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;

import minezo.binding.Command;
import minezo.binding.EventAttribute;

public class OnSelectedAttribute extends EventAttribute<Tab>
	implements TabListener{

	public OnSelectedAttribute(Tab view) {
		super(view, "onSelected");
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// When no command is bound, selection does nothing; otherwise the command receives the tab
		// and transaction.
		Command cmd = get();
		if (cmd!=null)
			cmd.Invoke(null, tab, ft);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {}

	@Override
	protected void registerToListener(Tab host) {
		host.setTabListener(this);
	}

}
