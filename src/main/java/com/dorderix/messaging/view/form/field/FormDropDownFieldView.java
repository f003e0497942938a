/*
 * Shows a form field as a spinner listing each option's value and returns the selected value as
 * the field data. The constructor flags the option whose value equals the stored data. paint()
 * fills the adapter in option order and selects the first flagged index, and clearFieldData()
 * returns to that same index. Touches, clicks and the Enter key either move focus or open the
 * spinner. setBackground(int) installs focus-dependent backgrounds on the layout that paint()
 * created, so paint() must run first.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormField;

import java.util.ArrayList;
import java.util.List;

public class FormDropDownFieldView extends BaseFormFieldView {
    private Spinner mSpinnerView;
    private LinearLayout mMainLayout;
    private ArrayAdapter<String> mAdapter;
    /**
     * Options from the base class; adapter position i always shows option i, which lets a flagged
     * option's index serve directly as a spinner position.
     */
    private List<FormFieldOption> mOptionList = null;
    private Drawable state_normal = null;
    private Drawable state_focus = null;

    private TextView mDropDownView;

    public FormDropDownFieldView(Context context, FormField formField, IFormFieldData formData, int formFieldPosition) {
        super(context, formField, formData, formFieldPosition);

        mOptionList = getOptionList();
        if (formData != null && formData.getFieldData() != null) {
            // Options with duplicate values would all be flagged here; paint() and
            // clearFieldData() stop at the first match, so the lowest index wins. With no stored
            // data, the flags are left as the base class returned them.
            for (int indexR = 0; indexR < mOptionList.size(); indexR++) {
                if (formData.getFieldData().equals(mOptionList.get(indexR).getValue())) {
                    mOptionList.get(indexR).setIsChecked(true);
                } else {
                    mOptionList.get(indexR).setIsChecked(false);
                }
            }
        }
    }

    @Override
    public void paint() {
        LayoutInflater inflater = LayoutInflater.from(getParentContext());
        View view = inflater.inflate(R.layout.messaging_field_drop_down_list, this);
        mMainLayout = view.findViewById(R.id.messaging_dropdown_list_layout);
        mDropDownView = findViewById(R.id.messaging_dropdown_help_label_name);
        setLabel(mDropDownView);
        mSpinnerView = findViewById(R.id.messaging_dropdown_help_spinner);

        // Positions follow option indices: options "Red", "Green" and "Blue" with stored "Green"
        // give the list [Red, Green, Blue] and selection 1.
        List<String> valueList = new ArrayList<String>();
        for (int indexR = 0; indexR < mOptionList.size(); indexR++) {
            valueList.add(mOptionList.get(indexR).getValue());
        }
        mAdapter = new ArrayAdapter<String>(getParentContext(), R.layout.messaging_spinner_item, valueList);
        mAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mSpinnerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // The spinner's id is replaced by the one from getFieldViewResourceId(), so the layout id
        // no longer finds it after this line.
        mSpinnerView.setId(getFieldViewResourceId());
        mSpinnerView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FormDropDownFieldView.this.requestFocus();
                // Returning false lets the spinner still handle the touch and open its list.
                return false;
            }
        });
        // If no option is flagged, nothing is selected here and the spinner keeps its default
        // selection.
        for (int indexR = 0; indexR < mOptionList.size(); indexR++) {
            if (mOptionList.get(indexR).isChecked()) {
                mSpinnerView.setSelection(indexR);
                break;
            }
        }
        setViewReadOnly(mSpinnerView);

        initHelpButton(R.id.messaging_dropdown_help_title);
        mMainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FormDropDownFieldView.this.requestFocus();
            }
        });
        // Enter on the focused layout opens the list unless the field is read-only; otherwise
        // returning false leaves the key to normal handling.
        mMainLayout.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!getFormField().isReadOnly()) {
                        FormDropDownFieldView.this.mSpinnerView.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void setBackground(int backgroundId) {
        if (backgroundId == R.color.COMMON_FORM_MESSAGE_COLOR_DARK) {
            setBackground(getDarkDrawable());
            state_normal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_unfocus_background);
            state_focus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_focus_background);
        } else if (backgroundId == R.color.COMMON_FORM_MESSAGE_COLOR_LIGHT) {
            setBackground(getLightDrawable());
            state_normal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_unfocus_background);
            state_focus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_focus_background);
        }

        // mMainLayout comes from paint(), so this call needs paint() to have run.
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
        // Returns the selected option's value, or an empty string when the spinner has no selected
        // item, such as with an empty option list.
        if (mSpinnerView.getSelectedItem() != null) {
            data = mSpinnerView.getSelectedItem().toString();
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
        // Opens the spinner's list the same way a tap does, although isDialogShowing() reports
        // false regardless.
        mSpinnerView.performClick();
    }

    @Override
    public void setValidationError(boolean error) {
        super.setValidationError(error);

        // The label is set again after the base class records the error state.
        setLabel(mDropDownView);
    }

    @Override
    public void clearFieldData() {
        // Restores the constructor-time choice; when no option is flagged, the current selection
        // is left as it is rather than cleared.
        for (int indexR = 0; indexR < mOptionList.size(); indexR++) {
            if (mOptionList.get(indexR).isChecked()) {
                mSpinnerView.setSelection(indexR);
                break;
            }
        }
    }

    /**
     * Selects by adapter position without touching the option flags, so a later clearFieldData()
     * goes back to the flagged option, not to pos.
     */
    public void setFieldData(int pos) {
        mSpinnerView.setSelection(pos);
    }

    @Override
    public void closeDialog() {
    }

    @Override
    public IBaseFormFieldView.FormFieldViewType getFormFieldViewType() {
        return IBaseFormFieldView.FormFieldViewType.FormDropDownFieldView;
    }

    @Override
    public boolean isDialogShowing() {
        return false;
    }

    @Override
    public void setText(String text) {

    }
}
