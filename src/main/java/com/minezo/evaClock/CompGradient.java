/*
 * Converter that turns a color and a channel shift into a Drawable: a checkerboard with a
 * horizontal gradient drawn over it, in which only that channel runs from 0 to 255. calculateValue
 * builds the two end colors and reuses one TransparentGradient, which invalidates itself when
 * setGradient changes them.
 */
package com.minezo.evaClock;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import minezo.binding.Converter;
import minezo.binding.IObservable;

public class CompGradient extends Converter<Drawable> {
	private TransparentGradient layer;
	public CompGradient(IObservable<?>[] dependents) {
		super(Drawable.class, dependents);
	}

	@Override
	public Drawable calculateValue(Object... args) throws Exception {
		int base = (Integer)args[0];
		int comp = (Integer)args[1];
		// Example: base 0xFF336699 with comp 16 gives start 0xFF006699 and end 0xFFFF6699; the
		// other channels, alpha included, keep their base values.
		int channel_mask = ~ (0xFF << comp);
		int start = base & channel_mask;
		int end = base | (0xFF << comp);
		if (layer==null)
			layer = new TransparentGradient(getContext().getResources());
		layer.setGradient(start, end);
		return layer;
	}
	
	private class TransparentGradient extends Drawable{
		Bitmap bmp;
		int mStart;
		int mEnd;
		
		public TransparentGradient(Resources res){
			bmp = BitmapFactory.decodeResource(res, R.drawable.transparent_checker);
		}
		
		public void setGradient(int start, int end){
			mStart = start;
			mEnd = end;
			invalidateSelf();
		}
		
		@Override
		public void draw(Canvas canvas) {
			Paint paint = new Paint();
			// 배경
			paint.setShader(new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
			
			// 그라데이션 레이어 생성
			paint.setShader(new LinearGradient(0, 0, canvas.getWidth(), 0, mStart, mEnd, Shader.TileMode.CLAMP));
			
			// This is drawn over the tiled checker, so translucent end colors let the pattern show
			// through.
			canvas.drawRect(0,  0, canvas.getWidth(), canvas.getHeight(), paint);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
	}

}
