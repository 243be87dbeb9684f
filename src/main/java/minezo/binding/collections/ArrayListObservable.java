/*
 * Being a List and not an IObservable, it is set once on the adapter, which then reads this same
 * list.
 */
package minezo.binding.collections;

import java.util.ArrayList;

/**
 * The item list of an adapter view, bound through itemSource. Fill it before binding: the
 * adapter reads it when it is bound.
 */
public class ArrayListObservable<T> extends ArrayList<T> {
	/**
	 * type is the item type.
	 */
	public ArrayListObservable(Class<T> type) {
	}

	public T getItem(int position) {
		return get(position);
	}
}
