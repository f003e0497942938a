/*
 * Defines the constants shared by the command-handling code: numeric result and acknowledgement
 * codes, command-state and mode numbers, default settings, callback event names and ids, response
 * texts and key prefixes, request parameter keys and command names. The class holds no state and
 * no methods. Every member is a public static final compile-time constant, so the compiler copies
 * each value into the classes that use it, and those classes must be recompiled after any value
 * here changes. Several integer groups restart their numbering, so a code only has meaning
 * together with the group, and hence the command, that produced it. String matching against these
 * tokens is exact and case-sensitive.
 */
package com.pelrarel.ignition.application.api;

/**
 * Reading any member here does not initialise this class, because primitive and String constants
 * are inlined at the use site, so there is no load or call order to respect.
 */
public class MobileAPIConstant {

    /**
     * Zero means success for every per-command CERR group below, and CERR_REMARK_SUCCESS repeats
     * the same value.
     */
    public static final int CERR_SUCCESS = 0;

    /**
     * Login codes start at 1, and each CERR group restarts there. The value 1 therefore means
     * already logged in here, not logged in for logout (CERR_LOGOUT_NOT_LOGGED_IN) and user logged
     * in for exit (CERR_EXIT_USER_LOGGED_IN). A result must be read against the command that
     * returned it.
     */
    public static final int CERR_LOGIN_ALREADY_LOGGED_IN = 1;
    public static final int CERR_LOGIN_MISS_PARAMETER = 2;
    public static final int CERR_LOGIN_FAILURE = 2;
    public static final int CERR_LOGIN_IN_PROGRESS = 3;
    public static final int CERR_OFFLINE_LOGIN = 4;
    public static final int CERR_UNABLE_TO_FIND_VEHICLE_FOR_LOGIN = 5;

    /**
     * Logout codes run from 1 to 5 with no repeats, so a new logout code would take 6.
     */
    public static final int CERR_LOGOUT_NOT_LOGGED_IN = 1;
    public static final int CERR_LOGOUT_BUSY = 2;
    public static final int CERR_LOGOUT_FAILURE = 3;
    public static final int CERR_LOGOUT_CANCELLED = 4;
    public static final int CERR_LOGOUT_POST_INSP_REQ = 5;

    /**
     * The exit group has this single code, and its value 1 collides with the first code of every
     * other CERR group.
     */
    public static final int CERR_EXIT_USER_LOGGED_IN = 1;

    /**
     * These two are the only negative CERR codes. A caller that tests failure with != CERR_SUCCESS
     * catches them, but a test written as result > 0 would treat -1 or -2 as success.
     */
    public static final int CERR_DUTYSTATUS_NOT_IN_HOS = -1;
    public static final int CERR_DUTYSTATUS_OUT_OF_RANGE = -2;

    /**
     * Mileage and summary both use 1 for not in HOS, and summary, remark and logout all use 2 for
     * busy. Equal numbers across groups are expected here.
     */
    public static final int CERR_MILEAGE_NOT_IN_HOS = 1;

    public static final int CERR_SUMMARY_NOT_IN_HOS = 1;
    public static final int CERR_SUMMARY_BUSY = 2;

    /**
     * Equal to CERR_SUCCESS, so comparing a remark result against either name gives the same
     * answer.
     */
    public static final int CERR_REMARK_SUCCESS = 0;
    public static final int CERR_REMARK_NOT_IN_HOS = 1;
    public static final int CERR_REMARK_BUSY = 2;
    public static final int CERR_REMARK_UNKNOWN = 3;

    /**
     * No other geotag code is declared, so this group starts at 3 instead of 1.
     */
    public static final int CERR_GEOTAG_LOOKUP_FAILED = 3;

    public static final int CERR_CALLBACK_EVENT_EXITS = 1;
    public static final int CERR_CALLBACK_EVENT_SAVEFAILED = 2;

    /**
     * The truck group uses 2 for no post-trip, while the inspection group below uses 3
     * (CERR_INSP_NO_POST_TRIP) for a similarly named case. A numeric check must use the constant
     * of the matching group.
     */
    public static final int CERR_TRUCK_NOT_IN_FLEET = 1;
    public static final int CERR_TRUCK_NO_POST_TRIP = 2;
    public static final int CERR_TRUCK_NO_CONNECT = 3;

    public static final int CERR_CANNOT_TURN_ON_BT_SAVE_IN_HOS = 1;
    public static final int CERR_CANNOT_TURN_ON_BT_SAVE_IN_TIMECLOCK = 2;

    /**
     * Inspection codes run from 1 to 11 and skip 7. CERR_PRETRIP_UNABLE_TO_CONNECT (8) and
     * CERR_TRAILER_POST_TRIP_REQUIRED (11) lack the INSP_ prefix but sit in this numbering, so a
     * new inspection code must avoid 1–6 and 8–11.
     */
    public static final int CERR_INSP_NOT_LOGGED_IN = 1;
    public static final int CERR_INSP_NO_PRE_TRIP = 2;
    public static final int CERR_INSP_NO_POST_TRIP = 3;
    public static final int CERR_INSP_TRUCK_NOT_IN_FLEET = 4;
    public static final int CERR_INSP_NO_LINKED_TRUCK = 5;
    public static final int CERR_INSP_CANCELLED = 6;
    public static final int CERR_PRETRIP_UNABLE_TO_CONNECT = 8;
    public static final int CERR_INSP_NOT_TEMPLATE = 9;
    public static final int CERR_INSP_WRONG_VEHICLE_TYPE = 10;
    public static final int CERR_TRAILER_POST_TRIP_REQUIRED = 11;

    /**
     * Ship-info codes run from 1 to 4. Not logged in is 3 here but 1 in the inspection group,
     * another case where the same condition has a different number per group.
     */
    public static final int CERR_SHIPINFO_INVALID_TYPE = 1;
    public static final int CERR_SHIPINFO_EMPTY_TEXT = 2;
    public static final int CERR_SHIPINFO_NOT_LOGGED_IN = 3;
    public static final int CERR_SHIPINFO_FAILED = 4;

    /**
     * Command states start at 1, not 0. An int field that has not been assigned holds the Java
     * default 0, which matches none of these and so can be told apart from COMMAND_STATE_NONE.
     */
    public static final int COMMAND_STATE_NONE = 1;
    
    public static final int COMMAND_STATE_WAIT = 2;

    public static final int COMMAND_STATE_SUCCESS = 3;

    public static final int COMMAND_STATE_FAILED = 4;

    public static final int COMMAND_STATE_TIME_OUT = 5;

    /**
     * Only 1 and 2 are defined, so 0, the Java int default, matches neither type.
     */
    public static final int RES_AVL_TYPE_GPS_ONLY = 1;

    public static final int RES_AVL_TYPE_FULL_DATA = 2;

    /**
     * ACK_NO_ERROR shares the value 0 with CERR_SUCCESS. Every NACK_ code in this class is
     * positive, so any other value is a rejection code from this list.
     */
    public static final int ACK_NO_ERROR = 0;
    public static final int NACK_OTHER = 1;
    public static final int NACK_MISSING_PARAMETER = 2;
    public static final int NACK_NOT_LOGGED_IN = 3;
    public static final int NACK_TRUCK_NOT_FOUND = 4;
    public static final int NACK_NO_LINKED_TRUCK = 5;
    public static final int NACK_NO_PRETRIP_INSPECTION = 6;
    public static final int NACK_NO_GPS_DATA = 7;
    public static final int NACK_NOT_ON_DUTY = 7;
    public static final int NACK_NOT_IN_HOS = 8;
    public static final int NACK_ALREADY_LOGGED_IN = 9;
    public static final int NACK_BUSY = 10;
    public static final int NACK_NOT_SUPPORTED = 11;
    public static final int NACK_NO_POSTTRIP_INSPECTION = 12;
    public static final int NACK_LOGIN_FAILED = 13;
    public static final int NACK_LOGOUT_FAILED = 14;
    public static final int NACK_INVALID_PARAMETER = 15;
    public static final int NACK_NOT_LOGGED_OUT = 16;
    public static final int NACK_INSPECTION_CANCELLED = 17;
    public static final int NACK_USER_CANCELLED = 18;
    public static final int NACK_UNSENT_EVENTS = 19;
    public static final int NACK_CONFIG_ERROR = 20;
    public static final int NACK_NO_CONNECT = 21;
    public static final int NACK_LOGIN_IN_PROGRESS = 22;
    public static final int NACK_NOT_LOGGED_BUT_SESSION_EXISTS = 23;
    public static final int NACK_DISCOVERY_TIMEOUT = 24;
    public static final int NACK_IN_HOS = 25;
    public static final int NACK_IN_TIMECLOCK = 26;
    public static final int NACK_IN_MOTION = 27;
    public static final int NACK_PRETRIP_UNABLE_TO_CONNECT = 28;
    public static final int NACK_HOS_DATA_NOT_READY = 29;
    public static final int NACK_DVIR_NOT_ENABLE = 30;
    public static final int NACK_SHIPPING_FAILED = 31;
    public static final int NACK_MUST_BE_ON_DUTY = 32;
    public static final int NACK_MUST_BE_OFF_DUTY = 33;
    /**
     * Response texts with matching wording appear further down: RESPONSE_TEXT_IPC_NOT_REGISTERED,
     * RESPONSE_TEXT_IPC_ALREADY_REGISTERED, RESPONSE_TEXT_CALLBACKEVENT_ALREADY_CONNECTED and
     * RESPONSE_TEXT_CALLBACKEVENT_UNSUPPORTED. Nothing in this class ties a code to a text, so
     * renumbering one leaves the other unchanged.
     */
    public static final int NACK_IPC_NOT_REGISTERED = 34;
    public static final int NACK_IPC_REGISTERED = 35;
    public static final int NACK_IPC_EVENT_CONNECTED = 36;
    public static final int NACK_IPC_EVENT_NOT_SUPPORTED = 37;
    public static final int NACK_IN_SLEEPER_BERTH = 38;
    public static final int NACK_IN_DRIVE = 39;
    public static final int NACK_TRAILER_POST_TRIP_REQUIRED = 40;
    public static final int NACK_ALREADY_ASSOCIATED = 41;
    public static final int NACK_NO_HOOKED_TRAILERS = 42;
    /**
     * The values jump here from 42 to 58. The block 50–57 follows further down, and 64–67 after
     * that. Source order is not numeric order, so a new NACK value must be checked against every
     * block. Values 43–49 are not assigned in this class.
     */
    public static final int NACK_CHANGE_DRIVER_FAILED = 58;
    public static final int NACK_NO_CHANGE_DRIVER_IN_PROGRESS = 59;
    public static final int NACK_CHANGE_DUTY_STATUS_FAILED = 60;
    public static final int NACK_NO_CHANGE_DUTY_STATUS_IN_PROGRESS = 61;
    public static final int NACK_NO_LOGOUT_IN_PROGRESS = 62;
    public static final int NACK_OBC_NOT_AVAILABLE = 63;

    /**
     * Fills the numbers 50–57 between 42 above and 58–63 declared earlier, so these values fall
     * between blocks that appear before them in the source.
     */
    public static final int NACK_WRONG_VEHICLE_TYPE = 50;
    public static final int NACK_UNABLE_TO_FIND_VEHICLE = 51;
    public static final int NACK_INPUT_REQUIRED = 52;
    public static final int NACK_NO_LOGIN_IN_PROGRESS = 53;
    public static final int NACK_RESTART_REQUIRED = 54;
    public static final int NACK_INVALID_COMMENT_LENGTH = 55;
    public static final int NACK_TRUCK_NOT_POWERED_ON = 56;
    public static final int NACK_IN_PAPER_LOG_MODE = 57;

    /**
     * This block holds the highest NACK values, 64 to 67, so the next free number above all NACK
     * codes is 68.
     */
    public static final int NACK_UNIT_OF_DISTANCE_UNCHANGED = 64;
    public static final int NACK_LANGUAGE_UNCHANGED = 65;
    public static final int NACK_LOGOUT_IN_PROGRESS = 66;
    public static final int NACK_LOGOUT_IN_PROGRESS_AWAITING_INPUT = 67;

    /**
     * These restart at 1 and 2, the same numbers as NACK_OTHER and NACK_MISSING_PARAMETER. A
     * receiver must already know that a code came from the driver-log group before it can read it.
     */
    public static final int NACK_DRIVERLOG_NOT_IN_HOS = 1;
    public static final int NACK_DRIVERLOG_BUSY = 2;

    /**
     * The numbers 0 to 3 follow the same order as the STRING_MODE_ names further down (standard,
     * silent, defects, external). Standard is 0, which is also the value of an int that was never
     * set.
     */
    public static final int INSP_MODE_STANDARD = 0;
    public static final int INSP_MODE_SILENT = 1;
    public static final int INSP_MODE_DEFECTS = 2;
    public static final int INSP_MODE_EXTERNAL = 3;

    /**
     * Zero stands for all kinds and 1 to 4 for single kinds, so a range check of 1 to 4 selects
     * exactly one kind.
     */
    public static final int UNSENT_TYPE_ALL = 0;
    public static final int UNSENT_TYPE_AVL = 1;
    public static final int UNSENT_TYPE_AP = 2;
    public static final int UNSENT_TYPE_EVT = 3;
    public static final int UNSENT_TYPE_PEVT = 4;

    /**
     * Versions are Strings, not numbers, so matching must use equals(): the text "1" or "1.00"
     * does not equal V1. A string read from input also cannot be relied on to be the same object
     * as the constant, so == is not enough.
     */
    public static final String V1 = "1.0";
    public static final String V2 = "2.0";

    public static final int DATA_DEFAULT_TIMEOUT = 120;
    public static final int DATA_DEFAULT_POSITIVE_ZERO = 0;
    public static final int DATA_DEFAULT_POSITIVE_ONE = 1;
    public static final int DATA_DEFAULT_POSITIVE_TWO = 2;
    public static final int DATA_DEFAULT_POSITIVE_THREE = 3;
    /**
     * The show-warning flag is carried as an int, 1 for true and 0 for false, rather than as a
     * Java boolean.
     */
    public static final int DATA_DEFAULT_BOOLEAN_SHOW_WARNING_TRUE = 1;
    public static final int DATA_DEFAULT_BOOLEAN_SHOW_WARNING_FALSE = 0;
    /**
     * DATA_DEFAULT_NEGATIVE_ONE, DATA_INVALID_JURISDICTION and DATA_INVALID_IPCID all hold -1 but
     * are separate names, so changing the invalid jurisdiction marker leaves the invalid IPC id at
     * -1.
     */
    public static final int DATA_DEFAULT_NEGATIVE_ONE = -1;
    public static final int DATA_INVALID_JURISDICTION = -1;
    public static final int DATA_INVALID_IPCID = -1;
    /**
     * Unlike DATA_INVALID_IPCID, this marker is the String "-1". An address check must call
     * equals() on it, and the int -1 never equals it.
     */
    public static final String DATA_INVALID_IPCADDRESS = "-1";
    /**
     * Holds the same text as IPC_TYPE_TCP_SOCKET at the end of the class, so the default type
     * compares equal to the socket type only while both literals stay identical.
     */
    public static final String DATA_DEFAULT_IPCTYPE = "socket";
    /**
     * The IPC version and the IPC event version default to the int 1, while V1 and V2 are Strings,
     * so comparing these against V1 needs a conversion first.
     */
    public static final int DATA_DEFAULT_IPCVERSION = 1;
    public static final int DATA_DEFAULT_NO_PAUSE_BT_TIME = 0;
    public static final int DATA_DEFAULT_SELECT_VEHICLE_TIMEOUT = 60;
    /**
     * Equals DATA_DEFAULT_TIMEOUT (120) and is twice DATA_DEFAULT_SELECT_VEHICLE_TIMEOUT (60).
     * Each is its own constant, so changing one leaves the others unchanged. The unit comes from
     * the code that reads them.
     */
    public static final int DATA_DEFAULT_DISCOVER_VEHICLE_TIMEOUT = 120;
    /**
     * DATA_DEFAULT_NEW_AVLDATA_VALID is 20 and the AVL data timeout is 30, so with the defaults
     * the first limit is reached before the second.
     */
    public static final int DATA_DEFAULT_NEW_AVLDATA_VALID = 20;
    public static final int DATA_DEFAULT_AVLDATA_TIMEOUT = 30;
    public static final int DATA_DEFAULT_IPC_EVENT_VERSION = 1;

    /**
     * Event names are lowercase tokens matched exactly. The name "invalid" pairs by wording with
     * EVENT_TYPE_ID_INVALID, which is -1.
     */
    public static final String EVENT_NAME_INVALID = "invalid";
    public static final String EVENT_NAME_LOWDRIVETIME = "lowdrivetime";
    public static final String EVENT_NAME_LOWDUTYTIME = "lowdutytime";
    public static final String EVENT_NAME_DRIVERSTATUSCHANGE = "driverstatuschange";
    public static final String EVENT_NAME_CONSECUTIVETIMEOFF = "consecutivetimeoff";
    public static final String EVENT_NAME_ARRIVESTOP = "arrivestop";
    public static final String EVENT_NAME_DEPARTSTOP = "departstop";
    public static final String EVENT_NAME_TIMETOVIOLATION = "timetoviolation";
    public static final String EVENT_NAME_DRIVETIMEVIOLATION = "drivetimeviolation";
    public static final String EVENT_NAME_SHIFTTIMELEFT = "shifttimeleft";
    public static final String EVENT_NAME_DUTYTIMELEFT = "dutytimeleft";
    public static final String EVENT_NAME_DRIVETIMELEFT = "drivetimeleft";
    public static final String EVENT_NAME_DUTYSTATUSCHANGE = "dutystatuschange";
    public static final String EVENT_NAME_MOTIONSTATECHANGE = "motionstatechange";
    public static final String EVENT_NAME_TRAILERSTATECHANGE = "trailerstatechange";

    /**
     * The ids run 0–10 and 25–40, with 23 and 24 declared after 40; 11–22 are not assigned in this
     * class. Of ids 25 to 40, only 26 has a matching EVENT_NAME_ string here, so a lookup from id
     * to name fails for the others.
     */
    public static final int EVENT_TYPE_ID_LOWDRIVETIME                 = 0;
    public static final int EVENT_TYPE_ID_LOWDUTYTIME                  = 1;
    public static final int EVENT_TYPE_ID_DRIVETIMEVIOLATION           = 2;
    public static final int EVENT_TYPE_ID_DUTYSTATUSCHANGE             = 3;
    public static final int EVENT_TYPE_ID_DRIVETIMELEFT                = 4;
    public static final int EVENT_TYPE_ID_DUTYTIMELEFT                 = 5;
    public static final int EVENT_TYPE_ID_SHIFTTIMELEFT                = 6;
    public static final int EVENT_TYPE_ID_TIMETOVIOLATION              = 7;
    public static final int EVENT_TYPE_ID_CONSECUTIVETIMEOFF           = 8;
    public static final int EVENT_TYPE_ID_ARRIVESTOP                   = 9;
    public static final int EVENT_TYPE_ID_DEPARTSTOP                   = 10;
    /**
     * The events in the range from 25 to 40 have no name constant apart from driverstatuschange
     * (26), so these ids can only be matched by number.
     */
    public static final int EVENT_TYPE_ID_DRIVEWYZEALERT               = 25;
    public static final int EVENT_TYPE_ID_DRIVERSTATUSCHANGE           = 26;
    public static final int EVENT_TYPE_ID_DIAGNOSTICMALFUNCTIONCHANGE  = 27;
    public static final int EVENT_TYPE_ID_HISTORICUVARETRIEVED         = 28;
    public static final int EVENT_TYPE_ID_UNHANDLEDUVARETRIEVED        = 29;
    public static final int EVENT_TYPE_ID_ELDLOGINSTATECHANGE          = 30;
    public static final int EVENT_TYPE_ID_HOSTEDITSRETRIEVED           = 31;
    public static final int EVENT_TYPE_ID_NOTIFICATIONALERT            = 32;
    public static final int EVENT_TYPE_ID_SPECIALDRIVINGCONDITIONACTIONREQUIRED = 33;
    public static final int EVENT_TYPE_ID_DRIVERACTIONREQUIRED         = 34;
    public static final int EVENT_TYPE_ID_SHIPPINGINFONEEDED           = 35;
    public static final int EVENT_TYPE_ID_INTEGRATEDWORKFLOWFEEDBACK   = 36;
    public static final int EVENT_TYPE_ID_SPECIALDRIVINGCONDITIONCHANGED = 37;
    public static final int EVENT_TYPE_ID_ACTIVEDRIVERCHANGED          = 38;
    public static final int EVENT_TYPE_ID_PENDINGENTRIESBEINGSENT      = 39;
    public static final int EVENT_TYPE_ID_ECMCONNECTEDSTATE            = 40;

    /**
     * These two ids fit between 10 and 25 numerically but are declared after 40. A new event id
     * must be checked against both blocks.
     */
    public static final int EVENT_TYPE_ID_MOTIONSTATECHANGE            = 23;
    public static final int EVENT_TYPE_ID_TRAILERSTATECHANGE           = 24;
    public static final int EVENT_TYPE_ID_INVALID                      = -1;

    /**
     * Fixed human-readable messages. Editing the wording changes every output that includes the
     * constant.
     */
    public static final String RESPONSE_TEXT_UNKNOWN_ERROR             = "Unknown error occurred";
    public static final String RESPONSE_TEXT_PARAMETERS_ARE_INVALID    = "One or more parameters are invalid";
    public static final String RESPONSE_NETWORK_IS_ENABLED             = "Network is now enabled";
    public static final String RESPONSE_NETWORK_IS_DISABLED            = "Network is now disabled";
    public static final String RESPONSE_CAN_DISABLE_NETWORK            = "Can disable network";
    public static final String RESPONSE_CANNOT_DISABLE_NETWORK         = "Cannot disable network";
    public static final String RESPONSE_CANNOT_USE_NETWORK             = "Cannot use network";
    public static final String RESPONSE_NETWORK_IN_USE                 = "Network is now in use";
    public static final String RESPONSE_NETWORK_NOT_IN_USE             = "Network is now not in use";
    public static final String RESPONSE_CAN_USE_NETWORK                = "Can use network";
    public static final String RESPONSE_DRIVER_NO_DRIVER_LOGIN         = "No driver login";
    public static final String RESPONSE_VEHICLE_NOT_LINKED             = "No linked vehicle";
    public static final String RESPONSE_VEHICLE_NOT_IN_FLEET           = "Vehicle not in fleet";
    public static final String RESPONSE_VEHICLE_INIT_ERROR             = "Initialization error";
    /**
     * The name and the wording of this message differ. The text as written is what gets emitted,
     * so the wording decides what the reader sees.
     */
    public static final String RESPONSE_VEHICLE_FIRST_PERFORM_PRE_TRIP = "First perform POST-TRIP inspection";
    public static final String RESPONSE_VEHICLE_IN_MOTION              = "Vehicle is in motion";
    public static final String RESPONSE_VEHICLE_MISSING                = "Missing vehicle";
    public static final String RESPONSE_VEHICLE_DISCOVERY_TIMEOUT      = "Discovery timeout";
    public static final String RESPONSE_VEHICLE_WRONG_TYPE             = "Wrong vehicle type";
    public static final String RESPONSE_VEHICLE_ALREADY_ASSOCIATED     = "A vehicle is already associated";
    public static final String RESPONSE_VEHICLE_MUST_NOT_BE_ON_DRIVE   = "Must not be in Drive";
    public static final String RESPONSE_VEHICLE_MUST_NOT_BE_IN_SB      = "Must not be in Sleeper Berth";
    public static final String RESPONSE_VEHICLE_TIMEOUT                = "Cannot fulfill the request a.t.m.";
    public static final String RESPONSE_TEXT_COMMAND_NOT_FOUND         = "Command not found.";
    public static final String RESPONSE_TEXT_IPC_ALREADY_REGISTERED    = "IPC is already registered";
    /**
     * Each prefix ends with '=' so a value can be appended. For example, RESPONSE_TEXT_PREFIX +
     * RESPONSE_VEHICLE_IN_MOTION yields text=Vehicle is in motion.
     */
    public static final String RESPONSE_TEXT_PREFIX                    = "text=";
    public static final String RESPONSE_NAME_PREFIX                    = "name=";
    public static final String RESPONSE_VEHICLE_MOTION_PREFIX          = "motion=";
    /**
     * Unlike its neighbours, this token has no trailing '=' and reads as a bare word.
     */
    public static final String RESPONSE_MULTIAUTHORITY                 = "multiauthority";
    public static final String RESPONSE_ADDR_PREFIX                    = "addr=";
    /**
     * These prefixes also end with '='. Appending true to RESPONSE_ECM_CONNECTION_STATE yields
     * ecmconnected=true.
     */
    public static final String RESPONSE_ELD_LOGGED_IN_STATE            = "eldloggedin=";
    public static final String RESPONSE_ECM_CONNECTION_STATE           = "ecmconnected=";
    public static final String RESPONSE_CAN_USE                        = "canuse=";
    public static final String RESPONSE_CAN_DISABLE                    = "candisable=";
    public static final String RESPONSE_TEXT_CALLBACKEVENT_ALREADY_CONNECTED = "Callback event is already connected";
    public static final String RESPONSE_TEXT_CALLBACKEVENT_UNSUPPORTED = "The callback event is unsupported";
    public static final String RESPONSE_TEXT_IPC_NOT_REGISTERED        = "the IPC is not registered";
    public static final String RESPONSE_TEXT_COMMAND_FAILED            = "command failed";
    public static final String EMPTY_STRING                            = "";
    /**
     * The critical-event messages are plain text with no prefix. They would need
     * RESPONSE_TEXT_PREFIX added if sent in the text= form.
     */
    public static final String RESPONSE_CRITICAL_EVENT_NOT_SUPPORTED   = "Critical event type not supported";
    public static final String RESPONSE_CRITICAL_EVENT_OBC_NOT_AVAILABLE = "OBC is not available";
    public static final String RESPONSE_CRITICAL_EVENT_WORK_ALONE      = "Creating work alone black box exception OBC event";
    public static final String RESPONSE_CRITICAL_EVENT_PANIC           = "Creating panic black box exception OBC event";
    public static final String RESPONSE_CRITICAL_EVENT_MANUAL          = "Creating manual black box exception OBC event";

    /**
     * STRING_VEHICLE_ADDRESS is "addr", the same as RESPONSE_ADDR_PREFIX without its '='. Parsing
     * "addr=..." with that prefix and looking up the key "addr" name the same field.
     */
    public static final String STRING_SUBTEXT                          = "subtext";
    public static final String STRING_LICENSE_PLATE                    = "plate";
    public static final String STRING_VEHICLE_NAME                     = "vehicle";
    public static final String STRING_VEHICLE_ADDRESS                  = "addr";
    public static final String STRING_PRIMARY                          = "primary";

    /**
     * These keys are case-sensitive and some are mixed case: "dataTransfer" does not equal
     * "datatransfer", so a lowercased input would miss them.
     */
    public static final String STRING_DIAGNOSTIC_ACTIVE                = "diagnosticactive";
    public static final String STRING_MALFUNCTION_ACTIVE               = "malfunctionactive";
    public static final String STRING_ACTIVE_DIAGNOSTICS               = "activediagnostics";
    public static final String STRING_ACTIVE_MALFUNCTIONS              = "activemalfunctions";
    public static final String STRING_DIAGMALF_UVA                     = "uva";
    public static final String STRING_DIAGMALF_DATA_TRANSFER           = "dataTransfer";
    public static final String STRING_DIAGMALF_DATA_RECORDING          = "dataRecording";
    public static final String STRING_DIAGMALF_ENGINE_SYNC             = "engineSync";
    public static final String STRING_DIAGMALF_TIMING                  = "timing";
    public static final String STRING_DIAGMALF_POWER                   = "power";
    public static final String STRING_DIAGMALF_POSITION                = "position";
    public static final String STRING_DIAGMALF_OTHER                   = "other";

    /**
     * The second comment key is the first one with a "2" appended, so a prefix test for "comment"
     * would match both keys.
     */
    public static final String STRING_DUTY_STATUS_COMMENT              = "comment";
    public static final String STRING_DUTY_STATUS_SECOND_COMMENT       = "comment2";

    /**
     * The jurisdiction key "jur" sits beside DATA_INVALID_JURISDICTION (-1) above, which is the
     * int marker for a jurisdiction that is not valid.
     */
    public static final String STRING_GEOTAG_JURISDICTION              = "jur";
    public static final String STRING_GEOTAG_LATITUDE                  = "lat";
    public static final String STRING_GEOTAG_LONGITUDE                 = "lon";

    public static final String STRING_REMARK_ID                        = "id";
    public static final String STRING_REMARK_MSG                       = "msg";

    /**
     * STRING_CALLBACK_VERSION, STRING_VERSION and CMD_TYPE_VERSION all hold "version". Putting two
     * of them as case labels in one String switch fails to compile as a duplicate label, and an
     * equals() test cannot tell them apart.
     */
    public static final String STRING_CALLBACK_CBEVENT                 = "cbevent";
    public static final String STRING_CALLBACK_CBADDR                  = "cbaddr";
    public static final String STRING_CALLBACK_CBARG                   = "cbarg";
    public static final String STRING_CALLBACK_RECEIVEDTIME            = "receivedtime";
    public static final String STRING_CALLBACK_CBIPCTYPE               = "cbipctype";
    public static final String STRING_CALLBACK_VERSION                 = "version";
    public static final String STRING_CALLBACK_IPCID                   = "ipcid";
    public static final String STRING_TIMEOUT                          = "timeout";

    /**
     * The key names only appear here, and the values sent under them are not stored in this class.
     */
    public static final String STRING_DRIVER_ID                        = "did";
    public static final String STRING_DRIVER_PWD                       = "pwd";

    /**
     * STRING_TYPE and INSPECTION_TYPE both hold "type", so the same duplicate-label and equality
     * rule applies to them.
     */
    public static final String STRING_NAME                             = "name";
    public static final String STRING_TYPE                             = "type";
    public static final String STRING_SELECTNAME                       = "selectname";
    public static final String STRING_SKIP_CONFIRMATION                = "skipconfirmation";

    public static final String STRING_BT_PAUSE                         = "pause";
    public static final String STRING_CONN_FAIL                        = "conn";

    public static final String STRING_LANGUAGE                         = "language";
    /**
     * HOS status tokens are split between "on" and "off" here and "drive" and "sleep" further
     * down. A full list of accepted statuses has to gather both places.
     */
    public static final String STRING_HOS_STATUS_ON                    = "on";
    public static final String STRING_HOS_STATUS_OFF                   = "off";

    /**
     * The inspection vehicle types are the tokens "trailer" and "tractor". CMD_TYPE_TRUCK uses
     * "truck", so a check for "tractor" does not match that command.
     */
    public static final String STRING_INSPECTION_TRAILER_TYPE          = "trailer";
    public static final String STRING_INSPECTION_TRACTOR_TYPE          = "tractor";
    /**
     * STRING_MODE names the parameter key, and the four STRING_MODE_ values below are its accepted
     * tokens in the same order as INSP_MODE_ 0 to 3.
     */
    public static final String STRING_MODE                             = "mode";
    public static final String STRING_MODE_STANDARD                    = "standard";
    public static final String STRING_MODE_SILENT                      = "silent";
    public static final String STRING_MODE_DEFECTS                     = "defects";
    public static final String STRING_MODE_EXTERNAL                    = "external";

    public static final String STRING_TEXT                             = "text";
    public static final String STRING_VERSION                          = "version";
    public static final String STRING_WAIT                             = "wait";
    public static final String STRING_FORCE                            = "force";
    public static final String STRING_FORCE_TIMESTAMP                  = "forcetimestamp";
    public static final String STRING_CMD                              = "cmd";
    public static final String STRING_STATUS                           = "status";
    public static final String STRING_SPECIAL_DRIVING_CONDITION_TYPE   = "specialconditiontype";
    /**
     * The token "none" is one of the condition values, distinct from an absent parameter, so a
     * missing key and "none" can be handled differently.
     */
    public static final String STRING_SPECIAL_DRIVING_CONDITION_NONE   = "none";
    public static final String STRING_SPECIAL_DRIVING_CONDITION_PC     = "personalconveyance";
    public static final String STRING_SPECIAL_DRIVING_CONDITION_YARD_MOVE = "yardmove";
    /**
     * The AVL mode tokens are "new" and "last". These are Strings, separate from the int
     * RES_AVL_TYPE_ values above.
     */
    public static final String STRING_AVL_MODE_NEW                     = "new";
    public static final String STRING_AVL_MODE_LAST                    = "last";
    public static final String STRING_CRITICAL_EVENT_TYPE              = "criticaleventtype";
    public static final String STRING_CODE                             = "code";
    /**
     * The distance unit takes one of the two tokens below. NACK_UNIT_OF_DISTANCE_UNCHANGED (64) is
     * the code whose name covers a request for the unit already set.
     */
    public static final String STRING_UNIT_OF_DISTANCE                 = "unitofdistance";
    public static final String STRING_UNIT_OF_DISTANCE_KILOMETERS      = "kilometers";
    public static final String STRING_UNIT_OF_DISTANCE_MILES           = "miles";

    public static final String STRING_HOS_STATUS_DRIVE                 = "drive";
    public static final String STRING_HOS_STATUS_SLEEP                 = "sleep";

    /**
     * These keys have no STRING_ prefix but are plain lowercase parameter keys like the ones
     * above. INSPECTION_TYPE repeats the value of STRING_TYPE.
     */
    public static final String TRUCKID                                 = "truckid";
    public static final String TRAILER_ID                              = "trailerid";
    public static final String INSPECTION_START                        = "inspectionstart";
    public static final String INSPECTION_TYPE                         = "type";
    public static final String NOTE                                    = "note";
    public static final String IS_SAFE_TO_OPERATE                      = "issafetooperate";
    public static final String MODIFY_TRAILERS                         = "modifytrailers";

    /**
     * Command names are all lowercase and all distinct from each other, and String equality is
     * case-sensitive, so "Login" does not match CMD_TYPE_LOGIN. Matching must be exact: "gettruck"
     * is a prefix of "gettruckname", so a startsWith test would confuse the two.
     */
    public static final String CMD_TYPE_ACTIVATE                       = "activate";
    public static final String CMD_TYPE_TRUCK                          = "truck";
    public static final String CMD_TYPE_GETINSPTRAILERS                = "getinsptrailers";
    public static final String CMD_TYPE_NEWREMARK                      = "newremark";
    public static final String CMD_TYPE_PING                           = "ping";
    public static final String CMD_TYPE_GETINSPTRUCK                   = "getinsptruck";
    public static final String CMD_TYPE_DISABLENETWORK                 = "disablenetwork";
    public static final String CMD_TYPE_ENABLENETWORK                  = "enablenetwork";
    public static final String CMD_TYPE_GETCANDISABLENETWORK           = "getcandisablenetwork";
    public static final String CMD_TYPE_SETNETWORKINUSE                = "setnetworkinuse";
    public static final String CMD_TYPE_SETNETWORKNOTINUSE             = "setnetworknotinuse";
    public static final String CMD_TYPE_GETCANUSENETWORK               = "getcanusenetwork";
    public static final String CMD_TYPE_GETACTIVEDRIVER                = "getactivedriver";
    public static final String CMD_TYPE_SETHOSSTATUS                   = "sethosstatus";
    public static final String CMD_TYPE_SETDUTYSTATUS                  = "setdutystatus";
    public static final String CMD_TYPE_SPECIALDRIVINGCONDITION        = "specialdrivingcondition";
    public static final String CMD_TYPE_MILEAGE                        = "mileage";
    public static final String CMD_TYPE_GEOTAG                         = "geotag";
    public static final String CMD_TYPE_CBREGISTER                     = "cbregister";
    public static final String CMD_TYPE_CBUNREGISTER                   = "cbunregister";
    public static final String CMD_TYPE_CBCONNECT                      = "cbconnect";
    public static final String CMD_TYPE_CBDISCONNECT                   = "cbdisconnect";
    /**
     * The command "version" has the same text as the version parameter keys above, so a single
     * switch that handles both commands and keys cannot list them together.
     */
    public static final String CMD_TYPE_VERSION                        = "version";
    public static final String CMD_TYPE_DISCOVERTRUCKS                 = "discovertrucks";
    public static final String CMD_TYPE_LOGIN                          = "login";
    public static final String CMD_TYPE_LOGOUT                         = "logout";
    public static final String CMD_TYPE_EXIT                           = "exit";
    public static final String CMD_TYPE_APPLICATION                    = "application";
    public static final String CMD_TYPE_GETTRUCKNAME                   = "gettruckname";
    public static final String CMD_TYPE_GETTRUCK                       = "gettruck";
    public static final String CMD_TYPE_MOTIONSTATE                    = "motionstate";
    public static final String CMD_TYPE_INDICATORSTATE                 = "indicatorstate";
    public static final String CMD_TYPE_DESELECT_TRUCK                 = "deselecttruck";
    public static final String CMD_TYPE_PRETRIP                        = "pretrip";
    public static final String CMD_TYPE_VIEWINSPECTIONS                = "viewinspections";
    public static final String CMD_TYPE_POSTTRIP                       = "posttrip";
    public static final String CMD_TYPE_BTPAUSE                        = "btpause";
    public static final String CMD_TYPE_VIEWLOG                        = "viewlog";
    public static final String CMD_TYPE_VIEWDUTYSTATUS                 = "viewdutystatus";
    public static final String CMD_TYPE_VIEWSUMMARY                    = "viewsummary";
    /**
     * The command "drivetimeleft" has the same text as EVENT_NAME_DRIVETIMELEFT, so a token alone
     * does not say whether it names a command or an event.
     */
    public static final String CMD_TYPE_DRIVETIMELEFT                  = "drivetimeleft";
    public static final String CMD_TYPE_HOSSTATUS                      = "hosstatus";
    public static final String CMD_TYPE_CHANGE_DRIVER                  = "changedriver";
    public static final String CMD_TYPE_SETACTIVEDRIVER                = "setactivedriver";
    public static final String CMD_TYPE_ONDUTY                         = "onduty";
    public static final String CMD_TYPE_OFFDUTY                        = "offduty";
    public static final String CMD_TYPE_INTEGRATED_LOGIN               = "integratedlogin";
    public static final String CMD_TYPE_INTEGRATED_LOGOUT              = "integratedlogout";
    public static final String CMD_TYPE_INTEGRATED_DUTYSTATUSCHANGE    = "integrateddutystatuschange";
    public static final String CMD_TYPE_AVL                            = "avl";
    public static final String CMD_TYPE_CREATE_CRITICAL_EVENT          = "createcriticalevent";

    /**
     * The tokens sent are "hosclocks" and "dsloc", which do not follow the constant names, so
     * tracing a command in logs or traffic should search by the value.
     */
    public static final String CMD_TYPE_GETHOSCLOCKS                   = "hosclocks";
    public static final String CMD_TYPE_SETDSLOC                       = "dsloc";
    public static final String CMD_TYPE_DRIVERID                       = "driverid";
    public static final String CMD_TYPE_CARRIER_ENABLED                = "carrierenabled";
    public static final String CMD_TYPE_REAUTHENTICATEDRIVER           = "reauthenticatedriver";
    public static final String CMD_TYPE_UNHANDLEDUVAEXISTS             = "unhandleduvaexists";
    public static final String CMD_TYPE_UNACKNOWLEDGEDCARRIEREDITSEXIST                     = "unacknowledgedcarriereditsexist";

    public static final String CMD_TYPE_GET_AVAILABLE_DUTY_STATUSES    = "getavailabledutystatuses";
    public static final String CMD_TYPE_SHIPPINGINFO                   = "shippinginfo";
    /**
     * Each integrated login, logout and duty-status command above has a continue command here, and
     * changedriver has one at CMD_TYPE_CONTINUE_CHANGE_DRIVER.
     */
    public static final String CMD_TYPE_CONTINUE_INTEGRATED_DUTYSTATUSCHANGE    = "continueintegrateddutystatuschange";
    public static final String CMD_TYPE_CONTINUE_INTEGRATED_LOGIN              = "continueintegratedlogin";
    public static final String CMD_TYPE_CONTINUE_INTEGRATED_LOGOUT             = "continueintegratedlogout";
    public static final String CMD_TYPE_DROP_TRAILER                   = "droptrailer";
    public static final String CMD_TYPE_HOOK_TRAILER                   = "hooktrailer";
    public static final String CMD_TYPE_GET_HOOKED_TRAILERS            = "gethookedtrailers";
    public static final String CMD_TYPE_CONTINUE_CHANGE_DRIVER         = "continuechangedriver";
    public static final String CMD_TYPE_GET_UNIT_OF_DISTANCE            = "getunitofdistance";
    public static final String CMD_TYPE_CHANGE_UNIT_OF_DISTANCE         = "changeunitofdistance";
    public static final String CMD_TYPE_SET_LANGUAGE                    = "setlanguage";
    public static final String CMD_TYPE_GET_LANGUAGE                    = "getlanguage";

    /**
     * These values begin with "get" or "do" although the constant names do not, so the wire token
     * is the string, not the name.
     */
    public static final String CMD_TYPE_ELD_LOGGED_IN_STATE            = "geteldloggedinstate";
    public static final String CMD_TYPE_ECM_CONNECTED_STATE            = "getecmconnectedstate";
    public static final String CMD_TYPE_GET_DIAGNOSTIC_MALFUNCTION_STATE = "getdiagnosticmalfunctionstate";
    public static final String CMD_TYPE_DO_PENDING_ENTRIES_EXIST        = "dopendingentriesexist";

    /**
     * This command constant has no TYPE_ in its name but is a lowercase command token like the
     * others, distinct from every CMD_TYPE_ value.
     */
    public static final String CMD_CREATE_INSPECTION_LOG_EVENT          = "createinspectiondriverlogentry";

    /**
     * The modes are declared with 2 first, but the values rise from 1 to 4 as the names list more
     * fields: address, then name, plate and group.
     */
    public static final int DISCOVER_TRUCK_MODE_ADDR_NAME              = 2;
    public static final int DISCOVER_TRUCK_MODE_ADDR_ONLY              = 1;
    public static final int DISCOVER_TRUCK_MODE_ADDR_NAME_PLATE        = 3;
    public static final int DISCOVER_TRUCK_MODE_ADDR_NAME_PLATE_GROUP  = 4;

    /**
     * Only two IPC type tokens exist, and "socket" is also the value of DATA_DEFAULT_IPCTYPE, so
     * the default type equals the socket type by value.
     */
    public static final String IPC_TYPE_BROADCAST                      = "broadcast";
    public static final String IPC_TYPE_TCP_SOCKET                     = "socket";
}
