/*
 * A String Observable that starts null, which a bound text shows as empty.
 */
package minezo.binding.observables;

import minezo.binding.Observable;

public class StringObservable extends Observable<String> {
	public StringObservable() {
		this(null);
	}

	public StringObservable(String initialValue) {
		super(initialValue);
	}
}
