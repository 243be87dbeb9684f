/*
 * Contract for a widget clock renderer: each call returns the RemoteViews to display, and the
 * renderer also receives clock ticks from EvaClockService.
 */
package com.minezo.evaClock.original;

import android.content.Context;
import android.widget.RemoteViews;

import com.minezo.evaClock.EvaClockService;

public interface ClockRenderer extends EvaClockService.ClockTickListener {
	RemoteViews redraw(Context context, boolean fullRedraw);
	RemoteViews buttonClicked(Context context, int buttonIndex);
	RemoteViews powerChanged(Context context);
	RemoteViews update(Context context);
	RemoteViews reload(Context context);
}
