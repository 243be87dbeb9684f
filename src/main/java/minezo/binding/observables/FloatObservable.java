/*
 * A Float Observable that starts at 0 unless given a value.
 */
package minezo.binding.observables;

import minezo.binding.Observable;

public class FloatObservable extends Observable<Float> {
	public FloatObservable() {
		this(0f);
	}

	public FloatObservable(float initialValue) {
		super(initialValue);
	}
}
