/*
 * A view that exposes its nested field views.
 */
package com.dorderix.messaging.contract.view.form;

import java.util.List;

public interface IFieldContainerView {
	public List<AbsFieldView> getAllSubViews();
}
