/*
 * Shows one inspection defect as a label, a severity radio group and a comment box. The value is
 * stored as "severity/comment": setFieldValue decodes it into the radios and the box, and
 * getFieldValidateData encodes it back, for example "1/loose bolt". paint inflates the layout and
 * starts at "0/", no defect, while refreshView reloads the stored field data. setExternalListener
 * connects radio changes and comment edits so that each change writes the encoded value into
 * mFieldData and reports it.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.DefectExternalListener;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.contract.view.form.IFormInspectionCanadaDefectFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.view.MultiChoiceRadios;

public class FormInspectionCanadaDefectFieldView extends BaseFormFieldView implements IFormInspectionCanadaDefectFieldView
{
    private EditText mTextBox;
    private final boolean mEnableComment;
    private  MultiChoiceRadios mDefectSeverityRadios;
    /**
     * Shared by all instances and read only by the four-argument constructor, so
     * setDefaultEnableComment must be called before that constructor to take effect.
     */
    private static boolean defaultEnableComment ;
    /**
     * Kept so the next setExternalListener call can remove this watcher; otherwise watchers would
     * pile up on the box.
     */
    private TextWatcher mTextWatcher;

    public FormInspectionCanadaDefectFieldView(Context context, FormField formField,
            IFormFieldData fieldData, int fieldRequestCode)
    {
        super(context, formField, fieldData, fieldRequestCode);
        mEnableComment = defaultEnableComment;
    }

    public FormInspectionCanadaDefectFieldView(Context context, FormField formField,
            IFormFieldData fieldData, int fieldRequestCode,boolean enableComment)
    {
        super(context, formField, fieldData, fieldRequestCode);
        mEnableComment = enableComment;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public void paint()
    {
        initScreen();
        initData();
    }


    public void refreshView(){
        ((TextView) findViewById(R.id.can_defect_name)).setText(mFormField.getLabel());;
        // Requires paint to have run. Empty stored data becomes "0/", which resets the severity
        // and clears the comment.
        String data = mFieldData.getFieldData();
        if(StringUtils.isEmpty(data)){
            data="0/";
        }
        setFieldValue(data);
    }



    private void initScreen()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.common_defects_spinner_choice,this);
        mDefectSeverityRadios = (MultiChoiceRadios) findViewById(R.id.canadian_multi_choice_radios);

        mTextBox = (EditText) findViewById(R.id.messaging_input);
    }

    private void initData()
    {
        ((TextView) findViewById(R.id.can_defect_name)).setText(mFormField.getLabel());;
        // Ignores any stored field data; refreshView is the path that loads it.
        String data="0/";
        setFieldValue(data);
    }



    public void onDefectSelect(boolean select)
    {
        // The comment box shows only for a chosen defect when comments are enabled; otherwise it
        // is hidden, but its text is kept.
        if(select&& mEnableComment){
            mTextBox.setVisibility(VISIBLE);
        }else{
            mTextBox.setVisibility(GONE);
        }
    }


    private void showSoftInput(){
        if(mEnableComment) {
            mTextBox.requestFocus();
            InputMethodManager imm = (InputMethodManager) mTextBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mTextBox, 0);
            }
        }
    }

    /**
     * Nothing changes unless the slash is after at least one character, so "/x" or "abc" leaves
     * the view as it was. For "2/loose bolt", the slash index is 1, the severity is 2, the box is
     * shown if comments are enabled, and its text becomes "loose bolt". For "1/" the length is 2,
     * so the comment is cleared. The severity parse passes 0 as its fallback value.
     */
    public void   setFieldValue(String data){
        if(data==null||data.isEmpty()){
            clearFieldData();
            return;
        }
        int index = data.indexOf("/");
        if(index>0){
            byte type = StringUtils.toByte(data.substring(0,index),(byte)0);
            mDefectSeverityRadios.initRadioFromDefaultType(type);
            onDefectSelect(type!=0);
            if(data.length()>2)
            {
                mTextBox.setText(data.substring(index+1));
            }else{
                mTextBox.setText("");
            }

        }
    }

    @Override
    public void setComment(String comment)
    {
        // Skips setText when the comment is unchanged, because setText would fire the text watcher
        // and send another defectDataChange.
        if(!getComment().equals(comment)){
            mTextBox.setText(comment);
        }
    }

    public String getComment(){
        return mTextBox.getText().toString();
    }


    @Override
    public boolean isCommentActive() {
        return  mTextBox.getVisibility() == VISIBLE;
    }

    /**
     * Clear field data
     */
    @Override
    public void clearFieldData()
    {
        mTextBox.setVisibility(GONE);
        mTextBox.setText("");
        mDefectSeverityRadios.initRadioFromDefaultType((byte)0);
    }

    /**
     * To show the dialog box
     */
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
        return FormFieldViewType.FormInspectionCanadaDefectFieldView;
    }



    @Override
    public void setBackground(int drawableId)
    {
        setBackgroundResource(drawableId);
    }

    @Override
    public Object getFieldValidateData()
    {
        // The cast to int makes the byte severity print as a number; for example, severity 1 and
        // comment "x" give "1/x".
        return  (int)mDefectSeverityRadios.getCurrentSelectRadioType()+"/"+mTextBox.getText().toString();
    }

    /**
     * To check the dialog is open
     */
    @Override
    public boolean isDialogShowing()
    {
        return false;
    }

    @Override
    public boolean isFieldFocus()
    {
        return mTextBox.isFocused();
    }

    @Override
    public void setFieldFocus()
    {
        mTextBox.requestFocus();
    }

    @Override
    public void setText(String text)
    {

    }



    /**
     * Indicate the validation of the form field data is correct
     */
    @Override
    public void setValidationError(boolean mValidateError)
    {
        super.setValidationError(mValidateError);
        if (mValidateError)
        {
            TextViewCompat.setTextAppearance(mTextBox, R.style.Dorderix_TextAppearance_Error);

        }
        else
        {
            TextViewCompat.setTextAppearance(mTextBox, R.style.Dorderix_TextAppearance);
        }
    }

    @Override
    public int setCustomFieldBackground (int index)
    {
        return index;
    }


    public static void setDefaultEnableComment(boolean enableComment){
        defaultEnableComment = enableComment;
    }

    @Override
    public void setExternalListener(final DefectExternalListener listener) {
        // Removes the previous watcher first, so only one watcher sends reports at any time.
        if(mTextWatcher!=null){
            mTextBox.removeTextChangedListener(mTextWatcher);
        }
        if(listener==null){
            mDefectSeverityRadios.setOnChoiceSelectChangeListener(null);
            // With no listener, the radios lose their callback; the watcher added here does
            // nothing, and the watcher added before is removed.
            mTextBox.addTextChangedListener(mTextWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });
            return;
        }
        // Visibility, the keyboard and defectSelect run only when the choice crosses between no
        // defect and some defect. Moving between two nonzero severities skips them but still
        // writes the field data. The view's tag must hold an Integer, which identifies this row to
        // the listener.
        mDefectSeverityRadios.setOnChoiceSelectChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                boolean select = MultiChoiceRadios.getCurrentSelectRadioTypeById(checkId)!=0;
                if(select!=mDefectSeverityRadios.isDefectSelected()) {
                    mDefectSeverityRadios.updateDefectSelected(select);
                    onDefectSelect(select);
                    if(select) {
                        showSoftInput();
                    }
                    listener.defectSelect(select);
                }
                mFieldData.setFieldData((String) getFieldValidateData());

                listener.defectDataChange(mFieldData,(Integer) getTag());
            }
        });

        // Runs after every edit, including text set by setFieldValue or setComment, and stores the
        // newly encoded value.
        mTextBox.addTextChangedListener(mTextWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                mFieldData.setFieldData((String) getFieldValidateData());

                listener.defectDataChange(mFieldData,(Integer) getTag());
            }
        });

    }

    public static boolean isFormDefectFieldValueChecked(IFormFieldData fieldData) {
        boolean check = false;
        if(fieldData!=null) {
            String value = StringUtils.notNullStr(fieldData.getFieldData());
            // Only severities 1 and 2 count as checked. Null data, "0/", and any other prefix give
            // false.
            if (value.startsWith("2/") || value.startsWith("1/")) {
                check = true;
            }
        }
        return check;
    }


    @Override
    public boolean isSelected()
    {
        return mDefectSeverityRadios.getCurrentSelectRadioType()==0;
    }

}
