/*
 * A subclass must declare a public constructor taking only IObservable[] and pass its value type
 * up. mContext is package-private so that only Binder sets it, after construction.
 */
package minezo.binding;

import android.content.Context;

/**
 * A DependentObservable that a layout names by class name with its arguments, such as
 * "com.example.Gradient(Color, 16)". The Binder creates it through the (IObservable[])
 * constructor and gives it the context it binds in.
 */
public abstract class Converter<T> extends DependentObservable<T> {
	Context mContext;

	public Converter(Class<T> type, IObservable<?>[] dependents) {
		super(type, dependents);
	}

	public Context getContext() {
		return mContext;
	}
}
