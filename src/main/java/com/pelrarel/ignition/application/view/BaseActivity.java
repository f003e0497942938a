package com.pelrarel.ignition.application.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.common.contract.INotification;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.common.contract.application.IApplication;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.help.HelpApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.notificationcommunication.BTStateCommunicationData;
import com.pelrarel.ignition.view.IgnitionActivity;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * Base of every screen. It resolves the shared container items, binds the screen's view model
 * (queued view actions) or presenter, keeps the application's current screen in AppViewHandler,
 * owns the common dialogs (alerts, confirmations, notifications) and the base menu items, and
 * starts the common confirmation and wait screens for its subclasses and presenters.
 */
public abstract class BaseActivity extends AppCompatActivity implements IBaseContract.View
{
    private static final String LOG_TAG = "BaseActivity";

    private static final String KEY_DIALOG_KIND = "BaseActivity.KEY_DIALOG_KIND";
    private static final String KEY_DIALOG_TITLE = "BaseActivity.KEY_DIALOG_TITLE";
    private static final String KEY_DIALOG_CONTENT = "BaseActivity.KEY_DIALOG_CONTENT";
    private static final String KEY_DIALOG_LEFT_TEXT = "BaseActivity.KEY_DIALOG_LEFT_TEXT";
    private static final String KEY_DIALOG_RIGHT_TEXT = "BaseActivity.KEY_DIALOG_RIGHT_TEXT";
    private static final int DIALOG_KIND_COMMON = 1;
    private static final int DIALOG_KIND_NOTIFICATION = 2;

    /** The confirmation screen reads the owning application's id under this key. */
    private static final String KEY_CONFIRM_APPLICATION_ID = "com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.applicationID";

    /** Whether the base menu offers the home item; a screen clears it while it builds its own menu. */
    public static boolean mHasHomeMenu = true;

    /** The style mode last set through setStyleMode, shared by every screen. */
    private static int sStyleMode = IBaseContract.STYLE_NORMAL;

    /**
     * Bumped each time the application's view state is found invalid (after a login or logout),
     * so a screen built before that rebuilds itself when it comes back to the front.
     */
    private static int sViewStateGeneration;

    protected IPubSub mPubSub;
    protected IDriverLogManager mDriverLogManager;
    protected IDriverLogUtils mDriverLogUtils;
    protected IDriverLogDatabaseManager mDriverLogDatabaseManager;

    /** A screen that binds its own view model through initViewModel clears this in its constructor. */
    protected boolean mUseDefaultViewModel = true;
    protected PresenterManager mPresenterManager = null;
    /** Set by screens while they show a wait view; the base menu items are left out meanwhile. */
    protected boolean mIsInWaitView = false;
    /** The dialog shown through showDialog, if any. */
    protected Dialog mDialog;

    private int mDialogId;
    private boolean mContainerItemsResolved;
    private BaseViewModel<? extends IBaseContract.View> mBaseViewModel;
    private boolean mIsMenuVisible = true;
    private boolean mNeedOptionMenu = false;
    private int mAppId = ApplicationID.APP_ID_INVALID;
    private String mCallingPackageName;
    private int mViewStateGeneration;
    private SerializableFeedback mFeedback;
    private SerializableFeedback mNotificationFeedback;
    private int mNotificationDialogId;
    private boolean mYardMovePromptPending;
    private boolean mCreatingNewDialog;
    private INotification mNotificationToShow;
    private final SparseArray<Bundle> mDialogArgs = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.get().z(LOG_TAG, getClass().getSimpleName() + ".onCreate()");

        // A screen restored by the system into a new process skips the start screens, which set
        // up the application; the program is started again from its launcher instead.
        if (checkIfApplicationWasLaunchedCorrectly() && !IgnitionApp.wasLaunchedCorrectly())
        {
            Logger.get().w(LOG_TAG, "onCreate(): application was not launched correctly, restarting it");
            Intent restartIntent = new Intent(this, IgnitionActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restartIntent);
            finish();
            return;
        }

        // The start screen runs before the application is initialized, so it resolves the
        // container items later, in onResume.
        if (!delayContainerItemResolution())
        {
            resolveContainerItems();
        }

        mCallingPackageName = getIntent().getStringExtra(IBaseContract.EXTRA_CALLING_PACKAGE_NAME);

        checkApplicationViewState();
        mViewStateGeneration = sViewStateGeneration;

        if (mUseDefaultViewModel)
        {
            BaseViewModel<IBaseContract.View> viewModel = new ViewModelProvider(this).get(BaseViewModel.class);
            initViewModel(viewModel, this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!mContainerItemsResolved && IgnitionApp.getInstance().isInitialized())
        {
            resolveContainerItems();
        }

        AppViewHandler.getInstance().activityResumed(this);

        if (mPresenterManager != null)
        {
            mPresenterManager.onViewAttached();
        }

        applyStyleMode();

        checkApplicationViewState();
        if (mViewStateGeneration != sViewStateGeneration && !ignoresApplicationViewStateValidity() && !isFinishing())
        {
            Logger.get().d(LOG_TAG, getClass().getSimpleName() + ": application view state changed, rebuilding the screen");
            mViewStateGeneration = sViewStateGeneration;
            recreate();
        }
    }

    @Override
    protected void onPause()
    {
        if (mPresenterManager != null)
        {
            mPresenterManager.onViewDetached();
        }

        AppViewHandler.getInstance().activityPaused();

        super.onPause();
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();

        // The reserved top and bottom space of the screen configuration applies to every layout.
        View content = findViewById(android.R.id.content);
        if (content != null)
        {
            content.setPadding(content.getPaddingLeft(), getPaddingTop(), content.getPaddingRight(), getPaddingBottom());
        }
    }

    /**
     * Resolves the container items the screens use.
     */
    private void resolveContainerItems()
    {
        IPortableIoC container = Container.getInstance();
        mPubSub = container.resolve(IPubSub.class);
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);
        mDriverLogDatabaseManager = container.resolve(IDriverLogDatabaseManager.class);
        mContainerItemsResolved = true;
    }

    /**
     * Takes in a change of the application's view state, which login and logout mark invalid.
     */
    private static void checkApplicationViewState()
    {
        IgnitionApp app = IgnitionApp.getInstance();
        if (app != null && app.isApplicationViewStateInvalid())
        {
            app.setApplicationViewStateInvalid(false);
            ++sViewStateGeneration;
        }
    }

    /**
     * @return true if the screen must only run in an application started through its start
     * screens.
     */
    protected boolean checkIfApplicationWasLaunchedCorrectly()
    {
        return true;
    }

    /**
     * @return true if the container items are resolved once the application is initialized,
     * instead of in onCreate.
     */
    protected boolean delayContainerItemResolution()
    {
        return false;
    }

    /**
     * @return true if the screen is not rebuilt when the application's view state changes.
     */
    protected boolean ignoresApplicationViewStateValidity()
    {
        return false;
    }

    /**
     * Binds the view model to this screen: it is registered with AppViewHandler under this
     * screen's class and the view id passed in the intent, and its queued view actions run on
     * this screen while it is active.
     */
    protected <V extends IBaseContract.View> void initViewModel(BaseViewModel<V> viewModel, V view)
    {
        mBaseViewModel = viewModel;
        if (viewModel.getViewId() == null)
        {
            UUID viewId = (UUID) getIntent().getSerializableExtra(IBaseContract.KEY_VIEW_ID);
            if (viewId != null)
            {
                viewModel.setViewId(viewId);
            }
        }
        viewModel.setViewClass(getClass());
        viewModel.setupViewActionObserver(this, view);
    }

    public BaseViewModel<? extends IBaseContract.View> getBaseViewModel()
    {
        return mBaseViewModel;
    }

    /*************************************************************************
     * Menu
     *************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (mIsMenuVisible && !mIsInWaitView)
        {
            LoginApplication login = LoginApplication.getInstance();
            if (mHasHomeMenu && login != null && login.isLogin())
            {
                menu.add(IBaseContract.MENU_GROUP_ID, IBaseContract.MENU_HOME_ITEM_ID, IBaseContract.MENU_HOME_ORDER, R.string.menu_home);
            }
            if (mNeedOptionMenu)
            {
                menu.add(IBaseContract.MENU_GROUP_ID, IBaseContract.MENU_OPTIONS_ITEM_ID, IBaseContract.MENU_OPTIONS_ORDER, R.string.menu_options);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (!mIsMenuVisible)
        {
            menu.setGroupVisible(IBaseContract.MENU_GROUP_ID, false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case IBaseContract.MENU_HOME_ITEM_ID:
                homeButtonClicked();
                return true;

            case IBaseContract.MENU_HELP_ITEM_ID:
                HelpApplication help = (HelpApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_HELP);
                if (help != null)
                {
                    help.startHelpShowScreen(this);
                }
                return true;

            case IBaseContract.MENU_OPTIONS_ITEM_ID:
                IApplication application = ApplicationManager.getInstance().getApplicationById(mAppId);
                if (application != null)
                {
                    application.startOptionListActivity(this);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows or hides the base menu group. It takes effect the next time the menu is prepared, so
     * it may be called while the menu is being built.
     */
    public void setIsMenuVisible(boolean isMenuVisible)
    {
        mIsMenuVisible = isMenuVisible;
    }

    /**
     * Offers the option list of the given application in the menu.
     */
    public void setNeedOptionMenu(boolean needOptionMenu, Integer appId)
    {
        mNeedOptionMenu = needOptionMenu;
        if (appId != null)
        {
            mAppId = appId;
        }
        invalidateOptionsMenu();
    }

    public void setAppId(int appId)
    {
        mAppId = appId;
    }

    /**
     * Goes to the dashboard, the home screen of a logged-in driver.
     */
    protected void homeButtonClicked()
    {
        IApplication dashboard = ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD);
        if (dashboard != null)
        {
            dashboard.onStart(this);
        }
    }

    /*************************************************************************
     * Style
     *************************************************************************/

    public static boolean isNormalStyle()
    {
        return sStyleMode == IBaseContract.STYLE_NORMAL;
    }

    @Override
    public void setStyleMode(int mode)
    {
        sStyleMode = mode;
        applyStyleMode();
    }

    private void applyStyleMode()
    {
        if (sStyleMode == IBaseContract.STYLE_DISCONNECTED)
        {
            setDisconnectedStyle();
        }
        else
        {
            setNormalStyle();
        }
    }

    protected void setDisconnectedStyle()
    {
    }

    protected void setNormalStyle()
    {
    }

    protected void setInMotionStyle()
    {
    }

    protected void setViolationStyle()
    {
    }

    /*************************************************************************
     * Screen configuration
     *************************************************************************/

    /**
     * @return the space reserved at the top of every screen, from the screen configuration.
     */
    public static int getPaddingTop()
    {
        return getScreenConfiguration().getInt(IBaseContract.BASE_PADDING_TOP, 0);
    }

    private static int getPaddingBottom()
    {
        return getScreenConfiguration().getInt(IBaseContract.BASE_PADDING_BOTTOM, 0);
    }

    private static SharedPreferences getScreenConfiguration()
    {
        return IgnitionApp.getContext().getSharedPreferences(IBaseContract.SCREEN_CONFIGURATION_PREFERENCES, Context.MODE_PRIVATE);
    }

    /*************************************************************************
     * IBaseContract.View
     *************************************************************************/

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public BaseActivity getActivity()
    {
        return this;
    }

    @Override
    public String getCallingPackageName()
    {
        return mCallingPackageName;
    }

    @Override
    public void showWaitScreen(String message, UUID id)
    {
        Intent intent = new Intent(this, WaitScreenActivity.class);
        intent.putExtra(WaitScreenActivity.KEY_WAIT_MESSAGE, message);
        intent.putExtra(IBaseContract.KEY_VIEW_ID, id);
        startActivity(intent);
    }

    @Override
    public void finishDisplay()
    {
        finish();
    }

    @Override
    public void finishDisplay(int resultCode)
    {
        setResult(resultCode);
        finish();
    }

    @Override
    public void finishDisplayWithData(int resultCode, Intent data)
    {
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void refreshCurrentScreen()
    {
    }

    @Override
    public void onMotionStateChanged(boolean isMoving)
    {
        invalidateOptionsMenu();
    }

    /**
     * May be called from the publisher's thread; the menu is rebuilt with the new language.
     */
    @Override
    public void onLanguageChanged()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                invalidateOptionsMenu();
            }
        });
    }

    public void addUserActiveTimeStamp()
    {
        IgnitionApp.setUserActiveTimeStamp(DTDateTime.now());
    }

    public void dismissSoftwareKeyboard()
    {
        View focus = getCurrentFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && inputMethodManager != null)
        {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Called by a CommonWindowView that removed itself on back; this screen holds no reference
     * to it.
     */
    public void clearWindow()
    {
        Logger.get().z(LOG_TAG, "clearWindow()");
    }

    /*************************************************************************
     * Confirmation screens
     *************************************************************************/

    @Override
    public void startConfirmActivityCanGoBack(boolean isShowWarning, String title, Integer iconId, String message,
                                              String okButtonText, String cancelButtonText, boolean showCountdown,
                                              boolean canCancel, boolean isHiddenContent, int requestCode)
    {
        Intent intent = newConfirmIntent(title, iconId, !isHiddenContent ? message : "", okButtonText, cancelButtonText, false, !canCancel, requestCode);
        intent.putExtra(ConfirmActivity.KEY_IS_TIMED_DISMISSAL, showCountdown);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void startConfirmActivityCanGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                              String okButtonText, String cancelButtonText, boolean isHandledInView, int requestCode)
    {
        startConfirmActivityCanGoBack(isShowWarning, title, iconId, isAlert, message, okButtonText, cancelButtonText,
                                      isHandledInView, requestCode, null);
    }

    @Override
    public void startConfirmActivityCanGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                              String okButtonText, String cancelButtonText, boolean isHandledInView, int requestCode,
                                              Bundle optionsBundle)
    {
        Intent intent = newConfirmIntent(title, iconId, message, okButtonText, cancelButtonText, isAlert, false, requestCode);
        putPassThroughBundle(intent, optionsBundle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void startConfirmActivityCanGoBackWithImage(boolean isShowWarning, String title, boolean showCountdown, String message,
                                                       String okButtonText, String cancelButtonText, boolean canCancel, int imageId,
                                                       int requestCode)
    {
        Intent intent = newConfirmIntent(title, null, message, okButtonText, cancelButtonText, false, !canCancel, requestCode);
        intent.putExtra(ConfirmActivity.KEY_IS_TIMED_DISMISSAL, showCountdown);
        intent.putExtra(ConfirmActivity.KEY_HAS_IMAGE, true);
        intent.putExtra(ConfirmActivity.KEY_IMAGE, imageId);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void startConfirmActivityCannotGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                                 String okButtonText, String cancelButtonText, int requestCode)
    {
        startConfirmActivityCannotGoBack(isShowWarning, title, iconId, isAlert, message, okButtonText, cancelButtonText,
                                         requestCode, false, null);
    }

    @Override
    public void startConfirmActivityCannotGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                                 String okButtonText, String cancelButtonText, int requestCode, Bundle optionsBundle)
    {
        startConfirmActivityCannotGoBack(isShowWarning, title, iconId, isAlert, message, okButtonText, cancelButtonText,
                                         requestCode, false, optionsBundle);
    }

    @Override
    public void startConfirmActivityCannotGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                                 String okButtonText, String cancelButtonText, int requestCode, boolean isNeverAllowNewFeedback)
    {
        startConfirmActivityCannotGoBack(isShowWarning, title, iconId, isAlert, message, okButtonText, cancelButtonText,
                                         requestCode, isNeverAllowNewFeedback, null);
    }

    @Override
    public void startConfirmActivityCannotGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                                 String okButtonText, String cancelButtonText, int requestCode, boolean isNeverAllowNewFeedback,
                                                 Bundle optionsBundle)
    {
        Intent intent = newConfirmIntent(title, iconId, message, okButtonText, cancelButtonText, isAlert, true, requestCode);
        putPassThroughBundle(intent, optionsBundle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void startConfirmActivityOnTopCanGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                                   String okButtonText, String cancelButtonText, boolean isHandledInView, int requestCode,
                                                   Context context)
    {
        Intent intent = newConfirmIntent(title, iconId, message, okButtonText, cancelButtonText, isAlert, false, requestCode);
        if (context instanceof Activity)
        {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
        else
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void startConfirmActivityAlignLeft(Boolean isShowWarning, String title, boolean isAlert, String message,
                                              String okButtonText, String cancelButtonText, Boolean cannotGoBack, int requestCode)
    {
        Intent intent = newConfirmIntent(title, null, message, okButtonText, cancelButtonText, isAlert,
                                         cannotGoBack != null && cannotGoBack, requestCode);
        intent.putExtra(ConfirmActivity.KEY_ALIGN_LEFT, true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The confirmation screen shows the message with a left (ok) and right (cancel) button, or a
     * single OK button when it is an alert; the result comes back under the request code.
     */
    private Intent newConfirmIntent(String title, Integer helpId, String message, String okButtonText, String cancelButtonText,
                                    boolean isAlert, boolean disableBackButton, int requestCode)
    {
        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra(ConfirmActivity.KEY_TITLE_BAR_TITLE, title);
        intent.putExtra(ConfirmActivity.KEY_TITLE_BAR_HOME_BTN_AVAILABLE, !disableBackButton);
        if (helpId != null)
        {
            intent.putExtra(ConfirmActivity.KEY_TITLE_BAR_ACTIVITY_ID, helpId.intValue());
        }
        intent.putExtra(KEY_CONFIRM_APPLICATION_ID, mAppId);
        intent.putExtra(ConfirmActivity.KEY_CONFIRM_MESSAGE, message);
        intent.putExtra(ConfirmActivity.KEY_BUTTON_LEFT_TEXT, okButtonText);
        intent.putExtra(ConfirmActivity.KEY_BUTTON_RIGHT_TEXT, cancelButtonText);
        intent.putExtra(ConfirmActivity.KEY_IS_ALERT, isAlert);
        intent.putExtra(ConfirmActivity.KEY_DISABLE_BACK_BUTTON, disableBackButton);
        intent.putExtra(ConfirmActivity.KEY_REQUEST_CODE, requestCode);
        intent.putExtra(IBaseContract.EXTRA_CALLING_PACKAGE_NAME, mCallingPackageName);
        return intent;
    }

    private static void putPassThroughBundle(Intent intent, Bundle optionsBundle)
    {
        if (optionsBundle != null)
        {
            intent.putExtra(ConfirmActivity.KEY_PASS_THROUGH_BUNDLE, optionsBundle);
        }
    }

    /*************************************************************************
     * Yard move prompts
     *************************************************************************/

    @Override
    public void showYardMoveStartPromptByGeoFenceEntry()
    {
        GeoFenceHandler.getInstance().setYardMoveStartPromptShowing(true);
        mYardMovePromptPending = true;
        Container.getInstance().resolve(IHosUi.class).showYardMoveStartPrompt(this);
    }

    @Override
    public void showYardMoveStopPromptByGeoFenceExit()
    {
        GeoFenceHandler.getInstance().setYardMoveStopPromptShowing(true);
        mYardMovePromptPending = true;
        Container.getInstance().resolve(IHosUi.class).showYardMoveStopPrompt(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the prompts this base started are handled here; screens that start them
        // themselves handle their own results.
        if (mYardMovePromptPending)
        {
            if (requestCode == IBaseContract.REQUEST_START_YARD_MOVE_BY_GEOFENCE_ENTRY)
            {
                mYardMovePromptPending = false;
                GeoFenceHandler.getInstance().setYardMoveStartPromptShowing(false);
                if (resultCode == Activity.RESULT_OK)
                {
                    IDriverLog log = mDriverLogManager.getDriverLog();
                    HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEvent(log, 3, DTDateTime.now(), "", -1, true);
                    YardMoveHandler.getInstance().startYardMove(log, IgnitionGlobals.getValidatedAvl(), null);
                }
            }
            else if (requestCode == IBaseContract.REQUEST_STOP_YARD_MOVE_BY_GEOFENCE_EXIT)
            {
                mYardMovePromptPending = false;
                GeoFenceHandler.getInstance().setYardMoveStopPromptShowing(false);
                if (resultCode == Activity.RESULT_OK)
                {
                    YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
                }
            }
        }
        // The host edit prompt (HostDriverLogEditAction), once confirmed, opens the review of the
        // edits for the driver it passed through.
        if (resultCode == Activity.RESULT_OK && (requestCode == IBaseContract.REQUEST_CODE_HOST_EDIT_ELD_REVIEW_PROMPT
                || requestCode == IBaseContract.REQUEST_CODE_HOST_EDIT_AOBRD_REVIEW_PROMPT))
        {
            boolean isPrimaryDriver = data.getBundleExtra(ConfirmActivity.KEY_PASS_THROUGH_BUNDLE).getBoolean(IBaseContract.KEY_IS_PRIMARY_DRIVER);
            IHosUi hosUi = Container.getInstance().resolve(IHosUi.class);
            if (requestCode == IBaseContract.REQUEST_CODE_HOST_EDIT_ELD_REVIEW_PROMPT)
            {
                hosUi.showHostEditEldReview(this, IBaseContract.REQUEST_CODE_HOST_EDIT_ELD_REVIEW, isPrimaryDriver, 3);
            }
            else
            {
                hosUi.showHostEditAOBRDReview(this, IBaseContract.REQUEST_CODE_HOST_EDIT_AOBRD_REVIEW, isPrimaryDriver, 3, null);
            }
        }
        // The UVA review prompt (UvaReviewRouter), once confirmed, opens the review of the unassigned driving.
        if (resultCode == Activity.RESULT_OK && requestCode == IBaseContract.REQUEST_CODE_UVA_REVIEW_CONFIRM)
        {
            Container.getInstance().resolve(IHosUi.class).showUvaReview(this, IBaseContract.REQUEST_CODE_UVA_REVIEW, true);
        }
    }

    /*************************************************************************
     * Dialogs
     *************************************************************************/

    @Override
    public void startDialogBox(String title, String message, int dialogId)
    {
        startDialogBox(title, message, dialogId, null, null);
    }

    /**
     * Shows the dialog of the given id: the common alert (one button), the common confirmation
     * (two buttons), or a dialog that the screen builds in onCreateDialog. A dialog of the same
     * id that is still shown is replaced.
     */
    @Override
    public void startDialogBox(String title, String message, int dialogId, String positiveButtonText, String negativeButtonText)
    {
        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_KIND, DIALOG_KIND_COMMON);
        args.putString(KEY_DIALOG_TITLE, title);
        args.putString(KEY_DIALOG_CONTENT, message);
        args.putString(KEY_DIALOG_LEFT_TEXT, positiveButtonText);
        args.putString(KEY_DIALOG_RIGHT_TEXT, negativeButtonText);
        removeDialogById(dialogId);
        showNewDialog(dialogId, args);
        mFeedback = null;
    }

    /**
     * A dialog built while this runs is new and takes the given feedback; one rebuilt by the
     * system keeps the feedback its dialog class holds for the id.
     */
    private void showNewDialog(int id, Bundle args)
    {
        mCreatingNewDialog = true;
        mDialogArgs.put(id, args);
        try
        {
            showDialog(id, args);
        }
        finally
        {
            mCreatingNewDialog = false;
        }
    }

    private SerializableFeedback feedbackForNewDialog(SerializableFeedback feedback)
    {
        if (!mCreatingNewDialog)
        {
            return null;
        }
        return (feedback != null) ? feedback : NO_FEEDBACK;
    }

    /**
     * Shows the common confirmation; the feedback receives the driver's answer.
     */
    public void startDialogBoxWithFeedback(String title, String message, String positiveButtonText, String negativeButtonText,
                                           SerializableFeedback feedback)
    {
        mFeedback = feedback;
        startDialogBox(title, message, IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, positiveButtonText, negativeButtonText);
    }

    /**
     * Shows a CommonFragmentDialog of the given type; the feedback receives the button pressed
     * and, when the dialog closes otherwise, that the page was closed.
     */
    public void startFragmentDialogBoxWithFeedback(CommonDialog.DialogType dialogType, String title, String content, String leftText,
                                                   String rightText, String topText, String bottomText, SerializableFeedback feedback)
    {
        String feedbackId = UUID.randomUUID().toString();
        CommonFragmentDialog dialog = CommonFragmentDialog.newCommonFragmentDialog(feedbackId, dialogType, title, content, feedback,
                                                                                  leftText, rightText, topText, bottomText);
        getSupportFragmentManager().beginTransaction().add(dialog, feedbackId).commitAllowingStateLoss();
    }

    /**
     * The feedback of the last confirmation has been given its answer.
     */
    public void resetFeedBack()
    {
        mFeedback = null;
    }

    /**
     * Keeps the arguments the dialog was shown with, for onCreateDialog(int) to build it from.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        if (args != null)
        {
            mDialogArgs.put(id, args);
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Builds the common and notification dialogs; a screen builds its own dialogs in its
     * override and passes the other ids on to this one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Bundle args = mDialogArgs.get(id);
        int kind = (args != null) ? args.getInt(KEY_DIALOG_KIND) : 0;
        if (kind == DIALOG_KIND_COMMON && (id == IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON || id == IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON
                                           || id == IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON_WITH_PAPER_LOG_MODE))
        {
            return createCommonDialog(id, args);
        }
        else if (kind == DIALOG_KIND_NOTIFICATION)
        {
            return createNotificationDialog(id);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        mDialog = dialog;
        mDialogId = id;
    }

    private Dialog createCommonDialog(int id, Bundle args)
    {
        String title = args.getString(KEY_DIALOG_TITLE);
        String content = args.getString(KEY_DIALOG_CONTENT);
        String leftText = args.getString(KEY_DIALOG_LEFT_TEXT);
        String rightText = args.getString(KEY_DIALOG_RIGHT_TEXT);
        SerializableFeedback feedback = feedbackForNewDialog(mFeedback);

        if (id == IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON)
        {
            CommonDialog dialog = new CommonDialog(this, id, CommonDialog.DialogType.DIALOG_TYPE_ONE_BUTTON, title, content, feedback, 0);
            if (!StringUtils.isEmpty(leftText))
            {
                dialog.setOneButtonText(leftText);
            }
            dialog.setOneButtonClick(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    processAlertDialogOneButton();
                }
            });
            return dialog;
        }

        CommonDialog dialog = new CommonDialog(this, id, CommonDialog.DialogType.DIALOG_TYPE_TWO_BUTTON, title, content, feedback,
                                               leftText, rightText, 0);
        dialog.setLeftButtonClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                processConfirmDialogClickOk();
            }
        });
        dialog.setRightButtonClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                processConfirmDialogClickNo();
            }
        });
        return dialog;
    }

    /**
     * OK of the common alert.
     */
    protected void processAlertDialogOneButton()
    {
    }

    /**
     * Left (OK) button of the common confirmation.
     */
    protected void processConfirmDialogClickOk()
    {
    }

    /**
     * Right (No) button of the common confirmation.
     */
    protected void processConfirmDialogClickNo()
    {
    }

    /**
     * OK of a one-button notification dialog.
     */
    protected void processConfirmOneButtonDialog()
    {
    }

    /**
     * Yes of the notification that asks to begin an out-of-order stop started manually.
     */
    protected void processCancelStopDialogClickYesManually()
    {
    }

    public Dialog getDialog()
    {
        return mDialog;
    }

    public void removeDialogById(int id)
    {
        if (id == mDialogId && mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
            mDialogId = 0;
        }
        removeDialog(id);
        mDialogArgs.remove(id);
        if (id == mNotificationDialogId)
        {
            mNotificationDialogId = 0;
            mNotificationFeedback = null;
        }
    }

    /**
     * Removes the dialog that is shown, if any.
     */
    public void removeDialog()
    {
        if (mDialog != null)
        {
            removeDialogById(mDialogId);
        }
    }

    public void cancelExistDialog()
    {
        removeDialog();
    }

    /*************************************************************************
     * Notifications
     *************************************************************************/

    /**
     * Shows a notification's dialog. A screen that is closing or already shows a dialog does not
     * take it: the sender is told NO_DISPLAY with the notification, so it can send it again.
     */
    @Override
    public void checkForSwitchBeforeAlertDialog(final INotification notification, final SerializableFeedback feedback)
    {
        if (notification == null)
        {
            return;
        }

        if (isFinishing() || (mDialog != null && mDialog.isShowing()))
        {
            SerializableFeedback noDisplayFeedback = (feedback != null) ? feedback : notification.getNotificationFeedback();
            if (noDisplayFeedback != null)
            {
                noDisplayFeedback.processFeedback(6, IBaseContract.NOTIFICATION_ACK_NO_DISPLAY, false, notification);
            }
            return;
        }

        boolean hasCancel = !StringUtils.isEmpty(notification.getCancelButtonText());
        boolean highPriority = notification.getNotificationPriority() >= 3;
        int id;
        if (VehicleApplication.getInstance() != null && VehicleApplication.getInstance().isInMotion())
        {
            // While moving the driver gets the forced-acknowledge warning.
            boolean hasCountdown = notification.getNotificationCountDownTime() > 0;
            id = highPriority ? (hasCountdown ? IBaseContract.DIALOG_NOTIFICATION_RED_WARNING_ONE_BUTTON : IBaseContract.DIALOG_NOTIFICATION_RED_WARNING_WITHOUT_COUNTDOWN)
                              : (hasCountdown ? IBaseContract.DIALOG_NOTIFICATION_BLACK_WARNING_ONE_BUTTON : IBaseContract.DIALOG_NOTIFICATION_BLACK_WARNING_WITHOUT_COUNTDOWN);
        }
        else
        {
            id = hasCancel ? IBaseContract.DIALOG_NOTIFICATION_COMMON_TWO_BUTTON : IBaseContract.DIALOG_NOTIFICATION_COMMON_ONE_BUTTON;
        }

        // The notification is not kept in the dialog arguments, which the system may parcel with
        // the feedback it holds; a notification dialog is not rebuilt with the screen.
        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_KIND, DIALOG_KIND_NOTIFICATION);
        removeDialogById(id);
        mNotificationFeedback = notification.getNotificationFeedback();
        mNotificationDialogId = id;
        mNotificationToShow = notification;
        showNewDialog(id, args);
        mNotificationToShow = null;
    }

    private Dialog createNotificationDialog(int id)
    {
        final INotification notification = mNotificationToShow;
        if (notification == null)
        {
            return null;
        }
        SerializableFeedback feedback = feedbackForNewDialog(notification.getNotificationFeedback());
        String title = notification.getNotificationTitle();
        String content = notification.getNotificationContent();
        int countDownSeconds = notification.getNotificationCountDownTime() / 1000;

        if (id == IBaseContract.DIALOG_NOTIFICATION_RED_WARNING_ONE_BUTTON || id == IBaseContract.DIALOG_NOTIFICATION_RED_WARNING_WITHOUT_COUNTDOWN
            || id == IBaseContract.DIALOG_NOTIFICATION_BLACK_WARNING_ONE_BUTTON || id == IBaseContract.DIALOG_NOTIFICATION_BLACK_WARNING_WITHOUT_COUNTDOWN)
        {
            boolean red = (id == IBaseContract.DIALOG_NOTIFICATION_RED_WARNING_ONE_BUTTON || id == IBaseContract.DIALOG_NOTIFICATION_RED_WARNING_WITHOUT_COUNTDOWN);
            InMotionWarningDialog dialog = new InMotionWarningDialog(this, id, title,
                    red ? InMotionWarningDialog.RED_DIALOG_STYLE : InMotionWarningDialog.BLACK_DIALOG_STYLE,
                    content, feedback, countDownSeconds);
            dialog.setBeepValue(notification.getSoundId() > -1, notification.getSoundId(), InMotionWarningDialog.COUNT_DOWN_TEN_SECONDS);
            if (!StringUtils.isEmpty(notification.getConfirmButtonText()))
            {
                dialog.setAckButtonText(notification.getConfirmButtonText());
            }
            if (StringUtils.isEmpty(notification.getCancelButtonText()))
            {
                dialog.setCancelButtonVisibility(View.GONE);
            }
            else
            {
                dialog.setCancelButtonClick(null);
            }
            return dialog;
        }

        if (id == IBaseContract.DIALOG_NOTIFICATION_COMMON_TWO_BUTTON)
        {
            CommonDialog dialog = new CommonDialog(this, id, CommonDialog.DialogType.DIALOG_TYPE_TWO_BUTTON, title, content,
                    feedback, notification.getConfirmButtonText(), notification.getCancelButtonText(),
                    countDownSeconds);
            dialog.setLeftButtonClick(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (notification.getEventType() == Event.TRIP_MALL_STOP_ARRIVAL_OUT_OF_ORDER_STARTED_MANUALLY)
                    {
                        processCancelStopDialogClickYesManually();
                    }
                }
            });
            dialog.setRightButtonClick(null);
            return dialog;
        }

        CommonDialog dialog = new CommonDialog(this, id, CommonDialog.DialogType.DIALOG_TYPE_ONE_BUTTON, title, content,
                feedback, countDownSeconds);
        if (!StringUtils.isEmpty(notification.getConfirmButtonText()))
        {
            dialog.setOneButtonText(notification.getConfirmButtonText());
        }
        dialog.setOneButtonClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                processConfirmOneButtonDialog();
            }
        });
        return dialog;
    }

    /**
     * Passes a message to the feedback of the notification dialog that is shown, such as the
     * Bluetooth link coming back while a disconnection notice is up.
     */
    @Override
    public void sendMessageToDialog(BTStateCommunicationData btStateCommunicationData)
    {
        if (mNotificationFeedback != null && mDialog != null && mDialog.isShowing() && mDialogId == mNotificationDialogId)
        {
            btStateCommunicationData.setNotificationActivity(this);
            mNotificationFeedback.processFeedback(6, IBaseContract.NOTIFICATION_ACK_COMMUNICATION, true, btStateCommunicationData);
        }
    }

    /**
     * Removes the notification dialog that is shown, if any.
     */
    public void removeNotificationDialog()
    {
        if (mNotificationDialogId != 0)
        {
            removeDialogById(mNotificationDialogId);
        }
    }

    /**
     * Stands in for a dialog without feedback, so a feedback left by an earlier dialog of the same
     * id is not answered again.
     */
    private static final SerializableFeedback NO_FEEDBACK = new SerializableFeedback()
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int processFeedback(int result, String category, boolean isSticky, Object receipient)
        {
            return 0;
        }
    };
}
