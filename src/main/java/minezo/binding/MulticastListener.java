/*
 * A subclass implements the listener interface, takes the host's slot in registerToHost, and loops
 * over listeners, calling them in registration order.
 */
package minezo.binding;

import java.util.ArrayList;

/**
 * Takes a host's single listener slot and forwards each callback to all listeners registered
 * here. Binder.getMulticastListenerForView keeps one per host and class.
 */
public abstract class MulticastListener<H, L> {
	protected final ArrayList<L> listeners = new ArrayList<L>();

	public void register(L listener) {
		listeners.add(listener);
	}

	public abstract void registerToHost(H host);
}
