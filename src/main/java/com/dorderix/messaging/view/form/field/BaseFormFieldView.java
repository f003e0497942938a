/*
 * Base view for a single form field that keeps the field model, its stored data and an Android
 * view id, and renders the field's label and help button. resetField, called by the full
 * constructor, fills the shared state: the field, the field data, a request code and the view id.
 * setLabel, initHelpButton and the help dialog listener all read from that state. initHelpButton
 * must run after the layout holding the button is inflated, and after any setHelpContent call, to
 * pick up the help text. The validation-error flag changes how setLabel styles the label and is
 * kept across saved and restored view state through SavedState.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.IBaseContract;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFormFieldView extends AbsFieldView implements IBaseFormFieldView
{
    /**
     * Data passed in at reset; getFormFieldData creates it on demand or overwrites its value with
     * the current input, while getOriginalFormFieldData returns it untouched.
     */
    protected IFormFieldData       mFieldData;

    /**
     * Set by makeUniqueRequestCode on each reset; 0 when no field is given.
     */
    private   int                  mFieldRequestCode;

    protected IFormField           mFormField;

    /**
     * Also applied as this view's Android id through setId in resetField.
     */
    private   int                  mFieldViewResourceID;

    /**
     * Filled from the field's help tip or by setHelpContent; empty or null hides the help button
     * in initHelpButton.
     */
    private   String               mHelpContent;

    private   ImageView            mHelpButton;

    /**
     * Picks the error label style in setLabel and is carried through
     * onSaveInstanceState/onRestoreInstanceState.
     */
    protected boolean              mValidationError = false;

    // the prefix for required field
    protected static String        REQUIRED_PRIX = "*";

    /**
     * Instantiates a new base form field view.
     *
     */
    public BaseFormFieldView(Context context)
    {
        // Leaves the field, data and request code unset; resetField can supply them later.
        super(context);
    }

    /**
     * Instantiates a new base form field view.
     * @param formField the form field shown by this view
     * @param fieldData the data describing the field view
     */
    public BaseFormFieldView(Context context, FormField formField, IFormFieldData fieldData, int fieldViewResourceId)
    {
        super(context);
        resetField(formField, fieldData, fieldViewResourceId);
    }

    public void resetField(IFormField formField, IFormFieldData fieldData, int fieldViewResourceId)
    {
        // Must be assigned before setFormField runs, because setFormField reads the help tip from
        // mFormField rather than from its argument.
        mFormField            = formField;
        mFieldRequestCode     = makeUniqueRequestCode(formField);
        mFieldViewResourceID  = fieldViewResourceId;
        mFieldData             = fieldData;
        setFormField(formField);
        // The view id is the same value as mFieldViewResourceID, so a lookup by that id finds this
        // view.
        setId(fieldViewResourceId);
    }

    /**
     * Initialize field data
     * @param formField the form field shown by this view
     */
    private void setFormField(IFormField formField)
    {
        if (formField  != null)
        {
            // Overwrites any text given earlier through setHelpContent; a null field keeps the
            // previous help content.
            mHelpContent = mFormField.getHelpTip();
        }
    }

    /**
     * Get form field object
     */
    public IFormField getFormField()
    {
        return mFormField;
    }

    /**
     * Get form field object
     */
    public IFieldBase getField()
    {
        // Same object as getFormField, returned through the generic field contract type.
        return mFormField;
    }

    /**
     * Get form field option list
     */
    public List<FormFieldOption> getOptionList()
    {
        // Null means there is no field at all; a field without options gives an empty list
        // instead.
        if (mFormField == null)
        {
            return null;
        }

        List<FormFieldOption> optionList = new ArrayList<FormFieldOption>();
        if(mFormField.getOptionList() != null && !mFormField.getOptionList().isEmpty())
        {
            for(int i=0; i < mFormField.getOptionList().size(); i++)
            {
                // Builds a new option for each entry and copies index, checked state and value, so
                // toggling isChecked on the result does not change the field's own option objects.
                FormFieldOption option = new FormFieldOption();
                option.setIndex(mFormField.getOptionList().get(i).getIndex());
                option.setIsChecked(mFormField.getOptionList().get(i).isChecked());
                option.setValue(mFormField.getOptionList().get(i).getValue());
                optionList.add(option);
            }
        }
        return optionList;
    }

    /**
     * Get the resource Id of this field view
     */
    public int getFieldViewResourceId()
    {
        return mFieldViewResourceID;
    }

    /**
     * Get the request code of this field view
     */
    @Override
    public int getFieldRequestCode()
    {
        return mFieldRequestCode;
    }

    /**
     * Make a unique request code
     */
    private int makeUniqueRequestCode(IFormField formField)
    {
        // Code is 0xf00 (3840) plus sequence times 100 plus the repeat index; for sequence 2 and
        // repeat index 5 that is 3840 + 200 + 5 = 4045. Codes stay distinct between fields only
        // while the repeat index is between 0 and 99.
        if(formField == null)
        {
            return 0;
        }
        else if(formField.getCurrentRepeatIndex() == FormFieldData.UNINITIALIZED_INDEX ||
                formField.getCurrentRepeatIndex() == FormFieldData.UNUSEFUL_INDEX)
        {
            // A field that is not repeated uses index 0, so sequence 2 gives 4040.
            return 0xf00 + formField.getSequence()*100;
        }
        return 0xf00 + formField.getSequence()*100 + formField.getCurrentRepeatIndex();
    }

    /**
     * returns true if this base form field view has data; else returns false
     */
    public boolean hasData()
    {
        // Null counts as no data, a String counts only when it is not empty, and any other
        // non-null value counts as data.
        Object fieldData = getFieldValidateData();
        if (fieldData == null)
        {
            return false;
        }
        if (fieldData instanceof String)
        {
            return !StringUtils.isEmpty((String) fieldData);
        }
        return true;
    }

    /**
     * Return fieldData
     */
    public IFormFieldData getFormFieldData()
    {
        // Casts the current input to String. The first call creates the data object from the
        // field's name and container name; later calls update the same object's value, so callers
        // share one instance.
        String strFieldData = (String) getFieldValidateData();
        if (mFieldData == null)
        {
            mFieldData = new FormFieldData(getFormField().getName(), strFieldData, getFormField().getContainerName());
        }
        else
        {
            mFieldData.setFieldData(strFieldData);
        }
        return mFieldData;
    }

    @Override
    public void setValidationError(boolean b)
    {
        // Only stores the flag; a subclass re-renders its label to show it.
        mValidationError = b;
    }

    @Override
    public void setHelpContent(String helpContent)
    {
        // Affects the button only if called before initHelpButton.
        mHelpContent = helpContent;
    }

    @Override
    public void initHelpButton(int buttonID)
    {
        // The button is looked up among this view's children, so the layout must already be
        // inflated. Empty help text hides the button and attaches no click listener.
        mHelpButton = (ImageView)findViewById(buttonID);
        if (!StringUtils.isEmpty(mHelpContent))
        {
            mHelpButton.setVisibility(View.VISIBLE);
            mHelpButton.setOnClickListener(mHelpListener);
        }
        else
        {
            mHelpButton.setVisibility(View.GONE);
        }
    }

    /**
     * Casts the context to BaseActivity, so this view must be created with such an activity as
     * context; shows a one-button alert with the help title and mHelpContent.
     */
    private View.OnClickListener mHelpListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ((BaseActivity)(getContext())).startDialogBox(
                    getContext().getString(R.string.messaging_smart_forms_help_dialog_title),
                    mHelpContent, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        }
    };

    protected Drawable getLightDrawable()
    {
        // A StateListDrawable uses the first state set that matches, so the focused entry is added
        // before the empty state set, which matches every state and acts as the fallback.
        StateListDrawable mDrawable = new StateListDrawable();
        Drawable drawable_unfocused = ContextCompat.getDrawable(getContext(), R.drawable.smart_form_field_item_light_unfocus_background);
        Drawable drawable_focused = ContextCompat.getDrawable(getContext(), R.drawable.smart_form_field_item_light_focus_background);
        mDrawable.addState(new int[] {android.R.attr.state_focused}, drawable_focused);
        mDrawable.addState(new int[]{}, drawable_unfocused);

        return mDrawable;
    }

    protected Drawable getDarkDrawable()
    {
        // Same focused-then-fallback order as getLightDrawable, using the dark backgrounds.
        StateListDrawable mDrawable = new StateListDrawable();
        Drawable drawable_unfocused = ContextCompat.getDrawable(getContext(), R.drawable.smart_form_field_item_dark_unfocus_background);
        Drawable drawable_focused = ContextCompat.getDrawable(getContext(), R.drawable.smart_form_field_item_dark_focus_background);
        mDrawable.addState(new int[] {android.R.attr.state_focused}, drawable_focused);
        mDrawable.addState(new int[]{}, drawable_unfocused);

        return mDrawable;
    }

    @Override
    protected void setLabel(TextView lblFieldName)
    {
        // Without a field the label is left unchanged.
        if(mFormField == null)
        {
            return;
        }

        String labelName = mFormField.getLabel();

        if (mFormField.isRequired())
        {
            // For label "Name" the text becomes "Name *"; the required style covers positions 4 to
            // 6, the space and the asterisk, while positions 0 to 4 get the label style.
            SpannableString ss = new SpannableString(labelName + " " + REQUIRED_PRIX);

            // append label text with defined textAppearance to SpannableString
            TextAppearanceSpan tas = new TextAppearanceSpan(getContext(), R.style.Dorderix_TextAppearance_Required);
            ss.setSpan(tas, labelName.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The first span is already attached, so tas can be reused for the label span.
            // Validation error wins over read-only, which wins over the normal style.
            if (mValidationError)
            {
                tas = new TextAppearanceSpan(getContext(), R.style.Dorderix_TextAppearance_Error);
            }
            else if (mFormField.isReadOnly())
            {
                tas = new TextAppearanceSpan(getContext(), R.style.Dorderix_TextAppearance_Readonly);
            }
            else
            {
                tas = new TextAppearanceSpan(getContext(), R.style.Dorderix_TextAppearance);
            }
            ss.setSpan(tas, 0, labelName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            lblFieldName.setText(ss);
        }
        else
        {
            // Without the required marker the whole TextView's appearance is switched instead of
            // styling spans, with the same priority: error, then read-only, then normal.
            lblFieldName.setText(labelName);
            if (mValidationError)
            {
                TextViewCompat.setTextAppearance(lblFieldName,
                        R.style.Dorderix_TextAppearance_Error);
            }
            else if (mFormField.isReadOnly())
            {
                TextViewCompat.setTextAppearance(lblFieldName,
                        R.style.Dorderix_TextAppearance_Readonly);
            }
            else
            {
                TextViewCompat.setTextAppearance(lblFieldName,
                        R.style.Dorderix_TextAppearance);
            }


        }
    }


    protected void setViewReadOnly(View view)
    {
        // Only disables; an editable field leaves the view's enabled and focusable state as it
        // was. Needs the field to be set.
        if (getFormField().isReadOnly())
        {
            view.setEnabled(false);
            view.setFocusable(false);
        }
    }

    @Override
    public List<IBaseFormFieldView> getAllFormFieldViews()
    {
        // A single field contributes just itself, so containers can flatten their children into
        // one list.
        List<IBaseFormFieldView> result = new ArrayList<IBaseFormFieldView>(1);
        result.add(this);
        return result;
    }

    @Override
    public int setCustomFieldBackground(int index)
    {
        // The index is incremented and then its parity picks the color: passing 0 gives 1 and the
        // light color, passing 1 gives 2 and the dark color. Returning the incremented value lets
        // consecutive calls alternate.
        index++;
        if (index%2 == 0)
        {
            setBackgroundResource(R.color.COMMON_FORM_MESSAGE_COLOR_DARK);
        }
        else
        {
            setBackgroundResource(R.color.COMMON_FORM_MESSAGE_COLOR_LIGHT);
        }
        return index;
    }

    @Override
    public BaseFormFieldView getSubFieldViewByIndex(int index)
    {
        // A single field has no sub-views, so any index yields this view.
        return this;
    }

    @Override
    public View getView()
    {
        return this;
    }

    public IFormFieldData getOriginalFormFieldData()
    {
        // Unlike getFormFieldData, this does not refresh the value from the current input.
        return mFieldData;
    }
//-------------------------------- Persistence of Custom View State ----------------------------------------------
    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();
        // Wraps the superclass state so both are restored together.
        SavedState myState = new SavedState(superState);

        // Save the widget state
        myState.validationError = mValidationError;

        return myState;

    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {

        // State that was not produced by this class is handed to the superclass alone.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        // The superclass gets back its own nested state before the flag is restored.
        super.onRestoreInstanceState(myState.getSuperState());

        mValidationError = myState.validationError;

    }

    /**
     * Parcels the validation-error flag after the superclass data; the Parcel constructor must
     * read in the same order writeToParcel writes.
     */
    protected static class SavedState extends BaseSavedState {
        boolean validationError;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // A one-element array matches the single-element array written in writeToParcel.
            boolean[] b = new boolean[1];
            in.readBooleanArray(b);
            validationError = b[0];
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(new boolean[]{validationError});
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>()
                {
                    // Rebuilds state from a parcel through the private constructor.
                    public SavedState createFromParcel(Parcel in)
                    {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size)
                    {
                        return new SavedState[size];
                    }
                };
    }
//-------------------------------End Persistence of Custom View State ---------------------------------------------
}
