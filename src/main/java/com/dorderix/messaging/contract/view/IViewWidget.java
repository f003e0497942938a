/*
 * A widget that can also hand back its Android View.
 */
package com.dorderix.messaging.contract.view;

import android.view.View;

public interface IViewWidget extends IWidget {
	public android.view.View getView();
}
