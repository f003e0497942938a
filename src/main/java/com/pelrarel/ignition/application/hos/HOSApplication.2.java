package com.pelrarel.ignition.application.hos;

import androidx.core.content.ContextCompat;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.HOSViolations;
import com.pelrarel.ignition.application.hos.util.ShippingUtils;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.util.DriverHistoryUtils;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * HOS application that is responsible for management of HOS elements including duty status changes,
 * logs, calculations, and notifications.  This class also supports the {@link IMobileAPICommand} API.
 *
 ************************************************************************************************/
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
    private final static String LOG_TAG;
    private final Config mConfig = Config.getInstance();

    private List<OptionListItem> generateHosMenuItemsInNormalMode()
    {
        List<OptionListItem> items = new ArrayList<>();
        final LoginApplication loginApp = LoginApplication.getInstance();
        boolean primaryDriver = loginApp.isPrimaryDriverActive();
        IDriverLog driverLogInfo = mDriverLogManager.getDriverLog(primaryDriver);
        DriverSession session = loginApp.getDriverSession(primaryDriver);
        Driver driver = session.getDriver();

        boolean personalConveyanceMode = false;
        boolean yardMoveInProgress = false;
        boolean isLastOperatingZoneCanadian = false;
        if (driverLogInfo != null) {
            DTDateTime now = DTDateTime.now();
            personalConveyanceMode = driverLogInfo.checkLatestPersonalConveyanceStatus(now);
            // The yard move check runs only when a driver log exists. Without a log, both flags
            // stay false and the menu behaves as if neither mode were active.
            yardMoveInProgress = YardMoveHandler.getInstance().isYardMoveActive(now);
            isLastOperatingZoneCanadian = driverLogInfo.isLastOperatingZoneCanadian();
        }

        // Both personal conveyance and yard move count as "active" here. Shipping info and the
        // work time extension item are then hidden while either one is active.
        boolean yardMoveNotActive = !(personalConveyanceMode || yardMoveInProgress);
        boolean eldExempt = driver != null ? driver.isEldExempt() : false;
        HOSModule hosModule = mConfig.getHosModule(session.getDriverId());

        if (!eldExempt) {
            items.add(new OptionListItem(0,
                    mApplicationContext.getString(R.string.hos_list_option_change_duty_status)));
            // The separator goes with the duty status item, so ELD-exempt drivers do not get a
            // leading separator.
            items.add(new OptionListItem(0, "-"));
        }
        items.add(new OptionListItem(1,
                mApplicationContext.getString(R.string.hos_list_option_view_log)));
        items.add(new OptionListItem(2,
                mApplicationContext.getString(R.string.hos_list_option_cycle_recap)));
        boolean vehicleInMotion = VehicleApplication.getInstance().isInMotion();
        if (!vehicleInMotion) {
            items.add(new OptionListItem(0, "-"));
        }
        if (!eldExempt) {
            items.add(new OptionListItem(4,
                    mApplicationContext.getString(R.string.hos_list_option_create_a_remark)));
            OptionListItem workTimeExtensionItem =
                    new OptionListItem(5,
                            mApplicationContext.getString(R.string.hos_list_option_work_time_extensions));
            //Only display when the vehicle is not moving.
            if (!vehicleInMotion) {
                if (!isAWorkTimeExtensionAvailable()) {
                    workTimeExtensionItem.setForeColor(
                            ContextCompat.getColor(mApplicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
                }
                //only display 'shipping info' and 'work time extensions' menu options when neither personal conveyance nor yard move is active.
                if (yardMoveNotActive) {
                    if (primaryDriver) {
                        items.add(new OptionListItem(6,
                                ShippingUtils.getShippingInfoMenuCaption(mApplicationContext)));
                    }
                    items.add(workTimeExtensionItem);
                }
            }
        }
        // Fuel purchase is offered only to the primary driver, only while stopped, and only
        // outside yard move. Personal conveyance does not hide it.
        if (!vehicleInMotion && !yardMoveInProgress && primaryDriver) {
            items.add(new OptionListItem(12,
                    mApplicationContext.getString(R.string.hos_list_option_fuel_purchase)));
        }
        if (!eldExempt) {
            //Only display 'Disable Short Haul' menu item when short haul is enabled in the HOS module.
            HOSRulesResults lastHosResults = session.getLastHOSResults();
            IHosRule hosRule = lastHosResults != null ? lastHosResults.getHosRules() : null;
            if (hosModule.isShortHaulEnabled()) {
                OptionListItem enableShortHaulListItem =
                        new OptionListItem(14,
                                mApplicationContext.getString(R.string.disable_short_haul));
                // The item appears whenever the module enables short haul. It can only be used
                // while the last computed rule is a short-haul rule, and it stays disabled when
                // there are no results yet.
                enableShortHaulListItem.setEnabled(hosRule != null && hosRule.isShortHaulRule());
                items.add(enableShortHaulListItem);
            }

            //Only display 'Change Rules' menu item when the vehicle is not moving.
            if (!vehicleInMotion) {
                OptionListItem changeRulesListItem =
                        new OptionListItem(7,
                                mApplicationContext.getString(R.string.hos_list_option_change_rules));

                //"Change Rules" is enabled only when either allowChangeRules module field in Application config
                //is set or the last operating zone is Canada.
                if (!hosModule.getEnableChangeRule() && !isLastOperatingZoneCanadian) {
                    changeRulesListItem.setEnabled(false);
                }
                items.add(changeRulesListItem);
            }

            if (primaryDriver) {
                // Only the primary driver gets the modify vehicle id item. The item is built even
                // when driverLogInfo is null, and in that case it is shown disabled.
                items.add(generateModifyVehicleIdItem(driverLogInfo, VehicleApplication.getLinkedObc()));
            }
        }
        int treatBreakOnOptionState = getTreatBreakOnOptionState();
        // A state of 2 hides the break item. States 4 and 3 show it as not available with a
        // reason, and any other state leaves it usable.
        if (!eldExempt && treatBreakOnOptionState != 2) {
            OptionListItem treatAs30MinBreakItem = new OptionListItem(15,
                    mApplicationContext.getString(R.string.hos_rule_treat_break_on_title));
            items.add(treatAs30MinBreakItem);
            if (treatBreakOnOptionState == 4) {
                treatAs30MinBreakItem.setNotAvailable(
                        mApplicationContext.getString(R.string.hos_rule_treat_break_on_title),
                        mApplicationContext.getString(R.string.hos_rule_treat_break_on_disable_not_enough_time, 30));
            } else if (treatBreakOnOptionState == 3) {
                treatAs30MinBreakItem.setNotAvailable(
                        mApplicationContext.getString(R.string.hos_rule_treat_break_on_title),
                        mApplicationContext.getString(R.string.hos_rule_treat_break_on_invalid_status));
            }
        }

        if (driver != null && driver.getAllowSBPairOverride()) {
            items.add(new OptionListItem(17,
                    mApplicationContext.getString(R.string.hos_will_pair_title)));
        }
        if (hosModule.isCarrierChangeEnabled()) {
            items.add(new OptionListItem(32,
                    mApplicationContext.getString(R.string.hos_list_option_change_carrier)));
        }

        return items;
    }

    private List<OptionListItem> generateHosMenuItemsInLongClickMode()
    {
        List<OptionListItem> items = new ArrayList<>();
        final LoginApplication loginApp = LoginApplication.getInstance();
        boolean primaryDriver = loginApp.isPrimaryDriverActive();
        IDriverLog driverLogInfo = mDriverLogManager.getDriverLog(primaryDriver);
        DriverSession session = loginApp.getDriverSession(primaryDriver);
        Driver driver = session.getDriver();

        boolean isLastOperatingZoneCanadian = false;
        if (driverLogInfo != null) {
            isLastOperatingZoneCanadian = driverLogInfo.isLastOperatingZoneCanadian();
        }
        boolean eldExempt = driver != null ? driver.isEldExempt() : false;
        HOSModule hosModule = mConfig.getHosModule(session.getDriverId());

        items.add(new OptionListItem(1,
                mApplicationContext.getString(R.string.hos_list_option_view_log)));
        items.add(new OptionListItem(2,
                mApplicationContext.getString(R.string.hos_list_option_cycle_recap)));
        OptionListItem editLogListItem = new OptionListItem(16,
                mApplicationContext.getString(R.string.hos_menu_log_editor));
        if (!allowAccessToEdits(primaryDriver, true)) {
            editLogListItem.setForeColor(ContextCompat.getColor(mApplicationContext,
                    R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
            editLogListItem.setNotAvailable(mApplicationContext.getString(R.string.hos_menu_log_editor), null);
        }
        items.add(editLogListItem);
        if (!eldExempt) {
            OptionListItem erodsFileTransferListItem = new OptionListItem(10,
                    mApplicationContext.getString(R.string.hos_menu_erods_file_transfer));
            // In ELD test mode the eRODS item is shown even in Canada.
            if (!isLastOperatingZoneCanadian || IgnitionGlobals.isEldTest()) {
                //we will only show the "Electronic Records of Duty Status File Transfer" menu item
                //when the operating zone is NOT in Canada for the current driver or
                //when in ELD test mode.
                items.add(erodsFileTransferListItem);
            }
            items.add(new OptionListItem(4,
                    mApplicationContext.getString(R.string.hos_list_option_create_a_remark)));
            OptionListItem workTimeExtensionItem =
                    new OptionListItem(5,
                            mApplicationContext.getString(R.string.hos_list_option_work_time_extensions));
            //Only display when the vehicle is not moving.
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            // Here the motion check uses the linked OBC directly. The normal mode asks
            // VehicleApplication instead.
            if (!linkedObc.isVehicleInMotion()) {
                if (!isAWorkTimeExtensionAvailable()) {
                    workTimeExtensionItem.setForeColor(
                            ContextCompat.getColor(mApplicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
                }
                if (primaryDriver) {
                    items.add(new OptionListItem(6,
                            ShippingUtils.getShippingInfoMenuCaption(mApplicationContext)));
                }
                items.add(workTimeExtensionItem);

                OptionListItem changeRulesListItem =
                        new OptionListItem(7,
                                mApplicationContext.getString(R.string.hos_list_option_change_rules));

                //Only display "Change Rules" menu item when either allowChangeRules module field in Application config
                //is set or the last operating zone is Canada.
                if (hosModule.getEnableChangeRule() || isLastOperatingZoneCanadian) {
                    //only display 'Change Rules' menu option when the number of enabled carrier rules
                    //associated with the driver is larger than 1, or when the driver's current rule is a
                    //carrier rule and there is any enabled state rule, or when the driver's current rule
                    //is a state rule and the number of enabled state rules is bigger than 1.
                    HOSRulesResults lastHosResults = session.getLastHOSResults();
                    IHosRule hosRule = lastHosResults != null ? lastHosResults.getHosRules() : null;
                    ModHOSRules hosRules = mConfig.getHosRules();
                    // A driver without an id is queried with an empty id. When no rule set is
                    // configured, both counts are 0 and the item is hidden.
                    int numStateRules = hosRules != null ?
                            hosRules.getEnabledStateRuleCount(driver != null ? driver.getId() : "") : 0;
                    // The carrier count is every enabled rule minus the state rules. For example,
                    // 5 enabled rules with 2 state rules gives 3 carrier rules.
                    final int numCarriersRules = hosRules != null ?
                            hosRules.getEnabledRules(driver != null ? driver.getId() : "").size() - numStateRules : 0;
                    // The current rule is required, so with no last HOS results the item is never
                    // added, whatever the rule counts are.
                    if (hosRule != null
                            && (numCarriersRules > 1
                            || (!hosRule.isStateRule() && numStateRules > 0)
                            || (hosRule.isStateRule() && numStateRules > 1)))
                    {
                        items.add(changeRulesListItem);
                    }
                }
            }
            if (primaryDriver) {
                items.add(generateModifyVehicleIdItem(driverLogInfo, linkedObc));
            }
        }
        if (hosModule.isCarrierChangeEnabled()) {
            items.add(new OptionListItem(32,
                    mApplicationContext.getString(R.string.hos_list_option_change_carrier)));
        }

        return items;

    }

    private OptionListItem generateModifyVehicleIdItem(IDriverLog driverLogInfo, LinkedObc linkedObc)
    {
        // Every failed condition adds its own reason, so the not-available text lists all of them
        // rather than only the first. Each reason except the last is followed by a blank line.
        boolean enabled = true;
        StringBuilder sb = new StringBuilder();
        OptionListItem modifyVehicleId =
                    new OptionListItem(21,
                            mApplicationContext.getString(R.string.hos_list_option_modify_vehicle_name));

        // duty status 3 is on duty
        if (driverLogInfo == null || driverLogInfo.getCurrentDutyStatus() != 3) {
            enabled = false;
            sb.append(mApplicationContext.getString(R.string.hos_modify_vehicle_id_on_invalid_status)).append("\n\n");
        }

        if (driverLogInfo == null || !driverLogInfo.isLastOperatingZoneCanadian()) {
            enabled = false;
            sb.append(mApplicationContext.getString(R.string.hos_modify_vehicle_id_on_invalid_operating_zone)).append("\n\n");
        }

        if (!SystemState.isNetworkAvailable()) {
            enabled = false;
            sb.append(mApplicationContext.getString(R.string.hos_modify_vehicle_id_without_network_connectivity)).append("\n\n");
        }

        // Being a connected ELD vehicle that is associated to the driver is required. A null
        // linked OBC counts as not connected.
        if (linkedObc == null
                || !linkedObc.isEldVehicle()
                || !linkedObc.isAssociatedToDriver()
                || !linkedObc.isConnected()) {
            enabled = false;
            sb.append(mApplicationContext.getString(R.string.hos_modify_vehicle_id_not_connected_to_eld));
        }

        if (!enabled) {
            modifyVehicleId.setForeColor(ContextCompat.getColor(mApplicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
            modifyVehicleId.setNotAvailable(
                    mApplicationContext.getString(R.string.hos_list_option_modify_vehicle_name), sb.toString());
        }
        return modifyVehicleId;
    }

    private boolean isAWorkTimeExtensionAvailable()
    {
        // The result is true when any of the four extension types 10, 11, 13 or 14 reports zero
        // from workTimeExtensionsAvailable. A true result leaves the menu item in its normal
        // color, and false greys it out.
        boolean workTimeExtensionUnavailable = workTimeExtensionsAvailable(10) == 0;
        boolean workTimeExtensionAvailable =
                workTimeExtensionsAvailable(11) == 0;
        boolean workTimeExtensionUnavailable3 =
                workTimeExtensionsAvailable(13) == 0;
        return workTimeExtensionUnavailable || workTimeExtensionAvailable
                || workTimeExtensionUnavailable3 ||workTimeExtensionsAvailable(14)==0;
    }

    public String checkFileTransferDisplayReasons(boolean primaryDriver, int listOptionTransferType)
    {
        String displayReason = "";
        IDriverLog driverLog = mDriverLogManager.getDriverLog(primaryDriver);
        LoginApplication loginApp = LoginApplication.getInstance();

        // If the log or the login application is missing, the empty string is returned, which
        // callers read as "no reasons".
        if(driverLog == null || loginApp == null) return displayReason;

        DriverSession session = loginApp.getDriverSession(primaryDriver);
        Driver driver = loginApp.getDriver(primaryDriver);

        int ruleId = driverLog.getLastHosRuleId();
        IHosRule rule = mConfig.getHosRules().getRule(ruleId);
        // When the last rule id has no configured rule, 7 is used as the number of log display
        // days.
        int eightDay = rule != null ? rule.getLogDisplayDays() : 7;
        String driverId = driverLog.getDriverId();
        DTDateTime startDate = DTUtils.toLocal(DTDateTime.now());
        SessionCacheManager sessionCacheManager = SessionCacheManager.getInstance();
        int displayId = session.getActiveStartOfDay();
        //The driver counts as exempt only if exempt for every day of the log display period including today.
        boolean isExemptStatus = false;
        // Walks from eightDay days back through today, so the span is eightDay + 1 days (default 7
        // gives 8 days). The loop stops at the first non-exempt day, so isExemptStatus is true
        // only when every day in the span is exempt.
        for (int i = -eightDay; i <= 0; i++) {
            isExemptStatus = DriverHistoryUtils.getExemptStatus(
                    sessionCacheManager.getDriverHistory(driverId, startDate.getDateOffsetByDays(i), displayId),
                    driver);
            if (!isExemptStatus) {
                break;
            }
        }

        boolean transferFileFlag = true;
        int currentDutyStatus = driverLog.getCurrentDutyStatus();
        StringBuilder sb = new StringBuilder();
        // The counter numbers each reason line in order ("1. ...", "2. ..."), so the reasons are
        // numbered in the order they are appended.
        int forMatStrCount = 1;
        final boolean isUva = HOSProcessor.getInstance().hasUva();
        int vehicleState = VehicleApplication.getInstance().getState();
        boolean hostDriverLogEdits = session.hasHostDriverLogEdits();
        boolean isEdited = driverLog.getLogEditedInfo().isEdited();
        boolean isEldTest = IgnitionGlobals.isEldTest();
        
        // 10: eRODS file transfer, 18: Canadian data transfer
        if (listOptionTransferType == 10 && !isEldTest) {
            sb.append(mApplicationContext.getString(R.string.erods_file_transfer_not_available)).append("\n");

            if (driverLog.isLastOperatingZoneCanadian()) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_operating_zone_not_usa))).append(
                        "\n");
                transferFileFlag = false;
            }
            if (currentDutyStatus != 3) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_not_on_duty)))
                        .append("\n");
                transferFileFlag = false;
            }
            // At most one vehicle-state reason is added here, except for state 8720, which adds
            // both the in-motion reason and the AOBRD reason.
            switch(vehicleState) {
                case 4096:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_not_associated))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                case 8480:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_bluetooth_out_of_range))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                case 8465:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_vehicle_in_motion))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                case 8704:
                case 8736:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_aobrd_vehicle))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                case 8720:
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_vehicle_in_motion))).append(
                            "\n");
                    sb.append(String.format(Locale.US, "%1$d. %2$s",
                            forMatStrCount++, mApplicationContext.getString(R.string.erods_aobrd_vehicle))).append(
                            "\n");
                    transferFileFlag = false;
                    break;
                default:
                    break;
            }

            if (isUva) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_uva_exists))).append(
                        "\n");
                transferFileFlag = false;
            }
            //There are log edits to transfer.
            if (hostDriverLogEdits || isEdited) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_log_edits_exists))).append(
                        "\n");
                transferFileFlag = false;
            }

            if (isExemptStatus) {
                // If ALL days are exempt, do not allow transfer.
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.erods_eld_exempt))).append("\n");
                transferFileFlag = false;
            }
        
        
        } else if (listOptionTransferType == 18 && !isEldTest) {
            sb.append(mApplicationContext.getString(R.string.erods_file_transfer_not_available)).append("\n");
        
            if (!driverLog.isLastOperatingZoneCanadian()) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.data_transfer_canada_eld_not_in_canada)))
                        .append(
                                "\n");
                transferFileFlag = false;
            }
        
            // duty status 2 is driving
            if (currentDutyStatus == 2) {
                sb.append(String.format(Locale.US, "%1$d. %2$s",
                        forMatStrCount++, mApplicationContext.getString(R.string.data_transfer_canada_eld_not_drive)))
                        .append(
                                "\n");
                transferFileFlag = false;
            }
        }
        // The header line is returned only when at least one reason blocked the transfer.
        // Otherwise the result stays the empty string.
        if(!transferFileFlag) displayReason = sb.toString();
        Logger.get().i(LOG_TAG, String.format(
                "checkErodsFileTransferDisplay(): isPrimaryDriver=%1$b, reason(s): %2$s",
                primaryDriver, StringUtils.hasContent(displayReason) ? displayReason : "no reasons"));
        return displayReason;
    }

    /**
     * Determines whether or not the vehicle is outside Canada.
     **/
    public boolean notInCanada()
    {
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        // A missing validated AVL position counts as not in Canada.
        return !(avlData != null && AutoFieldData.isStateCodeForCountry(avlData.getStateCode(), "Canada"));
    }

    private boolean isCanadaRule(int ruleId)
    {
        IHosRule rule = mConfig.getHosRules().getRule(ruleId);
        return rule != null && rule.isCanadianRule();
    }

    /** Generates the driver violation list items.*/
    List<OptionListItem> getDriverViolationList()
    {
        LoginApplication app = LoginApplication.getInstance();
        int driverViolationNum = getViolationNum(app.getDriverSession());
        int coDriverViolationNum = getViolationNum(app.getCoDriverSession());

        List<OptionListItem> items = new ArrayList<>();
        String driverName = app.getDriverName();
        String driverViolations = mApplicationContext.getString(R.string.hos_number, String.valueOf(driverViolationNum));
        // Both rows are always added. The co-driver row is added even when no co-driver name is
        // present.
        items.add(new OptionListItem(18, driverName, driverViolations));

        String coDriverName = app.getCoDriverName();
        String coDriverViolations = mApplicationContext.getString(R.string.hos_number, String.valueOf(coDriverViolationNum));
        items.add(new OptionListItem(19, coDriverName, coDriverViolations));
        return items;
    }

    /** Get the number of violations from hos session */
    int getViolationNum(DriverSession session)
    {
        int violations = 0;
        HOSRulesResults hosRulesResults = session.getLastHOSResults();
        if (hosRulesResults != null) {
            HOSViolations hosResultViolations = hosRulesResults.getViolations();
            if (hosResultViolations != null && hosResultViolations.hasViolations()) {
                // This counts distinct violation types, not individual violation occurrences.
                violations = hosResultViolations.getViolationTypes().size();
            }
        }
        return violations;
    }

}
