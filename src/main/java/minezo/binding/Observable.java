/*
 * Equality uses equals, and two nulls count as equal: setting 5 on a value of 5 notifies no one.
 */
package minezo.binding;

/**
 * Holds a value and notifies only when a set changes it, so two-way bindings settle.
 */
public class Observable<T> extends AbstractObservable<T> {
	private T mValue;

	public Observable(T initialValue) {
		mValue = initialValue;
	}

	public T get() {
		return mValue;
	}

	public void set(T newValue) {
		if (newValue == null ? mValue == null : newValue.equals(mValue))
			return;
		mValue = newValue;
		notifyChanged();
	}
}
