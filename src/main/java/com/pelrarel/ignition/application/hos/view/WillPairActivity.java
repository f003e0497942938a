/*
 * Lets the active driver turn will-pair on or off: it shows the driver name, a clock widget for
 * the driver's current HOS ruleset, and a checkbox whose value goes into WillPairViewModel's
 * current-will-pair LiveData. Each change reaches updateClocks, which reloads the driver log
 * entries through a loader, and onLoadFinished recalculates every clock widget with the pending
 * value, so the clocks preview the choice before it is saved. Confirm either shows a notice (no
 * last HOS results, or isBigDayToCalculate is true) or asks the view model to apply the change.
 * The view model answers through onUpdateSuccess, onUpdateError and showViolationChangeList, and
 * activity results are forwarded to it.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.ui.IHosUi;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.widget.HosRulesetClockWidget;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class WillPairActivity extends BaseHOSTitleBarActivity implements IWillPairContract.View, LoaderManager.LoaderCallbacks<List<IDriverLogEntry>>
{
    private static final String LOG_TAG = WillPairActivity.class.getSimpleName();
    /**
     * Id for the single driver log loader; onLoadFinished acts only on this id.
     */
    private static final int LOG_EVENT_LOADER_ID = 1;
    private CheckBox mCheckBox;
    private LinearLayout mRulesList;

    private LoginApplication mLoginApplication;
    private IDriverLog mDriverLog;
    /**
     * Picks which driver log and driver session are used, primary or co-driver.
     */
    private boolean mIsPrimaryDriver;
    /**
     * mWillPair is the value the clocks are calculated with, and mIsChecked is the value sent on
     * confirm; both start from the saved setting.
     */
    private boolean mWillPair;
    private boolean mIsChecked;
    private WillPairViewModel willPairViewModel;

    public WillPairActivity()
    {
        // Cleared in the constructor; this activity creates WillPairViewModel itself and passes it
        // to initViewModel.
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_will_pair);
        initTitleBar(true, getString(R.string.hos_will_pair_title), null);

        // The observer is registered before init, so any value the checkbox listener later sets on
        // the LiveData leads to updateClocks while the activity is active.
        willPairViewModel = new ViewModelProvider(this).get(WillPairViewModel.class);
        initViewModel(willPairViewModel, this);

        Observer<Boolean> observer = new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean newValue)
            {
                updateClocks(newValue);
            }
        };

        willPairViewModel.getCurrentWillPair().observe(this, observer);


        init();
    }

    public void init()
    {
        mLoginApplication = LoginApplication.getInstance();
        ModHOSRules mHosRulesConfig = Config.getInstance().getHosRules();
        mRulesList = findViewById(R.id.will_pair_clock_list);

        /*
         * For these two team drivers in ELOG app, the HOS rule shall display as below
         *    - The driver name
         *      - One pair of HOS rule clocks (The same as single driver)
         */
        mIsPrimaryDriver = mLoginApplication.isPrimaryDriverActive();
        // The log comes from IDriverLogManager for the primary or the co-driver, matching
        // mIsPrimaryDriver.
        mDriverLog = Container.getInstance().resolve(IDriverLogManager.class)
                              .getDriverLog(mIsPrimaryDriver);

        // When there is no driver log, the enabled rules are looked up with an empty driver id; a
        // null result closes the screen before any view is set up.
        if (mHosRulesConfig.getEnabledRules((mDriverLog == null) ? "" : mDriverLog.getDriverId()) == null)
        {
            // this should not happen.  If we permit the user to navigate to this screen
            // there should be an ruleset, no matter what the current setting is.
            Logger.get().e(LOG_TAG, "No rules are enabled - cannot open ruleset change activity");
            finish();
            return;
        }

        // The primary driver is shown by name; otherwise the co-driver's name goes through the
        // co-driver format string.
        String codriverName = mIsPrimaryDriver ? mLoginApplication.getDriverName() :
                                getString(R.string.hos_rule_codriver_name_format, mLoginApplication.getCoDriverName());

        TextView driverNameView = (TextView)findViewById(R.id.driver_name);
        driverNameView.setText(codriverName);

        // The ruleset shown is the one last used in the driver log; if the config has no rule with
        // that id, the screen closes.
        int ruleId = mDriverLog.getLastHosRuleId();
        IHosRule rule = mHosRulesConfig.getRule(ruleId);
        if (rule == null)
        {
            Logger.get().e(LOG_TAG, "Could not find current ruleset with ID " + ruleId);
            finish();
            return;
        }

        // Only one widget is added, but onLoadFinished refreshes every HosRulesetClockWidget child
        // of the list.
        HosRulesetClockWidget rulesWidget = new HosRulesetClockWidget(this, rule, mDriverLog);
        mRulesList.addView(rulesWidget);

        mCheckBox = (CheckBox) findViewById(R.id.change_willpair_checkbox);
        // Both flags start from the saved setting, so confirming without touching the checkbox
        // sends the current value back.
        mWillPair = mIsChecked = willPairViewModel.getWillPairSetting();
        mCheckBox.setChecked(mWillPair);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // mIsChecked keeps the value for the confirm button, and setting the LiveData runs
                // the observer, which refreshes the clocks.
                mIsChecked = mCheckBox.isChecked();
                willPairViewModel.getCurrentWillPair().setValue(isChecked);
            }
        });

        Button confirmButton = (Button)findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HOSRulesResults hosRulesResults = mLoginApplication.getDriverSession(mIsPrimaryDriver).getLastHOSResults();

                // On this path only the notice is shown and processWillPairChange is not called,
                // so the setting stays as it was.
                if (hosRulesResults == null || hosRulesResults.isBigDayToCalculate())
                {
                    String willPairNotificationMessage = getString(R.string.hos_main_hos_options_extensions_will_pair_enabled);
                    startConfirmActivityCannotGoBack(true,
                                                     // title
                                                     getString(R.string.hos_work_extension_name),
                                                     // content header
                                                     null,
                                                     // show warning icon
                                                     true,
                                                     // message
                                                     willPairNotificationMessage + "\n",
                                                     // title for cancel
                                                     null,
                                                     // title for done button
                                                     null,
                                                     // requestCode
                                                     -1);
                }
                else
                {
                    willPairViewModel.processWillPairChange(mIsChecked);
                }
            }
        });

        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        //request data for new rule table
        LoaderManager.getInstance(this).initLoader(LOG_EVENT_LOADER_ID, null, this).startLoading();
    }

    @Override
    public void updateClocks(boolean willPair)
    {
        // mWillPair must be set before loading because onLoadFinished reads it; initLoader with
        // the same id returns the existing loader, so startLoading is what triggers a fresh load.
        mWillPair = willPair;
        //request data for new rule table
        LoaderManager.getInstance(this).initLoader(LOG_EVENT_LOADER_ID, null, this).startLoading();
    }

    @Override
    public void onUpdateSuccess()
    {
        finish();
    }

    @Override
    public void onUpdateError()
    {
        // On failure the screen stays open, so the user can try again or cancel.
        Toast.makeText(this, R.string.hos_will_pair_update_fail, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setDriverName(String driverName)
    {
        // not implementing for current design
    }

    @Override
    public void showViolationChangeList(int requestCode, List<ViolationChangeInfo> changeList)
    {
        // IHosUi shows the list with this activity and the view model's request code; the answer
        // returns through onActivityResult.
        Container.getInstance().resolve(IHosUi.class).showViolationChangeList(this, requestCode, changeList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is passed to the view model.
        willPairViewModel.result(requestCode, resultCode, data);
    }

    // ----------------------------------------------------------------------------------------------------
    // -- LoaderManager.LoaderCallbacks
    // ----------------------------------------------------------------------------------------------------
    @Override
    public Loader<List<IDriverLogEntry>> onCreateLoader(int id, Bundle args)
    {
        // Reuses the loader class from HOSRulesetsAndClocksActivity to read the entries of
        // mDriverLog.
        return new HOSRulesetsAndClocksActivity.DriverLogLoader(this, this.mDriverLog);
    }

    @Override
    public void onLoadFinished(Loader<List<IDriverLogEntry>> loader, List<IDriverLogEntry> data)
    {

        if (loader.getId() == LOG_EVENT_LOADER_ID)
        {
            // The driver log's day start hour, the loaded entries and the pending will-pair value
            // are passed to each clock widget.
            int timeOfDay = mDriverLog.getDayStartHour();
            Logger.get().v(LOG_TAG, "onLoadFinished areSplitOffSbPairingsAllowed" + mWillPair);
            for (int i = 0; i < mRulesList.getChildCount(); i++)
            {
                if (mRulesList.getChildAt(i) instanceof HosRulesetClockWidget)
                {
                    ((HosRulesetClockWidget)mRulesList.getChildAt(i)).refreshHosCalculation(data, timeOfDay, mWillPair);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<IDriverLogEntry>> loader)
    {
        // nothing to do here
    }
}
