/*
 * Shows a single-choice list that lets the primary driver or co-driver switch either their
 * hours-of-service rule or their operating zone, with unavailable options greyed out and given a
 * reason. init reads the intent extras, loads the current rule from the driver log, and fills
 * mOptionsList through loadRuleData or loadOperatingZoneData, whose check methods mark blocked
 * options; setRuleData then binds the list. Pressing OK sends the checked item either to a zone
 * confirmation screen or, for a rule, through a violation simulation (detectViolation) and a
 * confirmation step. onActivityResult applies the rule change through
 * HOSApplication.processRuleChange and may then run the ELD-disconnected prompt checker, which
 * calls back onShowPrompt or onDoNotShowPrompt. Fields such as mDriverLog, mIHosRule,
 * mHosRulesResults and mNewRuleId carry state between these steps and across the child activities.
 */
package com.pelrarel.ignition.application.hos.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.OperatingZoneChangeRecord;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.HOSViolations;
import com.pelrarel.ignition.application.hos.util.RuleUtils;
import com.pelrarel.ignition.application.hos.worker.RadiusChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.RuleSetDetailConfirmationActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerRepository;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PromptListener so that the ELD-disconnected checker built in init can call back here
 * after a rule change, either to warn the driver or to send them to the dashboard.
 */
public class HOSRuleActivity
        extends BaseHOSTitleBarActivity
        implements EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase.PromptListener {

    private static final String LOG_TAG = HOSRuleActivity.class.getSimpleName();

    /**
     * Request codes for child activities; onActivityResult switches on them, so every value must
     * stay distinct.
     */
    private static final int REQUEST_CODE_DETECT_VIOLATION = 1;
    private static final int REQUEST_CODE_DETECT_OILFIELD = 2;
    private static final int REQUEST_CODE_CHANGE_RULE_CONFIRMATION = 3;
    private final static int REQUEST_CODE_CHANGE_CYCLE_CONFIRMATION = 4;
    private final static int REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE = 5;
    private final static int REQUEST_CODE_RULE_SET_DETAIL_CONFIRMATION = 6;
    /**
     * This value is also compared with mRequestType, which comes from the KEY_REQUEST_TYPE extra.
     * When they match, the screen runs in operating-zone mode. Any other value, including the
     * default 0, gives rule-change mode.
     */
    public final static int REQUEST_CODE_OPERATIONAL_ZONE_CHANGE = 7;
    /**
     * Intent extra keys read in init. If the extras bundle exists but a key is missing, the
     * defaults are primary driver true, request type 0, cannot-cancel true and all-rules false. If
     * there is no bundle at all, the fields keep the Java defaults, which are false, 0, false and
     * false.
     */
    public static final String KEY_IS_PRIMARY_DRIVER = "com.pelrarel.ignition.HOS.isPrimaryDriver";
    public static final String KEY_REQUEST_TYPE = "com.pelrarel.ignition.HOS.requestType";
    public static final String KEY_CANNOT_CANCEL = "com.pelrarel.ignition.HOS.CanNot_Cancel";
    public static final String KEY_ALL_RULES = "com.pelrarel.ignition.HOS.AllRules";
    public static final String KEY_COMMENT_ID = "com.pelrarel.ignition.HOS.commentId";

    /**
     * Backs the ListView one-to-one by position, so acceptSelected and the click listener index it
     * with the list position directly. Each load method replaces it; item ids are rule ids in rule
     * mode and OperatingZone values in zone mode.
     */
    private List<OptionListItem> mOptionsList;
    private TextView mCurrRuleTv;
    private TextView mCurrentTitle;

    private ListView mOptionsListView;
    private Button mOkBtn;
    private Button mCancelBtn;
    private TextView mListTitleTV;
    private Button mNoRuleOkBtn;
    private HOSApplication mHosApplication;
    private HOSRulesResults mHosRulesResults;
    private IDriverLogEntryFactory mDriverLogEntryFactory;

    private boolean mIsPrimaryDriver;
    private IHosRule mIHosRule;
    /**
     * Canadian cycle number of the current rule. It is set by loadRuleData before the rule loop
     * calls checkRule, and isDifferentCycle falls back to it.
     */
    private int mCurrentCycle;
    private int mRequestType;
    private boolean mCannotCancel;
    /**
     * In zone mode this flag enables OK for any zone, including the current one. It also makes
     * setNewOperatingZone report INVALID_OPERATING_ZONE as the previous zone, and it skips the
     * disconnected-vehicle blocking.
     */
    private boolean mAllRules;

    public final int DFT_CYCN_CAN = 1;
    /**
     * Rule chosen by the driver. It must survive while the confirmation activities are open,
     * because detectViolation and doRuleChange read it only after they return.
     */
    private int mNewRuleId;
    /**
     * Position of the last available item the driver tapped. It is used to put the check back when
     * an unavailable item is tapped.
     */
    private int mCheckedPosition;
    private IDriverLog mDriverLog;
    /**
     * Hour at which a log day starts, or 0 when there is no driver log. canEnableStateRule uses it
     * to align the timeout deadline, and HOSCalc uses it for day boundaries.
     */
    private int mDayStartHour;

    private EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase mEldDisconnectedPromptCheckerAfterOperatingZoneChange;

    /**
     * Zone treated as current by loadOperatingZoneData. It decides which option is pre-checked and
     * which disconnected checks apply.
     */
    private OperatingZone mCurrentOperatingZone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before init, because init looks up every view by id. The entry
        // factory must be resolved before OK can be pressed, because detectViolation uses it.
        super.onCreate(savedInstanceState);
        mHosApplication = HOSApplication.getInstance();
        setContentView(R.layout.hos_rule);
        mDriverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);

        initTitleBar(true, getString(R.string.hos_list_option_change_rules), null);

        init();
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Read only when extras exist; see the key constants for what happens when they are
            // absent.
            mIsPrimaryDriver = bundle.getBoolean(KEY_IS_PRIMARY_DRIVER, true);
            mRequestType = bundle.getInt(KEY_REQUEST_TYPE, 0);
            mCannotCancel = bundle.getBoolean(KEY_CANNOT_CANCEL, true);
            mAllRules = bundle.getBoolean(KEY_ALL_RULES, false);
        }

        // get current rule
        mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        // When there is no driver log, -1 is passed to getRule as the rule id.
        int dayRuleID = -1;
        if (mDriverLog != null) {
            dayRuleID = mDriverLog.getLastHosRuleId();
        }
        ModHOSRules hosRules = Config.getInstance().getHosRules();
        mIHosRule = hosRules.getRule(dayRuleID);

        // The repository is built from the no-argument driver log and the active driver session,
        // not from the log and session chosen by mIsPrimaryDriver.
        mEldDisconnectedPromptCheckerAfterOperatingZoneChange = new EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase(
                this,
                new EldDisconnectedPromptCheckerRepository(
                        VehicleApplication.getInstance(),
                        mDriverLogManager.getDriverLog(),
                        LoginApplication.getInstance().getActiveDriverSession(),
                        VehicleApplication.getLinkedObc()
                ));

        // A missing log gives day start hour 0, the same fallback used for the rule id above.
        mDayStartHour = mDriverLog != null ? mDriverLog.getDayStartHour() : 0;

        //Get hos rules results
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);
        // Last computed HOS results for this driver. The state-rule, exemption and oilfield checks
        // read them, and detectViolation later overwrites them with simulated results.
        mHosRulesResults = driverSession.getLastHOSResults();
        TextView hosDriverNameTV = (TextView)findViewById(R.id.hos_driver_name);

        // The co-driver's name is shown through a format string so the screen makes clear whose
        // rules are being changed.
        if(mIsPrimaryDriver){
            hosDriverNameTV.setText(driverSession.getDriverName());
        }else{
            hosDriverNameTV.setText(getString(R.string.hos_rule_codriver_name_format, driverSession.getDriverName()));
        }

        mCurrentTitle = (TextView) findViewById(R.id.hos_rule_current_rule_title);
        mCurrRuleTv = (TextView) findViewById(R.id.hos_rule_current_rule_text);
        mListTitleTV = (TextView) findViewById(R.id.hos_rule_list_title_text);

        mOkBtn = (Button) findViewById(R.id.btn_ok);
        // OK acts on whatever item is checked; with nothing checked, acceptSelected returns to the
        // HOS options screen instead.
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptSelected();
            }
        });
        mCancelBtn = (Button) findViewById(R.id.btn_cancel);
        // Cancel finishes without a result. loadRuleData and loadOperatingZoneData hide this
        // button when mCannotCancel is set.
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Shown only by loadRuleData when exactly one rule is enabled, because there is then
        // nothing to change.
        mNoRuleOkBtn = (Button) findViewById(R.id.no_rule_btn_ok);
        mNoRuleOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToDashBoard();
            }
        });

        mOptionsListView = (ListView) findViewById(R.id.shell_options_list);
        // Zone mode replaces the titles and list content. Both modes then go through setRuleData,
        // which must run after loading because it binds mOptionsList.
        if(mRequestType == REQUEST_CODE_OPERATIONAL_ZONE_CHANGE){
            mCurrentTitle.setText(R.string.hos_change_operating_zone);
            mListTitleTV.setText(R.string.hos_change_select_operating_zone);
            loadOperatingZoneData(driverSession.getDriverId());

            // When cancelling is not allowed, the home and help buttons are removed; onBackPressed
            // also refuses to leave zone mode.
            if( mCannotCancel){
                hideHomeAndHelpButton();
            }
        }else{
            loadRuleData(driverSession.getDriverId());
        }
        setRuleData();

        // If an oilfield waiting period is active while on a break, the driver is warned first. OK
        // ends the waiting period in onActivityResult, and cancel closes this screen.
        if(checkOilfieldExemption(mIsPrimaryDriver)) {
            startConfirmActivityAlignLeft(false, getString(R.string.hos_list_option_change_rules),
                    false, getString(R.string.notification_hos_change_rule_oilfiled_content), getString(R.string.btn_ok),
                    getString(R.string.btn_cancel), true, REQUEST_CODE_DETECT_OILFIELD);
        }
    }

    /**
     * getCheckedItemPosition returns INVALID_POSITION when no row is checked. That happens when no
     * item was flagged checked and the driver tapped nothing available.
     */
    private void acceptSelected(){
        int pos = mOptionsListView.getCheckedItemPosition();
        if ( pos != ListView.INVALID_POSITION)  {
            if(mRequestType == REQUEST_CODE_OPERATIONAL_ZONE_CHANGE) {
                setNewOperatingZone(mOptionsList.get(pos).getItemId());
            }else {
                startNewRule(mOptionsList.get(pos).getItemId());
            }
        } else {
            backToHOSOptionsActivity();
        }
    }
    /**
     * Builds a change record of the selected zone and the previous zone, then hands it to the
     * confirmation screen. Whatever that screen returns, onActivityResult goes back to the
     * dashboard.
     */
    private void setNewOperatingZone(int operatingZoneID){
        OperatingZone currentOZ = OperatingZone.INVALID_OPERATING_ZONE;
        
        // In all-rules mode no previous zone is looked up, so the record carries
        // INVALID_OPERATING_ZONE as the previous zone.
        if( !mAllRules)
        {
          currentOZ= mDriverLog.getLastOperatingZoneByTime(DTDateTime.now());
        }
        OperatingZone selectedOZ= OperatingZone.getZone(operatingZoneID);
        OperatingZoneChangeRecord operatingZoneChangeRecord = new OperatingZoneChangeRecord(selectedOZ, currentOZ, null);
        Intent intent = RuleSetDetailConfirmationActivity.getOperatingZoneChangeActivityIntent(
                getApplicationContext(), operatingZoneChangeRecord, DTDateTime.now().getTime(),
                true, mIsPrimaryDriver, mAllRules);
        startActivityForResult(intent, REQUEST_CODE_RULE_SET_DETAIL_CONFIRMATION);
    }

    /**
     * The id is stored in a field because detectViolation and doRuleChange read it later, after
     * child activities return.
     */
    private void startNewRule(int ruleID){
        mNewRuleId = ruleID;
        postProcessHosRulesScr();
    }

    /**
     * A negative id does nothing. A possible violation leads to a yes/no prompt under
     * REQUEST_CODE_DETECT_VIOLATION; otherwise the cycle-change confirmation screen opens. Any
     * exception is only logged, so on failure the screen simply stays as it is.
     */
    private void postProcessHosRulesScr() {
        try {
            if (mNewRuleId >= 0) {
                if (detectViolation()) {
                    startConfirmActivityCannotGoBack(false, getString(R.string.hos_list_option_change_rules),
                            null, false, getString(R.string.notification_hos_change_rule_violation_content),
                            getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CODE_DETECT_VIOLATION);
                } else {
                    // The result comes back under REQUEST_CODE_CHANGE_CYCLE_CONFIRMATION, where
                    // RESULT_OK applies the rule change.
                    Intent operatingZoneChangeIntent = RuleSetDetailConfirmationActivity.
                            getCycleChangeActivityIntent(getApplicationContext(),
                                    mNewRuleId, DTDateTime.now().getTime(), mIsPrimaryDriver);
                    startActivityForResult(operatingZoneChangeIntent, REQUEST_CODE_CHANGE_CYCLE_CONFIRMATION);
                }
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "postProcessHosRulesScr(): Exception", e);
        }

    }

    private void setRuleData() {

        // OptionListAdapter renders each OptionListItem in a radio-style row. CHOICE_MODE_SINGLE
        // lets the ListView track the checked position that acceptSelected reads.
        OptionListAdapter aAdapter = new OptionListAdapter(this, R.layout.common_radio_list_item,
                android.R.id.text1, mOptionsList);
        mOptionsListView.setAdapter(aAdapter);
        mOptionsListView.setItemsCanFocus(false);
        mOptionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // only one option can be selected at a time
        mOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
                // The position indexes mOptionsList directly, because the adapter was built on
                // that same list.
                OptionListItem listItem = mOptionsList.get(position);
                if (!listItem.isAvailable()) {
                    // Tapping an unavailable item shows its stored reason, then undoes the
                    // selection. The single-choice state returns to the last accepted position, so
                    // OK still acts on that item.
                    startConfirmActivityCannotGoBack(true, listItem.getNotAvailableReasonTitle(), null,
                            true, listItem.getNotAvailableReasonMessage(), null,null, -1);
                    // 'cancel' the selection
                    ((CheckedTextView)view).setChecked(false);
                    mOptionsListView.setItemChecked(mCheckedPosition, true);

                } else {
                    // Only available items update mCheckedPosition, so the restore above always
                    // goes back to an available or pre-checked row.
                    mCheckedPosition = position;
                    if(mRequestType ==  REQUEST_CODE_OPERATIONAL_ZONE_CHANGE){
                        if(mAllRules){
                            mOkBtn.setEnabled(true);
                            Logger.get().d(LOG_TAG, "setRuleData() allrules");
                        }else {
                            Logger.get().d(LOG_TAG, "setRuleData() else");
                            // OK is enabled only when the tapped zone differs from the log's
                            // current zone. For example, tapping USA while the log says USA
                            // disables OK.
                            mOkBtn.setEnabled(listItem.getItemId() != mDriverLog.getLastOperatingZoneByTime(DTDateTime.now()).getValue());
                        }
                    }else {
                        // The comparison uses the log's last rule id, not mIHosRule, which in the
                        // single-rule case may hold the default rule instead.
                        mOkBtn.setEnabled(listItem.getItemId() != mDriverLog.getLastHosRuleId()); // ok is enabled only if selected rule different from current
                    }

                }
            }
        });
        setDefaultChecked(); // updates based on currently selected rule
    }

    /**
     * OK starts disabled unless in all-rules mode, so the driver must tap a different item before
     * accepting. The first item flagged checked is checked in the ListView, and its label replaces
     * the current-rule text set by the load methods. If no item is flagged, nothing is checked and
     * the text is left as loaded.
     */
    private void setDefaultChecked() {
        mOkBtn.setEnabled(mAllRules);
        for (int i = 0; i < mOptionsList.size(); ++i) {
            OptionListItem item = mOptionsList.get(i);
            if (item != null && item.isChecked()) {
                mOptionsListView.setItemChecked(i, true);
                mCheckedPosition = i;
                mCurrRuleTv.setText(item.getLabel());
                break;
            }
        }
    }


    /**
     * Builds at most three zone options: USA, CANADA_SOUTH and CANADA_NORTH. Which ones appear
     * depends on whether any enabled rule for the driver is Canadian and whether any is a USA
     * rule.
     */
    private void loadOperatingZoneData(String driverId) {
        mOptionsList = new ArrayList<>();
        ModHOSRules hosRules = Config.getInstance().getHosRules();

        OperatingZone lastOperatingZoneByTime = mDriverLog.getLastOperatingZoneByTime(DTDateTime.now());

        int dayRuleID = mDriverLog.getLastHosRuleId();
        IHosRule dayHosRule = hosRules.getRule(dayRuleID);
        Logger.get().d(LOG_TAG, "loadOperatingZoneData(): dayRuleID: " + dayRuleID +
                ", dayHosRule: " + dayHosRule + ", lastOperatingZone: " + lastOperatingZoneByTime);

        // The current zone comes from the log when it has one. Otherwise it is derived from the
        // day's rule: a Canadian rule gives CANADA_SOUTH or CANADA_NORTH by
        // isCanadianFederalSouth, any other rule gives USA, and no rule gives
        // INVALID_OPERATING_ZONE.
        if(lastOperatingZoneByTime != OperatingZone.INVALID_OPERATING_ZONE) {
            mCurrentOperatingZone = lastOperatingZoneByTime;
        } else if(dayHosRule != null) {
            if(dayHosRule.isCanadianRule()) {
                mCurrentOperatingZone = dayHosRule.isCanadianFederalSouth() ? OperatingZone.CANADA_SOUTH : OperatingZone.CANADA_NORTH;
            } else {
                mCurrentOperatingZone = OperatingZone.USA;
            }
        } else {
            mCurrentOperatingZone = OperatingZone.INVALID_OPERATING_ZONE;
        }

        /* Only enable either USA or Canada option, that is available now in a rules list,
           do not create duplicate entries if there are more than one enabled USA or Canada rules.
         */

        boolean skipDisconnectedChecks = (mAllRules && mRequestType ==  REQUEST_CODE_OPERATIONAL_ZONE_CHANGE)
                || lastOperatingZoneByTime == OperatingZone.INVALID_OPERATING_ZONE;

        // skipDisconnectedChecks is true in all-rules zone mode, or when the log has no zone yet;
        // then no option is blocked for lack of a vehicle connection. The two flags below make
        // each zone group appear only once, and the loop stops early once both groups exist.
        boolean isCanadianRuleAdded = false;
        boolean isUsToCanadianAllowedEntryInListCreated = false;

        // List order follows the enabled rules. For example, [US federal, Canadian south] gives
        // USA, CANADA_SOUTH, CANADA_NORTH, while a Canadian rule first puts the Canada pair on
        // top.
        for (IHosRule enabledRule : hosRules.getEnabledRules(driverId)) {
            Logger.get().d(LOG_TAG, "loadOperatingZoneData(): enabledRule" + enabledRule);
            if (isUsToCanadianAllowedEntryInListCreated && isCanadianRuleAdded) {
                break;
            }

            if (enabledRule.isCanadianRule() && !isCanadianRuleAdded) {
                OptionListItem canadianOptionSouthItem = new OptionListItem(OperatingZone.CANADA_SOUTH.getValue(),
                        OperatingZone.CANADA_SOUTH.getDisplayName(), mCurrentOperatingZone == OperatingZone.CANADA_SOUTH);

                OptionListItem canadianOptionNorthItem = new OptionListItem(OperatingZone.CANADA_NORTH.getValue(),
                        OperatingZone.CANADA_NORTH.getDisplayName(), mCurrentOperatingZone == OperatingZone.CANADA_NORTH);

                // Moving from USA into either Canadian zone is blocked while disconnected from the
                // vehicle, unless the checks are skipped.
                if (mCurrentOperatingZone == OperatingZone.USA && !skipDisconnectedChecks && !mHosApplication.isConnectedToVehicle()) {
                    String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                    String notAvailableRm = getString(R.string.disconnected_zone_change_disable_reason);

                    canadianOptionSouthItem.setNotAvailable(notAvailableRi, notAvailableRm);
                    canadianOptionNorthItem.setNotAvailable(notAvailableRi, notAvailableRm);
                }

                mOptionsList.add(canadianOptionSouthItem);
                mOptionsList.add(canadianOptionNorthItem);
                isCanadianRuleAdded = true;
            }

            if (enabledRule.isUsaRule() && !isUsToCanadianAllowedEntryInListCreated) {
                OptionListItem usaOptionItem = new OptionListItem(OperatingZone.USA.getValue(),
                        OperatingZone.USA.getDisplayName(), mCurrentOperatingZone == OperatingZone.USA);

                mOptionsList.add(usaOptionItem);

                // The reverse move, from a Canadian zone back to USA, is blocked the same way;
                // here the log's last-zone flag decides, not mCurrentOperatingZone.
                if (mDriverLog.isLastOperatingZoneCanadian() && !skipDisconnectedChecks && !mHosApplication.isConnectedToVehicle()) {
                    String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                    String notAvailableRm = getString(R.string.disconnected_zone_change_disable_reason);

                    usaOptionItem.setNotAvailable(notAvailableRi, notAvailableRm);
                }

                isUsToCanadianAllowedEntryInListCreated = true;
            }
        }

        //Show the name of the current operating zone
        String currentZoneName = "";
        // Finds the entry whose id equals the current zone's ordinal. A zone with ordinal 0, or no
        // matching entry, leaves the current-zone text empty.
        for(int i = 0; i < mOptionsList.size(); i++){
            if(mOptionsList.get(i).getItemId() == mCurrentOperatingZone.ordinal()){
                currentZoneName = (mCurrentOperatingZone.ordinal() > 0) ? mOptionsList.get(i).getLabel() : "";
            }
        }
        mCurrRuleTv.setText(currentZoneName);
        // Zone mode always shows OK and hides the single-rule OK button; cancel is shown only when
        // cancelling is allowed.
        mOkBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(mCannotCancel?View.GONE:View.VISIBLE);
        mNoRuleOkBtn.setVisibility(View.GONE);
    }

    /**
     * Fills mOptionsList with the driver's enabled rules. Each rule gets a per-type availability
     * check, and the button set depends on how many rules are enabled.
     */
    private void loadRuleData(String driverId) {
        mOptionsList = new ArrayList<>();

        int dayRuleID = mDriverLog.getLastHosRuleId();
        ModHOSRules hosRules = Config.getInstance().getHosRules();
        mIHosRule = hosRules.getRule(dayRuleID);

        List<IHosRule> enabledRules = hosRules.getEnabledRules(driverId);
        final int ruleNum = enabledRules.size();
        switch( ruleNum ) {
            // only one enabled rule, no rule change or cycle change
            case 1:
                // With exactly one enabled rule there is nothing to choose. Only the no-rule OK
                // button is shown, and it returns to the dashboard.
                mOkBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mNoRuleOkBtn.setVisibility(View.VISIBLE);

                // get current rule
                if(mIHosRule != null) {
                    mCurrRuleTv.setText( mIHosRule.getRuleAbbreviation());
                }

                // mIHosRule is replaced by the default rule for now, and the list is hidden with a
                // no-rules message. If the lookup throws, the error is only logged and the list
                // stays visible but empty.
                try {
                    // Fall back to the default HOS rule
                    dayRuleID = HOSApplication.getDefaultHOSRule(mDriverLog, DTDateTime.now());
                    mIHosRule = Config.getInstance().getHosRules().getRule(dayRuleID);
                    mListTitleTV.setText(getString(R.string.notification_hos_change_rule_no_rules_msg));
                    mOptionsListView.setVisibility(View.GONE);
                } catch(Exception e) {
                    Logger.get().e(LOG_TAG, "loadRuleData(): Exception", e);
                }
                break;
            // Runs for zero rules as well as two or more. With zero rules the else branch below
            // shows the no-rules message and hides the list.
            default: //List Local rules
                // update rule and cycle selection
                mOkBtn.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(mCannotCancel?View.GONE:View.VISIBLE);
                mNoRuleOkBtn.setVisibility(View.GONE);
                mCurrRuleTv.setText(mIHosRule.getRuleAbbreviation());

                IHosRule currentHosRule = null;
                if (ruleNum > 1) {
                    // Items whose id equals the current rule id are flagged checked, which is what
                    // setDefaultChecked later selects.
                    int currentRuleID = mIHosRule.getRuleId();

                    mCurrentCycle = mIHosRule.getCanadianCycleNo();

                    // The rule from the last HOS results may be null. It is used for sorting and
                    // for the state-jurisdiction blocks below.
                    if (mHosRulesResults != null) {
                        currentHosRule = mHosRulesResults.getHosRules();
                    }

                    // sort the enabled rules
                    enabledRules =  RuleUtils.sortHosRules(enabledRules, currentHosRule);

                    // Each enabled rule is routed by type: state rules go to checkStateRule, US
                    // federal distance rules get a jurisdiction or radius test, US state distance
                    // rules go to checkStateDistanceRestrictedRule, and other non-short-haul rules
                    // go through checkRule. A short-haul rule that matches none of the earlier
                    // types is never listed.
                    for (IHosRule rule : enabledRules) {
                        // add rule name to options list
                        int ruleId = rule.getRuleId();

                        OptionListItem optionListItem = new OptionListItem(ruleId, rule.getRuleAbbreviation(), currentRuleID == ruleId );
                        if(rule.isStateRule()) {

                            checkStateRule(rule, optionListItem);
                            mOptionsList.add(optionListItem);

                        } else if(rule.isUsFederalDistance()){

                            // Only checkGPS if it is not already within the US state jurisdiction
                            if(currentHosRule != null && (currentHosRule.isStateRule() || currentHosRule.isUsStateDistance())) {
                                // A federal distance rule is blocked while the driver is currently
                                // on a state or state-distance rule, with no GPS test in that
                                // case.
                                String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                                String notAvailableRm = getString(R.string.state_rule_change_disable_reason);
                                optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                            } else if(RadiusChecker.getInstance().checkExceedsMaximumRadius(mIsPrimaryDriver,
                                    IgnitionGlobals.getValidatedAvl(), rule.getMaximumRadiusDistance())) {
                                    // Otherwise it is blocked when RadiusChecker finds the
                                    // validated AVL position beyond this rule's maximum radius.
                                    String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                                    String notAvailableRm = getString(R.string.Notification_Outside_Maximum_Radius);
                                    optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                            }
                            mOptionsList.add(optionListItem);
                        } else if(rule.isUsStateDistance()) {

                            checkStateDistanceRestrictedRule(rule, optionListItem);
                            mOptionsList.add(optionListItem);

                        } else if(!rule.isShortHaulRule() ) {
                            // Only check GPS if it is not already within the US state jurisdiction
                            if(rule.isUsFederalRule() && currentHosRule != null && (currentHosRule.isStateRule() || currentHosRule.isUsStateDistance())) {
                                // A US federal rule is blocked while the current rule is a state
                                // or state-distance rule. Every other rule goes through
                                // checkRule's cycle, exemption and connection tests.
                                String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                                String notAvailableRm = getString(R.string.state_rule_change_disable_reason);
                                optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                            } else {
                                checkRule(rule, optionListItem);
                            }
                            mOptionsList.add(optionListItem);

                        }

                    }

                } else {
                    mListTitleTV.setText(getString(R.string.notification_hos_change_rule_no_rules_msg));

                    mOptionsListView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Decides whether a switch to a state rule is allowed, stopping at the first failing test so
     * only one reason is stored. Switching to the rule already in force is never blocked. The
     * tests, in order, are: the previous rule's big reset was taken off duty, GPS gives a valid
     * state, that state matches the rule's jurisdiction, any radius limit from a previous
     * state-distance rule is respected, and the previous rule change has timed out unless the rule
     * is exempt.
     */
    private void checkStateRule(IHosRule rule, OptionListItem optionListItem) {
        if(rule != null && rule.isStateRule()) {
                ModHOSRules hosRules = Config.getInstance().getHosRules();
                // The previous rule comes from the last rule-change entry in the log. Without one,
                // the rule loaded in init or loadRuleData is used.
                IRuleChangeDriverLogEntry la = mDriverLog.getLastHosRulesEvent();
                IHosRule lastHosRule = null;
                if (la != null) {
                    lastHosRule = hosRules.getRule(la.getNewRuleId());
                } else {
                    // There's no previous Rule Change entry in the log.
                    lastHosRule = mIHosRule;
                }

                if (lastHosRule != null && lastHosRule.getRuleId() != rule.getRuleId()) {
                    //need to check that the previous rule meets its big reset
                    int reset = lastHosRule.getBigResetSeconds();
                    int consecSecOff = mHosRulesResults.getConsecSecondsOff();
                    // check consecSecOffDuty
                    if (consecSecOff < reset) {
                        String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                        String notAvailableRm = getString(R.string.exemption_rule_switch_prompt, reset/3600);
                        optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                        return;
                    }

                    //noinspection ConstantConditions
                    int state = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
                    // With no validated AVL the state stays invalid, and the option is blocked
                    // with the outside-radius message.
                    AvlData avlData = IgnitionGlobals.getValidatedAvl();
                    if (avlData != null) {
                        state = avlData.getStateCode();
                    }
                    if (state == GpsLocation.GPS_STATE_CODE_INVALID_VALUE) {
                        String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                        String notAvailableRm = getString(R.string.Notification_Outside_Maximum_Radius);
                        optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                        return;
                    }

                    // The GPS state code is compared directly with the rule's jurisdiction code.
                    if (state != rule.getRuleJurisdiction()) {
                        //Unrestricted state rules have to match the state from GPS
                        String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                        String notAvailableRm = getString(R.string.Notification_Outside_Jurisdiction);
                        optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                        return;
                    }

                    // A previous state-distance rule with a positive radius allows the switch only
                    // within the same jurisdiction and inside that radius; anything else is
                    // blocked.
                    if (lastHosRule.isUsStateDistance()) {
                        //Check state distance rule
                        float radius = lastHosRule.getMaximumRadiusDistance();
                        if (radius > 0) {
                            //Check distance only if previous distance was short distance
                            if (rule.getRuleJurisdiction() == lastHosRule.getRuleJurisdiction() &&
                                    rule.getRuleJurisdiction() == state) {
                                //Currently in the same state jurisdiction
                                if (!RadiusChecker.getInstance().checkExceedsMaximumRadius(mIsPrimaryDriver,
                                        avlData, radius)) {
                                    //Still within the restriction
                                    return;
                                }
                            }

                            //All tests for unrestricted state rule failed
                            String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                            String notAvailableRm = getString(R.string.Notification_Outside_Maximum_Radius);
                            optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                            return;
                        }

                        //Previous rule is unrestricted short distance, check for timeout.
                        if (la != null) {
                            // A previous state-distance rule with no radius limit is skipped over,
                            // so the timeout below is measured from the rule change before it.
                            la = mDriverLog.getLastRuleChangeDriverLogEntryBeforeTime(la.getTimestamp());
                        }
                    }

                    // The day count returned with the timeout flag is shown in the message, so the
                    // driver sees how many days must pass.
                    Tuple<Boolean, Integer> stateInfo = canEnableStateRule(la);
                    boolean timeout = stateInfo.getFirst();
                    int cycn = stateInfo.getSecond();
                    // check days off since the previous rule change
                    if (!timeout && !rule.isExemptRule()) {
                        String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                        String notAvailableRm = getString(R.string.state_rule_switch_prompt, cycn);
                        optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                    }
                }
        }
    }

    /**
     * Decides whether a switch to a state-distance-restricted rule is allowed. With no previous
     * rule change, or a previous rule that is not a state rule, only the timeout test and then the
     * radius test apply. With no log entry at all, canEnableStateRule reports timed out, so only
     * the radius test runs.
     */
    private void checkStateDistanceRestrictedRule(IHosRule rule, OptionListItem optionListItem) {
        if(rule != null && rule.isUsStateDistance()) {

                ModHOSRules hosRules = Config.getInstance().getHosRules();

                IRuleChangeDriverLogEntry la = mDriverLog.getLastHosRulesEvent();
                // A previous rule that cannot be resolved, or that is the same rule, leaves the
                // option available.
                if (la != null) {
                    IHosRule lastHosRule = hosRules.getRule(la.getNewRuleId());

                    if (lastHosRule == null || lastHosRule.getRuleId() == rule.getRuleId()) {
                        return;
                    }

                    // Coming from a state rule needs a valid GPS state. A positive radius on the
                    // new rule allows the switch only in the same jurisdiction and inside the
                    // radius.
                    if (lastHosRule.isStateRule()) {
                        //Check state distance rule
                        //noinspection ConstantConditions
                        int state = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
                        AvlData avlData = IgnitionGlobals.getValidatedAvl();
                        if (avlData != null) {
                            state = avlData.getStateCode();
                        }
                        if (state == GpsLocation.GPS_STATE_CODE_INVALID_VALUE) {
                            String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                            String notAvailableRm = getString(R.string.Notification_Outside_Maximum_Radius);
                            optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                            return;
                        }
                        float radius = rule.getMaximumRadiusDistance();
                        if (radius > 0) {
                            if (rule.getRuleJurisdiction() == lastHosRule.getRuleJurisdiction() &&
                                    rule.getRuleJurisdiction() == state) {
                                //Currently in the same state jurisdiction
                                if (!RadiusChecker.getInstance().checkExceedsMaximumRadius(mIsPrimaryDriver,
                                        avlData, radius)) {
                                    //Still within the restriction
                                    return;
                                }
                            }
                            String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                            String notAvailableRm = getString(R.string.Notification_Outside_Maximum_Radius);
                            optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                            return;
                        }

                        //Previous rule is state unrestricted distance, check for timeout.
                        la = mDriverLog.getLastRuleChangeDriverLogEntryBeforeTime(la.getTimestamp());
                    }
                }

                // When the previous rule was an unrestricted state rule, la was stepped back to
                // the change before it, so the timeout counts from that earlier change.
                Tuple<Boolean, Integer> stateInfo = canEnableStateRule(la);
                boolean timeout = stateInfo.getFirst();
                int cycn = stateInfo.getSecond();
                // check days off since the previous rule change
                if (!timeout) {
                    // Until the previous change has timed out, the option is blocked and the
                    // message shows the required day count.
                    String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                    String notAvailableRm = getString(R.string.Construction_rule_switch_prompt, cycn);
                    optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                } else {
                    // Only check GPS if previous rule has timed out
                    float radius = rule.getMaximumRadiusDistance();
                    // Once timed out, the option is blocked only if the validated AVL position
                    // lies beyond this rule's radius.
                    if(RadiusChecker.getInstance().checkExceedsMaximumRadius(mIsPrimaryDriver,
                            IgnitionGlobals.getValidatedAvl(), radius)) {
                        String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                        String notAvailableRm = getString(R.string.Notification_Outside_Maximum_Radius);
                        optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                    }
                }
        }

    }

    /**
     * Returns whether the given rule change is old enough, together with the day count used. The
     * deadline is the log-day start containing the change plus the day count, in UTC. With no
     * entry it returns true and the default 7 days.
     */
    private Tuple<Boolean, Integer> canEnableStateRule(IRuleChangeDriverLogEntry la) {
        boolean timeout;
        int cycn = 7;
        if (la != null) {
            int newRuleId = la.getNewRuleId();
            IHosRule hosRule = Config.getInstance().getHosRules().getRule(newRuleId);
            if (hosRule != null) {
                // Integer division by the seconds in a day. For example, 691200 seconds gives 8
                // days and 604800 gives 7; any remainder is dropped.
                cycn = hosRule.getLongOnDutyTimeFrameSeconds() / 86400;
            }
            // Converting to local time before taking the day start aligns the deadline with the
            // driver's log day. For example, a change at 15:00 with day start hour 0 and 7 days
            // times out at midnight starting the seventh day after that day.
            DTDateTime tm = DTUtils.toLocal(la.getTimestamp());
            tm = tm.getDayStart(mDayStartHour);
            tm = tm.getDateOffsetByDays(cycn);
            tm = DTUtils.fromLocal(tm);
            DTDateTime now = DTDateTime.now();
            timeout = now.isGreaterEq(tm);
        } else {
            // There's no previous Rule Change entry in the log.
            timeout = true;
        }
        return new Tuple<>(timeout, cycn);
    }

    /**
     * Applies up to three independent blocks to a rule other than the one the log says is in
     * force. There is no early return, so more than one block can call setNotAvailable for the
     * same item. Nothing is checked when the current rule cannot be resolved.
     */
    private void checkRule(IHosRule rule, OptionListItem optionListItem){
        if(rule == null)
            return;

        // compare rule to lastHosRule
        IHosRule currentHosRule = null;
        ModHOSRules hosRules = Config.getInstance().getHosRules();
        currentHosRule = hosRules.getRule(mDriverLog.getLastHosRuleIdByTime(new DTDateTime()));

        if(currentHosRule != null && currentHosRule.getRuleId() != rule.getRuleId()) {
            // A non-USA rule with a different Canadian cycle is blocked when HOSApplication says a
            // cycle change is not available for this driver now.
            if(!HOSApplication.getInstance().isCycleChangeAvailable(mDriverLog, mIsPrimaryDriver) &&
                   !rule.isUsaRule() && isDifferentCycle(rule)) {
                String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                String notAvailableRm = getString(R.string.cycle_rule_change_disable_reason);
                optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
            }

            // Leaving a Canadian exemption rule requires the exemption's big reset off duty,
            // measured with the last HOS results.
            if(currentHosRule.isCanadianExemption()) {

                int reset = currentHosRule.getBigResetSeconds();
                int consecSecOff = mHosRulesResults.getConsecSecondsOff();
                // check consecSecOffDuty
                if(consecSecOff < reset) {
                    String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                    String notAvailableRm = getString(R.string.exemption_rule_switch_prompt, reset/3600);
                    optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
                }
            }

            // Zone-crossing changes are USA to any Canadian rule, Canadian south to USA or north,
            // and Canadian north to USA or south.
            boolean isConnected = mHosApplication.isConnectedToVehicle();
            boolean currRuleIsUsaToGivenCanadian = currentHosRule.isUsaRule() && rule.isCanadianRule();
            boolean currRuleIsCanadianSouthToGivenUsaOrCanadianNorth = currentHosRule.isCanadianFederalSouth() && (rule.isUsaRule() || rule.isCanadianFederalNorth());
            boolean currRuleIsCanadianNorthToGivenUsaOrCanadianSouth = currentHosRule.isCanadianFederalNorth() && (rule.isUsaRule() || rule.isCanadianFederalSouth());

            // zone-crossing rule changes are not allowed while disconnected
            if ((!isConnected) && (currRuleIsUsaToGivenCanadian || currRuleIsCanadianSouthToGivenUsaOrCanadianNorth || currRuleIsCanadianNorthToGivenUsaOrCanadianSouth )) {
                String notAvailableRi = getString(R.string.hos_list_option_change_rules);
                String notAvailableRm = getString(R.string.disconnected_rule_change_disable_reason);
                optionListItem.setNotAvailable(notAvailableRi, notAvailableRm);
            }
        }
    }

    /**
     * Compares the candidate's Canadian cycle with a reference cycle. When the loaded rule is a
     * USA rule and the log's last Canada zone id is not USA, the most recent Canadian rule in the
     * log entries decides. Otherwise mCurrentCycle is the reference. For example, a current cycle
     * of 1 against a candidate with cycle 2 returns true.
     */
    public boolean isDifferentCycle(IHosRule rule){
        IHosRule hosRule = mIHosRule;

        if (hosRule.isUsaRule()) {
            //If the origination country is US, check with the prev rule
            if (mDriverLog.getLastCanadaOperatingZoneId() != OperatingZone.USA.getValue()) {
                // Walks the fetched entries from the last index backward, and the first entry
                // whose new rule is Canadian decides. If none is Canadian, the code falls through
                // to mCurrentCycle.
                List<IDriverLogEntry> lRuleChangeEntries = mDriverLog.getDriverLogEntriesBeforeCertainTime(46, DTDateTime.now());
                for (int i = lRuleChangeEntries.size() - 1; i >= 0; i--) {
                    IRuleChangeDriverLogEntry entry = (IRuleChangeDriverLogEntry)lRuleChangeEntries.get(i);
                    if (entry != null) {
                        IHosRule newRule = Config.getInstance().getHosRules().getRule(entry.getNewRuleId());
                        if (newRule != null && newRule.isCanadianRule()) {
                            if (newRule.getCanadianCycleNo() != rule.getCanadianCycleNo()) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        if(mCurrentCycle != rule.getCanadianCycleNo()) {
            return true;
        }
        return false;
    }

    /**
     * Simulates the change before it is made. A rule-change entry at now, from the log's last rule
     * to mNewRuleId, is appended to the entries given to HOSCalc; this method does not write it to
     * the log. The result replaces mHosRulesResults, and the method reports whether it has
     * possible violations. An unknown new rule returns false without calculating.
     */
    private boolean detectViolation() {
        boolean isViolation = false;

        DTDateTime nowUTC = DTDateTime.now();
        IHosRule newRule = Config.getInstance().getHosRules().getRule(mNewRuleId);

        if (newRule == null) {
            return false;
        }

        List<IDriverLogEntry> hosEngineCalcEntries = mDriverLog.getHosEngineCalcEntries(nowUTC, 2);

        // Add a virtual rule change entry with the new rule id
        IDriverLogEntry changeRuleEntry = mDriverLogEntryFactory.createRuleChangeDriverLogEntry(
                nowUTC, mDriverLog.getDriverId(), mNewRuleId, mDriverLog.getLastHosRuleId());

        hosEngineCalcEntries.add(changeRuleEntry);

        String driverId = mDriverLog.getDriverId();
        LoginApplication loginApplication = LoginApplication.getInstance();
        Driver driver = loginApplication.getDriverById(driverId);
        boolean sbWillPair = driver != null && driver.getSBWillPair();

        // Calculate HOS results with the new rule
        DTDateTime calcEndDate = IDriverLog.getEarliestDt(hosEngineCalcEntries);
        // The calculation window starts at the earliest entry time, and every distinct rule used
        // since then is passed so HOSCalc can evaluate mixed-rule periods.
        List<IHosRule> rules = mDriverLog.getUniqueHosRules(calcEndDate, null);

        HOSCalc hCalc = new HOSCalc(newRule);

        HOSRulesResults results = hCalc.calculate(rules, hosEngineCalcEntries, nowUTC,
                DTUtils.getTimeOffsets(), mDayStartHour, sbWillPair, true);

        // Overwriting the field means that checkOilfieldExemption, called after the violation
        // prompt, reads these simulated results rather than the last stored ones.
        mHosRulesResults = results;

        if(results != null) {
            HOSViolations violations = results.getViolations();
            if(violations != null) {
                isViolation = violations.hasPossibleViolations();
            }
        }
        return isViolation;
    }

    /**
     * When no current rule is loaded, -1 is logged and passed as the old rule id.
     */
    private void doRuleChange() {
        Logger.get().d(LOG_TAG, "doRuleChange(): HOS rule change: " + (mIHosRule != null ? mIHosRule.getRuleId() : -1) + " -> " + mNewRuleId);

        mHosApplication.processRuleChange(null, null, mDriverLog, DTDateTime.now(),
                mIHosRule != null ? mIHosRule.getRuleId() : -1, mNewRuleId, true);
    }

    /**
     * True only when all three hold: the current rule is oilfield, the last HOS results have the
     * oilfield wait on, and the current duty status counts as a break.
     */
    private boolean checkOilfieldExemption(boolean isPrimaryDriver) {
        return HOSApplication.getInstance().isCurrentRuleOilfield(isPrimaryDriver) && mHosRulesResults.isOilfieldWaitOn()
                && DutyStatus.isBreak(mDriverLog.getCurrentDutyStatus());
    }

    /**
     * Only a one-button alert is shown. When it is dismissed, processAlertDialogOneButton runs the
     * ELD prompt check.
     */
    private void confirmViolation() {
        startDialogBox(getString(R.string.hos_change_rule_violation_title), getString(R.string.notification_hos_change_rule_violation_msg), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
    }

    @Override
    protected void processAlertDialogOneButton() {
        super.processAlertDialogOneButton();
        // This is the deferred ELD check for the violation path, run only after the driver
        // dismisses the violation alert.
        checkIfShowEldPromptNotConnected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_CODE_DETECT_VIOLATION:
                if(resultCode ==  Activity.RESULT_OK) {
                    // When the driver accepts the violation, the alert is shown, the oilfield wait
                    // is ended if it still applies, and then the rule change is applied while the
                    // alert is on screen.
                    confirmViolation();
                    // Check for oilfield waiting exemption
                    if(checkOilfieldExemption(mIsPrimaryDriver)) {
                        mDriverLogUtils.createOilfieldDriverLogEntry(mDriverLog, 3, 1, null);
                        Logger.get().d(LOG_TAG, "onActivityResult(): created oilfield end driver log entry");
                    }
                    doRuleChange();
                } else if(resultCode == Activity.RESULT_CANCELED) {
                    // Declining rebuilds the whole screen from the log, which clears the selection
                    // and restores the current rule.
                    init();// User does not want to change the rule. Display the current rule
                }
                break;
            case REQUEST_CODE_DETECT_OILFIELD:
                // Accepting the oilfield warning ends the waiting period but leaves the screen
                // open for choosing a rule.
                if(resultCode ==  Activity.RESULT_OK) {
                    // check oilfield
                    if(checkOilfieldExemption(mIsPrimaryDriver)) {
                        mDriverLogUtils.createOilfieldDriverLogEntry(mDriverLog, 3, 1, null);
                        Logger.get().d(LOG_TAG, "onActivityResult(): created oilfield end driver log entry");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finish();// If user wants to skip oilfield rule change, just quit the activity.
                }
                break;
            case REQUEST_CODE_CHANGE_RULE_CONFIRMATION:
            case REQUEST_CODE_CHANGE_CYCLE_CONFIRMATION:
                // A confirmed change is applied, then the ELD-disconnected check decides between a
                // warning and the dashboard. A cancelled confirmation leaves this screen open.
                if (resultCode == Activity.RESULT_OK) {
                    doRuleChange();
                    checkIfShowEldPromptNotConnected();
                }
                break;
            case REQUEST_CODE_RULE_SET_DETAIL_CONFIRMATION:
            case REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE:
                // The zone confirmation and the ELD warning both return to the dashboard whatever
                // their result code.
                backToDashBoard();
                break;
        }
    }

    /**
     * The use case answers through onShowPrompt or onDoNotShowPrompt on this activity.
     */
    private void checkIfShowEldPromptNotConnected() {
        mEldDisconnectedPromptCheckerAfterOperatingZoneChange
                .checkIfShowPromptEldNotConnectedAfterOperatingZoneChange();
    }

    @Override
    public void onShowPrompt() {
        // While the external integration checked by IgnitionGlobals is enabled and in the
        // foreground, the warning is posted on the event bus instead of shown here. This screen
        // stays open in that case. Otherwise the confirm screen's result, under
        // REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE, leads to the dashboard.
        if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {

            mPubSub.post(new DriverActionRequired("",null, 3,
                    getString(R.string.system_state_warn), getString(R.string.notification_eld_lost_connection),
                    getString(R.string.btn_ok), null));

        } else {
            startConfirmActivityCanGoBack(false, getString(R.string.xata_ignition), null,
                    true, getString(R.string.notification_eld_lost_connection),
                    null, null, false, REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE);
        }
    }

    @Override
    public void onDoNotShowPrompt() {
        // With no warning needed, the flow ends by going straight to the dashboard.
        backToDashBoard();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored in zone mode and whenever cancelling is not allowed, which includes the
        // case where the extras omit KEY_CANNOT_CANCEL.
        if (mRequestType == REQUEST_CODE_OPERATIONAL_ZONE_CHANGE || mCannotCancel) {
            return;
        }
        super.onBackPressed();
    }
}
