/*
 * Robolectric tests drive the large and mini clock widgets from creation to display and check the
 * outcome in several places: the image each view was given, pixel colours of the composed PNGs in
 * the files directory, preferences, scheduled alarms and started activities or services. `place`
 * creates a widget, starts `EvaClockService` by hand and waits through the preparation progress
 * bar until the clock layout shows. The `Host` shadow sends provider-wide updates to every widget
 * id. `EvaClockService`, the renderers, `State` and the providers keep static fields, so `reset`
 * clears them after each test to keep threads and instances from leaking into the next test.
 * `setUp` runs AsyncTasks inline and moves the default time zone so the local hour is 21.
 */
package com.minezo.evaClock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.*;
import com.minezo.evaClock.original.*;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {
	// As the system does, updateAppWidget(ComponentName, ...) updates every widget of the provider.
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Delegating to the per-id overload makes each widget's view, as read back through
			// `getViewFor`, receive the provider-wide update.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * The order matches the six characters `clock` builds (hours, minutes, seconds), so `shown(id,
	 * DIGITS)` lines up with it.
	 */
	static final int[] DIGITS = {R.id.digit_hour1, R.id.digit_hour2, R.id.digit_minute1, R.id.digit_minute2, R.id.digit_second1, R.id.digit_second2};
	/**
	 * `ORANGE` is the default base and border colour written on first start. `HL`, `BASE` and
	 * `BORDER` are distinct colours the tests save, so a tint check can tell recomposed images
	 * from the defaults.
	 */
	static final int ORANGE = 0xfffb9b11, HL = 0xff00ff00, BASE = 0xff0000ff, BORDER = 0xffffff00;
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Saved so `reset` can restore the default zone after `at` has moved it.
	 */
	final TimeZone zone = TimeZone.getDefault();
	/**
	 * One service instance is shared by every `place` call in a test; the first call creates it
	 * from its own start intent.
	 */
	EvaClockService service;

	@Before
	public void setUp() {
		// AsyncTasks run synchronously on the posting thread, so their work is done before the
		// looper is checked.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// At 21 the 12-hour and 24-hour hours differ ("09" against "21"), which
		// `hoursAreTwelveHourUnlessClockmode24` relies on.
		at(21);
	}

	@After
	public void reset() throws Exception {
		// The tick thread is interrupted and joined so it can't keep redrawing widgets during the
		// next test.
		Thread t = ReflectionHelpers.getStaticField(EvaClockService.class, "tickThread");
		if (t != null) {
			t.interrupt();
			t.join();
		}
		ReflectionHelpers.setStaticField(EvaClockService.class, "tickThread", null);
		ReflectionHelpers.setStaticField(EvaClockService.class, "listeners", new ArrayList<>());
		// Nulling the static instances makes the next use build them again, as a new process
		// would.
		for (Class<?> c : new Class<?>[] {OriginalClockRenderer.class, MiniClockRenderer.class, State.class})
			ReflectionHelpers.setStaticField(c, "instance", null);
		ReflectionHelpers.setStaticField(LargeWidgetProvider.class, "alarm", null);
		ReflectionHelpers.setStaticField(MiniWidgetProvider.class, "alarm", null);
		TimeZone.setDefault(zone);
	}

	@Test
	public void firstStartWritesTheDefaultsOnce() throws Exception {
		// The defaults are already written before the test body runs. Calling `onCreate` again
		// below must keep the edited values, with `init_ver` 2 marking the defaults as done.
		SharedPreferences p = prefs();
		assertTrue(p.getBoolean("Button1", false));
		assertEquals(Color.RED, p.getInt("Highlight", 0));
		assertEquals(ORANGE, p.getInt("Base", 0));
		assertEquals(ORANGE, p.getInt("Border", 0));
		assertEquals(2, p.getInt("init_ver", 0));
		// `getActivityInfo` throws `NameNotFoundException` when the saved launch component is not
		// a known activity, which fails the test.
		app.getPackageManager().getActivityInfo(new ComponentName(p.getString("Launch_Package", ""), p.getString("Launch_Name", "")), 0);
		p.edit().putInt("Highlight", HL).putBoolean("Button1", false).commit();
		app.onCreate();
		assertEquals(HL, p.getInt("Highlight", 0));
		assertFalse(p.getBoolean("Button1", true));
	}

	@Test
	public void largeWidgetPreparesThenShowsTheClock() throws Exception {
		int id = place(LargeWidgetProvider.class, R.layout.widget);
		assertClock(id, "", "hh");
		// One image name per view, in argument order. The button views are numbered from 1 while
		// the prefs keys count from 0, so the default `Button1` lights `button2`.
		assertEquals("original_background.png largeColon smallColon internal_on buttons_off_0 buttons_on_1 buttons_off_2 buttons_off_3",
				shown(id, R.id.background, R.id.digit_colon1, R.id.digit_colon2, R.id.power_supply, R.id.button1, R.id.button2, R.id.button3, R.id.button4));
		assertTints("", "original_background.png", Color.RED, ORANGE, ORANGE);
		// The unlit button image keeps a fixed grey at this pixel instead of taking a tint.
		assertTint(0xff323232, "buttons_off_1", 50, 20);
	}

	@Test
	public void miniWidgetPreparesThenShowsTheClock() throws Exception {
		int id = place(MiniWidgetProvider.class, R.layout.widget_mini);
		assertClock(id, "mini_", "hh");
		assertEquals("mini_background.png mini_largeColon mini_smallColon mini_internal_on",
				shown(id, R.id.background, R.id.digit_colon1, R.id.digit_colon2, R.id.power_supply));
		assertTints("mini_", "mini_background.png", Color.RED, ORANGE, ORANGE);
	}

	@Test
	public void hoursAreTwelveHourUnlessClockmode24() throws Exception {
		// At noon `hh` and `HH` both give "12", so the first check holds either way. The second
		// check, at 21 with 24-hour mode on, tells "21" from "09".
		at(12);
		int id = place(LargeWidgetProvider.class, R.layout.widget);
		assertClock(id, "", "hh");
		prefs().edit().putBoolean(EvaClockHDApplication.PREF_CLOCKMODE24, true).commit();
		at(21);
		assertClock(id, "", "HH");
	}

	@Test
	public void ticksRedrawTheSecondsUntilTheLastListenerLeaves() throws Exception {
		int large = place(LargeWidgetProvider.class, R.layout.widget), mini = place(MiniWidgetProvider.class, R.layout.widget_mini);
		// Both widgets listen. Disabling the large one must leave the mini still ticking, and
		// disabling the last one must end the thread within two seconds and stop the service.
		assertTicks(large);
		widgets.getAppWidgetProviderFor(large).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTicks(mini);
		Thread t = ReflectionHelpers.getStaticField(EvaClockService.class, "tickThread");
		widgets.getAppWidgetProviderFor(mini).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		t.join(2000);
		assertFalse(t.isAlive());
		assertEquals(new ComponentName(app, EvaClockService.class), shadowOf(app).getNextStoppedService().getComponent());
	}

	@Test
	public void theServiceRunsOneTickThreadOnlyWhileListened() throws Exception {
		EvaClockService s = Robolectric.buildService(EvaClockService.class).create().get();
		// With no widget the service asks not to be restarted and starts no thread. Once a widget
		// exists it is sticky, and a further start keeps the same thread.
		assertEquals(Service.START_NOT_STICKY, s.onStartCommand(null, 0, 1));
		assertNull(ReflectionHelpers.getStaticField(EvaClockService.class, "tickThread"));
		widgets.createWidget(LargeWidgetProvider.class, R.layout.widget);
		assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 2));
		Thread t = ReflectionHelpers.getStaticField(EvaClockService.class, "tickThread");
		assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 3));
		assertSame(t, ReflectionHelpers.getStaticField(EvaClockService.class, "tickThread"));
	}

	@Test
	public void buttonsSelectOrOpenSettingsAndTheBackgroundOpensTheSavedApp() throws Exception {
		ComponentName saved = new ComponentName("org.example", "org.example.Main");
		prefs().edit().putString("Launch_Package", saved.getPackageName()).putString("Launch_Name", saved.getClassName()).commit();
		int large = place(LargeWidgetProvider.class, R.layout.widget), mini = place(MiniWidgetProvider.class, R.layout.widget_mini);
		click(large, R.id.button3);
		for (int i = 0; i < 4; i++)
			assertEquals("Button" + i, i == 2, prefs().getBoolean("Button" + i, i != 2));
		assertEquals("buttons_off_1 buttons_on_2", shown(large, R.id.button2, R.id.button3));
		// `button4` opens `EvaClockHDActivity` instead of selecting a button, while the background
		// of either widget launches the saved component.
		assertEquals(new ComponentName(app, EvaClockHDActivity.class), click(large, R.id.button4));
		assertEquals(saved, click(large, R.id.background));
		assertEquals(saved, click(mini, R.id.background));
	}

	@Test
	public void keepAliveAlarmsRearmThemselves() throws Exception {
		prefs().edit().putInt(EvaClockHDApplication.PREF_KEEPALIVE, 5000).commit();
		widgets.createWidget(LargeWidgetProvider.class, R.layout.widget);
		widgets.createWidget(MiniWidgetProvider.class, R.layout.widget_mini);
		List<ScheduledAlarm> alarms = assertAlarms(5000);
		prefs().edit().putInt(EvaClockHDApplication.PREF_KEEPALIVE, 9000).commit();
		// Cleared so the later check only sees a service start caused by the fired alarms.
		shadowOf(app).clearStartedServices();
		// Each fired alarm must schedule a fresh one using the keep-alive value read at that
		// moment, 9000 ms instead of 5000.
		for (ScheduledAlarm a : alarms)
			a.operation.send();
		idle();
		assertAlarms(9000);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void reloadComposesTheImagesAgainInTheNewColours() throws Exception {
		int large = place(LargeWidgetProvider.class, R.layout.widget), mini = place(MiniWidgetProvider.class, R.layout.widget_mini);
		prefs().edit().putInt("Highlight", HL).putInt("Base", BASE).putInt("Border", BORDER).commit();
		reset(); // as in a new process, which prepares again and reuses the saved images
		app.sendBroadcast(new Intent(LargeWidgetProvider.Intent_FullRedraw));
		idle();
		// A full redraw alone reuses the images saved with the old colours. Only `Intent_Reload`
		// composes them again in the saved colours.
		assertTints("", "original_background.png", Color.RED, ORANGE, ORANGE);
		app.sendBroadcast(new Intent(LargeWidgetProvider.Intent_Reload));
		idle();
		assertTints("", "original_background.png", HL, BASE, BORDER);
		assertTints("mini_", "mini_background.png", HL, BASE, BORDER);
		// `VISIBLE` is 0, so the OR is `VISIBLE` only when both layouts are visible.
		assertEquals(View.VISIBLE, vis(large, R.id.clock_layout) | vis(mini, R.id.clock_layout));
	}

	@Test
	public void thePowerIconFollowsTheCharger() throws Exception {
		int large = place(LargeWidgetProvider.class, R.layout.widget), mini = place(MiniWidgetProvider.class, R.layout.widget_mini);
		assertEquals("external_on mini_external_on", power(BatteryManager.BATTERY_PLUGGED_USB, large, mini));
		assertEquals("internal_on mini_internal_on", power(0, large, mini));
	}

	/**
	 * Sends a battery broadcast with the given plugged value and returns the power icon of both
	 * widgets. USB shows the external icon and 0 shows the internal one.
	 */
	String power(int plugged, int large, int mini) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		idle();
		return shown(large, R.id.power_supply) + " " + shown(mini, R.id.power_supply);
	}

	int place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
		int id = widgets.createWidget(provider, layout);
		// Creating the widget makes its provider request a service start; that intent is replayed
		// here because Robolectric does not run the service by itself.
		Intent start = shadowOf(app).getNextStartedService();
		if (service == null)
			service = Robolectric.buildService(EvaClockService.class, start).create().get();
		// The widget id serves as the start id.
		service.onStartCommand(start, 0, id);
		// The clock hides while images are prepared; the bar must then stand at 100 of 100, since
		// the AsyncTasks ran inline.
		until(() -> vis(id, R.id.clock_layout) == View.INVISIBLE);
		ProgressBar bar = widgets.getViewFor(id).findViewById(R.id.progress_preparing);
		assertEquals(View.VISIBLE, vis(id, R.id.preparation_layout));
		assertEquals(100, bar.getMax());
		assertEquals(100, bar.getProgress());
		until(() -> vis(id, R.id.clock_layout) == View.VISIBLE);
		assertEquals(View.INVISIBLE, vis(id, R.id.preparation_layout));
		return id;
	}

	void assertClock(int id, String prefix, String hours) {
		// Expected text is taken before and after the redraw and either is accepted, so a second
		// rolling over in between does not fail the check.
		String before = clock(prefix, hours);
		app.sendBroadcast(new Intent(LargeWidgetProvider.Intent_FullRedraw));
		idle();
		String shown = shown(id, DIGITS);
		assertTrue(shown, shown.equals(before) || shown.equals(clock(prefix, hours)));
	}

	static String clock(String prefix, String hours) {
		// For example, 21:05:37 with `hh` formats to "090537", giving "largeDigit_0 largeDigit_9
		// largeDigit_0 largeDigit_5 smallDigit_3 smallDigit_7" with an empty prefix.
		String t = new SimpleDateFormat(hours + "mmss", Locale.ROOT).format(new Date()), r = "";
		for (int i = 0; i < 6; i++)
			r += " " + prefix + (i < 4 ? "largeDigit_" : "smallDigit_") + t.charAt(i);
		return r.trim();
	}

	void assertTicks(int id) throws Exception {
		String s = shown(id, R.id.digit_second2);
		// Waiting for the last seconds digit to change without any broadcast shows the tick thread
		// is redrawing.
		until(() -> !s.equals(shown(id, R.id.digit_second2)));
		long t = new Date().getTime() / 1000;
		String now = shown(id, R.id.digit_second2);
		// Accepts the last digit of the current or previous second. For t = 1234 it accepts _4 or
		// _3; for t = 1230 it accepts _0 or _9.
		assertTrue(now, now.endsWith("_" + t % 10) || now.endsWith("_" + (t - 1) % 10));
	}

	List<ScheduledAlarm> assertAlarms(long ms) {
		List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms());
		Set<String> actions = new HashSet<>();
		for (ScheduledAlarm a : alarms) {
			assertEquals(AlarmManager.RTC, a.type);
			// The trigger must lie within 1000 ms of the keep-alive delay from now.
			assertEquals(ms, a.triggerAtTime - System.currentTimeMillis(), 1000.0);
			actions.add(shadowOf(a.operation).getSavedIntent().getAction());
		}
		assertEquals(2, alarms.size());
		assertEquals(Set.of(LargeWidgetProvider.Intent_KeepAlive, MiniWidgetProvider.Intent_KeepAlive), actions);
		return alarms;
	}

	ComponentName click(int id, int view) {
		widgets.getViewFor(id).findViewById(view).performClick();
		idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : i.getComponent();
	}

	void assertTints(String prefix, String background, int highlight, int base, int border) {
		// Coordinates pick pixels inside each shape. The grey at (20, 5) must stay unaffected by
		// the base colour.
		assertTint(base, prefix + "largeDigit_7", 20, 40);
		assertTint(0xff414141, prefix + "largeDigit_7", 20, 5);
		assertTint(base, prefix + "smallDigit_3", 10, 20);
		assertTint(base, prefix + "largeColon", 8, 40);
		assertTint(highlight, prefix + "external_on", 20, 40);
		assertTint(highlight, prefix + "internal_on", 20, 50);
		assertTint(border, background, 1, 1);
		if (prefix.isEmpty())
			assertTint(highlight, "buttons_on_1", 50, 20);
	}

	void assertTint(int colour, String file, int x, int y) {
		int c = BitmapFactory.decodeFile(new File(app.getFilesDir(), file).getPath()).getPixel(x, y);
		// Compares each 8-bit channel (shifts 0, 8, 16 and 24 give blue, green, red and alpha)
		// within 17. For example, `HL` accepts any green from 238 to 255.
		for (int s = 0; s < 32; s += 8)
			assertEquals(file, colour >>> s & 255, c >>> s & 255, 17);
	}

	String shown(int id, int... views) {
		String r = "";
		for (int v : views) {
			// `mUri` is the URI `ImageView.setImageURI` stored; its last segment is the file name,
			// and "null" stands for a view with no URI.
			Uri u = ReflectionHelpers.getField(widgets.getViewFor(id).findViewById(v), "mUri");
			r += " " + (u == null ? null : u.getLastPathSegment());
		}
		return r.trim();
	}

	int vis(int id, int view) {
		return widgets.getViewFor(id).findViewById(view).getVisibility();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences(EvaClockHDApplication.Preference, 0);
	}

	void at(int hour) {
		// The offset is kept within -11..+12. For example, at UTC hour 3 with hour 21: floorMod(21
		// - 3 + 11, 24) - 11 = 5 - 11 = -6, so GMT-6 gives local hour 21.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(hour - utc + 11, 24) - 11)));
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs main-looper tasks one at a time until the condition holds. When the looper is idle it
	 * sleeps 10 ms so background threads can post more, and it fails after 500 rounds.
	 */
	void until(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			if (looper.isIdle())
				Thread.sleep(10);
			else
				looper.runOneTask();
		}
	}
}
