package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.ITextChangedListener;

/**
 * This is the logical Acknowledge/Remark Edit screen.  It can be used to input remarks or acknowledge an error.
 */
public class AcknowledgeActivity extends BaseLoginTitleBarActivity
{
    /**
     * Result codes returned to the caller: ADD after a remark entry was created, CANCELED when the
     * cancel or skip button was pressed.
     */
    public static final int RESULT_CODE_ADD = 0x1000;
    public static final int RESULT_CODE_CANCELED = 0x1001;
    public static final String ACTION_ACKNOWLEDGE = "com.pelrarel.ignition.login.acknowledge";

    public static final String INTENT_DATA_ID_PRIMARY = "com.pelrarel.ignition.login.is.primary";

    private Button mOkButton;

    private ClearTextInputView mClearTextInputView;
    private boolean mIsPrimaryDriver;
    private boolean mIsAcknowledge;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(com.pelrarel.xrsmainlibs.R.layout.login_logout_acknowledge);

        Intent startIntent = getIntent();
        // Missing extra defaults to true, so the remark is written to the primary driver's log
        // unless the caller says otherwise.
        mIsPrimaryDriver = startIntent.getBooleanExtra(INTENT_DATA_ID_PRIMARY, true);

        String title;
        String cancelButtonText;

        // Set the title bar text and other values depending upon the action that launched this activity.
        if (ACTION_ACKNOWLEDGE.equals(startIntent.getAction()))
        {
            mIsAcknowledge = true;
            title = getString(com.pelrarel.xrsmainlibs.R.string.login_title_acknowledge_error);
            cancelButtonText = getString(com.pelrarel.xrsmainlibs.R.string.btn_cancel);
        }
        else
        {
            mIsAcknowledge = false;
            title = getString(com.pelrarel.xrsmainlibs.R.string.login_title_enter_remark);
            cancelButtonText = getString(com.pelrarel.xrsmainlibs.R.string.btn_skip);
        }
        initTitleBar(true, title, null);

        mClearTextInputView = findViewById(com.pelrarel.xrsmainlibs.R.id.login_logout_acknowledge_remark);
        mOkButton = findViewById(com.pelrarel.xrsmainlibs.R.id.login_logout_acknowledge_btn_ok);
        mOkButton.setEnabled(false); // Start disabled
        mClearTextInputView.setTextChangedListener(new ITextChangedListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                // OK is enabled only for two or more characters; one character or empty text keeps
                // it disabled.
                mOkButton.setEnabled(!TextUtils.isEmpty(text) && text.length() >= 2);
            }
        });

        // Depending on how we got here the cancel button text needs to be different
        ((Button)findViewById(com.pelrarel.xrsmainlibs.R.id.login_logout_acknowledge_btn_cancel)).setText(cancelButtonText);
    }

    @Override
    public void onBackPressed()
    {
        // Only allow to go back when it is an ack dialog.
        if(mIsAcknowledge)
        {
            finish();
        }
    }

    /***
     * OnClick listener for the Ok and Cancel Buttons
     * @param view  The view in which that Button press happened.
     */
    public void onBtnClick(View view)
    {
        int viewId = view.getId();
        if (viewId == com.pelrarel.xrsmainlibs.R.id.login_logout_acknowledge_btn_ok)
        {
            // With the two-character rule above this branch is reached only if the text is emptied
            // after OK was enabled.
            if( StringUtils.isEmpty(mClearTextInputView.getText()))
            {
                if(mIsAcknowledge)
                {
                    // The flag value is passed to startDialogBox unchanged in both branches; only
                    // the message differs by mode.
                    this.startDialogBox(getString(com.pelrarel.xrsmainlibs.R.string.login_title_logout), getString(com.pelrarel.xrsmainlibs.R.string.login_confirm_dialog_msg_empty_acknowledge),
                            IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                }
                else
                {
                    this.startDialogBox(getString(com.pelrarel.xrsmainlibs.R.string.login_title_logout), getString(com.pelrarel.xrsmainlibs.R.string.login_confirm_dialog_msg_empty_remark),
                            IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                }
            }
            else
            {
                // The log entry is written before the result is set and the activity finishes, so
                // the caller sees ADD only after creation.
                createRemark(mClearTextInputView.getText());
                setResult(RESULT_CODE_ADD);
                finish();
            }
        }
        else if (viewId == com.pelrarel.xrsmainlibs.R.id.login_logout_acknowledge_btn_cancel)
        {
            setResult(RESULT_CODE_CANCELED);
            finish();
        }
    }

    /***
     * Creates a remark driver log entry from the provided text.
     * @param remarkText The text to attach to the remark.
     */
    private void createRemark(String remarkText)
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        
        // The remark is added to the log chosen by mIsPrimaryDriver with the fixed type value 2.
        mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, 2, remarkText);

    }
}
