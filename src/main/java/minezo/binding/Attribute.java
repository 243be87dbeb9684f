/*
 * Base class for a property of a host. set always writes through doSetAttributeValue and then
 * notifies, even when the value has not changed; subclasses supply get and the write itself.
 */
package minezo.binding;

/**
 * A bindable attribute of a host, such as a view or a tab. A set shows the value on the host
 * through doSetAttributeValue and tells the observers, so a two-way binding carries it to the
 * model; a host that changes by itself calls notifyChanged.
 */
public abstract class Attribute<H, T> extends AbstractObservable<T> {
	private final H mHost;

	/**
	 * type is the value type and name the attribute's name in the layout.
	 */
	public Attribute(Class<T> type, H host, String name) {
		mHost = host;
	}

	public H getHost() {
		return mHost;
	}

	public void set(Object newValue) {
		doSetAttributeValue(newValue);
		// Notifies after the write, so an observer that calls get reads the new value back from
		// the host.
		notifyChanged();
	}

	protected abstract void doSetAttributeValue(Object newValue);
}
