/*
 * Shows a form field as a single-choice radio group built from the field's option list, and tracks
 * the chosen option as an index into that list. The constructor loads the options. paint() marks
 * as checked the option whose value equals the stored field data, inflates the layout, creates one
 * button per option and installs a change listener that keeps mSelection in step with taps.
 * getFieldValidateData() turns mSelection back into an option value, and clearFieldData() restores
 * the default checks. Those two methods and setBackground(int) use views that paint() creates, so
 * paint() must run first.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormField;
import com.pelrarel.ignition.lib.util.ResIDUtils;

import java.util.ArrayList;
import java.util.List;

public class FormRadioFieldView extends BaseFormFieldView {

	private RadioGroup mRadioGroup;
	private List<RadioButton> mRadioButton;
	private LinearLayout mMainLayout;
	private List<FormFieldOption> mOptionList;
	private IFormFieldData mFieldData;
	/**
	 * Index into mOptionList of the checked option, or -1 when none is checked.
	 */
	private int mSelection = -1;
	private TextView mRadioLabelView;
	/**
	 * Drawables that the focus listener set up in setBackground(int) swaps in.
	 */
	private Drawable state_normal = null;
	private Drawable state_focus = null;

	public FormRadioFieldView(Context mContext, FormField field, IFormFieldData _data, int position) {
		super(mContext, field, _data, position);
		this.mContext = mContext;
		this.mFieldData = _data;
		mOptionList = getOptionList();
	}

	public void paint() {
		// With no stored data, the checked flags stay as getOptionList() returned them.
		if (mFieldData != null && mFieldData.getFieldData() != null) {
			for (int j = 0; j < mOptionList.size(); j++) {
				// Matching uses exact string equality against option values, so if two options
				// share a value both are flagged, and the later one ends up in mSelection below.
				if (mFieldData.getFieldData().equals(mOptionList.get(j).getValue())) {
					mOptionList.get(j).setIsChecked(true);
				} else {
					mOptionList.get(j).setIsChecked(false);
				}
			}
		}

		// Inflating with this view as root attaches the layout directly to this view.
		View view = LayoutInflater.from(this.getParentContext()).inflate(R.layout.messaging_field_radio_button, this);
		mMainLayout = (LinearLayout) view.findViewById(R.id.messaging_radio_button_layout);
		mRadioLabelView = (TextView) findViewById(R.id.messaging_radio_help_label_name);
		setLabel(mRadioLabelView);
		mRadioGroup = (RadioGroup) findViewById(R.id.messaging_radio_help_group);
		LinearLayout.LayoutParams lp = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP;
		mRadioButton = new ArrayList<RadioButton>();

		for (int i = 0; i < mOptionList.size(); i++) {

			RadioButton button = new AppCompatRadioButton(getParentContext());
			button.setText(mOptionList.get(i).getValue());
			button.setChecked(mOptionList.get(i).isChecked());
			if (mOptionList.get(i).isChecked()) {
				mSelection = i;
			}

			// Button ids are looked up by name for each position, e.g. option 2 uses the id named
			// "messaging_field_radio_2", so the listener below can map a checked id back to its
			// index.
			String id = "messaging_field_radio_" + Integer.toString(i);
			button.setId(ResIDUtils.getIdsIDByIdName(getParentContext(), id));
			mRadioGroup.addView(button, i, lp);
			mRadioButton.add(button);
			setViewReadOnly(button);
		}
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				FormRadioFieldView.this.requestFocus();
				// A cleared group reports -1, which leaves mSelection unchanged, so
				// clearFieldData() resets it itself.
				if (checkedId != -1) {
					for (int j = 0; j < mRadioButton.size(); j++) {
						if (checkedId == mRadioButton.get(j).getId()) {
							mSelection = j;
							break;
						}
					}
				}

			}
		});

		initHelpButton(R.id.messaging_radio_help_title);

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				FormRadioFieldView.this.requestFocus();
			}
		});
	}

	@Override
	public void setBackground(int id) {
		// Only the dark and light colour ids set the focus drawables; for any other id they keep
		// their earlier values.
		if (id == R.color.COMMON_FORM_MESSAGE_COLOR_DARK) {
			setBackground(getDarkDrawable());
			state_normal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_unfocus_background);
			state_focus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_focus_background);
		} else if (id == R.color.COMMON_FORM_MESSAGE_COLOR_LIGHT) {
			setBackground(getLightDrawable());
			state_normal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_unfocus_background);
			state_focus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_focus_background);
		}
		// add onfocus change listener
		mMainLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					setBackground(state_focus);
				} else {
					setBackground(state_normal);
				}
			}
		});
	}

	@Override
	public void setText(String content) {

	}

	@Override
	public String getFieldValidateData() {
		// Returns the value of the selected option, e.g. selection 1 of options A, B, C gives "B",
		// or null when nothing is selected.
		if (mSelection != -1) {
			return mOptionList.get(mSelection).getValue();
		}
		return null;
	}

	@Override
	public boolean isFieldFocus() {
		return this.hasFocus();
	}

	@Override
	public void setFieldFocus() {
		this.requestFocus();
	}

	@Override
	public void setValidationError(boolean isError) {
		super.setValidationError(isError);
		// The label is applied again after the base class records the error state.
		setLabel(mRadioLabelView);
	}

	@Override
	public void closeDialog() {

	}

	@Override
	public boolean isDialogShowing() {
		return false;
	}

	@Override
	public void showDialog() {

	}

	@Override
	public void clearFieldData() {
		mOptionList = getOptionList();
		// Unchecking the checked button would report its id to the change listener again, so the
		// group is cleared first.
		mRadioGroup.clearCheck();
		mSelection = -1;
		// Child i is paired with option i, which relies on the group holding one button per option
		// in option order, as paint() builds it.
		for (int i = 0; i < mRadioGroup.getChildCount(); ++i) {
			((RadioButton) mRadioGroup.getChildAt(i)).setChecked(mOptionList.get(i).isChecked());
			if (mOptionList.get(i).isChecked()) {
				// mSelection is reset to -1 above, so a field with no option checked by default
				// ends with no selection.
				mSelection = i;
			}
		}
	}

	@Override
	public IBaseFormFieldView.FormFieldViewType getFormFieldViewType() {
		return IBaseFormFieldView.FormFieldViewType.FormRadioFieldView;
	}
}
