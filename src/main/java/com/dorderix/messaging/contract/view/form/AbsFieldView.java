/*
 * Base LinearLayout for a form field view that keeps the Context it was built with, while
 * subclasses bind an IFieldBase, paint it, set its label, and expose nested form field views and
 * sub-field views by index.
 */
package com.dorderix.messaging.contract.view.form;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.messaging.contract.form.IFieldBase;

import java.util.List;

public abstract class AbsFieldView extends LinearLayout {
	protected Context mContext;

	public AbsFieldView(Context context) {
		super(context);
		mContext = context;
	}

	protected abstract void setLabel(TextView label);

	public abstract int setCustomFieldBackground(int index);

	public abstract IFieldBase getField();

	public abstract void paint();

	public abstract List<IBaseFormFieldView> getAllFormFieldViews();

	public abstract AbsFieldView getSubFieldViewByIndex(int index);

	public Context getParentContext() {
		return mContext;
	}
}
