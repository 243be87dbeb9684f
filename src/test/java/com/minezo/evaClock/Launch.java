/*
 * Drives the whole app under Robolectric. It adds a large and a mini widget, then runs the service
 * starts they cause and the main looper until both show the clock. It then opens the settings
 * screen and the colour picker, saving each screen as a PNG. Robolectric runs no started service
 * on its own, so runSystem replays each start on one service controller.
 */
package com.minezo.evaClock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as its launcher, system and screen would, and writes a PNG of each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created on the first start and reused, so later starts reach the same service, each with a
	 * startId one higher.
	 */
	private ServiceController<EvaClockService> service;
	private int startId;

	@Test
	public void launch() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int large = widgets.createWidget(LargeWidgetProvider.class, R.layout.widget);
		int mini = widgets.createWidget(MiniWidgetProvider.class, R.layout.widget_mini);
		// Polls every 50 ms, replaying service starts and looper work, until both widgets show the
		// clock, and fails after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !(showsClock(widgets.getViewFor(large)) && showsClock(widgets.getViewFor(mini))); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the widgets never showed the clock");
			runSystem();
		}
		shot("large_widget", widgets.getViewFor(large), 400, 200);
		shot("mini_widget", widgets.getViewFor(mini), 300, 100);

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, EvaClockHDActivity.class);
		// setup takes the activity through its start-up callbacks to a resumed, visible state.
		Activity settings = Robolectric.buildActivity(EvaClockHDActivity.class, main).setup().get();
		runSystem();
		View decor = settings.getWindow().getDecorView();
		shot("settings", decor, 480, 800);

		ArrayList<View> found = new ArrayList<>();
		decor.findViewsWithText(found, "Highlight", View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view with the text Highlight; the dialog this opens is what the next
		// screen captures.
		found.get(0).performClick();
		runSystem();
		shot("colour_picker", ShadowDialog.getLatestDialog().getWindow().getDecorView(), 400, 400);
	}

	private void runSystem() {
		// Pops each queued start intent until none is left, then idles the main looper so that
		// posted work runs.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null)
				service = Robolectric.buildService(EvaClockService.class, start).create();
			service.withIntent(start).startCommand(0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean showsClock(View widget) {
		return widget.findViewById(R.id.clock_layout).getVisibility() == View.VISIBLE
			&& widget.findViewById(R.id.preparation_layout).getVisibility() != View.VISIBLE;
	}

	private static void shot(String name, View view, int width, int height) throws Exception {
		// A view that was never laid out, such as a widget's, has width 0. It is measured exactly
		// to the given size and laid out at the origin; a laid-out view keeps its size.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Relative to the working directory; mkdirs creates the folder on first use.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
