/*
 * Wraps an inflated layout holding an EditText, a clear button and a TextInputLayout, and adds
 * input restriction, length limits, listener forwarding and state saving on top of it. initView
 * must run first in every constructor, because each other method reaches the inner views through
 * the fields it fills. Typed characters pass through mKeyListener, which reads mAllowCharacters
 * and mAllowedCharacters on each call. Changes to those fields therefore take effect without
 * rebuilding the listener. Text changes reach mTextWatcher, which forwards them to the current
 * ITextChangedListener. Text, focus and error status are kept in a Bundle in onSaveInstanceState
 * and brought back in onRestoreInstanceState.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.dorderix.utility.StringUtils;
import com.pelrarel.xrsmainlibs.R;

/**
 * Editable text input view with a clear button.
 */
public class ClearTextInputView extends LinearLayout {

    public static final String ALLOWED_NUMBER = "1234567890";
    /**
     * Ready-made sets that callers can pass to setAllowedCharacters.
     */
    public static final String ALLOWED_CHARACTERS_NUMBER_LETTER_HYPHEN_UNDERSCORE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_1234567890";
    public static final String ALLOWED_CHARACTERS_NUMBER_AND_LETTER = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    public static final String ALLOWED_CHARACTERS_NUMBER_LETTER_HYPHEN_UNDERSCORE_SPACE_DOT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -_.1234567890";
    public static final String ALLOWED_CHARACTERS_NUMBER_LETTER_HYPHEN_UNDERSCORE_DOT_AT_SLASH = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_.@/1234567890";
    public static final int DEFAULT_MAX_LENGTH = 50;
    //Private constants for save state of view
    private static final String KEY_PARENT_STATE = "inputText";
    private static final String KEY_ERROR_STATUS = "errorStatus";
    private static final String KEY_IS_FOCUSED = "focus";
    private static final String KEY_INPUT_TEXT = "parentState";
    protected EditText mInputView;
    /**
     * Only setMaxLength updates this. The layout maxLength attribute sets the filter but leaves
     * this value at 50.
     */
    protected int mMaxLength = 50;//Default max length is 50.
    /**
     * Flags that are ORed with the base input class only after setMixedInputType has set
     * mAllowMixedInputType.
     */
    private int mMixedInputType;
    private boolean mAllowKeyListener = true;
    private boolean mAllowMixedInputType = false;
    private boolean mIsErrorStatus = false;
    private boolean mIsFocused = false;
    private View mParentLayout;
    private ImageButton mClearView;
    private TextInputLayout mTextInputLayout;
    /**
     * NumberKeyListener drops any typed character that is missing from getAcceptedChars. The
     * choice is made again on every key, so changing mAllowCharacters or mAllowedCharacters takes
     * effect on the next keystroke.
     */
    private final KeyListener mKeyListener = new NumberKeyListener() {

        @Override
        protected char[] getAcceptedChars() {
            String chars;
            // If letters are off, only digits are accepted, whatever mAllowedCharacters holds. If
            // letters are on and no custom set is given, letters, digits, space, hyphen,
            // underscore and dot are accepted.
            if (mAllowCharacters) {

                if (!StringUtils.isEmpty(mAllowedCharacters)) {
                    chars = mAllowedCharacters;
                } else {
                    chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -_.1234567890";
                }
            } else {
                chars = ALLOWED_NUMBER;
            }
            return chars.toCharArray();
        }

        @Override
        public int getInputType() {
            // TextView.setKeyListener copies this value into the EditText input type. The keyboard
            // class therefore ends up TEXT, or PHONE when letters are off, each with the mixed
            // flags when they are enabled.
            if (mAllowCharacters) {
                if (mAllowMixedInputType) {
                    return InputType.TYPE_CLASS_TEXT | mMixedInputType;
                } else {
                    return InputType.TYPE_CLASS_TEXT;
                }
            } else {
                if (mAllowMixedInputType) {
                    return InputType.TYPE_CLASS_PHONE | mMixedInputType;
                } else {
                    return InputType.TYPE_CLASS_PHONE;
                }
            }
        }

    };
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable argS) {
        }

        @Override
        public void beforeTextChanged(CharSequence argS, int argStart, int argCount, int argAfter) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Reads the field on every change, so a listener set after construction still gets
            // every later event.
            if (mTextChangedListener != null) {
                mTextChangedListener.onTextChanged(text);
            }
        }
    };
    private ITextChangedListener mTextChangedListener;
    private boolean mAllowCharacters = true;
    private String mAllowedCharacters = null;

    public ClearTextInputView(Context context) {
        super(context);
        initView();
    }

    public ClearTextInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearTextInputView);
        initAttrValues(a);
    }


    public ClearTextInputView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearTextInputView);
        initAttrValues(a);
    }

    /**
     * The flag is set before initView, which then skips installing mKeyListener and leaves the
     * EditText with its own default input handling.
     */
    public ClearTextInputView(final Context context, final boolean allowKeyListenerDisabled) {
        super(context);
        if (allowKeyListenerDisabled) {
            mAllowKeyListener = false;
        }
        initView();
    }

    /**
     * Init value with parameter we edit on layout file.
     *
     */
    private void initAttrValues(final TypedArray a) {
        // Attributes that are missing keep the current text color, the current input type and a
        // length limit of DEFAULT_MAX_LENGTH.
        mInputView.setTextColor(a.getColor(R.styleable.ClearTextInputView_android_textColor, mInputView.getTextColors().getDefaultColor()));
        mInputView.setText(a.getString(R.styleable.ClearTextInputView_android_text));

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(a.getInt(R.styleable.ClearTextInputView_android_maxLength, DEFAULT_MAX_LENGTH));
        // setInputType runs after initView has installed mKeyListener, so a layout inputType
        // replaces the type that the key listener reported.
        mInputView.setInputType(a.getInt(R.styleable.ClearTextInputView_android_inputType, mInputView.getInputType()));
        // Replaces the filter set in initView. Any other filters on the EditText are dropped as
        // well.
        mInputView.setFilters(filterArray);
        mAllowCharacters = a.getBoolean(R.styleable.ClearTextInputView_allowCharacters, true);
        // The TypedArray must not be used after recycle, so every attribute is read above this
        // line.
        a.recycle();
    }

    /**
     * Add text changed listener.
     *
     * @param s Text watcher.
     */
    public void setTextChangeWatcher(final TextWatcher s) {
        // Adds to the internal watcher rather than replacing it, so setTextChangedListener keeps
        // working alongside it.
        mInputView.addTextChangedListener(s);
    }

    /**
     * Sets default value for view.
     *
     * @param value Default value, null is treated as empty.
     */
    public void setDefaultValue(final String value) {
        mInputView.setText(value == null ? "" : value);
    }

    /**
     * Sets max length of text entry.
     *
     * @param maxLength Max length, ignored if not positive.
     */
    public void setMaxLength(final int maxLength) {
        // Zero or negative values leave both the filter and the counter unchanged.
        if (maxLength > 0) {
            mMaxLength = maxLength;
            // The whole filter array is replaced, so the EditText ends up with this single
            // LengthFilter.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(mMaxLength);
            mInputView.setFilters(filterArray);
            mTextInputLayout.setCounterMaxLength(maxLength);
        }
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    /**
     * Returns text entered, removing excess space surrounding value.
     *
     * @return Text entered.
     */
    public String getText() {
        // For example "  ab " gives "ab". Use getAllText to keep the spaces.
        return mInputView.getText().toString().trim();
    }

    /**
     * Returns all text entered.
     *
     * @return Text entered, untrimmed.
     */
    public String getAllText() {
        return mInputView.getText().toString();
    }

    /**
     * Sets text in view.
     *
     * @param argText Text.
     */
    public void setText(final String argText) {
        mInputView.setText(argText);
    }

    /**
     * Sets if its text type allows letters or not. letters include A-Z || a-z.
     *
     * @param allowCharacters Whether letters are allowed.
     */
    public void setAllowCharacters(final boolean allowCharacters) {

        // The field is stored before setKeyListener below, so the listener reports accepted
        // characters and an input type that match the new value.
        mAllowCharacters = allowCharacters;

        if (mAllowCharacters) {
            if (mAllowMixedInputType) {
                mInputView.setInputType(InputType.TYPE_CLASS_TEXT | mMixedInputType);
            } else {
                // setRawInputType changes only the keyboard type and leaves the key listener in
                // place. The setKeyListener call below then sets the input type again from
                // mKeyListener.getInputType.
                mInputView.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }
        } else {
            if (mAllowMixedInputType) {
                mInputView.setInputType(InputType.TYPE_CLASS_NUMBER | mMixedInputType);
            } else {
                mInputView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
        mInputView.setKeyListener(mKeyListener);
    }

    /**
     * Set allowed characters, such as digits, letters, and symbol, like "0123456789abcd-_ABCD" and so on.
     *
     * @param allowedCharacters Allowed characters.
     */
    public void setAllowedCharacters(final String allowedCharacters) {
        mAllowedCharacters = allowedCharacters;
        // Setting the key listener again makes the EditText take on its current input type. The
        // new character set is read on the next keystroke anyway.
        mInputView.setKeyListener(mKeyListener);
    }

    /**
     * Changes only the keyboard class. mAllowCharacters and the key listener stay as they are, so
     * the characters accepted do not change.
     */
    public void setAllowCommonText(final boolean isCommonText) {

        if (isCommonText) {
            if (mAllowMixedInputType) {
                mInputView.setInputType(InputType.TYPE_CLASS_TEXT | mMixedInputType);
            } else {
                mInputView.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }
        } else {
            if (mAllowMixedInputType) {
                mInputView.setInputType(InputType.TYPE_CLASS_NUMBER | mMixedInputType);
            } else {
                mInputView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
    }

    /**
     * Sets listener that will be notified of text change events.
     *
     * @param listener Listener.
     */
    public void setTextChangedListener(final ITextChangedListener listener) {
        // A null listener is ignored and the previous one stays active. The watcher added in
        // initView notifies whichever listener is current.
        if (listener == null) {
            return;
        }
        mTextChangedListener = listener;
    }

    /**
     * Allow mixed input type of characters and symbol is easier to input.
     *
     * @param mixedInputType Input type flags combined with the base class.
     */
    public void setMixedInputType(final int mixedInputType) {
        // Only stores the flags. They take effect on the next setAllowCharacters,
        // setAllowCommonText or setKeyListener call, so call this method first.
        mAllowMixedInputType = true;
        mMixedInputType = mixedInputType;
    }

    /**
     * Sets text (character) input type.
     *
     * @param inputType Input type.
     */
    public void setInputType(final int inputType) {
        mInputView.setInputType(inputType);
    }

    public int getInputType() {
        return mInputView.getInputType();
    }

    /**
     * Moves the cursor to the given position.
     *
     * @param position Cursor position.
     */
    public void setCursorPosition(final int position) {
        // EditText.setSelection throws IndexOutOfBoundsException when the position is greater than
        // the text length.
        mInputView.setSelection(position);
    }

    /**
     * Get cursor position, which is the end of the current selection.
     *
     * @return Cursor position.
     */
    public int getCursorPosition() {
        return mInputView.getSelectionEnd();
    }

    public void setCounterEnabled(boolean counterEnabled) {
        mTextInputLayout.setCounterEnabled(counterEnabled);
    }

    /**
     * Init UI status according to string value.
     */
    private void initView() {

        // Each step checks for null first, so a second call does not inflate the layout again or
        // add a second click listener.
        if (mParentLayout == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflating with this as root attaches the layout to this view and returns this view.
            // The ids below are then searched among its children.
            mParentLayout = inflater.inflate(R.layout.common_clear_text_input_layout, this);
        }
        if (mInputView == null) {
            mInputView = (EditText) mParentLayout.findViewById(R.id.common_text_edit);
        }
        if (mClearView == null) {
            mClearView = (ImageButton) findViewById(R.id.common_clear_button);

            mClearView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Clears the text and then moves focus back to the field, so the user can type
                    // again at once.
                    mInputView.setText("");
                    mInputView.requestFocus();
                }
            });
        }

        // The inner EditText does not save its own state. The text is stored instead in this
        // view's Bundle, which stops the inner view and the Bundle from both restoring it.
        mInputView.setSaveEnabled(false);

        // Falls back to DEFAULT_MAX_LENGTH if mMaxLength is zero or negative.
        int maxLength = mMaxLength > 0 ? mMaxLength : DEFAULT_MAX_LENGTH;//Restore maxLength if the value is invalid.
        mInputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (mAllowKeyListener) {
            mInputView.setKeyListener(mKeyListener);
        }
        // Added on every call to initView. Running it twice would add the watcher twice and report
        // each change twice.
        mInputView.addTextChangedListener(mTextWatcher);

        if(mTextInputLayout == null){
            mTextInputLayout = (TextInputLayout) mParentLayout.findViewById(R.id.common_text_input_layout);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent state is nested inside the Bundle, so onRestoreInstanceState must pass that
        // entry, not the whole Bundle, back to super.
        bundle.putParcelable(KEY_PARENT_STATE, super.onSaveInstanceState());
        bundle.putString(KEY_INPUT_TEXT, mInputView.getText().toString());
        bundle.putBoolean(KEY_IS_FOCUSED, mInputView.isFocused());
        bundle.putBoolean(KEY_ERROR_STATUS, mIsErrorStatus);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state that is not a Bundle did not come from onSaveInstanceState here and goes
        // straight to super.
        if (state instanceof Bundle) {
            final Bundle bundleState = (Bundle) state;
            super.onRestoreInstanceState(bundleState.getParcelable(KEY_PARENT_STATE));
            final String inputText = bundleState.getString(KEY_INPUT_TEXT);
            mInputView.setText(inputText);
            final boolean isFocused = bundleState.getBoolean(KEY_IS_FOCUSED, false);
            if (isFocused) {
                mInputView.requestFocus();
                // mIsFocused is set only here, so isRequestFocused reports the focus that was
                // restored, not the live focus.
                mIsFocused = true;
            } else {
                mIsFocused = false;
            }
            mIsErrorStatus = bundleState.getBoolean(KEY_ERROR_STATUS);
            // Reapplies the normal or error appearance that matches the restored flag.
            setInputViewBackground();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Applies the error text appearance if status is true.
     */
    public void setStatus(boolean status) {
        mIsErrorStatus = status;
        setInputViewBackground();
    }

    /**
     * setTextAppearance also resets the text color, so it overrides any color set from the layout
     * textColor attribute.
     */
    private void setInputViewBackground() { //set input view be error status UI
        int resId;
        if (mIsErrorStatus) {
            resId = R.style.Dorderix_TextAppearance_Error;
        } else {
            resId = R.style.Dorderix_TextAppearance;
        }
        TextViewCompat.setTextAppearance(mInputView, resId);
    }

    public void setError(String errorMsg) {
        // Uses the EditText's own error popup. This is separate from the appearance that setStatus
        // chooses.
        mInputView.setError(errorMsg);
    }

    public boolean isRequestFocused() {
        return mIsFocused;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mInputView.setEnabled(enabled);
        mClearView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public EditText getInputView() {
        return mInputView;
    }
}
