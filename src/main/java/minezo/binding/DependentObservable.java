/*
 * One observer is subscribed to every dependent; it marks the cache stale and passes the change on
 * without recalculating. However many dependents change between reads, the next get does a single
 * calculation from all of their current values.
 */
package minezo.binding;

import android.util.Log;

/**
 * A value calculated from its dependents. It is recalculated on the next get after any dependent
 * changes, and its observers are told at once. A set goes back to the dependents through
 * ConvertBack, when that returns true.
 */
public abstract class DependentObservable<T> extends AbstractObservable<T> {
	private final IObservable<?>[] mDependents;
	/**
	 * Starts true, so the first get calculates.
	 */
	private boolean mDirty = true;
	private T mValue;

	public DependentObservable(Class<T> type, IObservable<?>... dependents) {
		mDependents = dependents;
		Observer observer = new Observer() {
			public void onPropertyChanged(IObservable<?> prop) {
				mDirty = true;
				notifyChanged();
			}
		};
		for (IObservable<?> d : dependents)
			d.subscribe(observer);
	}

	/**
	 * args holds the dependents' values, in the order they were given.
	 */
	public abstract T calculateValue(Object... args) throws Exception;

	/**
	 * Fills outResult, one value per dependent, from a value set on this observable. Returns
	 * false, the default, when the value can't be converted back.
	 */
	public boolean ConvertBack(Object value, Object[] outResult) {
		return false;
	}

	public T get() {
		if (mDirty) {
			Object[] args = new Object[mDependents.length];
			// Dependents are read in constructor order, so args[i] is dependent i's current value.
			for (int i = 0; i < args.length; i++)
				args[i] = mDependents[i].get();
			try {
				mValue = calculateValue(args);
				// Cleared only on success; after a throw the flag stays set, and the next get
				// tries again.
				mDirty = false;
			} catch (Exception e) {
				// The last good value stays.
				Log.e("Binding", "calculateValue failed", e);
			}
		}
		return mValue;
	}

	@SuppressWarnings("unchecked")
	public void set(T newValue) {
		Object[] out = new Object[mDependents.length];
		// Each dependent is set in turn, and each set that changes it notifies back here, marking
		// this value stale again.
		if (ConvertBack(newValue, out))
			for (int i = 0; i < out.length; i++)
				((IObservable<Object>) mDependents[i]).set(out[i]);
	}
}
