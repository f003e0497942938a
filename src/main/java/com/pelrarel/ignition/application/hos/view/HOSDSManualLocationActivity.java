/*
 * Shows a timed text prompt for a manual location tied to a duty status change and returns the
 * result to the calling activity through setResult. onCreate reads the timeout, prompt, cancel
 * flag and two times from the intent extras. Before super.onCreate it writes the timeout, the
 * no-location default answer and a TextInputConfig (5 to 60 characters, any character allowed)
 * back into the intent, so they are in place when the TimedTextInputActivity setup runs.
 * onTextChanged and onMotionStateChanged enable Ok only for at least five trimmed characters. The
 * result bundle carries the trimmed text plus both times.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.TimedTextInputActivity;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

/**
 * Prompts the driver to enter a manual location for a duty status change.
 *
 */
public class HOSDSManualLocationActivity extends TimedTextInputActivity
{
    /**
     * Result code for a returned location, as opposed to RESULT_CANCELED.
     */
    static public final int RESULT_HOS_MANUAL_LOCATION = 0x3001005;

    static public final String BUNDLE_MANUAL_LOCATION = "BUNDLE_MANUAL_LOCATION";
    static public final String BUNDLE_INPUT_TIMEOUT = "BUNDLE_INPUT_TIMEOUT";
    static public final String BUNDLE_DEFERRED_DSCHANGE = "BUNDLE_DEFERRED_DSCHANGE";
    static public final String BUNDLE_MANUAL_LOCATION_PROMPT = "BUNDLE_MANUAL_LOCATION_PROMPT";
    static public final String BUNDLE_MANUAL_LOCATION_CANCELLABLE = "BUNDLE_MANUAL_LOCATION_CANCELLABLE";
    /**
     * The key text differs from the constant's name, so senders and readers must use the constant
     * itself.
     */
    static public final String BUNDLE_MANUAL_LOCATION_CODRIVER_CHANGE_TIME = "BUNDLE_DEFERRED_DSCREATE";

    public final static int ZERO_CHARACTER = 0;
    public final static int MANUAL_LOCATION_TEXT_MAX_LENGTH = 60;
    /**
     * Trimmed-length threshold shared by onTextChanged and onMotionStateChanged.
     */
    public final static int MANUAL_LOCATION_TEXT_MIN_LENGTH = 5;

    private ClearTextInputView mClearTextInputView;
    private Button mButtonCancel;
    private Button mButtonOk;
    private String mInputPrompt;
    /**
     * Kept at 10 when the extras omit BUNDLE_INPUT_TIMEOUT; forwarded to the base activity as
     * BUNDLE_TEXT_TIMEOUT.
     */
    private int mTimeout = 10;
    /**
     * Echoed back in the result under BUNDLE_DEFERRED_DSCHANGE.
     */
    private DTDateTime mStartTime = null;
    private boolean mCancelable = false;
    /**
     * Echoed back unchanged; 0 when there are no extras or the key is absent.
     */
    private DTDateTime dutyStatusChangeTime = null;
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mStartTime = DTDateTime.now(); // default to current time

        if (bundle == null)
        {
            // Instantiate an object so that a null exception cannot be thrown
            bundle = new Bundle();
            dutyStatusChangeTime = new DTDateTime(0);
        }
        else
        {
            mTimeout = bundle.getInt(BUNDLE_INPUT_TIMEOUT, 10);
            mCancelable = bundle.getBoolean(BUNDLE_MANUAL_LOCATION_CANCELLABLE, false);
            mInputPrompt = bundle.getString(BUNDLE_MANUAL_LOCATION_PROMPT);
            // 0 marks the key as absent, so mStartTime keeps the current time.
            long startTime = bundle.getLong(BUNDLE_DEFERRED_DSCHANGE, 0);
            if (startTime != 0)
            {
                mStartTime = new DTDateTime(startTime);
            }
            dutyStatusChangeTime = new DTDateTime(bundle.getLong(BUNDLE_MANUAL_LOCATION_CODRIVER_CHANGE_TIME));
        }

        /* if user is ELD exempt or the vehicle is in state 8465, close manual location dialog without any notification */ 
        Driver driver = LoginApplication.getInstance().getDriver();
        // returnResultForNoManualLocation only sets the result and calls finish, so the rest of
        // onCreate still runs before the activity closes.
        if ( (driver != null && driver.isEldExempt()) 
        	|| (VehicleApplication.getInstance().getState() == 8465) )
        {
        	/* Returns the no-location result to the caller without waiting for user input */ 
            returnResultForNoManualLocation();
        }

        if (StringUtils.isEmpty(mInputPrompt))
        {
            mInputPrompt = getString(R.string.hos_main_ds_location_input_prompt);
        }

        // Written into the intent extras before super.onCreate, together with the config below.
        bundle.putInt("BUNDLE_TEXT_TIMEOUT", mTimeout);
        bundle.putString("BUNDLE_TEXT_DEFAULT_ANSWER", "No entered location from driver");
        intent.putExtras(bundle);

        // A caller-supplied config is reused, but its length limits, character rule, title, prompt
        // and cancel flag are overwritten.
        TextInputConfig config = (TextInputConfig)bundle.getParcelable("com.XATA.Ignition.App.Driver.View.config");
        if (config == null)
        {
            config = new TextInputConfig();
        }
        config.setMaxLength(MANUAL_LOCATION_TEXT_MAX_LENGTH);
        config.setMinLength(MANUAL_LOCATION_TEXT_MIN_LENGTH);

        config.setAllowAllCharacters(true);// make sure all characters are allowed in the manual location
        config.setTitle(getString(R.string.hos_main_manual_location_title));
        config.setPrompt(mInputPrompt);
        config.setCancelAllowed(mCancelable);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);

        // Must follow the intent rewrite above so the base class sees the updated extras.
        super.onCreate(savedInstanceState);

        // hide Home and Help button, there should be no navigation on this screen.
        hideHomeAndHelpButton();

        initialize();
    }

    private void initialize()
    {
        mClearTextInputView = (ClearTextInputView) findViewById(R.id.edit_text_1);
        // This activity's onTextChanged receives the edits and drives the Ok button and error
        // text.
        mClearTextInputView.setTextChangeWatcher(this);
        mClearTextInputView.setCounterEnabled(true);

        mButtonOk = (Button) findViewById(R.id.btn_ok);
        mButtonOk.setOnClickListener(new View.OnClickListener()
        {
            /** {@inheritDoc} */
            public void onClick(View v)
            {
                returnResult(false);
            }
        });
        mButtonCancel = (Button) findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            /** {@inheritDoc} */
            public void onClick(View v)
            {
                returnResult(true);
            }
        });

        // enable or disable the views
        onMotionStateChanged(VehicleApplication.getInstance().isInMotion());
        
        // initially Ok Button should be disabled
        mButtonOk.setEnabled(false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK: // Ignore hard cancel button.
                // When not cancellable, the key is consumed and nothing happens.
                if (!mCancelable)
                {
                    return true;
                }
                else
                {
                    // The text is set, but returnResult(true) with mCancelable true sends
                    // RESULT_CANCELED without a bundle, so this text is not returned.
                    mClearTextInputView = (ClearTextInputView)findViewById(R.id.edit_text_1);
                    mClearTextInputView.setText(getString(R.string.hos_main_unknown_location));
                    returnResult(true);
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void returnResult(boolean cancel)
    {
        Intent intent = new Intent();

        // Cancel is honoured only when cancellable; otherwise a cancel press returns the typed
        // text just like Ok.
        if (cancel && mCancelable)
        {
            setResult(RESULT_CANCELED);
        }
        else
        {
            // Trimmed before returning, e.g. "  Main yard " becomes "Main yard".
            String manualLocation = mClearTextInputView.getText().trim();
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_MANUAL_LOCATION, manualLocation);
            bundle.putLong(BUNDLE_DEFERRED_DSCHANGE, mStartTime.getTime()); // return the time the DS took place
            bundle.putLong(BUNDLE_MANUAL_LOCATION_CODRIVER_CHANGE_TIME, dutyStatusChangeTime.getTime());
            intent.putExtras(bundle);
            setResult(RESULT_HOS_MANUAL_LOCATION, intent);
        }

        finish(); // returns to the caller.
    }
    
    /** Simulates clicking the Ok button but with the no-location text as the location */
    private void returnResultForNoManualLocation()
    {
        // Same bundle layout as the Ok path, so the caller handles both alike.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString( BUNDLE_MANUAL_LOCATION, "No entered location from driver" );
        bundle.putLong(BUNDLE_DEFERRED_DSCHANGE, mStartTime.getTime()); // return the time the DS took place
        bundle.putLong(BUNDLE_MANUAL_LOCATION_CODRIVER_CHANGE_TIME, dutyStatusChangeTime.getTime());
        intent.putExtras(bundle);
        setResult(RESULT_HOS_MANUAL_LOCATION, intent );

        finish();
    }

    /** {@inheritDoc} */
    @Override
    public void onMotionStateChanged(boolean bInMotion)
    {
        // Ok is enabled only when stopped and the trimmed text has at least five characters, e.g.
        // "Dock" (4) stays disabled even when parked.
        invalidateOptionsMenu(); // Enable / disable menu options.

        // may be called when app is just launched so make
        // sure the implementation is null before trying to
        // disable it.
        if (null != mButtonOk)
            mButtonOk.setEnabled(!bInMotion && mClearTextInputView != null
                    && mClearTextInputView.getText().trim().length() >= MANUAL_LOCATION_TEXT_MIN_LENGTH);
        // Cancel and the input field are disabled while the vehicle moves and re-enabled when it
        // stops.
        if (null != mButtonCancel)
            mButtonCancel.setEnabled(!bInMotion);
        if (mClearTextInputView != null)
        {
            mClearTextInputView.setEnabled(!bInMotion);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        int stringLength;
        stringLength = s.toString().trim().length();
        // A callback reporting no start, no removed and no added characters is ignored.
        if (!((start == ZERO_CHARACTER) && (before == ZERO_CHARACTER)&& (count == ZERO_CHARACTER))){
	        // Judged on trimmed length: "  ab  " trims to 2 and shows the too-few-characters
	        // error, blanks show the empty error, and five or more enable Ok.
	        if( stringLength == ZERO_CHARACTER ) {
	            mButtonOk.setEnabled(false);
	            mClearTextInputView.setError(getString(R.string.manual_location_empty));
	        } else if( stringLength < MANUAL_LOCATION_TEXT_MIN_LENGTH ){
	            mButtonOk.setEnabled(false);
	            mClearTextInputView.setError(getString(R.string.manual_location_characters));
	        } else{
	            mButtonOk.setEnabled(true);
	        } 
        }
    }
}
