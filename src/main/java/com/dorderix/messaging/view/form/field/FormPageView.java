/*
 * A page of field views whose painting is done by the base container. Its own work is numbering
 * the backgrounds of its sub views, which restart from zero within the page.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;

import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.form.FieldContainer;

public class FormPageView extends FieldContainerView {

	public FormPageView(Context context) {
		// Builds a page with no field container and no form message.
		this(context, null, null);
	}
	public FormPageView(Context context, FieldContainer fieldContainer, IFormMessage container) {
		super(context, fieldContainer, container);
	}

	@Override
	public void paint() {
		super.paint();
	}
	
	@Override
	public int setCustomFieldBackground(int i) {
		// sub views are numbered from zero within the page
		int subIndex = 0;
		for( AbsFieldView view : mSubViews) {
			// Each sub view takes the running index and returns the next one to use.
			subIndex = view.setCustomFieldBackground(subIndex);
		}
		// The page counts as one step in the outer numbering, however many sub views it has:
		// called with 4, it returns 5.
		i++;
		return i;
	}
	
}
