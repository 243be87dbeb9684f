/*
 * Checks BitmapUtility's splitting, saving, lookup and removal of bitmap parts, and its colorize.
 * Also checks LayerComp's layering, by drawing known pixels and reading them back under
 * Robolectric's native graphics.
 */
package com.minezo.evaClock;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.*;
import android.net.Uri;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapTest {
	final Context c = RuntimeEnvironment.getApplication();

	@Test
	public void partsAreSplitEquallySavedFoundAndRemoved() {
		Bitmap b = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 10; y++)
				b.setPixel(x, y, 0xff000000 | x / 10 * 64);
		// Four parts of a 40-pixel width are 10 wide each, and are saved in the files directory as
		// part_0 to part_3.
		Uri[] parts = BitmapUtility.splitAndSave(c, b, 4, "part");
		for (int i = 0; i < 4; i++) {
			assertEquals(new File(c.getFilesDir(), "part_" + i).getPath(), parts[i].getPath());
			Bitmap p = BitmapFactory.decodeFile(parts[i].getPath());
			assertEquals(10, p.getWidth());
			assertEquals(0xff000000 | i * 64, p.getPixel(0, 0));
			assertEquals(0xff000000 | i * 64, p.getPixel(9, 9));
		}
		// The lookup gives all four uris while every part exists, and null once one is removed.
		assertArrayEquals(parts, BitmapUtility.bitmapPartsExists(c, "part", 4));
		assertEquals(parts[1], BitmapUtility.bitmapExists(c, "part_1"));
		BitmapUtility.removeBitmap(c, parts[3]);
		assertNull(BitmapUtility.bitmapExists(c, "part_3"));
		assertNull(BitmapUtility.bitmapPartsExists(c, "part", 4));
	}

	@Test
	public void colorizeKeepsAlpha() {
		Bitmap b = Bitmap.createBitmap(new int[] {0x80102030, 0xff405060, 0}, 3, 1, Bitmap.Config.ARGB_8888);
		// Each pixel should keep its alpha and take the given red, green and blue: 0x80102030
		// becomes 0x80ff00ff.
		Bitmap out = BitmapUtility.colorize(b, 255, 0, 255);
		assertEquals(0x80ff00ff, out.getPixel(0, 0));
		assertEquals(0xffff00ff, out.getPixel(1, 0));
		assertEquals(0, Color.alpha(out.getPixel(2, 0)));
	}

	@Test
	public void layersComposeWithTheirModes() {
		// Assumes (8, 40) lies inside the drawable's shape, (0, 0) is transparent, and the size
		// matches solid's 16 by 80.
		LayerComp l = LayerComp.fromRes(c, R.drawable.colon_large).fill(Color.BLUE, PorterDuff.Mode.SRC_IN);
		Bitmap before = l.getCopy();
		// DST_OVER paints red only behind the existing pixels, so the blue shape stays while the
		// empty corner turns red.
		l.drawBitmap(solid(Color.RED), PorterDuff.Mode.DST_OVER);
		assertEquals(Color.BLUE, l.done().getPixel(8, 40));
		assertEquals(Color.RED, l.done().getPixel(0, 0));
		assertEquals(0, before.getPixel(0, 0));
		l.drawBitmap(solid(Color.GREEN));
		Uri u = l.compress(c, "layer");
		assertNull(l.done());
		Bitmap saved = BitmapFactory.decodeFile(u.getPath());
		assertEquals(16, saved.getWidth());
		assertEquals(Color.GREEN, saved.getPixel(8, 40));
	}

	static Bitmap solid(int colour) {
		Bitmap b = Bitmap.createBitmap(16, 80, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}
}
