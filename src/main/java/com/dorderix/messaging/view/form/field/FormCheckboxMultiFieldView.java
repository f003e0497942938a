/*
 * Multi-select checkbox field that shows one checkbox per field option and stores the selection as
 * comma-joined option values. The constructor copies the options and marks as checked those whose
 * values appear in the stored data. paint inflates the layout and builds the checkboxes, so
 * setBackground, getFieldValidateData, clearFieldData and setValidationError all need paint to
 * have run. clearFieldData restores the checked states worked out at construction.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.util.ResIDUtils;

import java.util.ArrayList;
import java.util.List;

public class FormCheckboxMultiFieldView extends BaseFormFieldView
{
	//Checkboxes only have a value and a selected state
	private TextView mCheckboxView;
    private LinearLayout mMainLayout;
	private LinearLayout mCheckboxGroup;
	private List<CheckBox> mCheckBoxList;
    private Drawable state_normal = null;
    private Drawable state_focus = null;
    /**
     * Copies made by getOptionList; their checked flags are set once in the constructor and are
     * not updated by user clicks.
     */
    private List<FormFieldOption> mOptionList;

	/**
	 * Instantiate checkbox field view
	 * @param formField the form field shown by this view
	 * @param fieldData Optional field data to update or create the checkbox field with
	 */
    public FormCheckboxMultiFieldView(Context context, FormField formField, IFormFieldData fieldData, int fieldViewResourceId)
	{
        super(context, formField, fieldData, fieldViewResourceId);

        mOptionList = getOptionList();

        //Initialize the data and update view accordingly
        if (fieldData != null && fieldData.getFieldData() != null)
        {
            // An option ends checked only if its value equals one of the tokens: stored "Red,Blue"
            // against options Red, Green, Blue checks Red and Blue and unchecks Green. Without
            // stored data, the checked states copied from the model are kept.
            String[] str = StringUtils.split(fieldData.getFieldData(), ',');

            for(int i =0 ;i<mOptionList.size() ;i++) {
                for (int j=0 ;j<str.length ;j++) {
                    if(mOptionList.get(i).getValue().equals(str[j])) {
                        mOptionList.get(i).setIsChecked(true);
                        break;
                    }
                    else {
                        mOptionList.get(i).setIsChecked(false);
                    }
                }
            }
        }
	}

    public void paint()
    {
        LayoutInflater inflater = LayoutInflater.from(getParentContext());
        // The layout is inflated into this view, so the finds below search its children.
        ViewGroup v = (ViewGroup) inflater.inflate(
                R.layout.messaging_field_checkbox_multi, this);
        mMainLayout = v.findViewById(R.id.messaging_checkbox_multi_layout);
        mCheckboxView = (TextView) findViewById(R.id.messaging_checkbox_label_name);

        //Retrieve checkbox group and list to add checkboxes to
        mCheckboxGroup = (LinearLayout)findViewById(R.id.messaging_checkbox_group);
        mCheckBoxList = new ArrayList<CheckBox>();

        setLabel(mCheckboxView);
        //Create a checkbox for each option
        for(int i=0; i < mOptionList.size(); i++)
        {
            AppCompatCheckBox cb = new AppCompatCheckBox(getParentContext());
            // The option value becomes the checkbox text, which getFieldValidateData joins back
            // into the stored value.
            cb.setText(mOptionList.get(i).getValue());
            cb.setChecked(mOptionList.get(i).isChecked());
            // The id comes from ResIDUtils for a name built from the option's position;
            // clearFieldData rebuilds the same name.
            String fieldName = "messaging_field_radio_" + Integer.toString(i);
            cb.setId(ResIDUtils.getIdsIDByIdName(getParentContext(),fieldName));
            cb.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Clicking a checkbox moves focus to this field view.
                    requestFocus();
                }

            });

            mCheckBoxList.add(cb);
            mCheckboxGroup.addView(cb);

            // Read-only fields still list every option, but the checkboxes are disabled.
            setViewReadOnly(cb);
        }

        initHelpButton(R.id.messaging_checkbox_help_title);

        mMainLayout.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                requestFocus();
            }

        });
    }

    @Override
    public void setBackground(int backgroundColorName)
    {
        // Only the two known colors set a background; any other value leaves the drawables
        // unchanged, but the listener is still attached. This requires paint to have set
        // mMainLayout.
        if (backgroundColorName == R.color.COMMON_FORM_MESSAGE_COLOR_DARK)
        {
            setBackground(getDarkDrawable());
            state_normal = getContext().getResources()
                    .getDrawable(R.drawable.smart_form_field_item_dark_unfocus_background);
            state_focus = getContext().getResources()
                    .getDrawable(R.drawable.smart_form_field_item_dark_focus_background);
        }
        else if (backgroundColorName == R.color.COMMON_FORM_MESSAGE_COLOR_LIGHT)
        {
            setBackground(getLightDrawable());
            state_normal = getContext().getResources()
                    .getDrawable(R.drawable.smart_form_field_item_light_unfocus_background);
            state_focus = getContext().getResources()
                    .getDrawable(R.drawable.smart_form_field_item_light_focus_background);
        }
        // When the main layout gains or loses focus, this view's background is swapped to the
        // plain focused or unfocused drawable, replacing the state list.
        mMainLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    setBackground(state_focus);
                }else {
                    setBackground(state_normal);
                }
            }
        });
    }


	public Object getFieldValidateData()
	{
        // Checked boxes are joined in display order: Red and Blue checked gives "Red,Blue"; none
        // checked gives an empty string, so hasData returns false.
        StringBuilder strBuilder = new StringBuilder();

        for(int i=0;i<mCheckBoxList.size();i++) {

            CheckBox checkBox = mCheckBoxList.get(i);
            if(checkBox.isChecked()) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(",");
                }
                strBuilder.append(checkBox.getText());
            }
        }

        return strBuilder.toString();
	}

	/**
	 * Returns true if the field view is focused; otherwise returns false
	 */
	public boolean isFieldFocus()
	{
		return hasFocus();
	}

	/**
	 * Request focus on this field view.
	 */
	public void setFieldFocus()
	{
		requestFocus();
	}

	public void setValidationError(boolean validationError)
	{
		super.setValidationError(validationError);
		// Redraws the label so the error style shows at once.
		setLabel(mCheckboxView);
	}

    @Override
    public void setText(String strText)
    {
    }

	@Override
	public void clearFieldData()
	{
	    
		// Child i is matched to option i because paint added them in the same order; the group
		// must hold only these checkboxes. Each one returns to the checked state from
		// construction, not from the model.
		for (int index = 0; index < mCheckboxGroup.getChildCount(); index++)
		{
		    CheckBox cb = (CheckBox)mCheckboxGroup.getChildAt(index);
		    cb.setChecked(mOptionList.get(index).isChecked());
            String fieldName = "messaging_field_radio_" + Integer.toString(index);
            cb.setId(ResIDUtils.getIdsIDByIdName(getParentContext(),fieldName));
		}
	}

    @Override
    public boolean isDialogShowing()
    {
        // This field has no dialog, so this always reports false.
        return false;
    }

    @Override
    public void showDialog()
    {
    }

    @Override
    public void closeDialog()
    {
    }

    @Override
    public FormFieldViewType getFormFieldViewType()
    {
        return FormFieldViewType.FormCheckboxMultiFieldView;
    }
}
