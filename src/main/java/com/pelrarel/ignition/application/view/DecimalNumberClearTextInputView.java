/*
 * A ClearTextInputView variant whose text field limits how many digits come before and after a
 * decimal point. setMaxLengthWithDecimals sets the inherited mMaxLength to the total and installs
 * the filter. The filter's constructor writes the limits into the outer view's fields, which
 * filter() then reads, so the view and its filter share them.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

public class DecimalNumberClearTextInputView extends ClearTextInputView {
	private int mDigitsLeftOfDecimalPlace;
	private int mDigitsRightOfDecimalPlace;
	
	public DecimalNumberClearTextInputView(Context context) {
		super(context);
	}
	
	public DecimalNumberClearTextInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DecimalNumberClearTextInputView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
	}

	/**
	 * Both counts must be positive, or nothing changes. For 5 and 2, the total is 7, which
	 * excludes the point. setFilters replaces any filters already on mInputView.
	 */
	public void setMaxLengthWithDecimals(int digitsLeftOfDecimalPlace, int digitsRightOfDecimalPlace) {
        if (digitsLeftOfDecimalPlace > 0 && digitsRightOfDecimalPlace  > 0)
        {
            int total = digitsLeftOfDecimalPlace + digitsRightOfDecimalPlace;
            mMaxLength = total;
            mInputView.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(digitsLeftOfDecimalPlace, digitsRightOfDecimalPlace)});
        }
    }
	
	/**
     * Input filter that limits the number of digits to the left and right of a decimal point.
     */
    public class DecimalDigitsInputFilter implements InputFilter {
        
        /**
         * The filter is an inner class, so this constructor stores the limits on the enclosing
         * view.
         */
        DecimalDigitsInputFilter(int digitsLeftOfDecimalPlace, int digitsRightOfDecimalPlace) {
            mDigitsLeftOfDecimalPlace = digitsLeftOfDecimalPlace;
            mDigitsRightOfDecimalPlace = digitsRightOfDecimalPlace;
        }
    
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
        {
            //split by point if there is point in the expression
            String destString = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            // split drops trailing empty parts, so "12." yields ["12"], "." yields no parts at
            // all, and "" yields [""].
            String[] split = destString.split("\\.");
            //cant split to need amount of parts
            if (((split.length != 1) || (split[0].length() > mDigitsLeftOfDecimalPlace))
                && ((split.length != 2) || (split[1].length() > mDigitsRightOfDecimalPlace) || (split[0].length() > mDigitsLeftOfDecimalPlace))
                ) return "";
            return null;
        }
        
    }
}
