/*
 * Builds and drives the dashboard screen: init() empties the layout's FrameLayout containers,
 * creates widgets according to configuration and which applications are available, collects them
 * in mWidgetList, and sets up a pager that holds one page for the primary driver and, on co-login,
 * a second for the co-driver. renderWidgets() repaints every collected widget and, depending on
 * DashboardApplication.isLockScreen(), sends clicks and page swipes to in-motion handlers that
 * toggle co-driver mode, or restores the normal listeners. The display*Ui methods repaint and then
 * pass the screen mode to each widget. init and renderWidgets run again on onResume and on
 * configuration refresh, and mInitialized allows rendering only between onCreateView and
 * onDestroyView.
 */
package com.pelrarel.ignition.application.dashboard.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.view.IViewWidget;
import com.dorderix.messaging.contract.view.IWidget;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.clock.widget.ClockWidgetFragment;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.widget.DutyStatusWidgetFragment;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.widget.DepotTimeWidget;
import com.pelrarel.ignition.application.login.widget.DriverInfoWidget;
import com.pelrarel.ignition.application.schedule.widget.ScheduleWidget;
import com.pelrarel.ignition.application.view.HeightWrappingViewPager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.IConfigurationRefreshListener;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.notification.NotificationManager;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment
{
    private static final String LOG_TAG = DashboardFragment.class.getSimpleName();
    /**
     * Page indexes in the duty-status pager: page 0 is the primary driver, and page 1 exists only
     * when LoginApplication reports a co-login.
     */
    private static final int PRIMARY_DRIVER_PAGE = 0;
    private static final int SECONDARY_DRIVER_PAGE = 1;

    /**
     * The co-driver's pager fragment, held as an IWidget; init clears it and setDutyStatusWidgets
     * sets it only on co-login, so it stays null for a single driver.
     */
    private IWidget mCoDriverWidget = null;

    private LoginApplication mLoginApplication;
    private DashboardActivity mDashboardActivity;
    private HeightWrappingViewPager mHosDutyStatusViewPager;
    private LinearLayout mDashboardLayout;
    private WidgetScrollView mScrollView;

    private List<IWidget> mWidgetList;
    /**
     * Static, so each instance's init replaces the value for every instance;
     * refreshDashboardFragmentScreen and renderWidgets use it without a null check, so init must
     * have run first.
     */
    private static DashboardApplication mDashboardApplication;

    private View.OnClickListener mInMotionOnClickListener;
    private ViewPager.OnPageChangeListener mInMotionOnPageListener;
    
    /**
     * Guards against adding mInMotionOnPageListener more than once: renderWidgets adds it in
     * lock-screen mode only while this is 0, and the unlocked branch sets it back to 0 after
     * clearing the pager's listeners.
     */
    private int mAddOnPageListenerCount;
    
    private FrameLayout mContainerMessaging;
    private FrameLayout mContainerSchedule;
    private FrameLayout mContainerPending;
    
    /**
     * True from the end of onCreateView until onDestroyView; renderWidgets and the posted refresh
     * work check it so they never touch a view that is gone.
     */
    private boolean mInitialized;
    private DriverInfoWidget mDriverInfoWidget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View lView = inflater.inflate(R.layout.dashboard_fragment, null);
        init(lView);

        mInitialized = true;

        //  renderWidgets() does nothing until mInitialized is set,
        //  so it has to be called here after init().
        renderWidgets();

        //Makes sure that notification won't get run until we have finished constructing all the stuff.
        NotificationManager.getInstance().setQueueReadyCanRun(true);

        return lView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the flag makes later renderWidgets calls and any refresh already posted to the
        // view queue do nothing.
        mInitialized = false;

        Logger.get().d(LOG_TAG, "onDestroyView(): Unregistering configuration refresh listener");
        ConfigManager.unregisterConfigurationRefreshListener();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The observer is bound to getViewLifecycleOwner(), which is first available here, so it
        // stops when the view is destroyed.
        setupCarrierWidgetObserver();

        Logger.get().d(LOG_TAG, "onViewCreated(): Registering configuration refresh listener");
        ConfigManager.registerConfigurationRefreshListener(mConfigRefreshListener);
    }

    /**
     * Called when application needs to refresh screen
     */
    public void refreshDashboardFragmentScreen()
    {
        // The dashboard application's task runs before the repaint; mWidgetList is null until init
        // has run, and then nothing is repainted.
        mDashboardApplication.runTask();

        if (mWidgetList != null)
        {
            for (IWidget lWidget : mWidgetList)
            {
                lWidget.repaint();
            }
        }
    }

    /**
     * Display violation UI
     */
    public void displayViolationUi()
    {
        // renderWidgets first reapplies the lock-screen or normal listeners and visibility, then
        // each widget switches its own look; the same order holds in the other display*Ui methods.
        repaintScreenMode();

        if (mWidgetList != null)
        {
            for (IWidget lWidget : mWidgetList)
            {
                lWidget.displayViolationUI();
            }
        }
    }

    /**
     * Display in-motion UI
     */
    public void displayInMotionUi()
    {
        repaintScreenMode();

        if (mWidgetList != null)
        {
            for (IWidget lWidget : mWidgetList)
            {
                lWidget.displayInMotionUI();
            }
        }
    }

    /**
     * Display disconnected UI
     */
    public void displayDisconnectedUi()
    {
        repaintScreenMode();

        if (mWidgetList != null)
        {
            for (IWidget lWidget : mWidgetList)
            {
                lWidget.displayInDisconnectedUI();
            }
        }
    }

    /**
     * Display normal UI
     */
    public void displayNormalUi()
    {
        repaintScreenMode();

        if (mWidgetList != null)
        {
            for (IWidget lWidget : mWidgetList)
            {
                lWidget.displayNormalUI();
            }
        }
    }

    /**
     * Builds fresh page fragments on every call: HOS status fragments when the HOS app is
     * available, clock fragments otherwise, with newInstance(true) for the primary driver and
     * newInstance(false) for the co-driver. For example, HOS available and co-login give two
     * DutyStatusWidgetFragment pages, and the second becomes mCoDriverWidget. The pager gets
     * mPageChangeListener and a new adapter backed by the child fragment manager, and the adapter
     * is returned so the caller can notify it.
     */
    private HOSDutyStatusPagerAdapter setDutyStatusWidgets(View view)
    {
        List<Fragment> lHOSDutyStatusPageWidgetList = new ArrayList<Fragment>();
        if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_HOS))
        {
            Logger.get().d(LOG_TAG, "HOS app is available");
            lHOSDutyStatusPageWidgetList.add(DutyStatusWidgetFragment.newInstance(true));
            if (LoginApplication.getInstance().isCoLogin())
            {
                Fragment coDriver = DutyStatusWidgetFragment.newInstance(false);
                lHOSDutyStatusPageWidgetList.add(coDriver);
                // The cast requires both fragment classes to implement IWidget.
                mCoDriverWidget = (IWidget) coDriver;
            }
        }
        else
        {
            Logger.get().d(LOG_TAG, "HOS app is NOT available");
            lHOSDutyStatusPageWidgetList.add(ClockWidgetFragment.newInstance(true));
            if (LoginApplication.getInstance().isCoLogin())
            {
                Fragment coDriver = ClockWidgetFragment.newInstance(false);
                lHOSDutyStatusPageWidgetList.add(coDriver);
                mCoDriverWidget = (IWidget) coDriver;
            }
        }

        mHosDutyStatusViewPager = (HeightWrappingViewPager) view.findViewById(R.id.dashboard_widget_hos);
        mHosDutyStatusViewPager.addOnPageChangeListener(mPageChangeListener);
        HOSDutyStatusPagerAdapter lHOSDutyStatusPagerAdapter = new HOSDutyStatusPagerAdapter(getChildFragmentManager(), lHOSDutyStatusPageWidgetList);
        mHosDutyStatusViewPager.setAdapter(lHOSDutyStatusPagerAdapter);
        
        //Select the active driver's page once the pager has been laid out.
        mHosDutyStatusViewPager.post(new Runnable() {
            @Override
            public void run()
            {
                // Posted so it runs after layout, when getChildCount() counts the page views
                // actually attached. Page 1 is chosen only when a second page view exists and the
                // primary driver is not the active one; for example, on co-login with the
                // co-driver active the count is 2 and page 1 is selected, which also fires the
                // pager's page listeners.
                int iCurrentPage = mHosDutyStatusViewPager.getChildCount() > 1 && !mLoginApplication.isPrimaryDriverActive() ? SECONDARY_DRIVER_PAGE : PRIMARY_DRIVER_PAGE;
                mHosDutyStatusViewPager.setCurrentItem(iCurrentPage, true);
            }
        });
        
        return lHOSDutyStatusPagerAdapter;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Also runs on the first resume after onCreateView, so every widget built there is rebuilt
        // here.
        if (getView() != null)
        {
            init(getView());
            renderWidgets();
        }
    }

    /**
     * Refreshes the screen when configuration changes. The work is posted to the view's queue, and
     * mInitialized and the view are checked both before posting and when it runs, because the view
     * may be destroyed in between.
     */
    private final IConfigurationRefreshListener mConfigRefreshListener = new IConfigurationRefreshListener()
    {
        @Override
        public void onConfigurationRefreshNeeded()
        {
            Logger.get().d(LOG_TAG, "onConfigurationRefreshNeeded(): Refreshing dashboard widgets");

            View view = DashboardFragment.this.getView();

            if (mInitialized && view != null)
            {
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        View fragmentView = DashboardFragment.this.getView();

                        if (mInitialized && fragmentView != null)
                        {
                            //  Refresh the list of available app shortcuts
                            mDashboardApplication.refreshAppLinkList();

                            DashboardFragment.this.init(fragmentView);
                            DashboardFragment.this.renderWidgets();

                            // refresh drawer view
                            if (mDashboardActivity != null)
                            {
                                mDashboardActivity.renderDrawerItems();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Helper to control the fragment initialization
	 *
     * @param iView
     */
    private void init(View iView)
    {
        // Resets the per-build state and looks up every view that renderWidgets later
        // dereferences, so it must run before renderWidgets.
        mAddOnPageListenerCount = 0;
        mCoDriverWidget = null;
        // The host activity must be a DashboardActivity or this cast throws.
        mDashboardActivity = (DashboardActivity) getActivity();
        mLoginApplication = LoginApplication.getInstance();

        mDashboardApplication = (DashboardApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD);

        // In lock-screen mode, a tap while the co-driver page is shown, co-driver mode is on and a
        // co-driver widget exists goes to that widget's own click listener; any other tap turns
        // co-driver mode on.
        mInMotionOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mHosDutyStatusViewPager.getCurrentItem() == SECONDARY_DRIVER_PAGE && mDashboardApplication.isCoDriverUsingWhileInMotion() && mCoDriverWidget != null)
                {
                    //passthrough to the co-drivers widget on click listener.
                    mCoDriverWidget.getWidgetClickListener().onClick(v);
                }
                else
                {
                    switchToCoDriverMode(true);
                }
            }
        };

        // In lock-screen mode, swiping to page 1 turns co-driver mode on and swiping back to page
        // 0 turns it off.
        mInMotionOnPageListener = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                if (position == SECONDARY_DRIVER_PAGE)
                {
                    switchToCoDriverMode(true);
                }
                else if (position == PRIMARY_DRIVER_PAGE)
                {
                    switchToCoDriverMode(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        };

        // A new list each time, while the containers are emptied below, so repeated init calls
        // never show or paint a widget twice.
        mWidgetList = new ArrayList<IWidget>();

        mDashboardLayout = (LinearLayout) iView.findViewById(R.id.dashboard_activity_layout);
        mScrollView = (WidgetScrollView) iView.findViewById(R.id.dashboard_widget_scroll_view);

        FrameLayout lContainerDriverInfo = (FrameLayout) iView.findViewById(R.id.dashboard_widget_driver_info);
        lContainerDriverInfo.removeAllViews();
        // The pager is built before the other widgets, and its adapter is notified at the end of
        // init.
        HOSDutyStatusPagerAdapter lHOSDutyStatusPagerAdapter = setDutyStatusWidgets(iView);

        FrameLayout lContainerTime = (FrameLayout) iView.findViewById(R.id.dashboard_widget_time);
        lContainerTime.removeAllViews();

        // The container's visibility follows the same setting that decides whether a
        // DepotTimeWidget is added below.
        if (Config.getInstance().getSettingModule().isEnableDepotTimeDisplay())
        {
            lContainerTime.setVisibility(View.VISIBLE);
        }
        else
        {
            lContainerTime.setVisibility(View.GONE);
        }

        mContainerMessaging = (FrameLayout) iView.findViewById(R.id.dashboard_widget_messaging);
        mContainerMessaging.removeAllViews();
        mContainerSchedule = (FrameLayout) iView.findViewById(R.id.dashboard_widget_schedule);
        mContainerSchedule.removeAllViews();
        mContainerPending = (FrameLayout) iView.findViewById(R.id.dashboard_widget_pending);
        mContainerPending.removeAllViews();

        // Depot Time widget
        if (Config.getInstance().getSettingModule().isEnableDepotTimeDisplay())
        {
            DepotTimeWidget lDepotTimeWidget = new DepotTimeWidget(mDashboardActivity);
            lContainerTime.addView(lDepotTimeWidget);
            lDepotTimeWidget.setFocusable(false);
            lDepotTimeWidget.paint();
            mWidgetList.add(lDepotTimeWidget);
        }

        // Driver Info widget
        mDriverInfoWidget = new DriverInfoWidget(mDashboardActivity);
        // The driver info widget is added unconditionally, and mDriverInfoWidget is replaced on
        // each init so the carrier observer always updates the current instance.
        lContainerDriverInfo.addView((View) mDriverInfoWidget);
        mDriverInfoWidget.paint();
        mWidgetList.add(mDriverInfoWidget);

        //Need to skip MessagingApplication if Miles Ahead is enabled
        if (!IgnitionGlobals.isMilesAheadIntegrationEnabled())
        {
            // Messaging widget
            IMessaging lMessaging = Container.getInstance().resolve(IMessaging.class);
            // The messaging widget depends only on the messaging app; the schedule widget needs
            // Roadnet integration off and the trip app available; the pending-messages widget
            // needs all three conditions.
            if (lMessaging.isAppAvailable())
            {
                IViewWidget lViewWidget = lMessaging.getNewMessagingWidget(mDashboardActivity);
                mContainerMessaging.addView(lViewWidget.getView());
                lViewWidget.getView().setFocusable(true);
                lViewWidget.paint();
                mWidgetList.add(lViewWidget);
            }

            // Message Schedule widget
            boolean lRoadnetIsAvailable = IgnitionGlobals.isRoadnetMobileIntegrationEnabled();

            if (!lRoadnetIsAvailable && ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_TRIP))
            {
                ScheduleWidget lScheduleWidget = new ScheduleWidget(mDashboardActivity);
                mContainerSchedule.addView(lScheduleWidget);
                lScheduleWidget.setFocusable(true);
                lScheduleWidget.paint();
                mWidgetList.add(lScheduleWidget);
            }

            // Pending Messages widget
            if (lMessaging.isAppAvailable() && !lRoadnetIsAvailable && ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_TRIP))
            {
                IViewWidget lViewWidget = lMessaging.getNewPendingMessagesWidget(mDashboardActivity);
                mContainerPending.addView(lViewWidget.getView());
                lViewWidget.getView().setFocusable(true);
                lViewWidget.paint();
                mWidgetList.add(lViewWidget);
            }
        }

        // Tells the pager adapter its pages may have changed now that init has finished building.
        lHOSDutyStatusPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Changes the mode only when the primary driver's HOS module allows co-driver use while in
     * motion and a co-driver is logged in; it then re-renders, which shows or hides the messaging
     * and schedule containers, and on enable jumps to the co-driver page. The sound plays on every
     * call, even when the mode is not changed.
     */
    private void switchToCoDriverMode(boolean enabled)
    {
        Config config = Config.getInstance();
        if (config.getHosModule(mLoginApplication.getDriverSession().getDriverId()).isAllowCoDriverWhileMotion())
        {
            if (LoginApplication.getInstance().isCoLogin())
            {
                mDashboardApplication.setIsCoDriverUsingWhileInMotion(enabled);
                renderWidgets();
                if (enabled)
                {
                    mHosDutyStatusViewPager.setCurrentItem(SECONDARY_DRIVER_PAGE);
                }
            }
        }

        AppSounds.play(6, "Driver is In-motion", mDashboardActivity.getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only for portrait or landscape: rebuilds the pager's pages with a fresh adapter, while
        // the other widgets stay as they are.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||  newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (getView() != null)
            {
                setDutyStatusWidgets(getView()).notifyDataSetChanged();
            }
        }
    }

    private void repaintScreenMode()
    {
        renderWidgets();
    }

    /**
     * Display all widget needs on screen
     */
    public void renderWidgets()
    {
        // Does nothing before init or after onDestroyView. In lock-screen mode with co-driver mode
        // off, scrolling is disabled and taps on the layout, scroll view or any widget go to
        // mInMotionOnClickListener; with co-driver mode on, scrolling is enabled and the messaging
        // and schedule containers are hidden. The layout-level settings are applied once per
        // widget, and each pass gives the same result.
        if (mWidgetList != null && mInitialized)
        {
            for (IWidget lWidget : mWidgetList)
            {
                lWidget.paint();
                lWidget.setUIColorForScreenMode();
                if (mDashboardApplication.isLockScreen())
                {
                    lWidget.setWidgetOnClickListener(mInMotionOnClickListener);
                    mDashboardLayout.setOnClickListener(mInMotionOnClickListener);
                    mScrollView.setOnClickListener(mInMotionOnClickListener);
                    if (mAddOnPageListenerCount == 0)
                    {
                        mHosDutyStatusViewPager.addOnPageChangeListener(mInMotionOnPageListener);
                        ++mAddOnPageListenerCount;
                    }
                    if (mDashboardApplication.isCoDriverUsingWhileInMotion())
                    {
                        mScrollView.enableScroll();
                        mContainerMessaging.setVisibility(View.GONE);
                        mContainerSchedule.setVisibility(View.GONE);
                    }
                    else
                    {
                        mScrollView.disableScroll();
                        mContainerMessaging.setVisibility(View.VISIBLE);
                        mContainerSchedule.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    lWidget.restoreWidgetOnClickListener();
                    mDashboardLayout.setOnClickListener(null);
                    // Clearing all listeners removes the in-motion one, so only
                    // mPageChangeListener is left, and the counter is reset so the next
                    // lock-screen render adds it again.
                    mHosDutyStatusViewPager.clearOnPageChangeListeners();
                    mHosDutyStatusViewPager.addOnPageChangeListener(mPageChangeListener);
                    mAddOnPageListenerCount = 0;
                    mScrollView.setOnClickListener(null);
                    mScrollView.enableScroll();
                    mContainerMessaging.setVisibility(View.VISIBLE);
                    mContainerSchedule.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public List<IWidget> getWidgetList()
    {
        // Creates the list on demand so callers never get null; a list created here is replaced by
        // the next init.
        if (mWidgetList == null)
        {
            mWidgetList = new ArrayList<IWidget>();
        }

        return mWidgetList;
    }

    /**
     * Makes the primary driver's session active on page 0 and checks the power-down YM prompt; any
     * other page makes the co-driver's session active. It then resets the posted OZ event driver
     * only on co-login while neither login nor logout is in progress.
     */
    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The pager can select a page before init has set mLoginApplication.
            if (mLoginApplication != null) {
                if (position == PRIMARY_DRIVER_PAGE) {
                    mLoginApplication.setActiveDriverSession(
                            mLoginApplication.getDriverSession());
                    HOSApplication.getInstance().checkForPowerDownYMPrompt();
                } else {
                    mLoginApplication.setActiveDriverSession(
                            mLoginApplication.getCoDriverSession());
                }
                if (mLoginApplication.isCoLogin() && !mLoginApplication.isPerformingLoginProcess() && !mLoginApplication.isLogoutInProgress()) {
                    HOSApplication.getInstance().resetAlreadyPostedOZEventDriver();
                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Serves the given fragment list in order, held by reference; page 0 is titled with the
     * driver's name and any other page with the co-driver's name.
     */
    @SuppressWarnings("NullableProblems")
    public static class HOSDutyStatusPagerAdapter extends FragmentStatePagerAdapter
    {
        List<Fragment> mHOSDutyStatusPageWidgets;

        public HOSDutyStatusPagerAdapter(FragmentManager fragmentManager, List<Fragment> hosDutyStatusWidgets)
        {
            super(fragmentManager);
            mHOSDutyStatusPageWidgets = hosDutyStatusWidgets;
        }

        @Override
        public Fragment getItem(int i)
        {
            return mHOSDutyStatusPageWidgets.get(i);
        }

        @Override
        public int getCount()
        {
            return mHOSDutyStatusPageWidgets.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            if (position == PRIMARY_DRIVER_PAGE)
            {
                return LoginApplication.getInstance().getDriverName();
            }
            else
            {
                return LoginApplication.getInstance().getCoDriverName();
            }
        }
    }

    /**
     * Observes the carrier change enabled setting and updates the carrier widget visibility.
     */
    private void setupCarrierWidgetObserver()
    {
        // The HOS module is looked up without a driver id; when it is null, a warning is logged
        // and no observer is set.
        HOSModule hosModule = Config.getInstance().getHosModule();

        if (hosModule == null)
        {
            Logger.get().w(LOG_TAG, "setupCarrierWidgetObserver(): Cannot setup carrier widget observer: HOSModule is null");
            return;
        }

        // Null values are ignored, and so are changes that arrive before init has created the
        // driver info widget.
        hosModule.getCarrierChangeEnabledLiveData().observe(getViewLifecycleOwner(), carrierChangeEnabled -> {
            if (carrierChangeEnabled != null && mDriverInfoWidget != null)
            {
                Logger.get().i(LOG_TAG,"Carrier change enabled state changed: " + carrierChangeEnabled);
                mDriverInfoWidget.updateCarrierWidgetVisibility(carrierChangeEnabled);
            }
        });
    }
}
