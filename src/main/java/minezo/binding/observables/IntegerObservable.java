/*
 * An Integer Observable starting at 0; Binder wraps each layout integer literal in one.
 */
package minezo.binding.observables;

import minezo.binding.Observable;

public class IntegerObservable extends Observable<Integer> {
	public IntegerObservable() {
		this(0);
	}

	public IntegerObservable(int initialValue) {
		super(initialValue);
	}
}
