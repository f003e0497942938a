package com.pelrarel.ignition.application.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

/**
 * Use this Screen to ask Yes/No questions and alert the user with warnings.
 */

public class ConfirmActivity extends TitleBarActivity {
	/** Key for the handling Request Code. */
	public static final String KEY_REQUEST_CODE = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.requestCode";

	/**
	 * Default result, when the standard back button or other hardware buttons was used.
	 */
	public static final int RESULT_DEFAULT = -99;

	/** OK button. */
	private Button mOkBtn = null;

	/** Left button. */
	private Button mLeftBtn = null;

	/** Right button. */
	private Button mRightBtn = null;

	/** boolean value to decide whether to ignore getMotionState(). */
	private boolean mIgnoreMotion;

	/** seconds of countdown Timer. */
	private int mCountDownNumber;

	/** boolean value to decide whether this is a alert screen. */
	private boolean mIsAlertScreen;

	/** boolean value to decide whether align left text fields. */
	private boolean mIsAlignLeft;

	/** boolean value to decide whether is a trigger event. */
	private boolean mIsTriggerEvent;

	/** boolean value to decide whether to show manual button. */
	private boolean mShowManualButton;

	/** boolean value to decide whether to show panic button. */
	private boolean mShowPanicButton;

	/** The click result. */
	private int mClickResult = RESULT_DEFAULT;

	/** The request code. */
	private int mRequestCode = -1;

	/** boolean value to decide whether to disable back button. */
	private boolean mDisableBackButton = true;

	/** the countdown Timer Object. */
	private CountDownTimer mCountDownTimer;

	/** Comment editable text. */
	protected EditText mCommentEditText;

	/** The comment ID. */
	protected String mCommentId;

	/** The comment title. */
	private String mCommentTitle;

	/** The confirm message. */
	private String mConfirmMessage;

	/** The left button text. */
	private String mLeftBtnText;

	/** The right button text. */
	private String mRightBtnText;

	/** The title bar title. */
	private String mTitleBarTitle;

	/** Is there a title bar home button available. */
	private boolean mTitleBarHomeBtnAvailable;

	/** The image that will be shown. */
	private int mImageDrawable;

	/** Will enable comment. */
	protected boolean mHasComment;

	/** Will show image. */
	protected boolean mHasImage;

	/** Whether the screen dismisses itself after a countdown. */
	protected boolean mIsTimedDismissal;

	/** Key for the countdown seconds. */
	public static final String KEY_COUNT_DOWN_NUMBER = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.countDownNumber";

	/** Key to ignore motion. */
	public static final String KEY_IGNORE_MOTION = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.ignoreMotion";

	/** Key for the application ID */
	private static final String KEY_APPLICATION_ID = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.applicationID";

	/** Key to get confirm message. */
	public static final String KEY_CONFIRM_MESSAGE = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage";

	/** Key to get whether this is a alert screen or not. */
	public static final String KEY_IS_ALERT = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert";

	/** Key to get whether align left text fields. */
	public static final String KEY_ALIGN_LEFT = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft";

	/** Key to get whether the back button is disabled. */
	public static final String KEY_DISABLE_BACK_BUTTON = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.disableBackButton";

	/** Key to get text left button. */
	public static final String KEY_BUTTON_LEFT_TEXT = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton";

	/** Key to get text right button. */
	public static final String KEY_BUTTON_RIGHT_TEXT = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton";

	/** Key to show manual button. */
	public static final String KEY_SHOW_MANUAL_BUTTON = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.showManualButton";

	/** Key to show panic button. */
	public static final String KEY_SHOW_PANIC_BUTTON = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.showPanicButton";

	/** Key to check is trigger event. */
	public static final String KEY_IS_TRIGGER_EVENT = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isTriggerEvent";

	/** Key to check is end yard move update. */
	public static final String KEY_IS_END_YARD_MOVE = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isEndYardMove";

	/** Key to check whether a comment is enabled. */
	public static final String KEY_HAS_COMMENT = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.hasComment";

	/** Key to get comment ID. */
	public static final String KEY_COMMENT_ID = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.commentId";

	/** Key to get comment text. */
	public static final String KEY_COMMENT_TITLE = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.commentTitle";

	/** Key to check if this Screen has images. */
	public static final String KEY_HAS_IMAGE = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.hasImage";

	/** Key to get image. */
	public static final String KEY_IMAGE = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.image";

	/**
	 * Key to get whether this screen will automatically dismiss after a countdown.
	 */
	public static final String KEY_IS_TIMED_DISMISSAL = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isTimedDismissal";

	/** Key for the title bar activity ID. */
	public static final String KEY_TITLE_BAR_ACTIVITY_ID = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.activityID";

	/** Key to decide whether title bar has home button. */
	public static final String KEY_TITLE_BAR_HOME_BTN_AVAILABLE = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable";

	/** Key for the title bar title. */
	public static final String KEY_TITLE_BAR_TITLE = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title";

	/** Key to pass in and receive the bundle. */
	public static final String KEY_PASS_THROUGH_BUNDLE = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.passThroughBundle";

	/** The title bar help activity ID. */
	private Integer mTitleBarHelpActivityID = null;

	/**
	 * Static, so it is shared by every instance of this screen.
	 */
	public static boolean forceWhenOverlaid = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_confirm);

		// Must run before initView, which reads the flags and texts that initialize pulls from the
		// intent extras.
		initialize();

		initView();

		// init the title bar
		initTitleBar(mTitleBarHomeBtnAvailable, mTitleBarTitle, mTitleBarHelpActivityID);

		// check whether in motion or not
		VehicleApplication xrsApp = VehicleApplication.getInstance();
		// Button state is set once here from the current motion state; onMotionStateChanged
		// applies later changes.
		if (xrsApp != null)
		{
			boolean isMoving = xrsApp.isInMotion();
			onMotionStateChanged(isMoving);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back button is disabled unless the caller passes KEY_DISABLE_BACK_BUTTON as
			// false. Either way the key is consumed.
			if (!mDisableBackButton)
			{
				// if back button is allowed, close the screen
				finish();
			}
			// if back button is not allowed, just do nothing
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish()
	{
		// Returns at most one kind of extra: a pass-through bundle wins over the comment, and the
		// comment is sent only when no bundle was passed.
		Intent bundleIntent = getIntent();
		Bundle bundle = bundleIntent.getBundleExtra(KEY_PASS_THROUGH_BUNDLE);
		if (bundle != null)
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra(KEY_PASS_THROUGH_BUNDLE, bundle);
			setResult(mClickResult, returnIntent);
		}
		else if (mHasComment)
		{
			String comment = mCommentEditText.getText().toString();

			// send intent
			Intent returnIntent = new Intent();
			// The comment goes back under the caller's comment ID key. That key is the empty
			// string when none was given.
			returnIntent.putExtra(mCommentId, StringUtils.notNullStr(comment));
			setResult(mClickResult, returnIntent);
		}
		else
		{
			// Leaving the screen by back or by any route other than a button click returns
			// RESULT_DEFAULT.
			setResult(mClickResult, null);
		}

		super.finish();
	}

	/**
	 * Initializes views.
	 */
	private void initView()
	{

		TextView confirmTextView = (TextView) findViewById(R.id.confirm_message);
		ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view_image_confirm);
		TextView confirmImageMessageTextView = (TextView) findViewById(R.id.confirm_image_message);

		// set confirm message
		if (mIsAlignLeft)
		{
			confirmTextView.setGravity(Gravity.START);
			confirmImageMessageTextView.setGravity(Gravity.START);
		}
		else
		{
			confirmTextView.setGravity(Gravity.CENTER);
			confirmImageMessageTextView.setGravity(Gravity.CENTER);
		}

		confirmTextView.setText(mConfirmMessage);

		mLeftBtn = (Button) findViewById(R.id.btn_yes);
		// With no text given, each button keeps its layout text and stays visible, even for
		// trigger events.
		if (StringUtils.hasContent(mLeftBtnText))
		{
			mLeftBtn.setText(mLeftBtnText);

			// A trigger event hides the left button unless the manual button is requested.
			if (mIsTriggerEvent && !mShowManualButton)
			{
				mLeftBtn.setVisibility(View.GONE);
			}
		}

		mRightBtn = (Button) findViewById(R.id.btn_no);

		if (StringUtils.hasContent(mRightBtnText))
		{
			mRightBtn.setText(mRightBtnText);

			// A trigger event shows the right button as a red panic button when asked, and hides
			// it otherwise.
			if (mIsTriggerEvent)
			{
				if (mShowPanicButton)
				{
					mRightBtn.setBackgroundColor(Color.RED);
					int padding = (int) getResources().getDimension(R.dimen.PANIC_BUTTON_PADDING);
					mRightBtn.setPadding(padding, padding, padding, padding);
				}
				else
				{
					mRightBtn.setVisibility(View.GONE);
				}
			}
		}

		mOkBtn = (Button) findViewById(R.id.btn_ok);

		final LinearLayout alertLayout = (LinearLayout) findViewById(R.id.alert_layout);
		final LinearLayout confirmLayout = (LinearLayout) findViewById(R.id.confirm_layout);

		// Alert mode shows only the OK button. Confirm mode shows only the left and right buttons,
		// and the OK button gets no click listener.
		if (mIsAlertScreen)
		{
			confirmLayout.setVisibility(View.GONE);

			// ok button
			mOkBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mClickResult = RESULT_OK;
					finish();
				}
			});
		}
		else
		{
			alertLayout.setVisibility(View.GONE);

			// on logout (request code 4097), tell the user the download in progress was canceled
			mRightBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mClickResult = RESULT_CANCELED;
					// For request code 4097 the screen stays open behind a dialog and closes in
					// processAlertDialogOneButton once that dialog is dismissed.
					if (mRequestCode == 4097)
					{
						startDialogBox(
								getString(R.string.login_title_logout),
								getString(R.string.login_wait_txt_download_in_progress_canceled_content),
								IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
					}
					else
					{
						finish();
					}
				}
			});

			mLeftBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mClickResult = RESULT_OK;
					finish();
				}
			});
		}

		// mCommentEditText is assigned only here, so finish reads it only when mHasComment is set.
		if (mHasComment)
		{
			mCommentEditText = (EditText) findViewById(R.id.comment_edit_text);
			TextView commentTitleTextView = (TextView) findViewById(R.id.comment_title);
			LinearLayout commentLayout = (LinearLayout) findViewById(R.id.comment_linear_layout);
			commentLayout.setVisibility(View.VISIBLE);
			commentTitleTextView.setText(mCommentTitle);
		}

		// With an image, the message moves from the plain text view into the scrolling image area,
		// and both get the same alignment.
		if (mHasImage)
		{
			// hide the confirm message text view
			confirmTextView.setVisibility(View.GONE);

			// show the scroll view
			scrollView.setVisibility(View.VISIBLE);

			ImageView imageView = (ImageView) findViewById(R.id.image_view);
			imageView.setImageResource(mImageDrawable);

			// show message
			confirmImageMessageTextView.setText(mConfirmMessage);
		}
	}

	@Override
	protected void processAlertDialogOneButton()
	{
		super.processAlertDialogOneButton();

		// Ends the logout path started by the right button; for other request codes the dialog
		// leaves the screen open.
		if (mRequestCode == 4097)
		{
			finish();
		}

	}

	/**
	 * Extracts data and process it.
	 */
	private void initialize()
	{
		Intent intent = getIntent();

		Bundle bundle = intent.getExtras();

		// With no extras, every field keeps its default, so the back button stays disabled and the
		// message and button texts stay null.
		if (bundle != null)
		{
			// set up title bar
			mTitleBarTitle = bundle.getString(KEY_TITLE_BAR_TITLE);
			mTitleBarHomeBtnAvailable = bundle.getBoolean(KEY_TITLE_BAR_HOME_BTN_AVAILABLE, true);
			// A missing help ID becomes 0, not null, so the title bar always gets a value.
			mTitleBarHelpActivityID = bundle.getInt(KEY_TITLE_BAR_ACTIVITY_ID, 0);
			setAppId(bundle.getInt(KEY_APPLICATION_ID, 0));

			mLeftBtnText = bundle.getString(KEY_BUTTON_LEFT_TEXT);
			mRightBtnText = bundle.getString(KEY_BUTTON_RIGHT_TEXT);
			mConfirmMessage = bundle.getString(KEY_CONFIRM_MESSAGE);
			mIsAlertScreen = bundle.getBoolean(KEY_IS_ALERT, false);
			mIsAlignLeft = bundle.getBoolean(KEY_ALIGN_LEFT, false);
			// set default as disable back button
			mDisableBackButton = bundle.getBoolean(KEY_DISABLE_BACK_BUTTON, true);
			mRequestCode = bundle.getInt(KEY_REQUEST_CODE, -1);

			mIgnoreMotion = bundle.getBoolean(KEY_IGNORE_MOTION, false);
			mIsTimedDismissal = bundle.getBoolean(KEY_IS_TIMED_DISMISSAL, false);
			// When no countdown is given, the motion warning time from the HOS config is used, in
			// seconds.
			mCountDownNumber = bundle.getInt(KEY_COUNT_DOWN_NUMBER, Config.getInstance().getHosModule().getMotionWarningTime());
			mIsTriggerEvent = bundle.getBoolean(KEY_IS_TRIGGER_EVENT, false);
			mShowManualButton = bundle.getBoolean(KEY_SHOW_MANUAL_BUTTON, false);
			mShowPanicButton = bundle.getBoolean(KEY_SHOW_PANIC_BUTTON, false);

			// get comments extras
			mHasComment = bundle.getBoolean(KEY_HAS_COMMENT, false);
			mCommentId = bundle.getString(KEY_COMMENT_ID, "");
			mCommentTitle = bundle.getString(KEY_COMMENT_TITLE, "");

			// get extras for image
			mHasImage = bundle.getBoolean(KEY_HAS_IMAGE, false);
			mImageDrawable = bundle.getInt(KEY_IMAGE, 0);
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// start countdown dismissal
		if (mIsTimedDismissal)
		{
			// The count is in seconds. For example, 30 becomes 30000 ms with a tick every 1000 ms.
			long millisUntilFinished = mCountDownNumber * 1000l;
			// With timed dismissal the OK button is hidden, so an alert screen closes only through
			// the timer.
			mOkBtn.setVisibility(View.GONE);

			mCountDownTimer = new CountDownTimer(millisUntilFinished, 1000)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					// save out seconds remaining
					mCountDownNumber = (int) (millisUntilFinished / 1000);
				}

				@Override
				public void onFinish()
				{
					// Running out the timer counts as OK, not as RESULT_DEFAULT.
					mClickResult = RESULT_OK;
					finish();
				}
			}.start();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// check the orientation
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				|| newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Rebuilding the layout replaces the button views, so initView runs again to re-create
			// the listeners and visibility, and the motion-based enabled state is re-applied.
			setContentView(R.layout.common_confirm);
			initView();
			initTitleBar(mTitleBarHomeBtnAvailable, mTitleBarTitle, mTitleBarHelpActivityID);
			VehicleApplication xrsApp = VehicleApplication.getInstance();
			if (xrsApp != null)
			{
				onMotionStateChanged(xrsApp.isInMotion());
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// stop the countdown timer
		if (mIsTimedDismissal)
		{
			// mCountDownTimer is created in onResume whenever mIsTimedDismissal is set, so it is
			// not null here as long as the flag has not changed since onResume.
			mCountDownTimer.cancel();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// save the value, for the counter down timer
		bundle.putBoolean(KEY_IS_TIMED_DISMISSAL, mIsTimedDismissal);
		// Saves the seconds left, so a re-created screen keeps counting from where it was.
		bundle.putInt(KEY_COUNT_DOWN_NUMBER, mCountDownNumber);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);

		// get back the value, for the counter down timer
		mIsTimedDismissal = bundle.getBoolean(KEY_IS_TIMED_DISMISSAL);
		// Runs before onResume, so the restored value overrides the intent's count before the
		// timer is rebuilt.
		mCountDownNumber = bundle.getInt(KEY_COUNT_DOWN_NUMBER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Always reports a menu; onPrepareOptionsMenu decides whether group 0 is visible.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// only show the menu when logged in
		LoginApplication xrsApp = LoginApplication.getInstance();
		menu.setGroupVisible(0, xrsApp != null && xrsApp.isLogin());

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Gets the Click Result.
	 * 
	 * @return the result
	 */
	protected int getClickResult()
	{
		return mClickResult;
	}

	@Override
	public void onMotionStateChanged(boolean isMoving)
	{
		LoginApplication lApp = LoginApplication.getInstance();
		// Buttons are locked by motion only when the primary driver is logged in, a co-driver is
		// not, and the caller did not ask to ignore motion. The menu is refreshed so its
		// visibility follows login state.
		if (lApp.isLogin() && !lApp.isCoLogin() && !mIgnoreMotion)
		{
			invalidateOptionsMenu();

			if (mLeftBtn != null)
			{
				// Buttons are disabled while the vehicle is moving and enabled again once it
				// stops.
				mLeftBtn.setEnabled(!isMoving);
			}

			if (mRightBtn != null)
			{
				mRightBtn.setEnabled(!isMoving);
			}

			if (mOkBtn != null)
			{
				mOkBtn.setEnabled(!isMoving);
			}
		}
	}
}
