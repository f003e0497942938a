/*
 * Contract for a widget that paints and repaints itself, can swap its click listener and later
 * restore it, and switches among normal, in-motion, disconnected and violation displays and
 * screen-mode colors.
 */
package com.dorderix.messaging.contract.view;

import android.view.View;

public interface IWidget {
	public void repaint();

	public void paint();

	public android.view.View.OnClickListener getWidgetClickListener();

	public void setWidgetOnClickListener(View.OnClickListener widgetClickListener);

	public void restoreWidgetOnClickListener();

	public void setUIColorForScreenMode();

	public void displayInMotionUI();

	public void displayInDisconnectedUI();

	public void displayNormalUI();

	public void displayViolationUI();
}
