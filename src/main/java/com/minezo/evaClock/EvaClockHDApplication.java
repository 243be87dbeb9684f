/*
 * Application entry point that writes default preferences on first run and registers the State
 * receiver for screen, battery and configuration broadcasts; EvaClockService checks that
 * receiver's screen-on flag before each tick.
 */
package com.minezo.evaClock;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

public class EvaClockHDApplication extends Application {
	public static final String Preference = "EvaClock";
	public static final String PREF_KEEPALIVE = "keepalive";
	public static final String PREF_CLOCKMODE24 = "clockmode24";
	@Override
	public void onCreate() {
		super.onCreate();
		// 기본적인 설정값들을 위한 초기화
		initialize();
		
		// 상태 관리를 위한 리시버 등록
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(State.getInstance(this), filter);
	}
	
	private void initialize(){
		SharedPreferences pref = getSharedPreferences(Preference, MODE_PRIVATE);
		Log.d("EvaClock", "Init: " + pref.getInt("init_ver", 0));
		// A missing init_ver reads as 0, so fresh installs and stores at version 1 get the
		// defaults. Writing init_ver 2 makes later starts skip this block, which keeps the user's
		// settings.
		if (pref.getInt("init_ver", 0) <= 1){
			pref.edit()
			.putBoolean("Button1", true)
			.putInt("Highlight", ThemeManager.getInstance(this).getDefaultHighlight())
			.putInt("Border", ThemeManager.getInstance(this).getDefaultBorder())
			.putInt("Base", ThemeManager.getInstance(this).getDefaultBase())
			.putString("Launch_Name", EvaClockHDActivity.class.getName())
			.putString("Launch_Package", EvaClockHDActivity.class.getPackage().getName())
			.putInt("init_ver", 2)
			.commit();
		}
	}
}
