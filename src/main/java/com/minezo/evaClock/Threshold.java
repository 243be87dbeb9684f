/*
 * Converter that is true when a color's average channel brightness exceeds a threshold; for
 * rgb(251, 155, 17) the average is 423/3 = 141, so a threshold of 128 yields true.
 */
package com.minezo.evaClock;

import android.graphics.Color;

import minezo.binding.Converter;
import minezo.binding.IObservable;

public class Threshold extends Converter<Boolean> {
	public Threshold(IObservable<?>[] dependents) {
		super(Boolean.class, dependents);
	}

	@Override
	public Boolean calculateValue(Object... args) throws Exception {
		int color = (Integer)args[0];
		int threshold = (Integer)args[1];
		int brightness = (Color.red(color) + 
				Color.green(color) + 
				Color.blue(color))/3;
		return brightness > threshold;
	}
}
