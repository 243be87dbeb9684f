/*
 * Supplies image Uris for a clock face's background, digits, colons, power icons and buttons, plus
 * default colours. Implementations fill the Uris in prepareAssets, which reports percent progress
 * through PrepareProgressListener. recycle removes the stored images.
 */
package com.minezo.evaClock.original;

import android.content.Context;
import android.net.Uri;

public interface GraphicAssets {
	
	public Uri getBackgroundUri();
	
	public Uri getLargeDigit(int digit);
	public Uri getSmallDigit(int digit);
	public Uri getLargeColon();
	public Uri getSmallColon();
	public Uri getExternal_on();
	public Uri getInternal_on();
	public Uri getButton_on(int buttonIndex);
	public Uri getButton_off(int buttonIndex);
	
	
	int getDefaultHighlight();
	int getDefaultBase();
	int getDefaultBorder();
	int getDefaultBack();
	
	public void prepareAssets(Context context, PrepareProgressListener listener);
	public void recycle(Context context);
	
	public static interface PrepareProgressListener{
		public void onProgress(int progress);
	}
}
