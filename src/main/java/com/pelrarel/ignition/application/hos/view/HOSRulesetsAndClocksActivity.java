package com.pelrarel.ignition.application.hos.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.view.viewmodel.HosRulesetsAndClocksViewModel;
import com.pelrarel.ignition.application.hos.widget.HosRulesetClockWidget;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * The hours of service application's ruleset and clocks activity, showing all currently enabled rulesets and their
 * remaining clocks
 */
public class HOSRulesetsAndClocksActivity extends BaseHOSTitleBarActivity
        implements LoaderManager.LoaderCallbacks<List<IDriverLogEntry>>,
        IHosRulesetsAndClocksContract.View {
    // Uniquely identifies retrieving of the log entries from the manager.
    private static final int LOG_EVENT_LOADER_ID = 1;


    /**
     * Tag used for every log line written by this activity.
     */
    private static final String LOG_TAG = HOSRulesetsAndClocksActivity.class.getSimpleName();

    // The ViewModel for this Activity
    private HosRulesetsAndClocksViewModel mViewModel;

    // The layout containing the list of enabled rule menu options
    private LinearLayout mRulesList;

    // The driver log the loader retrieves its entries from
    private IDriverLog mDriverLog;

    /**
     * Default constructor.
     */
    public HOSRulesetsAndClocksActivity()
    {
        // The base activity must not build its default view model, because onCreate obtains the
        // screen's own view model and passes it to initViewModel.
        mUseDefaultViewModel  = false;
    }


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before init() runs, since init looks up its views by id and adds
        // widgets to the ruleset clock list.
        setContentView(R.layout.hos_ruleset_and_clocks);

        // ViewModelProvider returns the same view model across configuration changes, so the
        // widget list and current rule persist for as long as this activity's scope lives.
        mViewModel = new ViewModelProvider(this).get(HosRulesetsAndClocksViewModel.class);
        initViewModel(mViewModel,this);

        // initialize the title bar
        initTitleBar(true, getString(R.string.hos_ruleset_and_clocks_title), null);

        // init() may call finish(), so nothing after this call may assume the screen was
        // populated.
        init();
    }

    /**
     * Initializes and display HOS stuff
     **/
    private void init()
    {
        // A null list means the enabled rules could not be read; the screen cannot be shown
        // without them, so the activity closes.
        List<HosRulesetClockWidget> hosRulesetClockWidgets = mViewModel.getHosRulesetClockWidgets(this);
        if (hosRulesetClockWidgets == null) {
            Logger.get().e(LOG_TAG, "init(): Unable to display enabled rules");
            finish();
            return;
        }

        // The rule name, flags and button states all come from the current rule, so a null rule
        // also closes the activity.
        IHosRule currentRule = mViewModel.getCurrentRule();
        if (currentRule == null) {
            Logger.get().e(LOG_TAG, "init(): Current rule is null!");
            finish();
            return;
        }

        // This is the zone reported by the view model, used only for the change zone button check;
        // the zone shown on screen is derived from the rule below.
        OperatingZone currentOperatingZone = mViewModel.getCurrentOperatingZone();

        // Initialize the driver name
        ((TextView) findViewById(R.id.driver_name)).setText(mViewModel.getCurrentDriverName());

        // Add each enabled ruleset menu widget to the ruleset clock list
        LinearLayout rulesetClockList = (LinearLayout) findViewById(R.id.ruleset_clock_list);
        for (HosRulesetClockWidget widget : hosRulesetClockWidgets) {
            rulesetClockList.addView(widget);
        }

        // Set the name of the current HOS ruleset
        TextView ruleNameText = (TextView) findViewById(R.id.hos_rule_name);
        ruleNameText.setText(currentRule.getRuleName());

        // Set the current HOS ruleset country flag image
        ImageView ruleCountryFlagImage = (ImageView) findViewById(R.id.hos_rule_country_flag_image);
        if (currentRule.isCanadianRule()) {
            ruleCountryFlagImage.setImageResource(R.drawable.ic_canada_flag);
        } else {
            ruleCountryFlagImage.setImageResource(R.drawable.ic_usa_flag);
        }

        // Set the current HOS operating zone country flag imageView
        ImageView operatingZoneFlagImage = (ImageView) findViewById(R.id.hos_operating_zone_country_flag_image);
        // The operating zone shown on screen, derived from the current rule
        OperatingZone ruleOperatingZone;
        // The displayed zone follows the rule: rule ids 5 and 6 map to Canada South, any other
        // Canadian rule to Canada North, and every non Canadian rule to USA.
        if (currentRule.isCanadianRule()) {
            // Determine which Canada operating zone is the current one
            if (currentRule.getRuleId() == 5 ||
                    currentRule.getRuleId() == 6) {
                // HOS rules for South Canada
                ruleOperatingZone = OperatingZone.CANADA_SOUTH;
            } else {
                // HOS rules for North Canada
                ruleOperatingZone = OperatingZone.CANADA_NORTH;
            }
            operatingZoneFlagImage.setImageResource(R.drawable.ic_canada_flag);
        } else {
            ruleOperatingZone = OperatingZone.USA;
            operatingZoneFlagImage.setImageResource(R.drawable.ic_usa_flag);
        }

        // Set the name of the current HOS operating zone
        TextView operatingZoneNameText = (TextView) findViewById(R.id.hos_operating_zone_name);
        operatingZoneNameText.setText(ruleOperatingZone.getDisplayName());

        // Set up 'Change Ruleset' button
        Button changeRulesetButton = (Button) findViewById(R.id.change_ruleset_button);
        changeRulesetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewModel.onChangeRulesetButtonClicked(HOSRulesetsAndClocksActivity.this);
            }
        });
        // Hide 'Change Ruleset' button for hos state rules
        changeRulesetButton.setVisibility(currentRule.isStateRule() ? View.INVISIBLE : View.VISIBLE);

        // 'Change Operating Zone' button should be disabled in primary driver mode when zone has only default rule
        Button changeOperatingZoneButton = (Button) findViewById(R.id.change_operating_zone_button);
        // Obtained from mDriverLogManager here, not from the mDriverLog field that the loader
        // uses.
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // The captured flags are computed once here, so the click handler uses the values from
        // when the screen was built, not values at click time.
        final boolean isOnlyUSADefaultRuleEnabled = HOSApplication.getInstance().isTheOnlyOperatingZoneWithDefaultRule(OperatingZone.USA, driverLog);
        final boolean isCurrentlyInNonUSAZone = currentOperatingZone != OperatingZone.USA;
        changeOperatingZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This repeats the disabled state condition, so a click is ignored in primary
                // driver mode when USA has only its default rule and the driver is already in USA.
                if (!(mViewModel.isPrimaryDriverActive() && isOnlyUSADefaultRuleEnabled && !isCurrentlyInNonUSAZone)) {
                    mViewModel.onChangeOperatingZoneButtonClicked(HOSRulesetsAndClocksActivity.this);
                }
                else {
                    Logger.get().e(LOG_TAG,"init(): There is no other OZ enabled to change");
                }
            }
        });

        // Hide 'Change Operating Zone' button when no vehicle is associated
        if (VehicleApplication.getInstance().isVehicleAssociated()) {
            changeOperatingZoneButton.setVisibility(View.VISIBLE);

            // if in primary driver mode and only one OZ is enabled and currently in Country USA, then disable change oz button
            if(mViewModel.isPrimaryDriverActive() && isOnlyUSADefaultRuleEnabled && !isCurrentlyInNonUSAZone){
                // A 0.38 alpha dims the button so its disabled state is visible; setEnabled alone
                // would leave it looking active.
                changeOperatingZoneButton.setAlpha(0.38F);
                changeOperatingZoneButton.setEnabled(false);
            }
        }
        else {
            // INVISIBLE keeps the button's layout space, so the rest of the screen does not shift
            // when no vehicle is associated.
            changeOperatingZoneButton.setVisibility(View.INVISIBLE);
        }

        Logger.get().d(LOG_TAG, "init(): New OZ:" + ruleOperatingZone.getDisplayName() + " New Rule: " + currentRule.getRuleName());

        // Calculate the widget views in the background
        mViewModel.calculateWidgetViewsAsync(hosRulesetClockWidgets);
    }

    /**
     * Method called from the system when the loader is created
     * @param id - unique id of loader created
     * @param args - arguments used by the loader
     * @return loader - loader created
     */
    @Override
    public Loader<List<IDriverLogEntry>> onCreateLoader(int id, Bundle args) {
        // The loader keeps the mDriverLog reference it gets here, so that field must be set before
        // the loader is started.
        return new DriverLogLoader(this, mDriverLog);
    }

    /**
     * Method called from the system after the loader's data is loaded
     * @param loader -  loader that finished loading
     * @param data - data returned from loader.  Should be driver log entries
     */
    @Override
    public void onLoadFinished(Loader<List<IDriverLogEntry>> loader, List<IDriverLogEntry> data) {
        // Depending on what loader is finished update UI
        switch (loader.getId()) {
            case LOG_EVENT_LOADER_ID:
                // Both the day start hour and the split berth flag come from the same log, so
                // every widget is refreshed with consistent inputs.
                int dayStartHour = mDriverLog.getDayStartHour();
                String driverId = mDriverLog.getDriverId();
                Driver activeDriver = LoginApplication.getInstance().getDriverById(driverId);
                // A driver that cannot be found by id is treated as not pairing split berth.
                boolean sbWillPairForDriver = activeDriver != null && activeDriver.getSBWillPair();

                // Go through each ruleset and clock widget and fill in the remaining time based on
                // this data
                for (int i = 0; i < mRulesList.getChildCount(); i++) {
                    // Only widget children are refreshed, so other views in the list are skipped
                    // without failing the cast.
                    if (mRulesList.getChildAt(i) instanceof HosRulesetClockWidget) {
                        HosRulesetClockWidget clockWidget = (HosRulesetClockWidget) mRulesList.getChildAt(i);
                        clockWidget.refreshHosCalculation(data, dayStartHour, sbWillPairForDriver);
                    }
                }
                break;
        }
    }
    /**
     * Method called from the system when the loader has its data reset to null.
     * Currently not used
     * @param loader - loader whose data is reset
     */
    @Override
    public void onLoaderReset(Loader<List<IDriverLogEntry>> loader) {
        // Do nothing for now
    }

    /**
     * Loader responsible for loading the HOS logs and data required for display the remaining clocks
     * for the HOS rules and ruleset changing data. The entries are retrieved on a background thread.
     *
     * Also note that just because this derives data from a background thread does not mean that any changes in the
     * log entries will be automatically loaded, a new loader must be created.
     */
    public static class DriverLogLoader extends AsyncTaskLoader<List<IDriverLogEntry>> {

        // The driver log to retrieve the HOS data engine data from
        private IDriverLog mDriverLog;

        // The log events from the log
        private List<IDriverLogEntry> mResult;

        /**
         * Constructor
         * @param context - application context used to communication with the android system
         * @param driverLog - driver log to retrieve the HOS data engine data from
         */
        DriverLogLoader(Context context, IDriverLog driverLog) {
            super(context);
            mDriverLog = driverLog;
        }

        /**
         * Method called whenever forceload is called to get the currently derived data
         * @return - @link List<IDriverLogEntry> driver log entries used for the last
         * hos data engine calculation
         */
        @Override
        // Retrieve the driver log events from the driver log that was passed in
        public List<IDriverLogEntry> loadInBackground() {
            // The entries are read for the current time with argument 2 as passed to
            // getHosEngineCalcEntries; each load reads the log again.
            return mDriverLog.getHosEngineCalcEntries(DTDateTime.now(), 2);
        }

        /**
         * Method called whenever a calculation is done to pass that calculated result to the UI
         * @param data - the driver log entries used for the last hos data engine calculation.
         */
        @Override
        public void deliverResult(List<IDriverLogEntry> data) {
            // Store the results to be used later by onStartLoading
            mResult = data;

            // If the loader is started, immediately deliver the results.  Otherwise we'll deliver
            // the results when the loader is started
            if (isStarted()) {
                // Results that arrive while the loader is stopped stay cached in mResult and are
                // delivered by onStartLoading.
                super.deliverResult(mResult);
            }
        }

        /**
         * Method called whenever we need to restart the loader
         */
        @Override
        protected void onStartLoading() {
            // If we already have results, deliver them immediately
            if (mResult != null) {
                // Cached results are delivered again without a new background load, so log changes
                // appear only after a reset or a new loader.
                deliverResult(mResult);
            } else {
                // If results are currently not available, force a load
                forceLoad();
            }
        }

        /**
         * Method called when the loader is reset, this will clear the results that were stored
         * and will stop the loader from loading data.
         */
        @Override
        protected void onReset() {
            super.onReset();
            // Clearing the cache makes the next start call forceLoad instead of delivering stale
            // entries.
            mResult = null;
            // Stop the loader.  A new one will be created if needed
            onStopLoading();
        }
    }
}
