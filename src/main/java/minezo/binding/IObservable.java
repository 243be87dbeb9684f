/*
 * get and set carry the value, and subscribe adds an Observer that is told which observable
 * changed.
 */
package minezo.binding;

/**
 * A value that tells its observers when it changes. Models expose these as public fields, and
 * the layouts bind to them by field name.
 */
public interface IObservable<T> {
	T get();
	void set(T newValue);
	void subscribe(Observer observer);

	public interface Observer {
		void onPropertyChanged(IObservable<?> prop);
	}
}
