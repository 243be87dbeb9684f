/*
 * Widget provider that routes broadcasts to the shared OriginalClockRenderer and pushes the
 * RemoteViews it returns to every instance of this widget. A one-shot RTC alarm, set again each
 * time its keep-alive broadcast arrives, brings a broadcast every keep-alive period. Each
 * broadcast handled while widgets exist also registers the renderer with EvaClockService, which
 * restarts the per-second ticks if they had stopped. onDisabled removes both the listener and the
 * alarm.
 */
package com.minezo.evaClock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.minezo.evaClock.original.ClockRenderer;
import com.minezo.evaClock.original.OriginalClockRenderer;

public class LargeWidgetProvider extends AppWidgetProvider {
	public static final String Intent_KeepAlive = "com.minezo.evaClock.largeProvdier.keepalive";
	public static final String Intent_FullRedraw = "com.minezo.evaClock.fullRedraw";
	public static final String Intent_Reload = "com.minezo.evaClock.reload";
	public static final String Intent_Button_Prefix = "com.minezo.evaClock.button";
	/**
	 * The four button actions share one prefix; onReceive matches on the prefix and takes the
	 * button index from the id extra, defaulting to 0.
	 */
	public static final String[] Intent_Button =
		new String[]{Intent_Button_Prefix + "1",Intent_Button_Prefix + "2",Intent_Button_Prefix + "3",Intent_Button_Prefix + "4"};
	public static final String Extra_Button_Index = "id";
	PendingIntent pi;
	private static AlarmManager alarm; 
	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		setKeepAlive(context, appWidgetManager, appWidgetIds);
	}
	
	private void renderRemoteViews(AppWidgetManager appWidgetManager, int[] appWidgetIds, RemoteViews views){
	    appWidgetManager.updateAppWidget(appWidgetIds, views);		
	}
	
	private void setKeepAlive(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		if (alarm == null)
			alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (pi == null){
			Intent intent = new Intent(Intent_KeepAlive);
			pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// Fires once at now plus the stored keep-alive in milliseconds, or 60000 if unset. RTC
		// alarms don't wake the device, so this one is delivered when the device is next awake.
		alarm.set(AlarmManager.RTC, System.currentTimeMillis() + context.getSharedPreferences(EvaClockHDApplication.Preference, Context.MODE_PRIVATE).getInt(EvaClockHDApplication.PREF_KEEPALIVE, 60 * 1000), pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName component = new ComponentName(this.getClass().getPackage().getName(), this.getClass().getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
		// With no widgets placed, the broadcast goes straight to the base class, which dispatches
		// onDisabled and the other lifecycle callbacks, and the renderer is not registered again.
		if (appWidgetIds==null || appWidgetIds.length<=0){
			super.onReceive(context, intent);
			return;			
		}
		
		ClockRenderer renderer = OriginalClockRenderer.getInstance(context);
		
		if (Intent_KeepAlive.equals(intent.getAction())){
			setKeepAlive(context, AppWidgetManager.getInstance(context), appWidgetIds);
		}else if(intent.getAction().startsWith(Intent_Button_Prefix)){
			buttonClicked(context, intent.getIntExtra(Extra_Button_Index, 0), AppWidgetManager.getInstance(context), appWidgetIds, renderer);
		}else if(intent.getAction().equals(Intent_FullRedraw)){
			Log.w("EvaClock", "Full Redraw");
			renderRemoteViews(AppWidgetManager.getInstance(context), appWidgetIds, renderer.redraw(context, true));
		}else if(intent.getAction().equals(Intent_Reload)){
			renderRemoteViews(AppWidgetManager.getInstance(context), appWidgetIds, renderer.reload(context));
		}
		
		// Runs for every handled action. Because the listener list is static and skips duplicates,
		// this adds the renderer back if the list was emptied; otherwise it only sends the start
		// command again.
		EvaClockService.addClockTickListener(context, renderer);
		
		// Called last so the base class still calls onUpdate, which sets the keep-alive alarm.
		super.onReceive(context, intent);
	}

	@Override
	public void onDisabled(Context context) {
		EvaClockService.removeClockTickListener(context, OriginalClockRenderer.getInstance(context));
		clearKeepAlive(context);
	}
	
	private void buttonClicked(Context context, int id, AppWidgetManager appWidgetManager, int[] appWidgetIds, ClockRenderer renderer){
		renderRemoteViews(appWidgetManager, appWidgetIds, renderer.buttonClicked(context, id));
	}
	
	private void clearKeepAlive(Context context){
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// onDisabled may run on a new receiver instance, so the scheduled alarm's intent is looked up.
		if (pi == null)
			pi = PendingIntent.getBroadcast(context, 0, new Intent(Intent_KeepAlive), PendingIntent.FLAG_NO_CREATE);
		if (pi!= null)
			alarmManager.cancel(pi);
	}
}
