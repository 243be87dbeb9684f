/*
 * Replaces the view's click listener with itself and calls each registered listener in order; a
 * later setOnClickListener on the view displaces it.
 */
package minezo.binding.listeners;

import android.view.View;
import android.view.View.OnClickListener;

import minezo.binding.MulticastListener;

public class OnClickListenerMulticast
	extends MulticastListener<View, OnClickListener>
	implements OnClickListener {

	public void onClick(View v) {
		for (OnClickListener l : listeners)
			l.onClick(v);
	}

	@Override
	public void registerToHost(View host) {
		host.setOnClickListener(this);
	}
}
