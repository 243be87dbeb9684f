/*
 * Builds and caches the images for the original clock face, including four selectable buttons.
 * prepareAssets reads Highlight, Border and Base from the EvaClock preferences and reuses any
 * image already saved under its file name. Otherwise it composites drawables with LayerComp and
 * saves them through BitmapUtility, reporting progress up to 100. Getters return the stored Uris,
 * and recycle deletes the images held in this class's public Uri and Uri[] fields.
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

public class OriginalClockGraphicAssets implements GraphicAssets {

	public Uri backgroundUri;

	public Uri largeDigits[];
	public Uri smallDigits[];
	public Uri largeColon;
	public Uri smallColon;
	public Uri external_on;
	public Uri internal_on;
	/**
	 * Four slots per state; prepareButtons replaces both arrays with what BitmapUtility returns,
	 * which may be cached parts.
	 */
	public Uri[] buttons_on = new Uri[4];
	public Uri[] buttons_off = new Uri[4];

	
	/**
	 * A file already saved under one of these names is reused whatever the current colours, so a
	 * colour change needs recycle first.
	 */
	private static final String LARGE_DIGIT_FILENAME = "largeDigit";
	private static final String SMALL_DIGIT_FILENAME = "smallDigit";
	private static final String LARGE_COLON_FILENAME = "largeColon";
	private static final String SMALL_COLON_FILENAME = "smallColon";
	private static final String EXTERNAL_ON_FILENAME = "external_on";
	private static final String INTERNAL_ON_FILENAME = "internal_on";
	private static final String BUTTONS_ON_FILENAME = "buttons_on";
	private static final String BUTTONS_OFF_FILENAME = "buttons_off";
	
	public static final String BACKGROUND_FILENAME = "original_background.png";

	public Uri getBackgroundUri() {
		return backgroundUri;
	}

	public Uri getLargeDigit(int digit) {
		// Negative digits and digits above 10 give null.
		return (digit >= 0 && digit <= 10) ? largeDigits[digit] : null;
	}

	public Uri getSmallDigit(int digit) {
		return (digit >= 0 && digit <= 10) ? smallDigits[digit] : null;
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

	public Uri getButton_on(int buttonIndex) {
		// Indices from the array length upward (4 once built) give null.
		return buttonIndex<this.buttons_on.length?buttons_on[buttonIndex]:null;
	}

	public Uri getButton_off(int buttonIndex) {
		return buttonIndex<buttons_off.length?buttons_off[buttonIndex]:null;
	}
	
	public void recycle(Context context){
		long startTime = System.currentTimeMillis();
		// Uses the class literal, so only public fields visible on OriginalClockGraphicAssets are
		// recycled, not extra ones a subclass adds. Here that covers nine fields, from
		// backgroundUri to buttons_off.
		Field[] uriFields = OriginalClockGraphicAssets.class.getFields();
		try{
		for(int i=0; i<uriFields.length; i++){
			// A single Uri field is removed directly and a Uri array element by element. Any
			// exception ends the pass and is logged.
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
	public int getDefaultHighlight() {
		return Color.rgb(255, 0, 0);
	}

	public int getDefaultBase() {
		return Color.rgb(251, 155, 17);
	}

	public int getDefaultBorder() {
		return Color.rgb(251, 155, 17);
	}

	public int getDefaultBack() {
		return Color.rgb(65, 65, 65);
	}
	
	public void prepareAssets(Context context, PrepareProgressListener listener) {
		SharedPreferences pref = context.getSharedPreferences("EvaClock",
				Context.MODE_PRIVATE);

		int highlight = pref.getInt("Highlight", 0);
		int border = pref.getInt("Border", 0);
		int base = pref.getInt("Base", 0);
		// A missing preference key gives 0; back is fixed rather than configurable.
		int back = Color.rgb(65, 65, 65);

		// The Digits;
		listener.onProgress(5);
		// Null means the cached parts were not found. The digit_large_back layer tinted with back
		// then gets the base-tinted digit_large drawn on top, and the strip is split into ten
		// saved parts.
		largeDigits = BitmapUtility.bitmapPartsExists(context,
				LARGE_DIGIT_FILENAME, 10);
		if (largeDigits == null) {
			Bitmap large = LayerComp
					.fromRes(context, R.drawable.digit_large_back)
					.fill(back, Mode.SRC_IN)
					.drawBitmap(
							LayerComp.fromRes(context,
									R.drawable.digit_large)
									.fill(base, Mode.SRC_IN).done())
					.done();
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
									R.drawable.digit_small).fill(base, Mode.SRC_IN)
									.done()).done();
			smallDigits = BitmapUtility.splitAndSave(context, small, 10,
					SMALL_DIGIT_FILENAME);
		}
		listener.onProgress(40);
		
		// The Colons;
		largeColon = BitmapUtility.bitmapExists(context, LARGE_COLON_FILENAME);
		// Each colon is one base-tinted image saved by compress, which returns its Uri.
		if (largeColon == null) {
			largeColon = LayerComp.fromRes(context, R.drawable.colon_large)
					.fill(base, Mode.SRC_IN).compress(context,
							LARGE_COLON_FILENAME);
		}
		smallColon = BitmapUtility.bitmapExists(context,
				SMALL_COLON_FILENAME);
		if (smallColon == null) {
			smallColon = LayerComp.fromRes(context, R.drawable.colon_small)
					.fill(base, Mode.SRC_IN).compress(
							context,
							SMALL_COLON_FILENAME);
		}
		listener.onProgress(50);
		
		// The power;
		external_on = BitmapUtility.bitmapExists(context, EXTERNAL_ON_FILENAME);
		internal_on = BitmapUtility.bitmapExists(context, INTERNAL_ON_FILENAME);

		// If either icon is missing, both are rebuilt. Each is base-tinted, has the shared
		// power_color layer drawn behind it with DST_OVER and then a highlight-tinted overlay on
		// top, so progress 60 appears only when rebuilding.
		if (external_on == null || internal_on == null) {
			LayerComp power = LayerComp
					.fromRes(context, R.drawable.power_color).save();
			external_on = LayerComp
					.fromRes(context, R.drawable.power_external_color)
					.fill(base, Mode.SRC_IN)
					.drawBitmap(power.done(), Mode.DST_OVER)
					.drawBitmap(
							LayerComp.fromRes(context,
									R.drawable.power_external_high).fill(
									highlight, Mode.SRC_IN).done()).compress(
							context, EXTERNAL_ON_FILENAME);
			listener.onProgress(60);
			internal_on = LayerComp
					.fromRes(context, R.drawable.power_internal_color)
					.fill(base, Mode.SRC_IN)
					.drawBitmap(power.done(), Mode.DST_OVER)
					.drawBitmap(
							LayerComp.fromRes(context,
									R.drawable.power_internal_high).fill(
									highlight, Mode.SRC_IN).done()).compress(
							context, INTERNAL_ON_FILENAME);
		}
		
		
		listener.onProgress(70);
		// The background is built between progress 70 and 80, then the buttons, which use both
		// highlight and border.
		backgroundUri = prepareBackground(context, border);
		listener.onProgress(80);
		
		// The buttons;
		prepareButtons(context, highlight, border);
		
		listener.onProgress(100);
	}
	

	/**
	 * Rebuilds both button strips if either set of four is missing, since they share one base
	 * layer.
	 */
	protected void prepareButtons(Context context, int highlight, int border) {
		this.buttons_off = BitmapUtility.bitmapPartsExists(context, BUTTONS_OFF_FILENAME, 4);
		this.buttons_on = BitmapUtility.bitmapPartsExists(context, BUTTONS_ON_FILENAME, 4);
		if (buttons_off == null || buttons_on == null) {
			LayerComp button_off = LayerComp
					.fromRes(context, R.drawable.button_bg)
					.drawBitmap(
							LayerComp.fromRes(context, R.drawable.button_color)
									.fill(border, Mode.SRC_IN).done());
			// The off strip is split from getCopy() of the layer first. The highlight-tinted
			// button_on is then drawn onto the same layer to make the on strip, so each on image
			// is the off image plus highlight.
			buttons_off = BitmapUtility.splitAndSave(context, button_off
					.getCopy(), 4, BUTTONS_OFF_FILENAME);
			buttons_on = BitmapUtility.splitAndSave(
					context,
					button_off.drawBitmap(
							LayerComp.fromRes(context, R.drawable.button_on)
									.fill(highlight, Mode.SRC_IN).done())
							.done(), 4, BUTTONS_ON_FILENAME);
		}

	}

	/**
	 * Returns the cached original_background.png, or draws the border-tinted border drawable over
	 * background and saves it. The method is protected so a subclass can substitute its own.
	 */
	protected Uri prepareBackground(Context context, int border) {
		Uri result = BitmapUtility.bitmapExists(context, BACKGROUND_FILENAME);
		if (result==null){
			// The background and border
			result = LayerComp.fromRes(context, R.drawable.background)
								.drawBitmap(
										LayerComp.fromRes(context,
												R.drawable.border).fill(border,
												Mode.SRC_IN).done()).compress(
										context, BACKGROUND_FILENAME);
		}
		
		return result;
	}
}
