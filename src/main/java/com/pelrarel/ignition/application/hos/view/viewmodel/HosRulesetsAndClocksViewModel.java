package com.pelrarel.ignition.application.hos.view.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.util.RuleUtils;
import com.pelrarel.ignition.application.hos.view.HOSRuleActivity;
import com.pelrarel.ignition.application.hos.view.IHosRulesetsAndClocksContract;
import com.pelrarel.ignition.application.hos.widget.HosRulesetClockWidget;
import com.pelrarel.ignition.application.hos.widget.HosRulesetClockWidgetFactory;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains view methods for the HOS rulesets and clocks view
 */

@SuppressWarnings("all")
public class HosRulesetsAndClocksViewModel extends BaseViewModel<IHosRulesetsAndClocksContract.View>
{
    private static final String LOG_TAG = HosRulesetsAndClocksViewModel.class.getSimpleName();
    private final LoginApplication mLoginApplication;
    private final HosRulesetClockWidgetFactory mHosRulesetClockWidgetFactory;
    private final boolean mIsPrimaryDriverActive;
    private final IDriverLog mDriverLog;
    private final ModHOSRules mHosRulesModule;
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("WorkExtensionViewModel");
    private String mDriverId;

    /**
     * Constructor
     * @param application application object
     */
    public HosRulesetsAndClocksViewModel(Application application)
    {
        super(application);
        // The handler thread is started before any IoC lookup, so it is running even if a later
        // resolve throws; it is stopped in onCleared.
        mBackgroundHandler.start();

        IPortableIoC ioc = Container.getInstance();
        Config config = ioc.resolve(Config.class, true);
        IDriverLogManager driverLogManager = ioc.resolve(IDriverLogManager.class);
        mLoginApplication = ioc.resolve(LoginApplication.class, true);
        mHosRulesetClockWidgetFactory = ioc.resolve(HosRulesetClockWidgetFactory.class);

        // The active driver is captured once at construction; switching between driver and
        // co-driver afterwards is not reflected until a new view model is created.
        mIsPrimaryDriverActive = mLoginApplication.isPrimaryDriverActive();
        mDriverLog = driverLogManager.getDriverLog(mIsPrimaryDriverActive);
        mHosRulesModule = config.getHosRules();
        // A missing driver log leaves the driver ID empty rather than null, so the enabled-rule
        // lookup still gets a string.
        mDriverId = mDriverLog == null ? "" : mDriverLog.getDriverId();
    }

    /**
     * Constructor
     * @param application application object
     * @param pubSub publishing and subscribing object
     */
    public HosRulesetsAndClocksViewModel(Application application, IPubSub pubSub)
    {
        super(application, pubSub);
        mBackgroundHandler.start();

        IPortableIoC ioc = Container.getInstance();
        Config config = ioc.resolve(Config.class, true);
        IDriverLogManager driverLogManager = ioc.resolve(IDriverLogManager.class);
        mLoginApplication = ioc.resolve(LoginApplication.class, true);
        mHosRulesetClockWidgetFactory = ioc.resolve(HosRulesetClockWidgetFactory.class);

        // Same capture as the single-argument constructor; both constructors must be kept in step
        // when fields are added.
        mIsPrimaryDriverActive = mLoginApplication.isPrimaryDriverActive();
        mDriverLog = driverLogManager.getDriverLog(mIsPrimaryDriverActive);
        mHosRulesModule = config.getHosRules();
        mDriverId = mDriverLog == null ? "" : mDriverLog.getDriverId();
    }

    /**
     * Gets the current logged in driver
     * @return a driver's name
     */
    public String getCurrentDriverName()
    {

        // The co-driver's name is wrapped in a format string so the screen shows which driver the
        // clocks belong to.
        if (mIsPrimaryDriverActive)
        {
            return mLoginApplication.getDriverName();
        }
        else
        {
            // Display differently for CoDriver
            return mApplicationContext.getString(R.string.hos_rule_codriver_name_format, mLoginApplication.getCoDriverName());
        }
    }

    /**
     * Checks if the primary driver is active
     * @return true if primary driver is active
     */
    public boolean isPrimaryDriverActive()
    {
        return mIsPrimaryDriverActive;
    }

    /**
     * Gets the list of HosRulesetClockWidget objects
     * @param context Android context
     * @return The list of HosRulesetClockWidget objects
     */
    public List<HosRulesetClockWidget> getHosRulesetClockWidgets(final Context context)
    {
        // Null here means either no enabled rules or no current rule; callers get null rather than
        // an empty list and must check for it.
        final List<IHosRule> enabledRules = getEnabledRules();
        if (enabledRules == null)
        {
            return null;
        }
        final List<HosRulesetClockWidget> hosRulesetClockWidgetList = new ArrayList<>();

        // Wrap rulesets in widget objects
        for (final IHosRule rule : enabledRules)
        {
            // Every widget shares the same driver log, so all clocks reflect one driver.
            hosRulesetClockWidgetList.add(mHosRulesetClockWidgetFactory.create(context, rule, mDriverLog));
        }

        return hosRulesetClockWidgetList;
    }

    /**
     * Calculate the HosRulesetClockWidgets asynchronously.
     * @param widgets the list of widgets whose views need calculating
     */
    public void calculateWidgetViewsAsync(List<HosRulesetClockWidget> widgets)
    {
        // Posting keeps the HOS calculation off the caller's thread; widgets are refreshed in
        // order on the single handler thread.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                calculateWidgetViews(widgets);
            }
        });
    }

    /**
     * Calculate the HosRulesetClockWidgets.
     * @param widgets The list of widgets whose views need calculating (should not be UI thread)
     */
    public void calculateWidgetViews(List<HosRulesetClockWidget> widgets)
    {
        // Reads log entries as of now with an argument of 2 and refreshes every widget with the
        // same snapshot, so all clocks agree. This assumes a driver log exists; it is not
        // null-checked here.
        final List<IDriverLogEntry> driverLogEntries =
                mDriverLog.getHosEngineCalcEntries(DTDateTime.now(), 2);
        final int dayStartHour = mDriverLog.getDayStartHour();
        final String driverId = mDriverLog.getDriverId();
        final Driver driver = mLoginApplication.getDriverById(driverId);
        // An unknown driver ID is treated as not pairing sleeper-berth periods.
        final boolean sbWillPair = (driver != null) && driver.getSBWillPair();

        for (final HosRulesetClockWidget widget : widgets)
        {
            widget.refreshHosCalculation(driverLogEntries, dayStartHour, sbWillPair);
        }
    }

    /**
     * Gets the current rule set
     * @return HosRules object containing the current rule set.
     */
    public IHosRule getCurrentRule()
    {
        // Get the current ruleset
        int hosRuleId = mDriverLog.getLastHosRuleId();
        // Returns whatever the rules module maps the last rule ID to, which may be null when the
        // ID is unknown.
        return mHosRulesModule.getRule(hosRuleId);
    }

    /**
     * Gets the current operating zone
     * @return current operating zone of the vehicle
     */
    public OperatingZone getCurrentOperatingZone()
    {
        return mDriverLog.getLastOperatingZoneByTime(DTDateTime.now());
    }

    /**
     * Called when the change ruleset button is clicked.
     * @param context current activity context
     */
    public void onChangeRulesetButtonClicked(Context context)
    {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, HOSRuleActivity.class);
        // NEW_TASK is required because the activity is started from the application context, not
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bundle.putBoolean("com.pelrarel.ignition.HOS.isPrimaryDriver", mIsPrimaryDriverActive);
        // The user may back out of this screen without picking a ruleset.
        bundle.putBoolean("com.pelrarel.ignition.HOS.CanNot_Cancel", false);
        intent.putExtras(bundle);
        mApplicationContext.startActivity(intent);
    }

    /**
     * Called when the change operating zone button is clicked.
     * @param context current activity context
     */
    public void onChangeOperatingZoneButtonClicked(Context context)
    {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, HOSRuleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bundle.putBoolean("com.pelrarel.ignition.HOS.isPrimaryDriver", mIsPrimaryDriverActive);
        bundle.putBoolean("com.pelrarel.ignition.HOS.CanNot_Cancel", false);
        // Request type for an operating zone change
        bundle.putInt("com.pelrarel.ignition.HOS.requestType", 7);
        intent.putExtras(bundle);
        mApplicationContext.startActivity(intent);
    }

    /**
     * Gets the enabled rules for the logged in driver
     * @return The list of enabled rules
     */
    private List<IHosRule> getEnabledRules()
    {
        // Filter rulesets
        final List<IHosRule> hosRules = mHosRulesModule.getEnabledRules(mDriverId);
        if (hosRules == null)
        {
            Logger.get().e(LOG_TAG, "No rules are enabled - cannot open ruleset change activity");
            return null;
        }

        // Sort the list so the current ruleset is first
        final IHosRule currentRule = getCurrentRule();
        if (currentRule == null)
        {
            Logger.get().e(LOG_TAG, "Could not find current ruleset");
            return null;
        }

        // The current rule is passed so the sort can put it first in the list.
        return RuleUtils.sortHosRules(hosRules, currentRule);
    }

    @Override
    public void onCleared()
    {
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
