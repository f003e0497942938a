/*
 * Shows a confirmation screen with a message and three buttons, all configured through intent
 * extras, and reports which button was pressed as the activity result code. onCreate reads the
 * extras into fields first, then binds the views and the title bar from those fields, so that
 * order matters. Each button click stores a code in mClickResult and calls finish, which is the
 * one place that hands the code to setResult. The back key is either swallowed or finishes with
 * the untouched default code.
 */
package com.pelrarel.ignition.application.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.xrsmainlibs.R;

/**
 * ConfirmMultiButtonsActivity.java
 * <p>
 * Activity dialog class - Confirm Activity for 3 buttons.
 *
 * @see TitleBarActivity for all common features
 * @see Activity
 */
public class ConfirmMultiButtonsActivity extends TitleBarActivity {

    /**
     * Intent extra names read by initialize; a caller puts values under these names to set the
     * title bar, the three button labels, the message and whether back may close the screen.
     */
    public static final String KEY_TITLE_BAR_TITLE =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.title";

    public static final String KEY_APPLICATION_ID =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.applicationID";

    public static final String KEY_REQUEST_CODE =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.requestCode";

    public static final String KEY_TITLE_BAR_HOME_BTN_AVAILABLE =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.homeBtnAvai";

    public static final String KEY_TITLE_BAR_ACTIVITY_ID =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.activityID";

    public static final String KEY_BUTTON_LEFT_TEXT =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.leftButton";

    public static final String KEY_BUTTON_RIGHT_TEXT =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.rightButton";

    public static final String KEY_BUTTON_CENTER_TEXT =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.centerButton";

    public static final String KEY_CONFIRM_MESSAGE =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.confirmMessage";

    /**
     * If this extra is missing from a non-null extras bundle, back stays disabled, which matches
     * the field's own default.
     */
    public static final String KEY_DISABLE_BACK_BUTTON =
            "com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.disablieBackButton";

    private TextView mConfirmMsgTextView;
    private Button mLeftBtn;
    private Button mCenterBtn;
    private Button mRightBtn;
    private String mLeftBtnText;
    private String mRightBtnText;
    private String mCenterBtnText;
    private String mConfirmMessage;

    // Title bar specific properties
    private boolean mTitleBarHomeBtnAvailable;
    private String  mTitleBarTitle;
    /**
     * Stays null only when the intent carries no extras at all, because getInt otherwise falls
     * back to 0.
     */
    private Integer mTitleBarHelpActivityID = null;
    /**
     * Starts at RESULT_DEFUALT (-99), which differs from RESULT_OK (-1) and RESULT_CANCELED (0),
     * so leaving without any click reports -99, the same code the center button sets.
     */
    private int     mClickResult = -99;
    private final static int RESULT_DEFUALT = -99;

    private boolean mDisableBackButton = true;

    // ========================================================================
    // Override Method
    // ========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initView runs, because its findViewById calls look up ids
        // inside this layout.
        this.setContentView(R.layout.common_confirm_multi);

        /*
         * Initialize activity.
         */
        initialize();

        /*
         * Perform view specific initialization.
         */
        initView();

        /*
         * Initialize title bar.
         */
        initTitleBar( mTitleBarHomeBtnAvailable, mTitleBarTitle, mTitleBarHelpActivityID );

    }

	/**
	 * KEYCODE_BACK is always consumed by returning true: with back disabled nothing else happens,
	 * otherwise finish reports mClickResult, still -99 unless a button was clicked first. Every
	 * other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mDisableBackButton)
				return true;
			else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    // Reports the clicked button as the activity result
    @Override
    public void finish() 
    {
        // Every exit, by button or by back key, passes through here, so the caller receives the
        // code set last; no data intent is attached.
        setResult( mClickResult, null );
        super.finish();
    }
    
    // ========================================================================
    // Private Method
    // ========================================================================

    /**
     * Initialize view specific configurations.
     */
    private void initView() {

        mConfirmMsgTextView = (TextView) this.findViewById(R.id.confirm_message);
        mConfirmMsgTextView.setGravity(Gravity.CENTER);
        
        mLeftBtn = (Button) findViewById(R.id.btn_num1);
        // A label is replaced only when its extra is non-empty; otherwise the text defined in the
        // layout stays.
        if(!StringUtils.isEmpty(mLeftBtnText))
            mLeftBtn.setText(mLeftBtnText);
        mCenterBtn = (Button) findViewById(R.id.btn_num2);
        if(!StringUtils.isEmpty(mCenterBtnText))
            mCenterBtn.setText(mCenterBtnText);
        mRightBtn = (Button) findViewById(R.id.btn_num3);
        if(!StringUtils.isEmpty(mRightBtnText))
            mRightBtn.setText(mRightBtnText);
        mConfirmMsgTextView.setText(mConfirmMessage);
        // Right button reports RESULT_CANCELED (0).
        mRightBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mClickResult = Activity.RESULT_CANCELED;
                finish();
            }
        });
        // Center button reports RESULT_DEFUALT (-99), so the caller sees the same code as for a
        // back-key exit.
        mCenterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mClickResult = RESULT_DEFUALT;
                finish();
            }
        });
        // Left button reports RESULT_OK (-1).
        mLeftBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mClickResult = Activity.RESULT_OK;
                finish();
            }
        });
    }

    /**
     * Reads the configuration passed in the intent extras.
     */
    private void initialize() {

        // With no extras every field keeps its declared default: back disabled, home button false,
        // title, labels and message null, help id null.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            mTitleBarTitle           = extras.getString(KEY_TITLE_BAR_TITLE);
            // When extras exist but this key is absent, the home button defaults to shown.
            mTitleBarHomeBtnAvailable= extras.getBoolean(KEY_TITLE_BAR_HOME_BTN_AVAILABLE, true);
            mTitleBarHelpActivityID  = extras.getInt(KEY_TITLE_BAR_ACTIVITY_ID, 0);
            // The application id is handed to the superclass through setAppId, not kept in a field
            // here, and defaults to 0.
            setAppId(extras.getInt(KEY_APPLICATION_ID, 0));
            mLeftBtnText            = extras.getString(KEY_BUTTON_LEFT_TEXT);
            mRightBtnText           = extras.getString(KEY_BUTTON_RIGHT_TEXT);
            mCenterBtnText          = extras.getString(KEY_BUTTON_CENTER_TEXT);
            mConfirmMessage         = extras.getString(KEY_CONFIRM_MESSAGE);
            mDisableBackButton      = extras.getBoolean(KEY_DISABLE_BACK_BUTTON, true);           
        }
    }

    /**
     * Runs each time the menu is about to show; group 0 is visible only while LoginApplication
     * reports a logged-in user.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        /*
         * Until the user is logged in, do not display any of the menu options.
         */
        menu.setGroupVisible(0,LoginApplication.getInstance().isLogin());

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true without adding items here or calling the superclass, so the menu may be
     * displayed and onPrepareOptionsMenu decides the visibility of group 0.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
}
