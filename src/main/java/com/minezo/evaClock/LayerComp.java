/*
 * Builds one image by layering bitmaps and color fills onto a single ARGB_4444 canvas, with each
 * bitmap drawn at the origin. A composer starts either from a resource image, which sets the size
 * and becomes the first layer, or from blank bounds. The chained draw and fill calls return the
 * same composer. done hands back the result bitmap, while compress writes it as a PNG in the app's
 * files directory. Temporary resource bitmaps are recycled right after they are drawn.
 */
package com.minezo.evaClock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LayerComp {
	private Bitmap output;
	private Canvas canvas;
	
	private Paint paint;
	
	private LayerComp(Context ctx, int initialImageID) {		
		Bitmap temp = getBitmap(ctx, initialImageID);
		// ARGB_4444 keeps 4 bits per channel, so each channel is stored with only 16 levels.
		output = Bitmap.createBitmap(
				temp.getWidth(), temp.getHeight(),
				Bitmap.Config.ARGB_4444);
		canvas = new Canvas(output);
		paint = new Paint();
		
		
		drawBitmap(temp);
		
		// The decoded resource is needed only for its size and first layer, so it is freed once it
		// has been copied onto the canvas.
		temp.recycle();
	}
	
	private LayerComp(int width, int height){
		output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(output);
		paint = new Paint();  
	}
	
	private static Bitmap getBitmap(Context ctx, int resId){
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inScaled = true;
		return BitmapFactory.decodeResource(ctx.getResources(), resId, op);
	}
	
	public static LayerComp fromRes(Context ctx, int imgId){
		return new LayerComp(ctx, imgId);
	}
	
	public static LayerComp fromBound(Context ctx, int imgId){
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inScaled = true;
		op.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), imgId); 
		return new LayerComp(bmp.getWidth(), bmp.getHeight());
	}
	
	public static LayerComp fromBound(int width, int height){
		return new LayerComp(width, height);
	}
	
	public LayerComp drawBitmap(Bitmap bmp){
		canvas.drawBitmap(bmp, 0, 0, paint);
		return this;
	}
	
	public LayerComp drawBitmap(Bitmap bmp, PorterDuff.Mode mode){
		return drawBitmap(bmp, new PorterDuffXfermode(mode));
	}	
	
	public LayerComp drawBitmap(Bitmap bmp, Xfermode xfer){
		// The previous transfer mode is put back after the draw, so later draws sharing this paint
		// keep their usual blending.
		Xfermode temp = paint.getXfermode();
		paint.setXfermode(xfer);
		canvas.drawBitmap(bmp, 0, 0, paint);
		paint.setXfermode(temp);
		return this;
	}
	
	public LayerComp drawBitmap(Context ctx, int resId){
		Bitmap temp = getBitmap(ctx, resId);
		drawBitmap(temp);
		temp.recycle();
		return this;
	}
	
	public LayerComp save(){
		canvas.save();
		return this;
	}
	
	public LayerComp restore(){
		canvas.restore();
		return this;
	}
	
	public Bitmap done(){
		return output;
	}
	
	public LayerComp fill(int color){
		canvas.drawColor(color);
		return this;
	}
	
	public LayerComp fill(int color, PorterDuff.Mode mode){
		canvas.drawColor(color, mode);
		return this;
	}
	
	public Bitmap getCopy(){
		return Bitmap.createBitmap(output);
	}
	
	public Uri compress(Context context, String tempName){
		// Returns the file Uri on success, or null if opening or writing the file throws.
		Uri uri = null;
		try {
			
			File file = new File(context.getFilesDir(), tempName);
			FileOutputStream fos = context.openFileOutput(tempName, Context.MODE_WORLD_READABLE);
			output.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			// After writing, the output bitmap is recycled and cleared, so done then returns null
			// and the composer cannot be reused.
			output.recycle();
			output = null;
			System.gc();
			uri = Uri.fromFile(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return uri;
	}
}
