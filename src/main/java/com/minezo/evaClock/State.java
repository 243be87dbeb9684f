/*
 * Tracks screen and charger state from system broadcasts in one shared receiver instance and
 * forwards changes to the widgets. Screen-on sends the large widget's keep-alive action, while
 * battery and configuration changes ask the mini widget for a full redraw.
 */
package com.minezo.evaClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

public class State extends BroadcastReceiver{
	private final Context mContext;
	private boolean screenOn = true;
	private boolean plugged = false;

	private State(Context context){
		mContext = context;
	 }
	
	public boolean isPlugged(){
		return plugged;
	}
	
	private static State instance;
	
	public static State getInstance(Context context){
		// Only the first context is kept, and later calls return the same instance whatever
		// context they pass.
		if (instance==null)
			instance = new State(context);
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("EvaClock", intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			screenOn = false;
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			screenOn = true;
			context.sendBroadcast(new Intent(LargeWidgetProvider.Intent_KeepAlive));
		}
		else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
			int plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// EXTRA_PLUGGED is 0 on battery and nonzero for any power source, and a missing extra
			// counts as unplugged.
			plugged = plug != 0;
			Log.e("EvaClock", plug+" "+intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
			context.sendBroadcast(new Intent(MiniWidgetProvider.Intent_FullRedraw));
		}
		else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)){
			context.sendBroadcast(new Intent(MiniWidgetProvider.Intent_FullRedraw));
		}
		
	}
	
	public boolean isScreenOn(){
		return screenOn;
	}
}
