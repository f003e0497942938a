/*
 * Shows a confirmation screen for a phone number mismatch and reports the user's choice to the
 * caller as an activity result before finishing. initScreen reads three numbers from the launching
 * intent and picks one of four layouts: whether adding devices is allowed decides one branch, and
 * whether a SIM number was passed decides the other. Each layout method writes the message and
 * wires the left button, plus the right button in two of the layouts, to helpers that call
 * setResult and then finish. The button fields are shared with onMotionStateChanged, which
 * disables the buttons while the vehicle is moving. The back key does nothing, so the screen
 * closes only through a button.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

public class PhoneNumberMismatchConfirmActivity extends BaseLoginTitleBarActivity
{
    /**
     * Keys for the string extras on the launching intent. The host and local numbers fill the
     * message text and the choice list, while the SIM number only decides which layout appears.
     */
    public static final String INTENT_EXTRA_HOST_PHONE_NUMBER = "PhoneNumberMismatchConfirmActivity" + "." + "HOST_PHONE_NUMBER";
    public static final String INTENT_EXTRA_LOCAL_PHONE_NUMBER = "PhoneNumberMismatchConfirmActivity" + "." + "LOCAL_PHONE_NUMBER";
    public static final String INTENT_EXTRA_SIM_PHONE_NUMBER = "PhoneNumberMismatchConfirmActivity" + "." + "SIM_PHONE_NUMBER";

    /**
     * Result codes passed to setResult so the caller can tell which choice was made. None of them
     * equals Activity.RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_UPDATE_HOST_PHONE_NUMBER = 4097;
    public static final int RESULT_UPDATE_LOCAL_PHONE_NUMBER = 4098;
    public static final int RESULT_VALIDATE_DRIVER = 4099;
    public static final int RESULT_BACK_TO_LOGIN = 4100;

    /**
     * These fields are set only by the layout methods that show the button. initUpdateLocalConfirm
     * and initAskHelpConfirm hide the right button without assigning mRightButton, so it can stay
     * null, and onMotionStateChanged checks for that.
     */
    private Button mLeftButton;
    private Button mRightButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_number_mismatch_confirm);
        initTitleBar(false, getString(R.string.phone_number_mismatch_confirm_title), null);
        // This must run after setContentView, because every layout method looks up views in the
        // inflated layout.
        initScreen(getIntent());
    }

    private void initScreen(Intent intent)
    {
        String hostNumber = StringUtils.notNullStr(intent.getStringExtra(INTENT_EXTRA_HOST_PHONE_NUMBER));
        String localNumber = StringUtils.notNullStr(intent.getStringExtra(INTENT_EXTRA_LOCAL_PHONE_NUMBER));
        String simNumber = StringUtils.notNullStr(intent.getStringExtra(INTENT_EXTRA_SIM_PHONE_NUMBER));

        // There are four cases. Allowed with no SIM number lets the user pick which number to
        // keep. Allowed with a SIM number asks yes or no about the host update. Not allowed with
        // no SIM number offers only the local update. Not allowed with a SIM number shows a
        // one-button notice.
        boolean isAllowAddDevices = Config.getInstance().getSettingModule().isAllowAddDevices();
        boolean simInvalid = TextUtils.isEmpty(simNumber);
        if (isAllowAddDevices)
        {
            if (simInvalid)
            {
                initAskUpdateConfirm(localNumber, hostNumber);
            }
            else
            {
                initUpdateHostConfirm(localNumber);
            }
        }
        else
        {
            if (simInvalid)
            {
                initUpdateLocalConfirm(hostNumber);
            }
            else
            {
                initAskHelpConfirm(localNumber);
            }
        }
        // Applies the motion state once the buttons exist, so a screen opened while moving starts
        // with its buttons disabled.
        onMotionStateChanged(VehicleApplication.getInstance().isInMotion());
    }

    /**
     * Yes returns RESULT_UPDATE_HOST_PHONE_NUMBER and No returns RESULT_VALIDATE_DRIVER. Only the
     * local number appears in the message.
     */
    private void initUpdateHostConfirm(String localPhoneNumber)
    {
        TextView title = (TextView) findViewById(R.id.phone_number_mismatch_confirm_text);
        title.setText(getString(R.string.phone_number_mismatch_confirm_notice_host_update, localPhoneNumber));

        mLeftButton = (Button) findViewById(R.id.btn_left);
        mLeftButton.setText(R.string.btn_yes);
        mLeftButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateHostPhoneNumber();
            }
        });
        mRightButton = (Button) findViewById(R.id.btn_right);
        mRightButton.setText(R.string.btn_no);
        mRightButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                backToLoginToValidateDriverInfo();
            }
        });
    }

    /**
     * This is a one-button layout. OK does not finish at once but leads to the second notice built
     * by updateLocalPhoneNumber.
     */
    private void initUpdateLocalConfirm(String hostNumber)
    {
        TextView title = (TextView) findViewById(R.id.phone_number_mismatch_confirm_text);
        title.setText(getString(R.string.phone_number_mismatch_confirm_notice_local_update, hostNumber));

        mLeftButton = (Button) findViewById(R.id.btn_left);
        mLeftButton.setText(R.string.btn_ok);
        mLeftButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateLocalPhoneNumber();
            }
        });
        findViewById(R.id.btn_right).setVisibility(View.GONE);
    }

    /**
     * The two CheckedTextViews work as a two-way choice. Local starts checked and host unchecked,
     * and a tap on either one toggles both, so exactly one stays checked. For example, a tap on
     * host turns local=true/host=false into local=false/host=true.
     */
    private void initAskUpdateConfirm(String localNumber, String hostNumber)
    {
        TextView title = (TextView) findViewById(R.id.phone_number_mismatch_confirm_text);
        title.setText(R.string.phone_number_mismatch_confirm_notice_ask_update);

        final CheckedTextView localText = (CheckedTextView) findViewById(R.id.phone_number_mismatch_confirm_local);
        localText.setVisibility(View.VISIBLE);
        localText.setText(localNumber);
        localText.setChecked(true);

        final CheckedTextView hostText = (CheckedTextView) findViewById(R.id.phone_number_mismatch_confirm_host);
        hostText.setVisibility(View.VISIBLE);
        hostText.setText(hostNumber);

        OnClickListener listener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                localText.toggle();
                hostText.toggle();
            }
        };
        localText.setOnClickListener(listener);
        hostText.setOnClickListener(listener);

        mLeftButton = (Button) findViewById(R.id.btn_left);
        mLeftButton.setText(R.string.btn_ok);
        mLeftButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the local view's state is read. Local checked means keep the local number,
                // so the result is RESULT_UPDATE_HOST_PHONE_NUMBER. Host checked goes through the
                // notice screen of updateLocalPhoneNumber.
                if (localText.isChecked())
                {
                    updateHostPhoneNumber();
                }
                else
                {
                    updateLocalPhoneNumber();
                }
            }
        });
        mRightButton = (Button) findViewById(R.id.btn_right);
        mRightButton.setText(R.string.btn_cancel);
        mRightButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                backToLogin();
            }
        });
    }

    private void initAskHelpConfirm(String localNumber)
    {
        TextView title = (TextView) findViewById(R.id.phone_number_mismatch_confirm_text);
        title.setText(getString(R.string.phone_number_mismatch_confirm_notice_ask_help, localNumber));

        mLeftButton = (Button) findViewById(R.id.btn_left);
        mLeftButton.setText(R.string.btn_ok);
        mLeftButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PhoneNumberMismatchConfirmActivity.this.setResult(5);
                finish();
            }
        });
        // Only OK remains, and mRightButton is left unassigned here.
        findViewById(R.id.btn_right).setVisibility(View.GONE);
    }

    private void backToLogin()
    {
        // The result carries no data Intent, so the caller sees only the code.
        setResult(RESULT_BACK_TO_LOGIN);
        finish();
    }

    private void updateHostPhoneNumber()
    {
        // An empty Intent is passed as data, so the caller gets a non-null data argument for this
        // result. The other results pass none.
        setResult(RESULT_UPDATE_HOST_PHONE_NUMBER, new Intent());
        finish();
    }

    /**
     * This does not finish. It rewrites the same screen into a centered one-button notice by
     * hiding the number choices and the right button, and only that notice's OK returns
     * RESULT_UPDATE_LOCAL_PHONE_NUMBER.
     */
    private void updateLocalPhoneNumber()
    {
        TextView title = (TextView) findViewById(R.id.phone_number_mismatch_confirm_text);
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.phone_number_mismatch_confirm_notice_local_updated);

        final CheckedTextView localText = (CheckedTextView) findViewById(R.id.phone_number_mismatch_confirm_local);
        localText.setVisibility(View.GONE);
        final CheckedTextView hostText = (CheckedTextView) findViewById(R.id.phone_number_mismatch_confirm_host);
        hostText.setVisibility(View.GONE);

        mLeftButton = (Button) findViewById(R.id.btn_left);
        mLeftButton.setText(R.string.btn_ok);
        // Replaces whatever listener the left button had before. If the right button was assigned
        // earlier, mRightButton still points to it while hidden, and motion changes still toggle
        // its enabled state.
        mLeftButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PhoneNumberMismatchConfirmActivity.this.setResult(RESULT_UPDATE_LOCAL_PHONE_NUMBER);
                finish();
            }
        });
        findViewById(R.id.btn_right).setVisibility(View.GONE);
    }

    private void backToLoginToValidateDriverInfo()
    {
        setResult(RESULT_VALIDATE_DRIVER);
        finish();
    }

    @Override
    public void onMotionStateChanged(boolean isInMotion)
    {
        // Rebuilds the options menu so it can reflect the new motion state.
        invalidateOptionsMenu();
        // The null checks cover layouts that never assigned a button, and calls that arrive before
        // initScreen has run.
        if (mLeftButton != null)
        {
            mLeftButton.setEnabled(!isInMotion);
        }
        if (mRightButton != null)
        {
            mRightButton.setEnabled(!isInMotion);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Don't call super to prohibit using the "BACK" hardware button.
    }
}
