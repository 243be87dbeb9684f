/*
 * Tests the settings screen end to end under Robolectric. Each test seeds the app's shared
 * preferences and the package manager's launcher apps, then starts the activity as the launcher
 * would. It then checks what the bound views show, drives them like a user, and reads back what
 * Apply writes, broadcasts and toasts. Helpers find views by class or text and read colours from
 * ColorDrawable backgrounds.
 */
package com.minezo.evaClock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences pref = app.getSharedPreferences("EvaClock", 0);
	/**
	 * The theme's default base colour, which Reset gives Base and Border and which an untouched
	 * Base picker keeps.
	 */
	final int base = ThemeManager.getInstance(app).getDefaultBase();

	public static EvaClockHDActivity start() {
		return Robolectric.buildActivity(EvaClockHDActivity.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> List<T> find(View v, Class<T> c) {
		// Depth first, parent before children and the root included, so list indices follow layout
		// order.
		List<T> out = new ArrayList<>();
		if (c.isInstance(v))
			out.add((T) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(find(((ViewGroup) v).getChildAt(i), c));
		return out;
	}

	static void click(View root, String text) {
		ArrayList<View> out = new ArrayList<>();
		root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first match; if nothing matches, get throws IndexOutOfBoundsException.
		out.get(0).performClick();
	}

	static int colour(View v) {
		// Throws ClassCastException unless the background is a ColorDrawable.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	static TextView seconds(SeekBar slider) {
		// Assumes the seconds label is the slider's sibling at index 1.
		return (TextView) ((ViewGroup) slider.getParent()).getChildAt(1);
	}

	void addApp(String pkg, String label) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		// The activity name becomes pkg.Main, which Apply saves as Launch_Name.
		ri.activityInfo.name = pkg + ".Main";
		ri.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
	}

	@Test
	public void settingsScreenShowsSavedSettingsAndApplySavesThem() {
		addApp("z.app", "Zeta");
		addApp("b.app", "Beta");
		addApp("a.app", "Alpha");
		// Stored before start, so the screen has to load them.
		pref.edit().putInt("Highlight", Color.WHITE).putInt("Base", Color.BLUE).putInt("Border", Color.GREEN)
			.putInt("keepalive", 60000).putBoolean("clockmode24", false).putString("Launch_Package", "b.app").commit();
		EvaClockHDActivity a = start();
		View root = a.findViewById(android.R.id.content);
		// The pickers are expected in the order Highlight, Base, Border.
		List<RGBColorPicker> pickers = find(root, RGBColorPicker.class);
		assertEquals(Color.WHITE, colour(pickers.get(0)));
		assertEquals(Color.BLUE, colour(pickers.get(1)));
		assertEquals(Color.GREEN, colour(pickers.get(2)));
		SeekBar slider = find(root, SeekBar.class).get(0);
		assertEquals(500, slider.getProgress());
		assertEquals("60", seconds(slider).getText().toString());
		assertFalse(find(root, CheckBox.class).get(0).isChecked());
		Spinner spinner = find(root, Spinner.class).get(0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			names.add(((EvaClockHDActivity.App) spinner.getItemAtPosition(i)).Name.get());
		// Apps are listed by name, with the Clock Widget entry among them, so Beta, the saved
		// Launch_Package, sits at position 1.
		assertEquals(List.of("Alpha", "Beta", "Clock Widget", "Zeta"), names);
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals("Beta", ((TextView) spinner.getSelectedView()).getText().toString());

		// Cleared, so getAll shows only what Apply writes.
		pref.edit().clear().commit();
		click(root, "Apply");
		assertEquals(Map.of("Highlight", Color.WHITE, "Base", Color.BLUE, "Border", Color.GREEN, "keepalive", 60000,
			"clockmode24", false, "Launch_Name", "b.app.Main", "Launch_Package", "b.app"), pref.getAll());
		// The first broadcast must be the widgets' reload action.
		assertEquals(LargeWidgetProvider.Intent_Reload, shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("Settings applied", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void resetPutsBackDefaultColoursAndFeedbackOpensTheLink() {
		pref.edit().putInt("Highlight", Color.WHITE).putInt("Base", Color.BLACK).commit();
		EvaClockHDActivity a = start();
		View root = a.findViewById(android.R.id.content);
		List<RGBColorPicker> pickers = find(root, RGBColorPicker.class);
		// Each picker's text contrasts with its colour: black on the white Highlight, white on the
		// black Base.
		assertEquals(Color.BLACK, pickers.get(0).getCurrentTextColor());
		assertEquals(Color.WHITE, pickers.get(1).getCurrentTextColor());
		click(root, "Reset");
		// Reset sets Highlight to red and Base and Border to the default base, and the text
		// colours follow.
		assertEquals(Color.RED, colour(pickers.get(0)));
		assertEquals(base, colour(pickers.get(1)));
		assertEquals(base, colour(pickers.get(2)));
		assertEquals(Color.WHITE, pickers.get(0).getCurrentTextColor());
		assertEquals(Color.BLACK, pickers.get(1).getCurrentTextColor());

		click(root, "Feedback");
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// Feedback opens the feedback_link string with ACTION_VIEW.
		assertEquals(a.getString(R.string.feedback_link), started.getDataString());
	}

	@Test
	public void userEditsReachTheModelAndModelChangesShowOnTheScreen() {
		addApp("z.app", "Zeta");
		EvaClockHDActivity a = start();
		View root = a.findViewById(android.R.id.content);
		SeekBar slider = find(root, SeekBar.class).get(0);
		// Model to view: setting KeepAlive to 120 moves the slider to 693 and the label to 120.
		a.KeepAlive.set(120);
		assertEquals(693, slider.getProgress());
		assertEquals("120", seconds(slider).getText().toString());
		// View to model: progress 1000 reads back as 360 seconds, which Apply saves as 360000.
		slider.setProgress(1000);
		assertEquals("360", seconds(slider).getText().toString());
		// Turns clockmode24 on from its default of false.
		find(root, CheckBox.class).get(0).performClick();
		// With only Zeta added, the list is Clock Widget then Zeta, so position 1 picks z.app.
		find(root, Spinner.class).get(0).setSelection(1);
		// Runs queued main-thread work, such as a posted selection callback, before Apply.
		shadowOf(Looper.getMainLooper()).idle();

		click(root, "Apply");
		assertEquals(360000, pref.getInt("keepalive", 0));
		assertTrue(pref.getBoolean("clockmode24", false));
		assertEquals("z.app", pref.getString("Launch_Package", null));
	}

	@Test
	public void colourButtonOpensPickerAndSelectSetsTheColour() throws Exception {
		pref.edit().putInt("Highlight", 0x80336699).commit();
		EvaClockHDActivity a = start();
		View root = a.findViewById(android.R.id.content);
		RGBColorPicker picker = find(root, RGBColorPicker.class).get(0);
		picker.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Highlight", shadowOf(d).getTitle().toString());
		View dv = d.getWindow().getDecorView();
		List<SeekBar> bars = find(dv, SeekBar.class);
		// 0x80336699 splits into red 0x33, green 0x66, blue 0x99 and alpha 0x80, one bar each in
		// that order.
		int[] rgba = {0x33, 0x66, 0x99, 0x80};
		for (int i = 0; i < 4; i++) {
			assertEquals(255, bars.get(i).getMax());
			assertEquals(rgba[i], bars.get(i).getProgress());
		}
		bars.get(0).setProgress(255);
		// Red at 255 gives 0x80FF6699, shown by the row's child at index 4.
		assertEquals(0x80FF6699, colour(((ViewGroup) bars.get(0).getParent()).getChildAt(4)));
		Drawable strip = bars.get(1).getBackground();
		Field end = strip.getClass().getDeclaredField("mEnd");
		end.setAccessible(true);
		// The green bar's strip ends at the current colour with green at 255, 0x80FFFF99, read
		// from its private mEnd field.
		assertEquals(0x80FFFF99, end.getInt(strip));

		click(dv, "Select");
		assertFalse(d.isShowing());
		// Select closes the dialog and passes the colour to the picker, and on to the model that
		// Apply saves.
		assertEquals(0x80FF6699, colour(picker));
		click(root, "Apply");
		assertEquals(0x80FF6699, pref.getInt("Highlight", 0));
	}

	@Test
	public void cancelInThePickerChangesNothing() {
		EvaClockHDActivity a = start();
		RGBColorPicker picker = find(a.findViewById(android.R.id.content), RGBColorPicker.class).get(1);
		picker.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		View dv = d.getWindow().getDecorView();
		// Red is moved to 0, so that Cancel has a change to discard.
		find(dv, SeekBar.class).get(0).setProgress(0);
		click(dv, "Cancel");
		assertFalse(d.isShowing());
		assertEquals(base, colour(picker));
		// Neither the picker nor the model's Base field has changed.
		assertEquals(base, (int) a.Base.get());
	}
}
