/*
 * Runs the main dashboard screen: a navigation drawer of application links next to a
 * DashboardFragment, kept current by a one-second Timer. Each timer tick reads the dashboard
 * application's repaint mode and posts the matching display and refresh work to the main handler.
 * onCreate looks up the DashboardApplication, builds the drawer and fragment in init and attaches
 * a DashboardViewModel. onResume registers with the application, forces one full redraw and starts
 * the timer; onPause stops the timer and unregisters. The view model drives navigation through the
 * IDashboardContract.View methods, and every activity result is handed back to it.
 */
package com.pelrarel.ignition.application.dashboard.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.common.contract.application.IApplication;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.messaging.contract.view.IWidget;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.GenericFileProvider;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.dashboard.view.presenter.DashboardViewModel;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.util.ShippingUtils;
import com.pelrarel.ignition.application.hos.view.HOSOptionsActivity;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.LoginActivity;
import com.pelrarel.ignition.application.login.view.LogoutProcessActivity;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.perfomancemonitoringsummary.view.PerformanceMonitoringSummaryActivity;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.view.AddUnplannedStopActivity;
import com.pelrarel.ignition.application.trip.view.EnterRouteIdActivity;
import com.pelrarel.ignition.application.trip.view.TripDelayActivity;
import com.pelrarel.ignition.application.trip.view.TripNeedSuspendOrCompleteActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.EldDisconnectedConfirmActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IWidgetController;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class DashboardActivity extends TitleBarActivity implements IWidgetController , IDashboardContract.View
{
    /**
     * Multiplied by 1000 in startBackgroundProcesses, so the timer fires every 1 * 1000 = 1000 ms.
     */
    private static final int TICK_TIMER_INTERVAL = 1;       // 1 second(s)
    /**
     * Position given to the settings item that onCreateOptionsMenu adds to the menu.
     */
    private static final int MENU_SETTINGS_ORDER = 4;
    private static final String LOG_TAG = DashboardActivity.class.getSimpleName();
    /**
     * Only one refresh timer exists at a time: startBackgroundProcesses cancels any current one
     * before creating another, and stopBackgroundProcesses sets this back to null.
     */
    private Timer mScreenRefreshTimer;
    /**
     * Set true in onResume and false in onPause; the timer task checks it on every tick, so a tick
     * that fires after pausing does no refresh.
     */
    private boolean mTimerCanRun;
    private DashboardApplication mDashboardApplication;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private DashboardDrawerAdapter mDrawerAdapter;
    private DashboardFragment mDashboardFragment;
    private static final String INSTALLER_INTENT_TYPE = "application/vnd.android.package-archive";
    /**
     * Static, so the width computed by getDrawerWidth is cached on the class and reused by later
     * instances of this activity; 0 means it has not been computed yet.
     */
    private static int mDrawerWidth = 0;
    /**
     * Replaced with a new list on every renderDrawerItems call; the drawer click listener searches
     * this list to find the application to start.
     */
    private List<IApplication> mAppList;
    /**
     * When true, the next posted refresh calls the display method for the current mode even if the
     * application reports no mode change. It is set in onResume and cleared once a posted refresh
     * has run.
     */
    private boolean mIsNeedForceRefresh;
    /**
     * Read from the creation intent's extras in onCreate (false when the extra is absent); when
     * true, onResume posts a start of the logout process screen.
     */
    private boolean mIsForcedLogout;
    private boolean mIsPrimaryDriver;
    /**
     * Digit labels typed on a keyboard, created on the first key press and emptied by the delete
     * key or after five digits have been checked.
     */
    private List<String> mKeys;
    /**
     * Set through showEldDisconnectedMessage and read only in the repaint-mode 272 branch of
     * refreshScreenMode.
     */
    private boolean mIsEldDisconnectedMessagePending;
    private IPortableIoC mContainer;
    private MainHandler mMainHandler;
    private DashboardViewModel mViewModel;

    public DashboardActivity()
    {
        super();

        // Clears the base-class flag mUseDefaultViewModel; onCreate instead obtains a
        // DashboardViewModel itself and passes it to initViewModel.
        mUseDefaultViewModel = false;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_activity);

        int tabletOrientation = getResources().getConfiguration().orientation;

        Logger.get().z(LOG_TAG, String.format(Locale.US, "onCreate(): %1$s",
                                                          tabletOrientation == Configuration.ORIENTATION_PORTRAIT
                                                                  ? "Portrait" : "Landscape"));

        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mDashboardApplication = (DashboardApplication)ApplicationManager.getInstance().
                getApplicationById(ApplicationID.APP_ID_DASHBOARD);

        // The container and main handler are resolved before the null check, so onPause and posted
        // work can rely on them once the activity continues.
        mContainer = Container.getInstance();
        mMainHandler = mContainer.resolve(MainHandler.class);

        // Without the dashboard application every later step would fail, so the activity finishes
        // here; Android then goes straight to onDestroy, and onPause only unregisters when the
        // application exists.
        if(mDashboardApplication == null)
        {
            //we are in invalid state, close
            Logger.get().w(LOG_TAG, "onCreate(): Invalid state. Dashboard activity started without " +
                    "dashboard application available.");
            finish();
            return;
        }

        // init must come first: it creates the drawer views, adapter and fragment that the title
        // bar, view model and onResume refreshes use.
        init();

        initTitleBar(false, false, "", null);
        mViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);
        initViewModel(mViewModel, this);

        // Extras are read once here. Both flags keep their defaults of false when the intent has
        // no extras.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            mIsForcedLogout = extras.getBoolean("IDashboardContract.KEY_IS_FORCED_LOGOUT");
            mIsPrimaryDriver = extras.getBoolean("IDashboardContract. KEY_IS_PRIMARY_DRIVER");
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Does not call setIntent or reread extras, so the forced-logout flags keep the values
        // read in onCreate.
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registers first, so the dashboard application can reach this activity while the refresh
        // below runs.
        mDashboardApplication.registerDashboardActivity(this);

        // Forces the refresh posted by refreshScreenMode to redraw the full mode UI even when the
        // mode has not changed while paused.
        mIsNeedForceRefresh = true;

        refreshScreenMode();

        mTimerCanRun = true;

        // Starts the one-second timer that repeats refreshScreenMode for as long as the activity
        // stays resumed.
        startBackgroundProcesses();

        // Check whether the tractor/trailer pre-trip inspection is needed.
        mViewModel.checkPreTripTractorOrTrailer();

        // Resume the stop arrival/departure alert when returning to the dashboard.
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs after the refresh that refreshScreenMode may already have posted, then
                // clears the force flag in case no such refresh was posted for an unknown mode.
                resumeScreenToDashBoard();
                mIsNeedForceRefresh = false;
            }
        });

        final Context context = this;
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the flag read in onCreate. The logout screen opens without its confirm or
                // force-logout prompts, and its result returns under REQUEST_CODE_LOGOUT to the
                // view model through onActivityResult.
                if(mIsForcedLogout)
                {
                    Intent intent = new Intent(context, LogoutProcessActivity.class);
                    intent.putExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", mIsPrimaryDriver);
                    intent.putExtra("ILogoutProcessContract.KEY_SHOW_CONFIRM", false);
                    intent.putExtra("ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, DashboardViewModel.REQUEST_CODE_LOGOUT);
                }
            }
        });
    }

    public void resumeScreenToDashBoard()
    {
        // The trip application may not exist, in which case there is no alert to resume.
        TripApplication tripApp = TripApplication.getInstance();
        if( tripApp != null )
        {
            tripApp.resumeStopArrivalDepartureAlert();
        }
    }

    @Override
    protected void onPause()
    {
        // Cleared before the timer is cancelled, so a tick already running skips its refresh.
        mTimerCanRun = false;

        stopBackgroundProcesses();

        // Null only when onCreate finished early, and then nothing was registered.
        if(mDashboardApplication != null)
        {
            mDashboardApplication.unregisterDashboardActivity();
        }

        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        // isFinishing() tells a real close (true) apart from a teardown for a configuration change
        // (false).
        Logger.get().z(LOG_TAG, String.format(Locale.US, "onDestroy(): %1$b", isFinishing()));

        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // invalidateOptionsMenu in the display methods reruns this method, so the settings item
        // appears or disappears as the vehicle's motion state changes.
        boolean result;

        // don't allow settings when vehicle is in motion, unless co-driver login.
        if(!VehicleApplication.getInstance().isInMotion() || LoginApplication.getInstance().isCoLogin())
        {
            setIsMenuVisible(true);
            menu.add(Menu.NONE, R.id.menu_settings, MENU_SETTINGS_ORDER, R.string.menu_settings);
        }
        else
        {
            setIsMenuVisible(false);
        }

        // Leave out the home menu item while the base menu is built.
        BaseActivity.mHasHomeMenu = false;
        result = super.onCreateOptionsMenu(menu);
        // Restored right away because the flag is static and shared by every BaseActivity; leaving
        // it false would drop the home item from other screens' menus as well.
        BaseActivity.mHasHomeMenu = true;

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        if(item.getItemId() == R.id.menu_settings)
        {
            // Settings is started through its application object rather than an intent; the base
            // class still sees the selection afterwards.
            IApplication settingsApp = ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_SETTINGS);
            if(settingsApp != null)
            {
                settingsApp.onStart(this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    private void refreshScreenMode()
    {
        // Each known mode posts a runnable that redraws the full mode UI only when the application
        // reports a change or a forced refresh is pending, then always refreshes the screen; modes
        // not listed do nothing. This method is called from onResume on the main thread and from
        // the timer thread on each tick.
        int repaintMode = mDashboardApplication.getCurrentRepaintUiMode();

        switch(repaintMode)
        {
            // Repaint modes 17 and 273 share the violation display.
            case 17:
            case 273:
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        if(mDashboardApplication.isUiModeChangedRelease() ||
                                mIsNeedForceRefresh)
                        {
                            displayViolationUi();
                            // The change flag is reset, so later ticks in the same mode only
                            // refresh data instead of rebuilding the whole mode UI.
                            mDashboardApplication.setUiModeChangedRelease(false);
                        }
                        refreshDashboardScreen();
                        mIsNeedForceRefresh = false;
                    }
                });
                break;
            // Repaint mode 257 uses the in-motion display and logs the current and previous mode
            // when that display is redrawn.
            case 257:
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mDashboardApplication.isUiModeChangedRelease() ||
                                mIsNeedForceRefresh)
                        {
                            Logger.get().z(LOG_TAG, String.format(Locale.US, "current UI mode: %1$d, pre UI mode: %2$d",
                                                                              mDashboardApplication.getCurrentRepaintUiMode(), mDashboardApplication.getPreRepaintUiMode()));
                            displayInMotionUi();
                            mDashboardApplication.setUiModeChangedRelease(false);
                        }
                        refreshDashboardScreen();
                        mIsNeedForceRefresh = false;
                    }
                });
                break;
            // Repaint mode 4368 uses the disconnected display.
            case 4368:
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mDashboardApplication.isUiModeChangedRelease() ||
                                mIsNeedForceRefresh)
                        {
                            displayDisconnectedUi();
                            mDashboardApplication.setUiModeChangedRelease(false);
                        }
                        refreshDashboardScreen();
                        mIsNeedForceRefresh = false;
                    }
                });
                break;
            // Repaint mode 272 uses the normal display and, outside the posted runnable, may also
            // show the pending ELD-disconnected message.
            case 272:
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mDashboardApplication.isUiModeChangedRelease() ||
                                mIsNeedForceRefresh)
                        {
                            displayNormalUi();
                            mDashboardApplication.setUiModeChangedRelease(false);
                        }
                        refreshDashboardScreen();
                        mIsNeedForceRefresh = false;
                    }
                });
                // This check runs on the thread that called refreshScreenMode, not inside the
                // posted runnable. While Miles Ahead integration is enabled the pending flag stays
                // set, so the check repeats on later ticks.
                if(mIsEldDisconnectedMessagePending && mViewModel.isTimeToShowEldDisconnectedMessage())
                {
                    if(!IgnitionGlobals.isMilesAheadIntegrationEnabled())
                    {
                        if(YardMoveHandler.getInstance().isYardMoveActive())
                        {
                            // Yard move is active, so show the message about staying in yard move.
                            String eldLostConnectionYmMessage = getContext().getString(R.string.hos_yard_move_bluetooth_lost_stay_on_ym);
                            Intent confirmIntent = new Intent(getContext(), ConfirmActivity.class);
                            confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", getString(R.string.hos_yard_move_name));
                            confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", eldLostConnectionYmMessage);
                            // The confirm result comes back with request code 28 and is forwarded
                            // to the view model by onActivityResult.
                            startActivityForResult(confirmIntent, 28);
                        }
                        // Cleared whether or not yard move was active, so without integration the
                        // message is considered at most once per request from the view model.
                        mIsEldDisconnectedMessagePending = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void refreshDashboardScreen()
    {
        // The application task runs first, so the fragment and drawer redraw from its latest
        // state.
        mDashboardApplication.runTask();

        mDashboardFragment.refreshDashboardFragmentScreen();

        renderDrawerItems();

    }

    @Override
    public void refreshCurrentScreen()
    {
        refreshDashboardScreen();
    }

    public void displayViolationUi()
    {
        // Rebuilding the options menu reruns onCreateOptionsMenu, so the settings item follows the
        // vehicle's motion state. Each display method then redraws the drawer and the fragment for
        // its mode.
        invalidateOptionsMenu();
        renderDrawerItems();
        mDashboardFragment.displayViolationUi();
        setViolationStyle();
    }

    public void displayInMotionUi()
    {
        invalidateOptionsMenu();
        renderDrawerItems();
        mDashboardFragment.displayInMotionUi();
        setInMotionStyle();
    }

    public void displayDisconnectedUi()
    {
        invalidateOptionsMenu();
        renderDrawerItems();
        // Unlike the other display methods, no window style is applied here.
        mDashboardFragment.displayDisconnectedUi();
    }

    public void displayNormalUi()
    {
        invalidateOptionsMenu();
        renderDrawerItems();
        mDashboardFragment.displayNormalUi();
        // Calls the base style directly, which skips this class's setNormalStyle override and its
        // runTask; the refreshDashboardScreen that follows in the posted runnable runs the task.
        super.setNormalStyle();
    }

    private void init()
    {
        // Runs before the drawer is built, so the app link list and lock state read by
        // renderDrawerItems are current.
        mDashboardApplication.runTask();

        mDrawerLayout = findViewById(R.id.dashboard_activity_drawer_layout);

        mDrawerList = findViewById(R.id.dashboard_activity_left_drawer);

        // Set the width of the list view based on the size of the screen.
        DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams(getDrawerWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = GravityCompat.START;
        mDrawerList.setLayoutParams(layoutParams);

        mDrawerList.setCacheColorHint(Color.TRANSPARENT);

        // The header takes list position 0, so every drawer item sits one position after its
        // adapter index, which both drawer listeners subtract back.
        View view = getLayoutInflater().inflate(R.layout.dashboard_navigation_drawer_header, null);
        mDrawerList.addHeaderView(view);

        // The adapter is created while mAppList is still unset; renderDrawerItems then builds the
        // list and passes it through refreshDrawerItems.
        mDrawerAdapter = new DashboardDrawerAdapter(this, mAppList);
        mDrawerList.setAdapter(mDrawerAdapter);

        renderDrawerItems();

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerList.setOnItemLongClickListener(new DrawerItemLongClickListener());

        // Reapply the current resource configuration.
        Resources resources = getResources();
        resources.updateConfiguration(resources.getConfiguration(), null);

        // The fragment is created here but attached by an asynchronous commit; it is first used by
        // the refreshes posted from onResume.
        mDashboardFragment = new DashboardFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.dashboard_activity_frame_layout, mDashboardFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Created lazily because key events can arrive at any point.
        if(mKeys == null)
        {
            mKeys = new ArrayList<>();
        }

        // Clear the key sequence if the delete key is pressed.
        if(KeyEvent.KEYCODE_DEL == keyCode)
        {
            mKeys.clear();
        }
        else if(KeyEvent.KEYCODE_MENU == keyCode)
        {
            // Toggle the drawer unless the vehicle is in motion without a co-driver using it.
            if(!(VehicleApplication.getInstance().isInMotion()) ||
                    mDashboardApplication.isCoDriverUsingWhileInMotion())
            {
                // The items are rebuilt before the drawer toggles, so an opening drawer shows the
                // current list.
                renderDrawerItems();
                if(mDrawerLayout.isDrawerOpen(mDrawerList))
                {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
                else
                {
                    openDrawer();
                }
                // A menu key press counts as user activity for the base class's activity tracking.
                addUserActiveTimeStamp();
                return true;
            }
        }
        else if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
        {
            // Stores the digit's display label, for example "7" for KEYCODE_7.
            mKeys.add(String.valueOf(event.getDisplayLabel()));
            // Because checkDebugKeys clears the list, the sequence restarts after each five
            // digits; returning its result means the fifth digit skips the base-class handling
            // when it is consumed.
            if(mKeys.size() == 5)   // check once five digits are entered
            {
                return checkDebugKeys();
            }
        }

        return (super.onKeyDown(keyCode, event));
    }

    private boolean checkDebugKeys()
    {
        boolean isConsumed = false;
        // Joins the digits in the order typed, for example 1, 2, 3, 4, 5 becomes "12345".
        StringBuilder keyString = new StringBuilder();

        for(int i = 0; i < mKeys.size(); i++)
        {
            keyString.append(mKeys.get(i));
        }

        // Cleared before the comparison, so the next five digits are checked on their own whatever
        // the outcome.
        mKeys.clear();

        if(keyString.toString().equals(""))
        {
            SettingsApplication.showDiagnosticsScreen(this);
        }
        else
        {
            isConsumed = true;
        }

        // True tells onKeyDown the key press was consumed.
        return (isConsumed);
    }


    private void startBackgroundProcesses()
    {
        // Stopping first means repeated onResume calls never leave two timers ticking.
        stopBackgroundProcesses();

        try
        {
            // Create refresher timer.
            mScreenRefreshTimer = new Timer();
            ScreenRefresherTimerTask screenRefreshTask = new ScreenRefresherTimerTask();
            // The first tick comes after 1000 ms and then every 1000 ms.
            mScreenRefreshTimer.schedule(screenRefreshTask, 1000, TICK_TIMER_INTERVAL * 1000);
        }
        catch(Exception e)
        {
            Logger.get().e(LOG_TAG, "startBackgroundProcesses(): EXCEPTION: " + e.getMessage(), e);
        }
    }

    private void stopBackgroundProcesses()
    {
        try
        {
            if(mScreenRefreshTimer != null)
            {
                mScreenRefreshTimer.cancel();
                // Cleared because a cancelled Timer cannot schedule again;
                // startBackgroundProcesses always creates a new one.
                mScreenRefreshTimer = null;
            }
        }
        catch(Exception e)
        {
            Logger.get().e(LOG_TAG, "stopBackgroundProcesses(): EXCEPTION: " + e.getMessage(), e);
        }
    }

    //----------------------------------------------------------------------------------------------------
    //
    //                            ScreenRefresher
    //
    // Screen Refresher gets control every second and refreshes the screen mode.
    //
    //----------------------------------------------------------------------------------------------------
    class ScreenRefresherTimerTask extends TimerTask
    {
        private ScreenRefresherTimerTask()
        {
        }

        @SuppressWarnings("PointlessBooleanExpression")
        @Override
        public void run()
        {

            // Read on the timer thread; it guards against ticks that land between onPause and the
            // cancel.
            if(mTimerCanRun)
            {

                refreshScreenMode();
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    //
    //                            Start Dashboard Application
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void startDashboardApplication()
    {
        ApplicationManager appManager = ApplicationManager.getInstance();

        // The lookup result is used without a null check, so the dashboard application must be
        // registered with the manager.
        IApplication app = appManager.getApplicationById(ApplicationID.APP_ID_DASHBOARD);

        app.onStart(this);
    }

    //---------------------------------------------------------------------------------------------
    //
    //                             Show Confirm Screen
    //
    // Start the confirm screen with the given title and message.
    //
    //---------------------------------------------------------------------------------------------
    @Override
    public void showConfirmScreen(final String title, final String confirmMessage, boolean isAlert,
                                  String okButtonText, String cancelButtonText, int requestCode)
    {
        // The confirm screen cannot be dismissed with back, and it has no icon id.
        startConfirmActivityCannotGoBack(
                Boolean.TRUE,
                title,
                null,                   // iconId
                isAlert,
                confirmMessage,
                okButtonText,
                cancelButtonText,
                requestCode
        );
    }


    //---------------------------------------------------------------------------------------------
    //
    //                             Show Confirm Align Left Screen
    //
    // Start the left aligned confirm screen with the given title and message.
    //
    //---------------------------------------------------------------------------------------------
    @Override
    public void showConfirmAlignLeftScreen(String title, String confirmMessage, boolean isAlert,
                                          String okButtonText, String cancelButtonText, int requestCode)
    {
        // Unlike showConfirmScreen, this passes FALSE as the first argument.
        startConfirmActivityAlignLeft(Boolean.FALSE, title, isAlert,
                confirmMessage, okButtonText, cancelButtonText, Boolean.TRUE, requestCode);
    }


    //---------------------------------------------------------------------------------------------
    //
    //                             Show Logout Process
    //
    // Start the Logout Process activity.
    //
    //---------------------------------------------------------------------------------------------
    @Override
    public void showLogoutProcessScreen(boolean isPrimaryDriver, boolean showConfirm,
                                        boolean showForceLogout, int logoutGeneration, int requestCode)
    {
        // The view model supplies every option, including the logout generation that the onResume
        // forced-logout path does not send.
        Intent intent = new Intent(this, LogoutProcessActivity.class);

        intent.putExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        intent.putExtra("ILogoutProcessContract.KEY_SHOW_CONFIRM", showConfirm);
        intent.putExtra("ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT", showForceLogout);
        intent.putExtra("ILogoutProcessContract.KEY_LOGOUT_GENERATION", logoutGeneration);
        // With SINGLE_TOP, a logout screen already on top is reused and gets the new intent
        // instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityForResult(intent, requestCode);
    }

    @Override
    public void showTripSuspendOrCompleteScreen(ITripDetail needToCompleteTrip, int requestCode)
    {
        Intent intent = new Intent(this, TripNeedSuspendOrCompleteActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripNeedSuspendOrCompleteActivity.INTENT_DATA_TRIP", needToCompleteTrip);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void showToastScreen(String msg)
    {
        // Long toast, shown with this activity as context.
        Toast.makeText(this,msg, Toast.LENGTH_LONG).show();
    }


    //---------------------------------------------------------------------------------------------
    //
    //                             Show AddUnplannedStopScreen
    //
    // Start the AddUnplannedStopScreen for the given trip.
    //
    //---------------------------------------------------------------------------------------------
    @Override
    public void showAddUnplannedStopScreen(String tripSID)
    {
        Intent intent = new Intent(this, AddUnplannedStopActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TRIP_SID_OF_UNPLANNED_STOP", tripSID);
        // Started without a request code, so no result comes back to the view model.
        startActivity(intent);
    }

    @Override
    public void showDialogBox(String title, String message, String positiveButton, String negativeButton) {
        // Always uses the one-button common alert type, while passing both button labels along.
        startDialogBox(title,message,IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON,positiveButton,negativeButton);
    }


    //---------------------------------------------------------------------------------------------
    //
    //                             Show Shipping Info Screen
    //
    // Start the appropriate shipping activity.
    //
    //---------------------------------------------------------------------------------------------
    @Override
    public void showShippingInfoScreen(boolean forPickup)
    {
        // ShippingUtils chooses the activity from forPickup; FALSE is passed as its third
        // argument.
        Intent intent = ShippingUtils.getShippingActivityIntent(this, forPickup, Boolean.FALSE);
        startActivity(intent);
    }

    //---------------------------------------------------------------------------------------------
    //
    //                             Show Delay Screen
    //
    // Start the trip delay screen for the given stop.
    //
    //---------------------------------------------------------------------------------------------
    @Override
    public void showTripDelayScreen(IStop stop, int requestCode)
    {
        Intent tripDelayActivity = new Intent(this, TripDelayActivity.class);
        tripDelayActivity.putExtra("com.pelrarel.ignition.application.trip.view.TripDelayActivity.INTENT_KEY_STOP", stop);
        startActivityForResult(tripDelayActivity, requestCode);
    }

    @Override
    public void showInspectionScreen(int appId)
    {
        // The DVIR application is cast without a check, so the DVIR id must map to a
        // DvirApplication.
        IApplication app = ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        ((DvirApplication)app).startInspectionScreen(this, appId);
    }

    @Override
    public void saveDrawerLayout()
    {
        // Turns drawer state saving back on after a drawer item click has switched it off.
        mDrawerLayout.setSaveEnabled(true);
    }

    @Override
    public void showLoginScreen(String loginState , int requestCode)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        // The login state is carried as the intent action rather than as an extra.
        intent.setAction(loginState);
        startActivityForResult(intent, requestCode);
    }


    @Override
    public void showPerformanceMonitoringSummaryScreen()
    {
        Intent intent = new Intent(this, PerformanceMonitoringSummaryActivity.class);
        startActivity(intent);
    }

    @Override
    public void installApkPackage()
    {
        // The installer needs a content URI it can read. Above Q it comes from a DocumentFile
        // under StorageAccess; on Q the parent folder is first resolved through StorageAccess;
        // below Q the file path is used as is. The last two go through the file provider.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        Context appContext = getApplicationContext();
        OTAApplication otaApplication = OTAApplication.getInstance();
        File file =  new File(otaApplication.getLatestAppLocalPath());
        Uri contentUri = null;

        try
        {
            StorageAccess sa = new StorageAccess(getContext());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                DocumentFile storageFile = sa.getOrCreateDocumentFile(file.getParent(), file.getName());
                if(storageFile != null){
                    contentUri = storageFile.getUri();
                }
            } else {
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    File parentDir = sa.getOrCreateFile(file.getParent(), false);
                    file = new File(parentDir, file.getName());
                }

                // The provider authority is the package name followed by
                // ".utility.library.provider".
                contentUri = GenericFileProvider.getUriForFile(appContext,
                    String.format("%s%s", appContext.getPackageName(), ".utility.library.provider"), file);
            }

            // Read permission is granted only when a URI was found. Without a URI the installer
            // is not started.
            if(contentUri != null)
            {
                // Lets the package installer read the content URI for this request.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else
            {
                Logger.get().w(LOG_TAG, "installApkPackage(): No URI found for the update file.");
                return;
            }
        }
        catch(Exception e)
        {
            Logger.get().e(LOG_TAG, "installApkPackage(): EXCEPTION: " + e.getMessage(), e);
            return;
        }

        intent.setDataAndType(contentUri, INSTALLER_INTENT_TYPE);
        // Asks the installer to return a result, which arrives under request code 26 and is
        // forwarded to the view model in onActivityResult.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

        startActivityForResult(intent, 26);
    }

    @Override
    public void showEnterRouteIdScreen(boolean canBack, boolean isStartingTrip, int requestCode)
    {
        Intent intent = new Intent(this, EnterRouteIdActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.CAN_BACK_INTENT_KEY", canBack);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity.IS_START_TRIP_ACTIVITY", isStartingTrip);
        startActivityForResult(intent,requestCode);
    }

    /**
     * @param show true, if the last ELD disconnected message should be displayed to the driver.
     * false, if the message has been displayed or should not show at all.
     */
    @Override
    public void showEldDisconnectedMessage(boolean show) {
        // Only records the request; the message itself is shown on a later refreshScreenMode pass
        // in repaint mode 272.
        mIsEldDisconnectedMessagePending = show;
    }

    @Override
    public void showEldDisconnectedActivity() {
        startActivity(EldDisconnectedConfirmActivity.getIntent(this, getString(R.string.notification_eld_lost_connection)));
    }

    @Override
    public void registerWidget(IWidget widget)
    {
        // There is no null check here, unlike unregisterWidget, so this depends on init having
        // created the fragment. The fragment re-renders its widgets after each change.
        mDashboardFragment.getWidgetList().add(widget);
        mDashboardFragment.renderWidgets();
    }

    @Override
    public void unregisterWidget(IWidget widget)
    {
        if(mDashboardFragment != null)
        {
            mDashboardFragment.getWidgetList().remove(widget);
            mDashboardFragment.renderWidgets();
        }
    }

    @Override
    protected void setDisconnectedStyle()
    {
        // Runs the dashboard task before the base class applies the style, the same order as
        // setNormalStyle below.
        mDashboardApplication.runTask();
        super.setDisconnectedStyle();
    }

    @Override
    protected void setNormalStyle()
    {
        mDashboardApplication.runTask();
        super.setNormalStyle();
    }

    public void renderDrawerItems()
    {
        // While a co-driver uses the tablet in motion, the drawer shows only HOS, or the clock
        // application when HOS is absent, and stays unlocked; if neither exists the list is empty.
        if(mDashboardApplication.isCoDriverUsingWhileInMotion())
        {
            IApplication hosApp = ApplicationManager.getInstance()
                    .getApplicationById(ApplicationID.APP_ID_HOS);

            if(hosApp == null)
            {
                hosApp = ApplicationManager.getInstance()
                        .getApplicationById(ApplicationID.APP_ID_CLOCK);
            }

            // A new list every time, so entries removed below never change the dashboard
            // application's own link list.
            mAppList = new ArrayList<>();
            if(hosApp!= null)
            {
                mAppList.add(hosApp);
            }
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else
        {
            //create a new list
            mAppList = new ArrayList<>();
            mAppList.addAll(mDashboardApplication.getAppLinkList());
            // Login is never offered as a drawer entry.
            mAppList.remove(LoginApplication.getInstance());

            // Otherwise a lock screen keeps the drawer locked closed, so it cannot be opened by
            // swiping.
            if(mDashboardApplication.isLockScreen())
            {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            else
            {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }

        // Miles Ahead integration hides these links.
        if(IgnitionGlobals.isMilesAheadIntegrationEnabled())
        {
            mAppList.remove(ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_MESSAGING));
            mAppList.remove(ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_TRIP));
        }

        // The adapter receives the final list after every removal, and the click listener searches
        // the same list.
        mDrawerAdapter.refreshDrawerItems(mAppList);
    }

    public void openDrawer()
    {
        // Guards against being called before init has found the drawer views.
        if(mDrawerLayout != null && mDrawerList != null)
        {
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    public void openDriverCarrierChangeScreen(boolean isCoLogin)
    {
        // Resolves the HOS UI from the container at call time.
        mContainer.resolve(IHosUi.class).showDriverCarrierChangeScreen(this, -1, isCoLogin);
    }


    private int getDrawerWidth()
    {
        // Computed once, from the shorter screen side scaled by 500/720. For a 1280x800 screen,
        // 800 * 500 / 720 = 555 pixels in integer division, and a portrait 800x1280 screen gives
        // the same 555.
        if (mDrawerWidth == 0)
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            if (width > height)
            {
                mDrawerWidth = (height * 500) / 720;
            }
            else
            {
                mDrawerWidth = (width * 500) / 720;
            }
        }

        return mDrawerWidth;
    }


    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
        {
            if(0 == position)
            {
                // Position 0 is the drawer header.
                return;
            }

            // Drawer state saving stays off until saveDrawerLayout turns it back on.
            mDrawerLayout.setSaveEnabled(false);
            mDrawerLayout.closeDrawer(mDrawerList);

            // Subtracts the header, so list position 3 reads adapter item 2.
            int appId = (int)mDrawerAdapter.getItemId(position - 1);

            // find application by app id
            for(IApplication application : mAppList)
            {
                // Null entries in the list are skipped. A matching application is started only
                // when the manager reports it available; either way the click ends here.
                if((application != null) && (appId == application.getAppId()))
                {
                    if(ApplicationManager.getInstance().isAppAvailable(application.getAppId()))
                    {
                        application.onStart(DashboardActivity.this);
                    }
                    else
                    {
                        Logger.get().w(LOG_TAG, "onItemClick(): Ignoring unavailable application: " +
                                ApplicationID.getApplicationNameById(application.getAppId()));
                    }

                    return;
                }
            }

            // It's not a start activity app
            boolean isNotActive = ((DashboardDrawerItem)mDrawerAdapter.getItem(position - 1)).isNotAvailable();
            mViewModel.selectDrawerItem(appId, isNotActive);
        }
    }

    private class DrawerItemLongClickListener implements ListView.OnItemLongClickListener
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            boolean result = false;

            // Open the setup screen if we have an HOS Menu Item
            int appId = (int)mDrawerAdapter.getItemId(position - 1);
            switch(appId)
            {
                case ApplicationID.APP_ID_HOS:
                    Intent intent = new Intent(getContext(), HOSOptionsActivity.class);
                    // The extra tells the options screen it was opened by a long click on the
                    // drawer.
                    intent.putExtra("com.xrs.application.hos.long_click", true);

                    startActivity(intent);
                    // Returning true consumes the long click, so no normal click follows it.
                    result = true;
                    mDrawerLayout.closeDrawer(mDrawerList);
                    break;

                default:
                    // Do nothing
                    break;
            }
            return (result);
        }
    }

    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever the request code (logout, confirm, installer and others), is
        // handled by the view model after the base class.
        mViewModel.result(requestCode, resultCode, data);
    }

    /**
     * The base method is not called, which is what keeps back from finishing the dashboard.
     */
    @Override
    public void onBackPressed()
    {
        // Back is ignored on the dashboard.
    }
}
