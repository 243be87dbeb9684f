/*
 * Robolectric tests of the binding layer on a started `EvaClockHDActivity` and its first
 * `RGBColorPicker`. `bind` feeds one (view, attribute, value) triple through `Binder.bindView` as
 * inflation would. The tests check a tab-selection command beside multicast tab listeners, a bound
 * click command that runs alongside the picker's own click, and that a name missing on either side
 * fails, naming the offending attribute.
 */
package minezo.binding;

import static com.minezo.evaClock.SettingsTest.find;
import static com.minezo.evaClock.SettingsTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.View;

import com.minezo.evaClock.EvaClockHDActivity;
import com.minezo.evaClock.RGBColorPicker;
import com.minezo.evaClock.RGBColorPickerDialog;

import java.util.ArrayList;
import java.util.List;

import minezo.binding.listeners.OnClickListenerMulticast;
import minezo.binding.v30.actionbar.OnSelectedAttribute;
import minezo.binding.v30.actionbar.TabListenerMulticast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {
	final EvaClockHDActivity activity = start();
	final View picker = find(activity.findViewById(android.R.id.content), RGBColorPicker.class).get(0);

	View bind(String name, String value) {
		// Builds the result inflation would produce for a single attribute on the picker, with the
		// activity as both context and model.
		Binder.InflateResult r = new Binder.InflateResult();
		r.attributes.add(new Object[]{picker, name, value});
		return Binder.bindView(activity, r, activity);
	}

	@Test
	public void tabSelectionRunsItsCommandAndMulticastForwardsToEveryListener() {
		ActionBar bar = activity.getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		final List<String> log = new ArrayList<>();
		final Tab a = bar.newTab().setText("a"), b = bar.newTab().setText("b");
		// The command gets the selected tab as its first argument, which the log records as
		// "cmdtrue".
		new OnSelectedAttribute(a).set((Command) (v, args) -> log.add("cmd" + (args[0] == a)));
		for (final String n : new String[]{"1", "2"})
			Binder.getMulticastListenerForView(b, TabListenerMulticast.class).register(new TabListener() {
				public void onTabSelected(Tab t, FragmentTransaction ft) {
					log.add("sel" + n + (t == b));
				}

				public void onTabUnselected(Tab t, FragmentTransaction ft) {
					log.add("unsel" + n);
				}

				public void onTabReselected(Tab t, FragmentTransaction ft) {
					log.add("re" + n);
				}
			});
		// Adding the first tab selects it and runs the command once. Selecting `b` then notifies
		// both listeners, selecting it again reselects, and selecting `a` unselects `b` before
		// running the command a second time.
		bar.addTab(a);
		bar.addTab(b);
		bar.selectTab(b);
		bar.selectTab(b);
		bar.selectTab(a);
		assertEquals(List.of("cmdtrue", "sel1true", "sel2true", "re1", "re2", "unsel1", "unsel2", "cmdtrue"), log);
	}

	@Test
	public void boundClickCommandRunsBesideThePickersOwnClick() {
		OnClickListenerMulticast multicast = Binder.getMulticastListenerForView(picker, OnClickListenerMulticast.class);
		bind("onClick", "Feedback");
		// Binding `onClick` reuses the multicast already on the picker instead of replacing it, so
		// the picker's own listener still runs.
		assertSame(multicast, Binder.getMulticastListenerForView(picker, OnClickListenerMulticast.class));
		picker.performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(ShadowDialog.getLatestDialog() instanceof RGBColorPickerDialog);
	}

	@Test
	public void bindingANameTheModelOrTheViewLacksFails() {
		// The first pair names a property the model lacks and the second an attribute the view
		// lacks; each message must quote `name="value"`.
		for (String[] a : new String[][]{{"color", "Hilight"}, {"colour", "Highlight"}})
			try {
				bind(a[0], a[1]);
				fail(a[0]);
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains(a[0] + "=\"" + a[1]));
			}
	}
}
