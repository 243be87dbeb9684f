/*
 * Keeps the observer list that every observable shares. Subclasses call notifyChanged after their
 * value changes, and each observer is called at once on the calling thread, and none is ever
 * removed.
 */
package minezo.binding;

import java.util.ArrayList;

/**
 * Keeps the observers of an IObservable and notifies them, in the order they subscribed.
 */
public abstract class AbstractObservable<T> implements IObservable<T> {
	private final ArrayList<Observer> mObservers = new ArrayList<Observer>();

	public void subscribe(Observer observer) {
		mObservers.add(observer);
	}

	protected void notifyChanged() {
		// A copy, so an observer may subscribe while being notified.
		for (Observer o : new ArrayList<Observer>(mObservers))
			o.onPropertyChanged(this);
	}
}
