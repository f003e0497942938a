/*
 * Renders a form field as a pair of radio buttons and reports which one is selected. The
 * constructor flags the option whose value matches the stored field data. paint() inflates the
 * layout, then labels and checks the buttons from those flags, and makes every click request focus
 * for the whole field. With exactly two options, the buttons show and return the option values;
 * with any other count, they fall back to the literal strings "Yes" and "No", compared against the
 * stored value. setBackground(int) uses the layout found by paint(), so paint() must run first.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.contract.view.form.IFormCheckboxSingleFieldView;
import com.dorderix.messaging.form.FormField;

import java.util.List;

public class FormCheckboxSingleFieldView extends BaseFormFieldView implements IFormCheckboxSingleFieldView {
    private LinearLayout mMainLayout;
    private RadioButton mRadioButtonYes;
    private RadioButton mRadioButtonNo;
    /**
     * Options from the base class; when there are exactly two, their checked flags, set in the
     * constructor, decide both the initial selection and the selection restored by
     * clearFieldData().
     */
    private List<FormFieldOption> mOptionList = null;
    /**
     * Backgrounds swapped in by the focus listener; they stay null until setBackground(int)
     * receives the dark or light color id.
     */
    private Drawable state_normal = null;
    private Drawable state_focus = null;
    private TextView mTextView;
    /**
     * Stored field data, or null when none was given; only matched against "Yes" and "No" when the
     * option count is not two.
     */
    private String mDefaultValue;

    public FormCheckboxSingleFieldView(Context context, FormField formField, IFormFieldData formData, int formFieldPosition) {
        super(context, formField, formData, formFieldPosition);

        mOptionList = getOptionList();
        if (formData != null && formData.getFieldData() != null) {
            mDefaultValue = formData.getFieldData();
            // Two options map onto the yes/no radio buttons; mark the one matching the stored value
            if (mOptionList.size() == 2) {
                // Every option whose value equals the stored string is flagged and the rest are
                // cleared; for example, options "Agree" and "Disagree" with stored "Disagree"
                // leave only index 1 checked.
                for (int indexR = 0; indexR < mOptionList.size(); indexR++) {
                    if (mDefaultValue.equals(mOptionList.get(indexR).getValue())) {
                        mOptionList.get(indexR).setIsChecked(true);
                    } else {
                        mOptionList.get(indexR).setIsChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public void paint() {
        LayoutInflater inflater = LayoutInflater.from(getParentContext());
        // Inflating with this view as root attaches the layout's children to the field, which is
        // why findViewById on this finds the buttons and label.
        View view = inflater.inflate(R.layout.messaging_field_checkbox_single, this);
        mMainLayout = view.findViewById(R.id.messaging_checkbox_single_layout);
        mTextView = findViewById(R.id.messaging_checkbox_label_name);
        setLabel(mTextView);
        mRadioButtonYes = findViewById(R.id.messaging_checkbox_item_yes);
        mRadioButtonNo = findViewById(R.id.messaging_checkbox_item_no);

        // Clicks only move focus to this field; the radio button itself toggles its checked state.
        mRadioButtonYes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FormCheckboxSingleFieldView.this.requestFocus();
            }
        });
        setViewReadOnly(mRadioButtonYes);

        mRadioButtonNo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FormCheckboxSingleFieldView.this.requestFocus();
            }
        });
        setViewReadOnly(mRadioButtonNo);

        initHelpButton(R.id.messaging_checkbox_help_title);

        // Index 0 always feeds the yes button and index 1 the no button, so option order decides
        // which side shows each value; in the example above, the no button reads "Disagree" and
        // starts checked.
        if (mOptionList.size() == 2) {
            mRadioButtonYes.setText(mOptionList.get(0).getValue());
            mRadioButtonYes.setChecked(mOptionList.get(0).isChecked());

            mRadioButtonNo.setText(mOptionList.get(1).getValue());
            mRadioButtonNo.setChecked(mOptionList.get(1).isChecked());
        } else {
            // With any other option count, only a stored value of exactly "Yes" or "No" checks a
            // button; any other value, or null, leaves both unchecked.
            if ("Yes".equals(mDefaultValue)) {
                mRadioButtonYes.setChecked(true);
            } else if ("No".equals(mDefaultValue)) {
                mRadioButtonNo.setChecked(true);
            }
        }


        mMainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FormCheckboxSingleFieldView.this.requestFocus();
            }
        });
    }

    @Override
    public void setBackground(int backgroundId) {
        // Only the dark and light color ids are recognised; any other id leaves the background and
        // both state drawables unchanged, while the focus listener below is still installed.
        if (backgroundId == R.color.COMMON_FORM_MESSAGE_COLOR_DARK) {
            setBackground(getDarkDrawable());
            state_normal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_unfocus_background);
            state_focus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_focus_background);
        } else if (backgroundId == R.color.COMMON_FORM_MESSAGE_COLOR_LIGHT) {
            setBackground(getLightDrawable());
            state_normal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_unfocus_background);
            state_focus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_focus_background);
        }

        // mMainLayout is assigned in paint(), so this call needs paint() to have run.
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
    public String getFieldValidateData() {
        String data = "";
        // The yes button is tested first; the result is the option value or the literal string,
        // and an empty string when neither button is checked. In the example above, checking no
        // returns "Disagree".
        if (mRadioButtonYes.isChecked()) {
            if (mOptionList.size() == 2) {
                data = mOptionList.get(0).getValue();
            } else {
                data = "Yes";
            }
        } else if (mRadioButtonNo.isChecked()) {
            if (mOptionList.size() == 2) {
                data = mOptionList.get(1).getValue();
            } else {
                data = "No";
            }
        }

        return data;
    }

    @Override
    public boolean isFieldFocus() {
        return hasFocus();
    }

    @Override
    public void setFieldFocus() {
        requestFocus();
    }

    @Override
    public void showDialog() {

    }

    @Override
    public void setValidationError(boolean error) {
        super.setValidationError(error);

        // The label is set again after the base class records the error state.
        setLabel(mTextView);
    }

    /**
     * Restores the initial selection, not an empty one. In the fallback branch both buttons are
     * unchecked first, then the one matching the default, if any, is checked again.
     */
    @Override
    public void clearFieldData() {
        // The flags read here are the ones the constructor set from the stored value; the click
        // listeners in paint() never change them.
        if (mOptionList.size() == 2) {
            mRadioButtonYes.setChecked(mOptionList.get(0).isChecked());
            mRadioButtonNo.setChecked(mOptionList.get(1).isChecked());
        } else {
            mRadioButtonYes.setChecked(false);
            mRadioButtonNo.setChecked(false);
            if ("Yes".equals(mDefaultValue)) {
                mRadioButtonYes.setChecked(true);
            } else if ("No".equals(mDefaultValue)) {
                mRadioButtonNo.setChecked(true);
            }
        }
    }

    @Override
    public void closeDialog() {
    }

    @Override
    public IBaseFormFieldView.FormFieldViewType getFormFieldViewType() {
        return IBaseFormFieldView.FormFieldViewType.FormCheckboxSingleFieldView;
    }

    @Override
    public boolean isDialogShowing() {
        return false;
    }

    @Override
    public void setText(String text) {

    }
}
