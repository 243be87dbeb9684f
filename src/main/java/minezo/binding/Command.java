/*
 * Invoke receives the view that fired the event, followed by any event arguments.
 */
package minezo.binding;

import android.view.View;

/**
 * An action that a model exposes as a public field, bound to an event such as onClick.
 */
public interface Command {
	void Invoke(View view, Object... args);
}
