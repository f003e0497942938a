package com.dorderix.hos.contract.ui;

/**
 * Placeholder for actions for the UI Workflows
 */
public class HosWorkflowConstants
{
    // action to launch work time extension
    public static final String ACTION_HOS_WORK_TIME_EXTENSION = "com.dorderix.hos.ui.action.HOS_WORK_TIME_EXTENSION";

    /**
     * These action strings are matched by exact value, so changing any text breaks every sender or
     * receiver still using the old one.
     */
    public static final String HOS_ACTION_HOS_YARD_MOVE_TERMINATION_PROMPT = "com.dorderix.hos.ui.action.HOS_ACTION_HOS_YARD_MOVE_TERMINATION_PROMPT";
    /**
     * This is kept apart from the plain termination prompt so each one can be routed to its own
     * handler.
     */
    public static final String HOS_ACTION_HOS_YARD_MOVE_TERMINATION_BLUETOOTH_PROMPT = "com.dorderix.hos.ui.action.HOS_ACTION_HOS_YARD_MOVE_TERMINATION_BLUETOOTH_PROMPT";
    /**
     * The start and stop yard move prompts use separate actions, which lets either one be launched
     * on its own.
     */
    public static final String ACTION_HOS_SHOW_PROMPT_START_YARD_MOVE  = "com.dorderix.hos.ui.action.HOS_SHOW_PROMPT_START_YARD_MOVE";
    public static final String ACTION_HOS_SHOW_PROMPT_STOP_YARD_MOVE = "com.dorderix.hos.ui.action.HOS_SHOW_PROMPT_STOP_YARD_MOVE";

    /**
     * Like every entry here, this value must stay unique within the class, or two workflows would
     * answer to one action.
     */
    public static final String ACTION_HOS_SHOW_AUTOMATIC_DUTY_STATUS_CHANGE_PROMPT = "com.dorderix.hos.ui.action.HOS_SHOW_AUTOMATIC_DUTY_STATUS_CHANGE_PROMPT";
    
    /**
     * The actions from here down share the same prefix as those above; only the suffix tells them
     * apart.
     */
    public static final String ACTION_HOS_CO_DRIVER_IN_PASSENGER_SEAT_NEAR_MAXIMUM = "com.dorderix.hos.ui.action.HOS_CO_DRIVER_IN_PASSENGER_SEAT_NEAR_MAXIMUM";
    public static final String ACTION_HOS_ENTER_MANUAL_LOCATION = "com.dorderix.hos.ui.action.HOS_ENTER_MANUAL_LOCATION";
    public static final String ACTION_HOS_LOST_RELAY_CONNECTION_WITH_ON_OFF = "com.dorderix.hos.ui.action.HOS_LOST_RELAY_CONNECTION_WITH_ON_OFF";
    
    // force log out on a non-CoDriver endpoint
    public static final String ACTION_HOS_FORCE_LOG_OUT_DRIVER = "com.dorderix.hos.ui.action.HOS_FORCE_LOG_OUT_DRIVER";

    // force log out on a CoDriver endpoint
    public static final String ACTION_HOS_FORCE_LOG_OUT_CO_DRIVER = "com.dorderix.hos.ui.action.HOS_FORCE_LOG_OUT_CO_DRIVER";

    // allow/block all networks or just the suggested ones
    public static final String ACTION_HOS_ALLOW_SUGGESTED_NETWORKS = "com.dorderix.hos.ui.action.ACTION_HOS_ALLOW_SUGGESTED_NETWORKS";
    
    // Prompt for deferral time
    public static final String ACTION_HOS_DEFERRAL_DAY1_TIME_UPDATE = "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY1_TIME_UPDATE";

    // Confirm new deferral time
    public static final String ACTION_HOS_DEFERRAL_DAY2_TIME_CONFIRMATION = "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY2_TIME_CONFIRMATION";

    // Action for when we are prompting for deferral that was pinned to 00:00 on day 2
    public static final String ACTION_DEFERRAL_AFTER_DEFERRAL_DAY_2 = "com.dorderix.hos.ui.action.ACTION_DEFERRAL_AFTER_DEFERRAL_DAY_2";

    // Select operating zone workflow
    public static final String ACTION_HOS_SELECT_OPERATING_ZONE_DRIVER = "com.dorderix.hos.ui.action.ACTION_HOS_SELECT_OPERATING_ZONE_DRIVER";
    /**
     * Driver and co-driver versions use separate actions, so a handler can tell which driver's log
     * the zone applies to.
     */
    public static final String ACTION_HOS_SELECT_OPERATING_ZONE_CO_DRIVER = "com.dorderix.hos.ui.action.ACTION_HOS_SELECT_OPERATING_ZONE_CO_DRIVER";
}
