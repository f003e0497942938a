package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormSubRepeat;
import com.dorderix.utility.StringUtils;

/**
 * One row of a form repeat: a header with the repeat label, its number and the add and remove
 * buttons, above the field views of the row. The buttons report to the owning FormRepeatView.
 */
public class FormSubRepeatView extends FieldContainerView {

	/**
	 * Receives the add (isRemoveRepeat false) and remove (true) clicks of a sub repeat row.
	 */
	public static interface IFormRepeatOnClickListener {
		public void onButtonClick(boolean isRemoveRepeat, FormSubRepeatView subRepeatView);
	}

	private FormSubRepeat mSubRepeat;
	private FormRepeatView mRepeatView;
	private TextView mTitleTextView;
	private Button mAddButton;
	private Button mRemoveButton;

	public FormSubRepeatView(Context context, FormSubRepeat subRepeat, IFormMessage formMessage, FormRepeatView repeatView) {
		super(context, subRepeat, formMessage);
		mSubRepeat = subRepeat;
		mRepeatView = repeatView;

		// The header is added first, so it stays above the field views that paint adds.
		initTitleView(context);
	}

	private void initTitleView(Context context) {
		View titleView = LayoutInflater.from(context).inflate(R.layout.messaging_field_repeat_title, null);
		mTitleTextView = (TextView) titleView.findViewById(R.id.messaging_field_repeat_title_name);
		mAddButton = (Button) titleView.findViewById(R.id.messaging_field_repeat_add_button);
		mRemoveButton = (Button) titleView.findViewById(R.id.messaging_field_repeat_remove_button);

		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRepeatView != null) {
					mRepeatView.onButtonClick(false, FormSubRepeatView.this);
				}
			}
		});
		mRemoveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRepeatView != null) {
					mRepeatView.onButtonClick(true, FormSubRepeatView.this);
				}
			}
		});
		addView(titleView);
	}

	/**
	 * Shows the label with the 1-based row number. Rows of an editable repeat can be removed, and
	 * the last row also offers to add one; read-only rows show no buttons.
	 */
	public void setRepeatTitleAndButtonVisible(int index) {
		mTitleTextView.setText(StringUtils.notNullStr(mSubRepeat.getLabel()) + " " + (index + 1));

		boolean isCanEdit = mRepeatView != null && mRepeatView.isCanEdit();
		boolean isLastRow = index == mSubRepeat.getFormRepeat().getCurrentCount() - 1;
		mAddButton.setVisibility(isCanEdit && isLastRow ? View.VISIBLE : View.GONE);
		mRemoveButton.setVisibility(isCanEdit ? View.VISIBLE : View.GONE);
	}

	/**
	 * Gives the fields of this row and their data the row's position, so the data is saved and
	 * looked up under that repeat index.
	 */
	public void setFormFieldAndFieldDataIndex(int index) {
		for (IBaseFormFieldView fieldView : getAllFormFieldViews()) {
			IFormField field = fieldView.getFormField();
			IFormFieldData fieldData = fieldView.getOriginalFormFieldData();
			if (field != null) {
				field.setCurrentRepeatIndex(index);
			}
			if (fieldData != null) {
				fieldData.setCurrentRepeatIndex(index);
			}
			// The request code is derived from the repeat index, so it is made again.
			fieldView.resetField(field, fieldData, fieldView.getFieldViewResourceId());
		}
	}

	/**
	 * Empties every field of this row, so a removed row comes back blank when it is reused.
	 */
	public void clearAllFieldDatas() {
		for (IBaseFormFieldView fieldView : getAllFormFieldViews()) {
			fieldView.clearFieldData();
		}
	}
}
