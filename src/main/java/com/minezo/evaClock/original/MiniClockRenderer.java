/*
 * Renders the mini widget as RemoteViews from a single shared instance. Until its assets exist,
 * redraw shows a progress layout and starts one PrepareGraphicsTask. That task builds
 * MiniClockGraphicAssets off the main thread, stores them and broadcasts a full-redraw intent.
 * After that, each redraw fills in the time digits, power icon and launch action from those
 * assets, and onClockTick pushes the result to every mini widget. reload discards the assets so
 * the cycle starts again.
 */
package com.minezo.evaClock.original;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.minezo.evaClock.MiniWidgetProvider;
import com.minezo.evaClock.R;
import com.minezo.evaClock.State;

import java.util.Calendar;

public class MiniClockRenderer implements ClockRenderer {

	private static ClockRenderer instance;
	
	/**
	 * The context from the first call is kept for the instance's whole life; context arguments in
	 * later calls are not stored.
	 */
	public static ClockRenderer getInstance(Context context){
		if (instance==null) {
			instance = new MiniClockRenderer(context);
		}
		return instance;
	}
	
	private MiniClockRenderer(Context context){
		this.mContext = context;
	}
	
	private final Context mContext;
	
	/**
	 * Volatile because the background thread writes it through the progress listener while redraw
	 * reads it.
	 */
	private volatile int progress = 0;
	private boolean graphicsPrepared = false;
	private boolean fullRedraw = true;
	
	private GraphicAssets assets;
	
	private PrepareGraphicsTask task;

	/**
	 * Last drawn hour, minute and tens of seconds; -1 makes the first comparison differ.
	 */
	int lhour = -1;
	int lmin = -1;
	int lsec = -1;
	
	public RemoteViews redraw(Context context, boolean fullRedraw) {
		RemoteViews views;
		if (!graphicsPrepared) {
			views = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_mini);
			// A null task means no preparation is running. In that case the images are cleared,
			// the progress layout is shown and the task is started once; later calls only refresh
			// the bar.
			if (task == null) {
				int[] imageViews = new int[] { R.id.background,
						R.id.digit_colon1, R.id.digit_colon2,
						R.id.digit_hour1, R.id.digit_hour2,
						R.id.digit_minute1, R.id.digit_minute2,
						R.id.digit_second1, R.id.digit_second2,
						R.id.power_supply, };
			
				for (int i=0; i< imageViews.length; i++)
					views.setImageViewResource(imageViews[i], -1);
				views.setViewVisibility(R.id.preparation_layout, View.VISIBLE);
				views.setViewVisibility(R.id.clock_layout, View.INVISIBLE);
				
				task = new PrepareGraphicsTask();
				task.execute();
			}
			views.setProgressBar(R.id.progress_preparing, 100, progress, false);
		} else {
			views = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_mini);
			views.setViewVisibility(R.id.preparation_layout, View.INVISIBLE);
			views.setViewVisibility(R.id.clock_layout, View.VISIBLE);
			// Background, colons, launch action and power icon are set only on a full redraw.
			if (fullRedraw) {
				views.setImageViewUri(R.id.background, assets.getBackgroundUri());
				views.setImageViewUri(R.id.digit_colon1, assets.getLargeColon());
				views.setImageViewUri(R.id.digit_colon2, assets.getSmallColon());
				updateButtons(views);
				updatePower(views);
			}
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);
			int sec = c.get(Calendar.SECOND);
			if (hour != lhour || fullRedraw){
				int thour = hour;
				SharedPreferences pref = mContext.getSharedPreferences("EvaClock", Context.MODE_PRIVATE);
				// Without clockmode24, hours above 12 wrap: 15 becomes 3 and shows as digits 0 and
				// 3. Hours 0 to 12 pass through unchanged.
				if (thour>12 && !pref.getBoolean("clockmode24", false))
						thour = hour%12;
				views.setImageViewUri(R.id.digit_hour1, assets.getLargeDigit(thour/10));
				views.setImageViewUri(R.id.digit_hour2, assets.getLargeDigit(thour%10));
				lhour = hour;
			}
			if (min != lmin || fullRedraw){
				views.setImageViewUri(R.id.digit_minute1, assets.getLargeDigit(min/10));
				views.setImageViewUri(R.id.digit_minute2, assets.getLargeDigit(min%10));
				lmin = min;
			}
			// Only the tens digit is tracked. At 12:34:47 lsec is 4, so the first seconds digit is
			// set again at :50, while the units digit is set on every call.
			if (sec/10 != lsec || fullRedraw){
				views.setImageViewUri(R.id.digit_second1, assets.getSmallDigit(sec/10));
				lsec = sec/10;
			}
			views.setImageViewUri(R.id.digit_second2, assets.getSmallDigit(sec%10));
		}

		return views;
	}

	private void updatePower(RemoteViews views) {
		if (State.getInstance(mContext).isPlugged()){
			views.setImageViewUri(R.id.power_supply, assets.getExternal_on());
		}else{
			views.setImageViewUri(R.id.power_supply, assets.getInternal_on());
		}
	}
	
	
	/**
	 * Passes the fullRedraw field, which starts true and is set true again by reload.
	 */
	public RemoteViews update(Context context) {
		return redraw(context,fullRedraw);
	}
	
	public RemoteViews buttonClicked(Context context, int buttonIndex) {
		Log.w("EvaClock", "clicked: "+buttonIndex);
		SharedPreferences pref = mContext.getSharedPreferences("EvaClock", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		// Marks only the clicked index true among Button0 to Button3; an index outside 0 to 3
		// leaves all four false. commit writes synchronously before the redraw.
		for(int i=0; i<4; i++) {
			if (buttonIndex!=i)
				e.putBoolean("Button"+i, false);
			else
				e.putBoolean("Button"+i, true);
		}
		e.commit();
		return redraw(context, true);
	}

	public RemoteViews powerChanged(Context context) {
		return redraw(context,true);
	}

	private void updateButtons(RemoteViews views) {
		SharedPreferences pref = mContext.getSharedPreferences("EvaClock", Context.MODE_PRIVATE);
		// Update Launch Action
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the background launches the activity named by Launch_Package and Launch_Name,
		// both of which default to empty strings.
		launchIntent.setComponent(new ComponentName(pref.getString("Launch_Package", ""), pref.getString("Launch_Name", "")));
		views.setOnClickPendingIntent(R.id.background, PendingIntent.getActivity(mContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public RemoteViews reload(Context context) {
		try {
			// After cancel(true), AsyncTask does not run onPostExecute, so an unfinished
			// preparation cannot install assets after the reset below. The catch covers a task or
			// assets that are still null.
			this.task.cancel(true);
			assets.recycle(context);
		}catch(Exception e) {
			// Task or assets may not exist yet
		}
		graphicsPrepared = false;
		progress = 0;
		fullRedraw = true;
		assets = null;
		this.task = null;
		
			// With task now null, redraw starts a fresh preparation and shows the progress layout.
			return redraw(context, true);
		
	}
	
	private class PrepareGraphicsTask extends
			AsyncTask<Integer, Integer, MiniClockGraphicAssets> {
		long start = 0;

		@Override
		protected void onPreExecute() {
			start = System.currentTimeMillis();
			Log.i("EvaClock", "Start Preparing Graphics");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress = values[0];
		}

		@Override
		protected MiniClockGraphicAssets doInBackground(Integer... params) {			
			MiniClockGraphicAssets result = new MiniClockGraphicAssets();
			result.prepareAssets(mContext, new GraphicAssets.PrepareProgressListener() {
				public void onProgress(int progress) {
					// Called directly on the background thread rather than through
					// publishProgress, so it only sets the volatile field; the widget's bar
					// changes on the next redraw.
					PrepareGraphicsTask.this.onProgressUpdate(progress);
					Log.e("EvaClock", "Progress: "+progress);
				}
			});
			
			return result;
		}
		@Override
		protected void onPostExecute(MiniClockGraphicAssets result) {
			Log.i("EvaClock", "Graphics prepared, time taken: " + (System.currentTimeMillis() - start));
			// Runs on the main thread; the broadcast asks for a full redraw now that assets are
			// set.
			assets = result;
			graphicsPrepared = true;
			mContext.sendBroadcast(new Intent(MiniWidgetProvider.Intent_FullRedraw));
		}
	}

	public void onClockTick(Context context, Calendar c) {
		// Updates every widget of MiniWidgetProvider with the current view.
		AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MiniWidgetProvider.class), update(context));
	}

}
