/*
 * A Boolean Observable that starts false unless given a value.
 */
package minezo.binding.observables;

import minezo.binding.Observable;

public class BooleanObservable extends Observable<Boolean> {
	public BooleanObservable() {
		this(false);
	}

	public BooleanObservable(boolean initialValue) {
		super(initialValue);
	}
}
