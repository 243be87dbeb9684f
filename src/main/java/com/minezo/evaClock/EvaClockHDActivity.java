/*
 * Settings screen for the clock widget. Its public observables and commands are bound to the
 * layout described by main_metadata, loaded in onCreate from shared preferences (with ThemeManager
 * defaults as fallback) and written back by ApplyColor. It also lists every launcher activity,
 * sorted by label, so the user can choose which app the widget launches; AppIndex selects an entry
 * in that list. ApplyColor ends by broadcasting the reload action that LargeWidgetProvider
 * handles, so the widget renders again with the new values.
 */
package com.minezo.evaClock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import minezo.binding.Binder;
import minezo.binding.Command;
import minezo.binding.Converter;
import minezo.binding.IObservable;
import minezo.binding.collections.ArrayListObservable;
import minezo.binding.observables.BooleanObservable;
import minezo.binding.observables.IntegerObservable;
import minezo.binding.observables.StringObservable;
import minezo.binding.v30.app.BindingActivityV30;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EvaClockHDActivity extends BindingActivityV30 {
	private SharedPreferences pref;
	public final IntegerObservable Highlight = new IntegerObservable();
	public final IntegerObservable Base = new IntegerObservable();
	public final IntegerObservable Border = new IntegerObservable();
	public final ArrayListObservable<App> Apps = new ArrayListObservable<App>(App.class);
	public final IntegerObservable AppIndex = new IntegerObservable(0);
	public final IntegerObservable KeepAlive = new IntegerObservable(60);
	public final BooleanObservable ClockMode24 = new BooleanObservable(true);
	
	/**
	 * For example, KeepAlive 60 gives about 0.5. ConvertBack applies the inverse exp, so 0.5 turns
	 * back into about 60, truncated toward zero by the int cast. The forward value is read from
	 * the KeepAlive observable, not from args.
	 */
	public final Converter<Float> KeepAliveScale = new Converter<Float>(Float.class, new IObservable<?>[]{KeepAlive}){
		@Override
		public Float calculateValue(Object... args) throws Exception {
			// ln(N) * 0.27905499935150146 - 0.6425489783287048
			return (float) (Math.log(KeepAlive.get()) * 0.27905499935150146 - 0.6425489783287048);
		}
		
		@Override
		public boolean ConvertBack(Object value, Object[] outResult) {
			outResult[0] = (int)(Math.exp((((Float)value)+0.642549f)/0.279055f));
			return true;
		}
	};
	
	public final Command ApplyColor = new Command(){
		public void Invoke(View view, Object... args) {
			// Keepalive is stored in milliseconds, and onCreate divides it by 1000.
			pref.edit()
			.putInt("Highlight", Highlight.get())
			.putInt("Base", Base.get())
			.putInt("Border", Border.get())
			.putInt(EvaClockHDApplication.PREF_KEEPALIVE,KeepAlive.get()*1000)
			.putBoolean(EvaClockHDApplication.PREF_CLOCKMODE24, ClockMode24.get()).commit();
			// The launch target is saved only for a non-negative index. It is read from the sorted
			// Apps list, so the index must point into that list as loaded in onCreate.
			if (AppIndex.get() >=0){
				pref.edit()
				.putString("Launch_Name", Apps.getItem(AppIndex.get()).mInfo.activityInfo.name)
				.putString("Launch_Package", Apps.getItem(AppIndex.get()).mInfo.activityInfo.packageName)
				.commit();
			}
			sendBroadcast(new Intent(LargeWidgetProvider.Intent_Reload));
			Toast.makeText(getBaseContext(), "Settings applied", Toast.LENGTH_LONG).show();
			finish();
		};
	};
	
	public final Command ResetDefault = new Command(){
		public void Invoke(View view, Object... args) {
			// Only the three colors are reset; keep-alive, clock mode and launch app stay as they
			// are until ApplyColor runs.
			Highlight.set(ThemeManager.getInstance(getBaseContext()).getDefaultHighlight());
			Base.set(ThemeManager.getInstance(getBaseContext()).getDefaultBase());
			Border.set(ThemeManager.getInstance(getBaseContext()).getDefaultBorder());
		};
	};
	
	public final Command Feedback = new Command(){
		public void Invoke(View view, Object... args) {
			Intent intent = 
					new Intent(Intent.ACTION_VIEW, 
							Uri.parse(getResources().getString(R.string.feedback_link)));
			startActivity(intent);
		};
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = getSharedPreferences(EvaClockHDApplication.Preference, MODE_PRIVATE);
		Highlight.set(pref.getInt("Highlight", ThemeManager.getInstance(getBaseContext()).getDefaultHighlight()));
		Base.set(pref.getInt("Base", ThemeManager.getInstance(getBaseContext()).getDefaultBase()));
		Border.set(pref.getInt("Border", ThemeManager.getInstance(getBaseContext()).getDefaultBorder()));
		// The stored value is in milliseconds, so the default 60000 shows as 60 seconds. The
		// clock-mode default read here is false, which replaces the field's initial true.
		KeepAlive.set(pref.getInt(EvaClockHDApplication.PREF_KEEPALIVE, 60000) / 1000);
		ClockMode24.set(pref.getBoolean(EvaClockHDApplication.PREF_CLOCKMODE24, false));
		// Apps is filled before the layout is bound and before the loop below searches it for the
		// saved package.
		loadApps();
		Binder.init(getApplication());
		inflateAndBind(R.xml.main_metadata, this);
		// Picks the first app, in sorted order, whose package matches the saved one; if none
		// matches, AppIndex keeps its initial 0.
		String launchPackage = pref.getString("Launch_Package", getClass().getPackage().getName());
		for(int i=0, size=Apps.size(); i<size; i++){
			if (Apps.getItem(i).mInfo.activityInfo.packageName.equals(launchPackage)){
				AppIndex.set(i);
				break;
			}
		}
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height=ViewGroup.LayoutParams.FILL_PARENT;
		params.width = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.9);
		getWindow().setAttributes(params);
	}
	

	private void loadApps()
	{
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(mainIntent, 0);

        for (int i=0; i<resInfos.size(); i++){
        	Apps.add(new App(resInfos.get(i)));
        }
        
        // Sorts by label with String.compareTo, which is case-sensitive, so uppercase labels come
        // before lowercase ones.
        Collections.sort(Apps, new Comparator<App>(){
			@Override
			public int compare(App lhs, App rhs) {
				return lhs.Name.get().compareTo(rhs.Name.get());
			}});
	}

	public class App
	{
		public App(ResolveInfo info)
		{
			mInfo = info;
			Name.set(info.loadLabel(getPackageManager()).toString());
		}
		private final ResolveInfo mInfo;
		public final StringObservable Name = new StringObservable();
	}
}
