/*
 * A layout view that inflates a group of three radio buttons and maps between the checked button
 * and a byte tag: radio0 to 0, radio1 to 2, radio2 to 1. initRadioFromDefaultType checks a button
 * from a tag and records whether it is other than radio0. That flag then changes only through
 * updateDefectSelected, not when the user picks a button. A listener set through
 * setOnChoiceSelectChangeListener has to call it to keep the flag current.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.pelrarel.xrsmainlibs.R;

public class MultiChoiceRadios extends LinearLayout {

    private RadioGroup mRadioGroup;
    
    private boolean isSelected = false;
    
    // no attach info
    private static byte CHOICE_TAG_NONE = 0;
    // Major defect
    private static byte CHOICE_TAG_MAJOR = 2;
    // Mirror attach defect
    private static byte CHOICE_TAG_MIRROR = 1;
    
    public MultiChoiceRadios(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public MultiChoiceRadios(Context context)
    { 
        super(context);
        initView(context);
    }    
    
    private void initView(Context context)
    {
        // Both constructors end here, so mRadioGroup is set before any other method uses it.
        inflate(context, R.layout.dvir_multi_defects_choices, this);
        
        mRadioGroup = (RadioGroup)findViewById(R.id.dvir_common_multi_choices_radio_group);
    }

    public RadioGroup getRadioGroup() {
        return mRadioGroup;
    }

    /**
     * After replacing the group, reads and listener registration go to the new group and the
     * inflated one is no longer touched.
     */
    public void setRadioGroup(RadioGroup radioGroup) {
        this.mRadioGroup = radioGroup;
    }
    
    public void initRadioFromDefaultType(byte tagValue)
    {
        // Any tag other than 2 or 1, including 0 and unknown values, checks radio0.
        int checkId = R.id.radio0;
        if(tagValue == CHOICE_TAG_MAJOR)
            checkId = R.id.radio1;
        else if (tagValue == CHOICE_TAG_MIRROR)
            checkId = R.id.radio2;
        
        //check if default-selected item is not the 'None'
        isSelected = checkId != R.id.radio0;
        mRadioGroup.check(checkId);
    }
    
    public byte getCurrentSelectRadioType()
    {
        byte radioTagValue = CHOICE_TAG_NONE;
        // An unchecked group gives -1, which matches no branch, so the result stays 0.
        int id = mRadioGroup.getCheckedRadioButtonId();
        if(id == R.id.radio0)
            radioTagValue = CHOICE_TAG_NONE;
        else if(id == R.id.radio1)
            radioTagValue = CHOICE_TAG_MAJOR;
        else if(id == R.id.radio2)
            radioTagValue = CHOICE_TAG_MIRROR;
        
        return radioTagValue;
    }
    
    /**
     * Same mapping for an id passed in, such as the checkedId a change listener receives; unknown
     * ids give 0.
     */
    public static byte getCurrentSelectRadioTypeById(int id)
    {
        byte radioTagValue = CHOICE_TAG_NONE;
        if(id == R.id.radio0)
            radioTagValue = CHOICE_TAG_NONE;
        else if(id == R.id.radio1)
            radioTagValue = CHOICE_TAG_MAJOR;
        else if(id == R.id.radio2)
            radioTagValue = CHOICE_TAG_MIRROR;
        
        return radioTagValue;
    }   
    
    /**
     * Set Radio Selection Change Listener
     * @param radioListener: The listener to set
     */
    public void setOnChoiceSelectChangeListener(RadioGroup.OnCheckedChangeListener radioListener) 
    {
        mRadioGroup.setOnCheckedChangeListener(radioListener);
    }
    
    public boolean isDefectSelected() {
        return isSelected;
    }

    public void updateDefectSelected(boolean isSelected) 
    {
        this.isSelected = isSelected;
    }

}
