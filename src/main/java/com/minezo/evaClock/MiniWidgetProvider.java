/*
 * Drives the small home-screen clock widget from broadcasts. Each intent that arrives while at
 * least one widget instance exists is routed by action. The keep-alive action schedules the next
 * alarm. Button, full-redraw and reload actions ask the shared MiniClockRenderer for new
 * RemoteViews and push them to all instances. Afterwards the renderer is registered as a clock
 * tick listener with EvaClockService. A one-shot alarm re-sends the keep-alive action, so each
 * delivery schedules the following one. onUpdate starts this chain, and onDisabled cancels it and
 * removes the listener.
 */
package com.minezo.evaClock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.minezo.evaClock.original.ClockRenderer;
import com.minezo.evaClock.original.MiniClockRenderer;

public class MiniWidgetProvider extends AppWidgetProvider {
	public final static String Intent_Reload = "com.minezo.evaClock.reload";
	public final static String Intent_FullRedraw = "com.minezo.evaClock.fullRedraw";
	PendingIntent pi;
	
	public final static String Intent_Button_Prefix = "com.minezo.evaClock.button";
	
	public final static String[] Intent_Button = {
		Intent_Button_Prefix + "1",
		Intent_Button_Prefix + "2",
		Intent_Button_Prefix + "3",
		Intent_Button_Prefix + "4",
	};
	
	public final static String Extra_Button_Index = "id";
	
	public final static String Intent_KeepAlive = "com.minezo.evaClock.miniProvider.keepalive";
	
	/**
	 * Cached across receiver instances, while the PendingIntent in pi belongs to each instance and
	 * is rebuilt when missing.
	 */
	private static AlarmManager alarm;
	
	@Override
	public void onDisabled(Context context) {
		EvaClockService.removeClockTickListener(context, MiniClockRenderer.getInstance(context));
		clearKeepAlive(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		setKeepAlive(context, appWidgetManager, appWidgetIds);
	}
	
	private void renderRemoteViews(AppWidgetManager appWidgetManager, int[] appWidgetIds, RemoteViews remoteView){
		appWidgetManager.updateAppWidget(appWidgetIds, remoteView);
	}
	
	private void setKeepAlive(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		if (alarm==null)
			alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (pi==null){
			Intent i = new Intent(Intent_KeepAlive);
			// Request code 0 with the same action lets clearKeepAlive find this PendingIntent
			// again, and FLAG_UPDATE_CURRENT reuses an existing one instead of creating a second
			// one.
			pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	    SharedPreferences prefs = context.getSharedPreferences("EvaClock", Context.MODE_PRIVATE);
		// One-shot RTC alarm, which does not wake the device, set for now plus the keepalive
		// preference in milliseconds; with the default of 60000 it fires one minute later.
		alarm.set(AlarmManager.RTC, System.currentTimeMillis()+ prefs.getInt("keepalive", 60000), pi);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(MiniWidgetProvider.class.getPackage().getName(), MiniWidgetProvider.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        // With no widget instances placed, nothing is rendered or registered, though the base
        // class still handles the intent.
        if (appWidgetIds!=null && appWidgetIds.length>0){
	        ClockRenderer clockRenderer = MiniClockRenderer.getInstance(context);

	        if (Intent_KeepAlive.equals(intent.getAction())){
	    		setKeepAlive(context, AppWidgetManager.getInstance(context), appWidgetIds);
	        }
	        else if (intent.getAction().startsWith(Intent_Button_Prefix)){
				// A missing button index extra is read as 0.
				buttonClicked(context, intent.getIntExtra(Extra_Button_Index, 0), AppWidgetManager.getInstance(context), appWidgetIds, clockRenderer);			
	        }
			else if (intent.getAction().equals(Intent_FullRedraw)){
				Log.w("EvaClock", "Full Redraw");
				renderRemoteViews(AppWidgetManager.getInstance(context), appWidgetIds, clockRenderer.redraw(context, true));
			}
			else if (intent.getAction().equals(Intent_Reload)){
				renderRemoteViews(AppWidgetManager.getInstance(context), appWidgetIds, clockRenderer.reload(context));
			}
	        // Runs for every action, including ones that match none of the branches above.
	        EvaClockService.addClockTickListener(context, clockRenderer);
        }
		super.onReceive(context, intent);
	}
	
	private void buttonClicked(Context context, int buttonId, AppWidgetManager appWidgetManager, int[] appWidgetIds, ClockRenderer clockRenderer){
		renderRemoteViews(appWidgetManager, appWidgetIds, clockRenderer.buttonClicked(context, buttonId));
	}
	
	private void clearKeepAlive(Context context){
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// onDisabled may run on a new receiver instance, so the scheduled alarm's intent is looked up.
		if (pi==null)
			pi = PendingIntent.getBroadcast(context, 0, new Intent(Intent_KeepAlive), PendingIntent.FLAG_NO_CREATE);
		if (pi!=null){
			alarm.cancel(pi);
		}
	}
}
