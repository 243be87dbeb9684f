/*
 * Builds and caches the images for the mini clock widget, which gets no button images.
 * prepareAssets reads the Highlight, Border and Base colours from the EvaClock preferences. For
 * each image it reuses any copy already saved under its file name; otherwise it composites
 * drawables with LayerComp and saves the result through BitmapUtility, reporting progress from 5
 * to 100. The getters then return the stored Uris, and recycle removes the images held in the
 * public Uri and Uri[] fields.
 */
package com.minezo.evaClock.original;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.util.Log;

import com.minezo.evaClock.BitmapUtility;
import com.minezo.evaClock.LayerComp;
import com.minezo.evaClock.R;

import java.lang.reflect.Field;

public class MiniClockGraphicAssets implements GraphicAssets{

	public Uri backgroundUri;

	/**
	 * Ten Uris each, looked up by digit value through getLargeDigit and getSmallDigit; they stay
	 * null until prepareAssets runs.
	 */
	public Uri largeDigits[];
	public Uri smallDigits[];
	public Uri largeColon;
	public Uri smallColon;
	public Uri external_on;
	public Uri internal_on;
	
	/**
	 * Cache file names. A file already saved under one of these names is reused whatever the
	 * current colours, so a colour change only shows once recycle has removed it.
	 */
	private static final String LARGE_DIGIT_FILENAME = "mini_largeDigit";
	private static final String SMALL_DIGIT_FILENAME = "mini_smallDigit";
	private static final String LARGE_COLON_FILENAME = "mini_largeColon";
	private static final String SMALL_COLON_FILENAME = "mini_smallColon";
	private static final String EXTERNAL_ON_FILENAME = "mini_external_on";
	private static final String INTERNAL_ON_FILENAME = "mini_internal_on";
	
	public static final String BACKGROUND_FILENAME = "mini_background.png";
	
	public Uri getBackgroundUri() {
		return backgroundUri;
	}
	public Uri getLargeDigit(int digit) {
		// Negative digits and digits above 10 give null.
		return (digit>=0 && digit<=10)?largeDigits[digit]:null;
	}
	public Uri getSmallDigit(int digit) {
		return (digit>=0 && digit<=10)?smallDigits[digit]:null;
	}
	public Uri getLargeColon() {
		return largeColon;
	}
	public Uri getSmallColon() {
		return smallColon;
	}
	public Uri getExternal_on() {
		return external_on;
	}
	public Uri getInternal_on() {
		return internal_on;
	}
	/**
	 * No button images are built for this face, so both button getters return null.
	 */
	public Uri getButton_on(int buttonIndex) {
		return null;
	}
	public Uri getButton_off(int buttonIndex) {
		return null;
	}
	
	public void recycle(Context context){
		long startTime = System.currentTimeMillis();
		// getClass() makes reflection see the runtime class, so public Uri fields added by a
		// subclass are recycled too.
		Field[] uriFields = this.getClass().getFields();
		// One try spans the whole loop: the first exception stops the remaining fields and is only
		// logged.
		try{
		for(int i=0; i<uriFields.length; i++){
			if (Uri.class.isAssignableFrom(uriFields[i].getType()))
				BitmapUtility.removeBitmap(context, (Uri)uriFields[i].get(this));
			else if ( uriFields[i].getType().isArray() &&
					Uri.class.isAssignableFrom(uriFields[i].getType().getComponentType())){
				Uri[] bmps = (Uri[])uriFields[i].get(this);
				for(int j=0; j< bmps.length; j++){
					BitmapUtility.removeBitmap(context, bmps[j]);
				}
			}
		}
		}catch(Exception e){
			Log.e("EvaClock", "Recycle error", e);
		}
		Log.d("EvaClock", "Recycling of Bitmaps, time taken: " + (System.currentTimeMillis() - startTime));
	}
	
	/**
	 * Fixed defaults that prepareAssets does not read; only the back colour it hardcodes matches
	 * getDefaultBack.
	 */
	public int getDefaultHighlight(){
		return Color.rgb(255, 0, 0 );
	}
	public int getDefaultBase(){
		return Color.rgb(251, 155, 17);
	}
	public int getDefaultBorder(){
		return Color.rgb(251, 155, 17);
	}
	
	public int getDefaultBack(){
		return Color.rgb(65, 65, 65);
	}
	
	public void prepareAssets(Context context, PrepareProgressListener listener) {
		SharedPreferences pref = context.getSharedPreferences("EvaClock", Context.MODE_PRIVATE);
		
		// A missing preference key yields 0; the back colour cannot be configured.
		int highlight = pref.getInt("Highlight", 0);
		int border = pref.getInt("Border", 0);
		int base = pref.getInt("Base", 0);
		int back = Color.rgb(65, 65, 65);
		
		listener.onProgress(5);
		// A null result is treated as a missing cache. The strip is then rebuilt from the
		// digit_large_back layer tinted with back, with the base-tinted digit_large drawn over it,
		// and split into ten saved parts.
		largeDigits = BitmapUtility.bitmapPartsExists(context,
				LARGE_DIGIT_FILENAME, 10);
		if (largeDigits == null) {
			Bitmap large = LayerComp
					.fromRes(context, R.drawable.digit_large_back)
					.fill(back, Mode.SRC_IN)
					.drawBitmap(
							LayerComp.fromRes(context,
									R.drawable.digit_large)
									.fill(base, Mode.SRC_IN)
									.done()).done();
			largeDigits = BitmapUtility.splitAndSave(context, large, 10,
					LARGE_DIGIT_FILENAME);
		}
		
		listener.onProgress(20);
		
		smallDigits = BitmapUtility.bitmapPartsExists(context,
				SMALL_DIGIT_FILENAME, 10);
		if (smallDigits == null) {
			Bitmap small = LayerComp
					.fromRes(context, R.drawable.digit_small_back)
					.fill(back, Mode.SRC_IN)
					.drawBitmap(
							LayerComp.fromRes(context,
									R.drawable.digit_small).fill(
									base, Mode.SRC_IN).done())
					.done();
			smallDigits = BitmapUtility.splitAndSave(context, small,
					10, SMALL_DIGIT_FILENAME);
		}
		
		listener.onProgress(40);
		
		// Each colon is a single base-tinted image saved by compress, which returns its Uri.
		largeColon = BitmapUtility.bitmapExists(context,
				LARGE_COLON_FILENAME);
		if (largeColon == null) {
			largeColon = LayerComp.fromRes(context, R.drawable.colon_large)
					.fill(base, Mode.SRC_IN).compress(context,
							LARGE_COLON_FILENAME);
		}
		
		smallColon = BitmapUtility.bitmapExists(context,
				SMALL_COLON_FILENAME);
		if (smallColon == null) {
			smallColon = LayerComp.fromRes(context, R.drawable.colon_small)
								.fill(base, Mode.SRC_IN).compress(context,SMALL_COLON_FILENAME);
		}
		
		listener.onProgress(50);
		
		external_on = BitmapUtility.bitmapExists(context,
				EXTERNAL_ON_FILENAME);
		internal_on = BitmapUtility.bitmapExists(context,
				INTERNAL_ON_FILENAME);

		// If either power icon is missing, both are rebuilt. Each one is base-tinted, gets the
		// shared power_color layer drawn behind it with DST_OVER and a highlight-tinted overlay on
		// top. Progress 60 is only reported on this path.
		if (external_on == null || internal_on == null) {
			LayerComp power = LayerComp
					.fromRes(context, R.drawable.power_color).save();
			external_on = LayerComp
					.fromRes(context, R.drawable.power_external_color)
					.fill(base, Mode.SRC_IN)
					.drawBitmap(power.done(), Mode.DST_OVER)
					.drawBitmap(
							LayerComp.fromRes(context,
									R.drawable.power_external_high)
									.fill(highlight, Mode.SRC_IN)
									.done()).compress(context,
							EXTERNAL_ON_FILENAME);
			listener.onProgress(60);
			internal_on = LayerComp
					.fromRes(context, R.drawable.power_internal_color)
					.fill(base, Mode.SRC_IN)
					.drawBitmap(power.done(), Mode.DST_OVER)
					.drawBitmap(
							LayerComp.fromRes(context,
									R.drawable.power_internal_high)
									.fill(highlight, Mode.SRC_IN)
									.done()).compress(context,
							INTERNAL_ON_FILENAME);
		}
		
		listener.onProgress(70);
		
		// The border colour only affects the background, which is built last before progress
		// reaches 100.
		backgroundUri = prepareBackground(context, border);
		
		listener.onProgress(100);
	}
	
	/**
	 * Returns the cached background, or composites mini_background with a border-tinted
	 * mini_border on top and saves it. The method is protected so a subclass can supply another
	 * background.
	 */
	protected Uri prepareBackground(Context context, int border) {
		Uri result = BitmapUtility.bitmapExists(context, BACKGROUND_FILENAME);
		if (result==null){
			// The background and border
			result = LayerComp.fromRes(context, R.drawable.mini_background)
								.drawBitmap(
										LayerComp.fromRes(context,
												R.drawable.mini_border).fill(border,
												Mode.SRC_IN).done()).compress(
										context, BACKGROUND_FILENAME);
		}
		
		return result;
	}
}
