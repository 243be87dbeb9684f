/*
 * Static helpers that load drawable resources as unscaled bitmaps, recolor them, cut them into
 * equal vertical strips and save those strips as PNG files in the app's files directory, each
 * named filename_index. The split and colorize helpers recycle the bitmap passed in, so callers
 * must not draw it afterwards. The existence and removal helpers use the same naming scheme, so a
 * set written by splitAndSave can be found with bitmapPartsExists and deleted with removeBitmaps
 * given the same filename and part count.
 */
package com.minezo.evaClock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

public class BitmapUtility {
	public static Bitmap decode(Context context, int resId){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled off, the bitmap keeps the resource's own pixel size instead of being
		// scaled to the screen density, so later splitting works on the image's real width.
		options.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}
	
	public static Bitmap colorize(Bitmap base, int r, int g, int b ){
		Log.d("EvaClock", "Colorize");
		int w = base.getWidth();
		int h = base.getHeight();
		int[] pixels= new int[w*h];
		base.getPixels(pixels, 0, w, 0, 0, w, h);
		// Each pixel keeps its alpha and takes the given RGB, so the image becomes a one-color
		// silhouette; e.g. pixel 0x80123456 with 255, 0, 0 becomes 0x80FF0000.
		for (int i = 0; i < w*h; i++){
			pixels[i] = Color.argb(Color.alpha(pixels[i]), r, g, b);
		}
		base.recycle();
		Log.d("EvaClock", "Colorize_Done");
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
	
	public static Bitmap[] split(Bitmap base, int parts){
		Bitmap[] output = new Bitmap[parts];
		// Integer division: a 100-pixel-wide image split into 3 gives strips 33 wide at x 0, 33
		// and 66, and the last pixel column is dropped.
		int w = base.getWidth()/parts;
		int h = base.getHeight();
		for(int i=0; i<parts; i++){
			output[i] = Bitmap.createBitmap(base, i*w, 0, w, h);
		}
		base.recycle();
		return output;
	}
	
	public static Bitmap[] split(Context context, int resId, int parts){
		return split(decode(context, resId), parts);
	}
	
	public static Uri[] splitAndSave(Context context, Bitmap base, int parts, String filename){
		Bitmap[] temp = split(base, parts);
		Uri[] output = new Uri[temp.length];
		for(int i=0; i<temp.length; i++){
			String new_filename = filename + "_" + i;
			File file = new File(context.getFilesDir(), new_filename);
			FileOutputStream out;
			try {
				// Each strip is written and then recycled; if any step throws, the method returns
				// null, and strips already written stay on disk.
				out = context.openFileOutput(new_filename,Context.MODE_WORLD_READABLE);
				temp[i].compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				output[i] = Uri.fromFile(file);
				temp[i].recycle();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} 
		}
		return output;
	}
	
	public static Uri bitmapExists(Context context, String filename){
		File file = new File (context.getFilesDir(), filename);
		if (file.exists()){
			Log.i("EvaClock", filename + " : yes");
			return Uri.fromFile(file);
		}else return null;
	}
	
	public static Uri[] bitmapPartsExists(Context context, String filename, int parts){
		Log.i("EvaClock", "parts Exists? " + filename);
		Uri[] output = new Uri[parts];
		for(int i=0; i<parts; i++){
			File file = new File(context.getFilesDir(), filename + "_" + i);
			// Returns null as soon as one part is missing, so a partial set counts as absent.
			if (file.exists()){
				output[i] = Uri.fromFile(file);
			}else
				return null;
		}
		Log.i("EvaClock", filename + " : yes");
		return output;
	}
	
	public static void removeBitmap(Context context, String filename){
		File file = new File(context.getFilesDir(), filename);
		if (file.exists()){
			file.delete();
		}
	}
	
	public static void removeBitmap(Context context, Uri uri){
		File file = new File(URI.create(uri.toString()));
		Log.i("EvaClock", uri.toString() + " delete, exists: " + file.exists());
		if (file.exists()){
			file.delete();
		}
	}
	
	public static void removeBitmaps(Context context, Uri[] uri){
		for(int i=0; i<uri.length; i++){
			removeBitmap(context, uri[i]);
		}		
	}
	
	public static void removeBitmaps(Context context, String filename, int parts){
		for(int i=0; i<parts; i++){
			File file = new File(context.getFilesDir(), filename + "_" + i);
			if (file.exists()){
				file.delete();
			}
		}
	}
}
