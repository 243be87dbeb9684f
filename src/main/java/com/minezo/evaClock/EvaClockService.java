/*
 * Keeps a static set of tick listeners and a background thread. Once per second while the screen
 * is on, the thread posts a callback to the static handler that delivers the current time to every
 * listener. addClockTickListener registers a listener and starts the service, and onStartCommand
 * launches the thread if none is running. Removing the last listener interrupts the thread and
 * stops the service.
 */
package com.minezo.evaClock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class EvaClockService extends Service {
	public static final String ACTION_PREPARE_GRAPHICS = "com.minezo.evaClock.service.prepare";
	private static ClockTickThread tickThread;
	private static ArrayList<ClockTickListener> listeners = new ArrayList<ClockTickListener>();
	private static Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("EvaClock", "Start Service");
		// A new thread starts only when none is alive and at least one listener is registered;
		// with no listeners, the service asks not to be restarted.
		if (tickThread == null || tickThread.isAlive()==false){
			if (listeners.isEmpty()){
				Log.i("EvaClock", "Going to Stop Thread");
				if (tickThread != null && tickThread.isAlive()){
					tickThread.interrupt();
				}
				return Service.START_NOT_STICKY;
			}
			else{
				tickThread = new ClockTickThread();
				tickThread.setPriority(Thread.MIN_PRIORITY);
				tickThread.start();
			}
		}
		return Service.START_STICKY;
	}
	
	public static void removeClockTickListener(Context context, ClockTickListener listener){
		listeners.remove(listener);
		if (listeners.isEmpty()){
			Log.i("EvaClock", "Going to Stop Service");
			if (tickThread!=null && tickThread.isAlive()){
				tickThread.interrupt();
			}
			context.stopService(new Intent(context, EvaClockService.class));
		}
	}
	
	public static void addClockTickListener(Context context, ClockTickListener listener){
		// Duplicates are skipped, so repeated calls only send the start command again.
		if (!listeners.contains(listener))
			listeners.add(listener);
		Log.i("EvaClock", "Going to Start Service");
		context.startService(new Intent(context, EvaClockService.class));
	}
	
	private class ClockTickThread extends Thread{
		public void run(){

			while(true){
				if (com.minezo.evaClock.State.getInstance(EvaClockService.this).isScreenOn()){
					handler.post(new Runnable(){
						@Override
						public void run() {
							Calendar cal = Calendar.getInstance();
							for(ClockTickListener l: listeners){
								l.onClockTick(EvaClockService.this, cal);
							}
						}
						
					});
				}
				
				try {
					// sleep until the start of the next second
					Calendar calendar = Calendar.getInstance();
					int millsec = calendar.get(Calendar.MILLISECOND);
					// For example, 250 ms into the current second gives a 750 ms sleep.
					Thread.sleep(1000-millsec%1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	
	public interface ClockTickListener{
		public void onClockTick(Context context, Calendar calendar);
	}
}
