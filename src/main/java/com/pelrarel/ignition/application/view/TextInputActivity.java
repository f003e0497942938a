/*
 * Collects one or two lines of text from the user and returns them, trimmed, to the caller in a
 * result Intent. initialize reads the launch Intent extras: a TextInputConfig for each input, and
 * flags for the back key, motion, prefilled comment lists and a validation tag. It then configures
 * the views and wires the Ok, Cancel and Skip buttons. Every edit goes through onTextChanged to
 * enableOkButtonOnInputLength, which applies the validation tag to enable or disable Ok. Ok and
 * Cancel both call setInputResult before finish, so the caller gets the typed text under RESULT_OK
 * or RESULT_CANCELED, while Skip returns null values under RESULT_OK.
 */
package com.pelrarel.ignition.application.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.util.CommentInputMethod;

/********************************************************************
 Description: Activity for entering text on a specific activity.
 NOTE: This activity hosts the prompt, hint and user text, and has Ok, Cancel or Skip (optional) buttons.
 If the Ok button is clicked, the input text is returned to the calling activity.
 */
public class TextInputActivity extends TitleBarActivity implements TextWatcher
{
    /**
     * Extra keys for the parcelable TextInputConfig of the first input and of the optional second
     * input, and for whether the title bar home button shows (read with default true).
     */
    public static final String KEY_TEXT_INPUT_CONFIG          = "com.XATA.Ignition.App.Driver.View.config";
    public static final String KEY_TEXT_INPUT_CONFIG_OPTIONAL = "com.XATA.Ignition.App.Driver.View.configOptional";
    public static final String KEY_TITLE_HOME_BUTTON_AVAILABLE = "com.XATA.Ignition.App.Driver.View.titleHomeButtonAvailable";
    //User entered input text.
    public static final String KEY_TEXT_INPUT = "com.XATA.Ignition.App.Driver.View.textInput";

    //User entered optional input text.
    public static final String KEY_TEXT_INPUT_OPTIONAL = "com.XATA.Ignition.App.Driver.View.textInputOptional";

    //Back key is available by default.
    public static final String KEY_BACK_KEY_AVAILABLE = "com.XATA.Ignition.App.TextInputActivity.backKey.available";

    /**
     * A minimum of 0 lets an empty field pass the length check.
     */
    private static final int DEFAULT_MIN_LENGTH   = 0;

    /**
     * Assigned only when the launch Intent carries a first config, otherwise it stays null, which
     * onMotionStateChanged guards against.
     */
    private ClearTextInputView mClearTextInputView;
    /**
     * Assigned only when an optional config is present.
     */
    private ClearTextInputView mClearTextInputView2;
    private Button             mOkBtn;
    private Button             mCancelBtn;
    /**
     * Its presence decides whether the second input group is shown and whether
     * KEY_TEXT_INPUT_OPTIONAL is put into the result.
     */
    private TextInputConfig    mOptionalConfig;

    /**
     * Seeded from the configs, but enableOkButtonOnInputLength overwrites both minimums for most
     * validation tags each time it runs.
     */
    private int mMinLength         = DEFAULT_MIN_LENGTH;
    private int mOptionalMinLength = DEFAULT_MIN_LENGTH;
    /**
     * Set to true only once an optional config is found, so the second field only counts in the Ok
     * checks when it exists.
     */
    private boolean mIsOptionalEnable;

    public static final String KEY_IGNORE_MOTION = "com.pelrarel.ignition.application.view.TextInputActivity.ignoreMotion";
    /**
     * When true, onMotionStateChanged leaves every input enabled regardless of vehicle motion.
     */
    private boolean mIgnoreMotion;

    // When user has the option of choosing either one of the 2 inputs.
    private static final int FORCE_NOT_DEF_FLAG = 0;
    /**
     * Values for the KEY_TEXT_FORCE_NOT_EMPTY_TAG extra. The unset value 0 matches no case in
     * enableOkButtonOnInputLength, so the configs' own minimum lengths apply.
     */
    public static final int FORCE_NOT_EMPTY_FIRST = 1;
    public static final int FORCE_NOT_EMPTY_OPTIONAL =  2;
    public static final int FORCE_NOT_EMPTY_ALTERNATIVE = 3;

    //When both inputs are mandatory.
    public static final int FORCE_NOT_EMPTY_BOTH = 4;

    /**
     * NONE zeroes both minimums. CUSTOM, when a second input exists, requires the first field to
     * be non-empty and at its minimum, and the second to be empty or at its minimum.
     */
    public static final int FORCE_NOT_EMPTY_NONE = 5;
    public static final int CUSTOM_NOT_EMPTY_NONE = 6;

    //When second xml input box is used only to compare data to avoid typos.
    public static final int FORCE_TWO_INPUT_NOT_EMPTY_EQUAL = 7;

    public static final String KEY_TEXT_FORCE_NOT_EMPTY_TAG   = "com.XATA.Ignition.App.Driver.View.force.not.empty.tag";
    /**
     * When the caller passes false, back presses are swallowed and the user must leave through a
     * button.
     */
    private boolean            mIsBackKeyAvailable;
    /**
     * Overwritten in initialize, where a missing extra yields 0 rather than this value.
     */
    private int                mForceNotEmptyTag = FORCE_NOT_EMPTY_FIRST;

    //Prompted Comments for first EditText
    public static final String PREFILL_COMMENTS_TEXT_INPUT = "com.XATA.Ignition.App.Driver.View.EditTextWithOptionList";
    /**
     * Shown in place of the first ClearTextInputView when the PREFILL_COMMENTS_TEXT_INPUT flag is
     * set, and null otherwise.
     */
    private EditTextWithOptionList mEditTextWithOptionList;
    private boolean                mUsePrefillCommentsTextInput;

    // Prompted Comments for second EditText
    public static final String PREFILL_COMMENTS_TEXT_SECOND_INPUT = "com.XATA.Ignition.App.Driver.View.EditTextWithOptionList_2";
    /**
     * The same substitution for the second input, controlled by
     * PREFILL_COMMENTS_TEXT_SECOND_INPUT.
     */
    private EditTextWithOptionList mSecondEditTextWithOptionList;
    private boolean                mUsePrefillCommentsSecondTextInput;

    /**
     * Int extra, default 0, handed to CommentInputMethod to choose the options of both comment
     * lists.
     */
    public static final String PREFILL_COMMENTS_TEXT_INPUT_OPTIONS_TYPE = "com.XATA.Ignition.App.Driver.View.optionsType";

    /********************************************************************
     onCreate
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The layout must be set before initialize, because initialize looks up every view by id.
        setContentView( com.pelrarel.xrsmainlibs.R.layout.dvir_match_trailer_input );
        initialize();
    }

    /********************************************************************
     onBackPressed
     */
    @Override public void onBackPressed()
    {
        // With the flag false, nothing happens on back.
        if ( mIsBackKeyAvailable )
        {
            super.onBackPressed();
        }
    }

    /********************************************************************
     onTextChanged
     */
    @Override public void onTextChanged( CharSequence s, int start, int before, int count )
    {
        // Registered on whichever input kind is shown, so each keystroke re-evaluates whether Ok
        // is allowed.
        enableOkButtonOnInputLength();
    }

    /********************************************************************
     afterTextChanged
     */
    @Override
    public void afterTextChanged( Editable s )
    {
        //Leave empty here.
    }

    /********************************************************************
     beforeTextChanged
     */
    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
        //Leave empty here.
    }

    /********************************************************************
     TextInputActivity.initialize(): Initialize the views and variables
     */
    private void initialize()
    {
         mIsOptionalEnable = false;

        Intent myIntent = getIntent();
        //parse bundle
        mIsBackKeyAvailable = myIntent.getBooleanExtra( KEY_BACK_KEY_AVAILABLE, true );
        // A missing extra gives 0, which selects the default branch of the validation switch.
        mForceNotEmptyTag   = myIntent.getIntExtra( KEY_TEXT_FORCE_NOT_EMPTY_TAG, FORCE_NOT_DEF_FLAG );
        mIgnoreMotion        = myIntent.getBooleanExtra( KEY_IGNORE_MOTION, false );

        // Either config may be absent. Without the first one, the title, prompt and first input
        // are not set up, Cancel stays allowed, and Skip and Ok start off.
        TextInputConfig config = (TextInputConfig) myIntent.getParcelableExtra( KEY_TEXT_INPUT_CONFIG );
        mOptionalConfig = (TextInputConfig) myIntent.getParcelableExtra( KEY_TEXT_INPUT_CONFIG_OPTIONAL );

        boolean titleHomeButtonAvailable = myIntent.getBooleanExtra(KEY_TITLE_HOME_BUTTON_AVAILABLE, true);

        mUsePrefillCommentsTextInput = myIntent.getBooleanExtra(PREFILL_COMMENTS_TEXT_INPUT, false);
        mUsePrefillCommentsSecondTextInput = myIntent.getBooleanExtra(PREFILL_COMMENTS_TEXT_SECOND_INPUT, false);

        // Passed to CommentInputMethod for both option lists.
        int mPrefilledCommentsOptionType = myIntent.getIntExtra(PREFILL_COMMENTS_TEXT_INPUT_OPTIONS_TYPE, 0);

        //prepare GUI
        mOkBtn = (Button) findViewById( com.pelrarel.xrsmainlibs.R.id.btn_ok);
        mCancelBtn = (Button) findViewById( com.pelrarel.xrsmainlibs.R.id.btn_cancel);
        Button mSkipBtn = (Button) findViewById( com.pelrarel.xrsmainlibs.R.id.btn_skip );

        // Button defaults used when there is no first config.
        boolean isCancelAllowed = true;
        boolean isSkipAllowed = false;
        boolean isOkAllowed = false;

        if ( config != null )
        {
            //set title and navigation
            initTitleBar( titleHomeButtonAvailable, config.getTitle(), 0 );
            // Kept only if the validation tag does not replace it.
            mMinLength = config.getMinLength();
            isCancelAllowed = config.isCancelAllowed();
            isSkipAllowed = config.isSkipAllowed();
            isOkAllowed = config.isOkAllowed();

            //prepare first input
            mClearTextInputView = (ClearTextInputView) findViewById( com.pelrarel.xrsmainlibs.R.id.edit_text_1 );

            // The plain input gets the watcher only when it is the visible one; the option list
            // gets its own listener further down.
            if(!mUsePrefillCommentsTextInput)
            {
                mClearTextInputView.setTextChangeWatcher( this );
            }

            mClearTextInputView.setText( config.getDefault() );

            // A negative mixed input type leaves the view's existing input type unchanged.
            if ( config.getMixedInputType() >= 0 )
            {
                mClearTextInputView.setMixedInputType( config.getMixedInputType() );
            }

            // Allowing all characters takes precedence; otherwise both the allow flag and the
            // explicit character set are applied.
            if ( config.isAllowAllCharacters() )
            {
                mClearTextInputView.setAllowCommonText( true );
            }
            else
            {
                mClearTextInputView.setAllowCharacters( config.isAllowCharacters() );
                mClearTextInputView.setAllowedCharacters( config.getAllowedCharacters() );
            }
            mClearTextInputView.setMaxLength( config.getMaxLength() );

            TextView mPrompt = (TextView) findViewById( com.pelrarel.xrsmainlibs.R.id.prompt );
            mPrompt.setText( config.getPrompt() );

            TextView mHint = (TextView) findViewById( com.pelrarel.xrsmainlibs.R.id.hint );
            mHint.setText( config.getHint() );

            // A null or empty hint is hidden so it takes no space.
            if ( TextUtils.isEmpty( config.getHint() ) )
            {
                mHint.setVisibility( View.GONE );
            }

            // Captions keep their layout text when the config leaves them empty.
            if (!TextUtils.isEmpty(config.getSelectCaption()))
            {
                mOkBtn.setText(config.getSelectCaption());
            }

            if (!TextUtils.isEmpty(config.getCancelCaption()))
            {
                mCancelBtn.setText(config.getCancelCaption());
            }

            // prepare prefilled comments in place of the first input
            if(mUsePrefillCommentsTextInput)
            {
                // The plain input is hidden but still holds the default text; setInputResult reads
                // from the option list instead.
                mClearTextInputView.setVisibility(View.GONE);

                mEditTextWithOptionList = (EditTextWithOptionList)  findViewById(com.pelrarel.xrsmainlibs.R.id.edit_text_with_option_list);
                //for container
                if (IgnitionGlobals.isSchneiderContainerAppInstalled())
                {
                    // When the container app is installed, the option list's dialog is sized from
                    // the default display.
                    mEditTextWithOptionList.calculateDialogBoxSizeWhenContainerAppIsPresent(getWindowManager().getDefaultDisplay());
                }

                TextInputLayout mTextInputLayoutPrefillComments = (TextInputLayout) findViewById(com.pelrarel.xrsmainlibs.R.id.text_input_layout_prefill_comments);

                CommentInputMethod.configureManualDutyStatusChangeCommentField(mEditTextWithOptionList,
                                                                               mPrefilledCommentsOptionType);

                mTextInputLayoutPrefillComments.setVisibility(View.VISIBLE);
                mEditTextWithOptionList.setText(config.getDefault());
                // Listening here keeps the Ok check in step with edits in the option list.
                mEditTextWithOptionList.addTextChangedListener(this);
            }

            // hide soft keyboard when the container app is present
            if (IgnitionGlobals.isSchneiderContainerAppInstalled())
            {
                // When the container app is installed, the soft keyboard stays hidden on open.
                getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
            }

        }
        //prepare second(optional) input
        if ( mOptionalConfig != null )
        {
            mIsOptionalEnable = true;
            //show input group
            LinearLayout mOptionalGrp = (LinearLayout) findViewById( com.pelrarel.xrsmainlibs.R.id.optional_input_group );
            mOptionalGrp.setVisibility( View.VISIBLE );


            mOptionalMinLength = mOptionalConfig.getMinLength();

            mClearTextInputView2 = (ClearTextInputView) findViewById( com.pelrarel.xrsmainlibs.R.id.edit_text_2 );

            // Unlike the first input, the second input's constraints and default text go only to
            // whichever view is shown.
            if( !mUsePrefillCommentsSecondTextInput)
            {
                mClearTextInputView2.setTextChangeWatcher( this );

                mClearTextInputView2.setText( mOptionalConfig.getDefault() );

                if ( mOptionalConfig.getMixedInputType() >= 0 )
                {
                    mClearTextInputView2.setMixedInputType( mOptionalConfig.getMixedInputType() );
                }

                if ( mOptionalConfig.isAllowAllCharacters() )
                {
                    mClearTextInputView2.setAllowCommonText( true );
                }
                else
                {
                    mClearTextInputView2.setAllowCharacters( mOptionalConfig.isAllowCharacters() );
                    mClearTextInputView2.setAllowedCharacters( mOptionalConfig.getAllowedCharacters() );
                }
                mClearTextInputView2.setMaxLength( mOptionalConfig.getMaxLength() );
            }
            else // use prompted comment for second field
            {
                mSecondEditTextWithOptionList = (EditTextWithOptionList) findViewById(com.pelrarel.xrsmainlibs.R.id.second_edit_text_with_option_list);

                // Hidden so that only the option list collects the second value.
                mClearTextInputView2.setVisibility(View.GONE);

                //for container
                if (IgnitionGlobals.isSchneiderContainerAppInstalled())
                {
                    mSecondEditTextWithOptionList.calculateDialogBoxSizeWhenContainerAppIsPresent(getWindowManager().getDefaultDisplay());
                }

                TextInputLayout mSecondtextInputLayoutPrefillComments = (TextInputLayout) findViewById(com.pelrarel.xrsmainlibs.R.id.second_text_input_layout_prefill_comments);

                CommentInputMethod.configureManualDutyStatusChangeCommentField(mSecondEditTextWithOptionList,
                                                                               mPrefilledCommentsOptionType);

                mSecondtextInputLayoutPrefillComments.setVisibility(View.VISIBLE);
                mSecondEditTextWithOptionList.setText(mOptionalConfig.getDefault());
                mSecondEditTextWithOptionList.addTextChangedListener(this);
            }

            TextView mOptionalPrompt = (TextView) findViewById( com.pelrarel.xrsmainlibs.R.id.optional_prompt );
            mOptionalPrompt.setText( mOptionalConfig.getPrompt() );

            TextView mOptionalHint = (TextView) findViewById( com.pelrarel.xrsmainlibs.R.id.optional_hint );
            mOptionalHint.setText( mOptionalConfig.getHint() );
        }

        // Ok always reports RESULT_OK together with the current text.
        mOkBtn.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                setInputResult( RESULT_OK );
                finish();
            }
        } );

        // Cancel still returns the typed text, but under RESULT_CANCELED. When Cancel is not
        // allowed, the button is removed from the layout.
        if ( isCancelAllowed )
        {
            mCancelBtn.setEnabled( true );
        mCancelBtn.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                setInputResult( RESULT_CANCELED );
                finish();
            }
        } );
        }
        else
        {
            mCancelBtn.setVisibility( View.GONE );
        }

        // Skip returns explicit null extras rather than omitting them. The optional key is only
        // included when a second input exists.
        if ( isSkipAllowed )
        {
            mSkipBtn.setVisibility( View.VISIBLE );
            mSkipBtn.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    Intent result = new Intent();
                    result.putExtra( KEY_TEXT_INPUT, (String) null );
                    if ( mOptionalConfig != null )
                    {
                        result.putExtra(KEY_TEXT_INPUT_OPTIONAL, (String) null);
                    }
                    setResult( RESULT_OK, result );
                    finish();
                }
            } );
        }

        // This is only a starting state, because the length check on the next line sets the
        // enabled state again from the inputs.
        mOkBtn.setEnabled( isOkAllowed );

        //enable ok button depending on the input lengths.
        enableOkButtonOnInputLength();

        // Applies the current motion state at open time, so the inputs start disabled if the
        // vehicle is already moving.
        if ( VehicleApplication.getInstance().isInMotion() )
        {
            onMotionStateChanged(true);
        }

    }

    /********************************************************************
     setInputResult
     */
    private void setInputResult( int resultCode )
    {
        // Reads from whichever view is shown for each input and trims the text. A null text leaves
        // its key out of the result.
        Intent result = new Intent();
        String input;

        if(mUsePrefillCommentsTextInput)
        {
           String mChangeStatusComment = mEditTextWithOptionList.getText().toString();
           input = mChangeStatusComment;
        }
        else
        {
           input = mClearTextInputView.getText();
        }

        if ( input != null )
        {
            result.putExtra( KEY_TEXT_INPUT, input.trim() );
        }
        // The second value is added only when an optional config was supplied.
        if ( mOptionalConfig != null )
        {
            String input2;

            if(mUsePrefillCommentsSecondTextInput)
            {
                String mSecondChangeStatusComment = mSecondEditTextWithOptionList.getText().toString();
                input2 = mSecondChangeStatusComment;
            }
            else
            {
                input2 = mClearTextInputView2.getText();
            }

            if ( input2 != null )
            {
                result.putExtra( KEY_TEXT_INPUT_OPTIONAL, input2.trim() );
            }
        }
        setResult( resultCode, result );
    }

    /**************************************************************************
     enableOkButtonOnInputLength
     *****************************/
    protected void enableOkButtonOnInputLength()
    {
        // Each tag first rewrites the two minimum lengths and then falls through to the shared
        // check below. ALTERNATIVE and CUSTOM with a second input, and EQUAL in every case, decide
        // directly and return instead. Every path ends by setting the Ok enabled state.
        boolean bOkBtnEnable = true;
        switch ( mForceNotEmptyTag )
        {
            // First field needs at least one character, and the second field may be empty.
            case FORCE_NOT_EMPTY_FIRST:
                //mClearTextInputView.getText(); should not be empty
                mMinLength = 1;
                mOptionalMinLength = DEFAULT_MIN_LENGTH;
                break;
            case FORCE_NOT_EMPTY_OPTIONAL:
                //mClearTextInputView2.getText() should not be empty
                mMinLength = DEFAULT_MIN_LENGTH;
                mOptionalMinLength = 1;
                break;
            // With a second input, Ok is enabled when either plain field has text, for example ""
            // and "A1" enables it. Without one, it falls through with both minimums at 0.
            case FORCE_NOT_EMPTY_ALTERNATIVE:
                //mClearTextInputView.getText() or mClearTextInputView2.getText() should not be empty
                mMinLength = DEFAULT_MIN_LENGTH;
                mOptionalMinLength = DEFAULT_MIN_LENGTH;
                if ( mIsOptionalEnable )
                {
                    mOkBtn.setEnabled(!TextUtils.isEmpty(mClearTextInputView.getText()) || !TextUtils.isEmpty(mClearTextInputView2.getText()));
                    return;
                }
                break;
            case FORCE_NOT_EMPTY_BOTH:
                //mClearTextInputView.getText() and mClearTextInputView2.getText() should not be empty
                mMinLength = 1;
                mOptionalMinLength = 1;
                break;
            // Missing views count as "", and the config minimums apply. For example, "ABC" and
            // "ABD" keep Ok disabled, while "ABC" and "ABC" with minimums of 3 enable it.
            case FORCE_TWO_INPUT_NOT_EMPTY_EQUAL:
                String edtSrc = "";
                String edtDest = "";
                if ( mClearTextInputView != null )
                {
                    edtSrc = mClearTextInputView.getText();
                }

                if ( mClearTextInputView2 != null )
                {
                    edtDest = mClearTextInputView2.getText();
                }

                mOkBtn.setEnabled(!( edtSrc.length() < mMinLength || edtDest.length() < mOptionalMinLength || !edtSrc.equals(
                        edtDest ) ));
                return;
            case FORCE_NOT_EMPTY_NONE:
                // no length validation
                mMinLength = DEFAULT_MIN_LENGTH;
                mOptionalMinLength = DEFAULT_MIN_LENGTH;
                break;
            // For example, with minimums 0 and 3, "X" and "" enable Ok, but "X" and "AB" do not.
            // Without a second input, it falls through using the config minimums.
            case CUSTOM_NOT_EMPTY_NONE:
                if ( mIsOptionalEnable )
                {
                bOkBtnEnable = !TextUtils.isEmpty(mClearTextInputView.getText()) && ( mClearTextInputView.getText().length() >= mMinLength ) &&
                        ( TextUtils.isEmpty(mClearTextInputView2.getText()) || mClearTextInputView2.getText().length() >= mOptionalMinLength ) ;
                mOkBtn.setEnabled(bOkBtnEnable);
                return;
                }
                break;
            default:
                break;
        }

        //Check for Prefilled Comments EditTexts
        if (mUsePrefillCommentsTextInput)
        {
            // The second input only counts here when it is also an option list; a plain second
            // field is ignored on this path.
            boolean isSecondTextInputLengthsValid = false;

            if (mUsePrefillCommentsSecondTextInput)
            {
                isSecondTextInputLengthsValid =
                    mSecondEditTextWithOptionList.getText().toString().length() >= mOptionalMinLength;
            }

            // With equal minimums, either option list meeting its minimum is enough. For example,
            // with both minimums at 1, an empty first list and "ok" in the second enable Ok.
            if (mMinLength == mOptionalMinLength)
            {
                if ( isSecondTextInputLengthsValid ||
                    (mEditTextWithOptionList.getText().toString().length() >= mMinLength) )
                {
                    bOkBtnEnable = true;
                }
                else
                {
                    bOkBtnEnable = false;
                }
            }
            else
            {
                // With differing minimums, only the first option list decides.
                if (mEditTextWithOptionList.getText().toString().length() >= mMinLength)
                {
                    bOkBtnEnable = true;
                }
                else
                {
                    bOkBtnEnable = false;
                }
            }
        }
        else
        {
            // A missing second input always passes. For example, with minimums 1 and 0, "A" and ""
            // enable Ok.
            boolean isOptionalLengthsValid = !mIsOptionalEnable || ( mClearTextInputView2.getText().length() >= mOptionalMinLength );
            bOkBtnEnable = mClearTextInputView.getText().length() >= mMinLength && isOptionalLengthsValid;
        }
        mOkBtn.setEnabled( bOkBtnEnable );
    }

    /********************************************************************
     onMotionStateChanged
     */
    @Override
    public void onMotionStateChanged(boolean inMotion)
    {
        if (!mIgnoreMotion)
        {
            // Asks for the options menu to be rebuilt for the new motion state.
            invalidateOptionsMenu();

            // Only the plain inputs are toggled; the option lists are left as they are.
            if (mClearTextInputView != null)
            {
                mClearTextInputView.setEnabled( !inMotion );
            }

            if (mClearTextInputView2 != null)
            {
                mClearTextInputView2.setEnabled( !inMotion );
            }
        }
    }
}
