/*
 * Renders the large clock widget as RemoteViews from one shared renderer. Until its graphic assets
 * are loaded, redraw shows a progress layout and starts a single background task that builds the
 * assets and then broadcasts a full-redraw request. After that, redraw fills in the background,
 * colons, buttons, power icon and digits. The last drawn hour, minute and tens of seconds are
 * kept, so partial redraws only set the digit images that changed. Button clicks and power changes
 * force a full redraw, and reload cancels loading, frees the assets and starts over.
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

import com.minezo.evaClock.EvaClockHDActivity;
import com.minezo.evaClock.LargeWidgetProvider;
import com.minezo.evaClock.R;
import com.minezo.evaClock.State;

import java.util.Calendar;

public class OriginalClockRenderer implements ClockRenderer{
	private final Context mContext;
    private GraphicAssets assets;
    
    private OriginalClockRenderer(Context context){
    	mContext = context;
    }

    private static ClockRenderer instance;
    /**
     * Lazily created singleton. The first context passed in is kept and used for every preference
     * and resource lookup, and later context arguments are not used for that.
     */
    public static ClockRenderer getInstance(Context context){
    	if (instance == null)
    		instance = new OriginalClockRenderer(context);
    	return instance;
    }
    
    /**
     * Written by the loading task and read by redraw for the progress bar, on a scale of 0 to 100.
     */
    private volatile int progress = 0;
    private boolean graphicsPrepared = false;
    /**
     * Passed by update to redraw, and reload sets it back to true.
     */
    private boolean fullRedraw = true;

    @Override
    public RemoteViews redraw(Context context, boolean fullRedraw){
    	RemoteViews views;
    	if (!graphicsPrepared){
    		views = new RemoteViews(mContext.getPackageName(), R.layout.widget);
            // task stays non-null once loading starts, so repeated redraws during loading only
            // refresh the progress bar instead of starting another task.
            if (task == null){
            	int[] ids = new int[]{
            			R.id.background,
            			R.id.digit_colon1,
            			R.id.digit_colon2,
            			R.id.digit_hour1,
            			R.id.digit_hour2,
            			R.id.digit_minute1,
            			R.id.digit_minute2,
            			R.id.digit_second1,
            			R.id.digit_second2,
            			R.id.power_supply,
            			R.id.button1,
            			R.id.button2,
            			R.id.button3,
            			R.id.button4,
            	};
            	for(int i=0;i<ids.length;i++)
            		views.setImageViewResource(ids[i], -1);
                views.setViewVisibility(R.id.preparation_layout, View.VISIBLE);
                views.setViewVisibility(R.id.clock_layout, View.INVISIBLE);

                task = new PrepareGraphicsTask();
            	task.execute();
            }
            views.setProgressBar(R.id.progress_preparing, 100, progress, false);
    	}
    	else{
    		views = new RemoteViews(mContext.getPackageName(), R.layout.widget);
            views.setViewVisibility(R.id.preparation_layout, View.INVISIBLE);
            views.setViewVisibility(R.id.clock_layout, View.VISIBLE);
            // The static parts are set only on a full redraw, while digits are checked against the
            // last drawn values below.
            if (fullRedraw){
                views.setImageViewUri(R.id.background, assets.getBackgroundUri());
                views.setImageViewUri(R.id.digit_colon1, assets.getLargeColon());
                views.setImageViewUri(R.id.digit_colon2, assets.getSmallColon());
                updateButtons(views);
                updatePower(views);
            }
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);
            // lhour keeps the 24-hour value, so this check works the same in both display modes.
            if (hour != lhour || fullRedraw){
            	int thour = hour;
            	final SharedPreferences pref = mContext.getSharedPreferences("EvaClock", Context.MODE_PRIVATE);
            	// In 12-hour mode only hours above 12 are folded: 15 becomes 3 and is drawn as
            	// digits 0 and 3, while 12 stays 12.
            	if (thour > 12 && !pref.getBoolean("clockmode24", false)){
            		thour = thour % 12;
            	}

                views.setImageViewUri(R.id.digit_hour1, assets.getLargeDigit(thour / 10));
                views.setImageViewUri(R.id.digit_hour2, assets.getLargeDigit(thour % 10));
                lhour = hour;
            }
            if (min != lmin || fullRedraw){
                views.setImageViewUri(R.id.digit_minute1, assets.getLargeDigit(min / 10));
                views.setImageViewUri(R.id.digit_minute2, assets.getLargeDigit(min % 10));
                lmin = min;
            }
            // lsec holds only the tens digit. At 47 seconds it is 4, so from 40 to 49 seconds only
            // the ones image below is set.
            if (sec / 10 != lsec || fullRedraw){
                views.setImageViewUri(R.id.digit_second1, assets.getSmallDigit(sec / 10));
                lsec = sec / 10;
            }
            // The ones digit of the seconds changes every second, so it is set on every redraw.
            views.setImageViewUri(R.id.digit_second2, assets.getSmallDigit(sec % 10));
    	}
    	return views;
    }
    
    private void updatePower(RemoteViews views){
        // Shows the external-supply image when State reports the device as plugged in, and the
        // internal one otherwise.
        if (State.getInstance(mContext).isPlugged())
        	views.setImageViewUri(R.id.power_supply, assets.getExternal_on());
        else
        	views.setImageViewUri(R.id.power_supply, assets.getInternal_on());
    }
    
    @Override
    public RemoteViews update(Context context) {
    	return redraw(context, fullRedraw);
    }
    
    @Override
    public RemoteViews buttonClicked(Context context, int id) {
    	Log.w("EvaClock", "clicked: " + id);
		final SharedPreferences pref = mContext.getSharedPreferences("EvaClock", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
    	// Exactly one Button flag becomes true when id is 0 to 3, and any other id clears all
    	// four. commit writes synchronously, so the full redraw reads the new flags.
    	for(int i=0;i<4;i++)
    		if (id!=i){
    			editor.putBoolean("Button" + i, false);
    		} else {
    			editor.putBoolean("Button" + i, true);
    		}
    	editor.commit();
    	
    	return redraw(context, true);
    }
    
    @Override
    public RemoteViews powerChanged(Context context){
    	return redraw(context, true);
    }
    
    private void updateButtons(RemoteViews views){
    	int[] button_ids = new int[]{
    			R.id.button1,
    			R.id.button2,
    			R.id.button3,
    			R.id.button4,
    	};
    	final SharedPreferences pref = mContext.getSharedPreferences("EvaClock", Context.MODE_PRIVATE);
    	// A pressed button gets its on image and no click intent in this pass. Every other button
    	// broadcasts its own Intent_Button action, with its index in Extra_Button_Index.
    	for(int i=0;i<4;i++)
    		if (pref.getBoolean("Button" + i, false))
    			views.setImageViewUri(button_ids[i], assets.getButton_on(i));
    		else{
    			views.setImageViewUri(button_ids[i], assets.getButton_off(i));
    			Intent intent = new Intent(LargeWidgetProvider.Intent_Button[i]);
    			intent.putExtra(LargeWidgetProvider.Extra_Button_Index, i);
    			views.setOnClickPendingIntent(button_ids[i], PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    		}
    	
    	{
	        // This is set after the loop, so the activity launch replaces any broadcast that
	        // button4 received above.
	        Intent configIntent = new Intent(Intent.ACTION_MAIN);
	        configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        configIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        configIntent.setComponent(new ComponentName(
	        		EvaClockHDActivity.class.getPackage().getName(),
	        		EvaClockHDActivity.class.getName())
	        		);
	        PendingIntent configPendingIntent = PendingIntent.getActivity(mContext, 0, configIntent , PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.button4, configPendingIntent);
    	}
    	
    	{
	        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
	        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        // Tapping the background launches the component saved under Launch_Package and
	        // Launch_Name.
	        launchIntent.setComponent(new ComponentName(
	        		pref.getString("Launch_Package", ""),
	        		pref.getString("Launch_Name", ""))
	        		);
	        PendingIntent launchPendingIntent = PendingIntent.getActivity(mContext, 0, launchIntent , PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.background, launchPendingIntent);
    	}
    }

    /**
     * Builds the assets off the main thread and hands them to the renderer in onPostExecute.
     */
    private class PrepareGraphicsTask extends AsyncTask<Integer, Integer, OriginalClockGraphicAssets>
    {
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
		protected OriginalClockGraphicAssets doInBackground(Integer...arg0) {
			OriginalClockGraphicAssets result = new OriginalClockGraphicAssets();
			GraphicAssets.PrepareProgressListener listener = new GraphicAssets.PrepareProgressListener() {
				@Override
				public void onProgress(int progress) {
					// Forwards each report from prepareAssets so that progress is current for the
					// next redraw.
					PrepareGraphicsTask.this.onProgressUpdate(progress);
					Log.e("EvaClock", "Progress: " + progress);
				}
			};
			result.prepareAssets(mContext, listener);
			return result;
		}
		
		@Override
		protected void onPostExecute(OriginalClockGraphicAssets result) {
			Log.i("EvaClock", "Graphics prepared, time taken: " + (System.currentTimeMillis() - start));
			// assets is set before graphicsPrepared, and the full-redraw broadcast follows, so the
			// next redraw can draw every image.
			assets = result;
			graphicsPrepared = true;
			mContext.sendBroadcast(new Intent(LargeWidgetProvider.Intent_FullRedraw));
		}
    }
    
    private PrepareGraphicsTask task;

    /**
     * Last drawn values. They start at -1, so any real time differs from them.
     */
    int lhour = -1;
    int lmin = -1;
    int lsec = -1;
	
	@Override
	public RemoteViews reload(Context context) {
	    // Errors from cancelling or recycling are ignored, for example when no task or assets
	    // exist yet, so the reset below always runs.
	    try{
	    	task.cancel(true);
	    	assets.recycle(context);
	    }catch(Exception e){}
	    
		graphicsPrepared =false;
		progress =0;
		fullRedraw =true;
		assets = null;
		task = null;
		// Because task is now null, this redraw starts a fresh loading task.
		return this.redraw(context, true);
	}

	@Override
	public void onClockTick(Context context, Calendar calendar) {
		// Pushes the views from update to every LargeWidgetProvider widget at once.
		AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, LargeWidgetProvider.class), update(context));
	}
}
