package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.feedback.BaseFeedback;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HiddenDiagnosticsActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink
{
    /**
     * Each ID comes from UUID.randomUUID() when the class loads, so it changes every time the
     * process starts. It can tell wait screens apart within one run, but it must not be saved or
     * compared across restarts.
     */
    private static final UUID READ_AVL_BURST_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    /**
     * Random per process, like the other wait-screen IDs. Since it is random, it cannot be
     * expected to match any fixed value.
     */
    private static final UUID SEND_PING_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    private static final UUID DISCOVER_TRUCK_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    private static final UUID DISCOVER_TRUCK_SIMPLE_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    private static final char mDivider    = '|';
    private static final int MNU_OPT_EXIT = 0;

    /**
     * This static list is shared by all instances and outlives any one activity. Entries stay
     * until code removes them.
     */
    private static final List<Integer> mTriggerSids = new ArrayList<>();

    /**
     * This is public and not final, so any code can reassign the tag at runtime.
     */
    public static String LOG_TAG = "HiddenDiagnosticsActivity";
    /**
     * This is public static state. It outlives the activity and can be read or changed from
     * anywhere in the process.
     */
    public static boolean mDriverTriggerOn = false;

    /**
     * Every item ID is an offset from Menu.FIRST. IDs shown in the same menu must stay distinct,
     * or the handler cannot tell which item was picked. Check a new offset against the whole list,
     * because the values are not in order.
     */
    private static final int MNU_LABEL                                                = Menu.FIRST + 9998;
    private static final int MNU_TEST_DATA_CHECK                                      = Menu.FIRST + 499;
    private static final int MNU_TEST_WAIT                                            = Menu.FIRST + 600;
    private static final int MNU_TEST_DATE_TIME                                       = Menu.FIRST + 601;
    private static final int MNU_TEST_HOS                                             = Menu.FIRST + 599;
    private static final int MNU_USR_APP_SETTINGS                                     = Menu.FIRST + 0;
    private static final int MNU_USR_MODULES                                          = Menu.FIRST + 1;
    private static final int MNU_USR_APP_STATE                                        = Menu.FIRST + 2;
    private static final int MNU_USR_TOP_HTTP_RESULTS                                 = Menu.FIRST + 3;
    private static final int MNU_USR_SYSLOG                                           = Menu.FIRST + 4;
    private static final int MNU_USR_SEND_PING                                        = Menu.FIRST + 5;
    private static final int MNU_USR_LAST_HTTP_RESULTS                                = Menu.FIRST + 6;
    private static final int MNU_USR_LAST_AVL                                         = Menu.FIRST + 7;
    private static final int MNU_USR_SHOW_FLEET                                       = Menu.FIRST + 8;
    private static final int MNU_USR_BT_DISCOVERY                                     = Menu.FIRST + 9;
    private static final int MNU_USR_BT_DISCOVERY_SIMPLE                              = Menu.FIRST + 10;
    private static final int MNU_DRIVER_LIST_UPLOAD_TEST                              = Menu.FIRST + 99;
    private static final int MNU_DRIVER_LIST_READ_TEST                                = Menu.FIRST + 100;
    private static final int MNU_USR_SYSTEM_STATE                                     = Menu.FIRST + 11;
    private static final int MNU_DRIVER_TRIGGER_MANUALLY                              = Menu.FIRST + 15;
    private static final int MNU_USR_REQUEST_VIDEO_MANUALLY                           = Menu.FIRST + 16;
    private static final int MNU_USR_TRIGGER_BBE_AUTO                                 = Menu.FIRST + 17; // toggle auto driver trigger
    private static final int MNU_USR_SEND_VIDEOCONFIG                                 = Menu.FIRST + 18;
    private static final int MNU_USR_EVENTS_ALL                                       = Menu.FIRST + 19;
    private static final int MNU_USR_EVENTS_NOT_SENT                                  = Menu.FIRST + 20;
    private static final int MNU_USR_EVENTS_SENT                                      = Menu.FIRST + 21;
    private static final int MNU_USR_DUTY_STATUS_HISTORY                              = Menu.FIRST + 22;
    private static final int MNU_USR_HOS_RESULTS                                      = Menu.FIRST + 23; // view HOS results
    private static final int MNU_USR_EVENTS_FORM_HOST                                 = Menu.FIRST + 24;
    private static final int MNU_USR_ALL_OBC_EVENTS                                   = Menu.FIRST + 25;
    private static final int MNU_CACHED_MOBILE_GPS_LOCATION                           = Menu.FIRST + 26;
    private static final int MNU_MOBILE_GPS_REQUEST_INTERVAL                          = Menu.FIRST + 27;
    private static final int MNU_IS_DEVICE_CELLULAR_CAPABLE                           = Menu.FIRST + 28;
    private static final int MNU_DISKSYSLOG_SHOW                                      = Menu.FIRST + 29;
    private static final int MNU_DISKSYSLOG_DEL                                       = Menu.FIRST + 30;
    private static final int MNU_USR_CLEAR_SYSLOG                                     = Menu.FIRST + 32;
    private static final int MNU_USR_DEBUG_ON_OFF                                     = Menu.FIRST + 33;
    private static final int MNU_NETWORK_DEBUG_ON_OFF                                 = Menu.FIRST + 34;
    private static final int MNU_USR_LIST_RECORDSTORES                                = Menu.FIRST + 35;
    private static final int MNU_USR_SAVE_SYSLOG                                      = Menu.FIRST + 36;
    private static final int MNU_WIFI_TEST                                            = Menu.FIRST + 37;
    private static final int MNU_USR_YM_DEBUG_OPTIONS_ON_OFF                          = Menu.FIRST + 38;
    private static final int MNU_USR_GARBAGE_COLLECTOR                                = Menu.FIRST + 39;
    private static final int MNU_USR_UTC_DETAILS                                      = Menu.FIRST + 40;
    private static final int MNU_USR_KEYBOARD                                         = Menu.FIRST + 41;
    private static final int MNU_USR_GEOMETRY                                         = Menu.FIRST + 42;
    private static final int MNU_USR_TEST_MEMORY                                      = Menu.FIRST + 43;
    private static final int MNU_MESSING_FORM_RPC_MESSAGE_INBOX                       = Menu.FIRST + 48;
    private static final int MNU_SCHEDULE_SET_HANDLE_OVERLAP_METHOD                   = Menu.FIRST + 49;
    private static final int MNU_SCHEDULE_DEV_CONFIG_OVERLAP_ARRIVAL_NEXT_STOP        = Menu.FIRST + 50;
    private static final int MNU_SCHEDULE_DEV_CONFIG_OVERLAP_ARRIVAL_SELECTED_BY_DRIVER = Menu.FIRST + 51;
    private static final int MNU_SCHEDULE_DEV_CONFIG_OVERLAP_ARRIVAL_ALL_STOP         = Menu.FIRST + 52;
    private static final int MNU_SCHEDULE_IMPORT_DEMO_SCHEDULE_DATA                   = Menu.FIRST + 53;
    private static final int MNU_SCHEDULE_DELETE_ALL_SCHEDULE_STOPS                   = Menu.FIRST + 54;
    private static final int MNU_SCHEDULE_BARCODE                                     = Menu.FIRST + 55;
    private static final int MNU_TRIP_IMPORT_DEMO_TRIP_DATA                           = Menu.FIRST + 57;
    private static final int MNU_CORRUPT_EVENTS                                       = Menu.FIRST + 56;
    private static final int MNU_TRIP_DELETE_ALL_TRIP_DATA                            = Menu.FIRST + 58;
    private static final int MNU_DELETE_ALL_FORM_TEMPLATE                             = Menu.FIRST + 59;
    private static final int MNU_RESET_VEHICLE_ASSOCIATION                            = Menu.FIRST + 60;
    private static final int MNU_SHOW_PHONE_ATTRIBUTES                                = Menu.FIRST + 61;
    private static final int MNU_SYSLOG_2_TEXTBOX                                     = Menu.FIRST + 62;
    private static final int MNU_SYSLOG_SHOW_DETAILED_LOG                             = Menu.FIRST + 65;
    private static final int VIDEO_SYS_LOG                                            = Menu.FIRST + 66;
    private static final int MNU_TOGGLE_DISPLAY_SHIPPING_INFO                         = Menu.FIRST + 67;
    private static final int MNU_TOGGLE_IVGABB_CONNECTION                             = Menu.FIRST + 68;
    private static final int MNU_USR_SYSLOG_All                                       = Menu.FIRST + 70;
    private static final int MATCH_OP_WITH_ROUTE_STOP                                 = Menu.FIRST + 71;
    private static final int MNU_MOD_ALL                                              = Menu.FIRST + 79;
    private static final int MNU_MOD_HOS_RULES                                        = Menu.FIRST + 80;
    private static final int MNU_MOD_REMARKS                                          = Menu.FIRST + 81;
    private static final int MNU_MOD_TRIPS                                            = Menu.FIRST + 82;
    private static final int MNU_MOD_DVIR                                             = Menu.FIRST + 83;
    private static final int MNU_MOD_HOS_NEW                                          = Menu.FIRST + 84;
    private static final int MNU_MOD_LOGIN                                            = Menu.FIRST + 85;
    private static final int MNU_MOD_MESSAGING                                        = Menu.FIRST + 86;
    private static final int MNU_MOD_RTCONF                                           = Menu.FIRST + 87;
    private static final int MNU_MOD_SETTING                                          = Menu.FIRST + 88;
    private static final int MNU_MOD_RT                                               = Menu.FIRST + 89;
    private static final int MNU_MOD_TRIP                                             = Menu.FIRST + 90;
    private static final int MNU_MOD_DRIVER                                           = Menu.FIRST + 91;
    private static final int MNU_TOGGLE_DISPLAY_CHANGE_DUTY_STATUS_NOTIFICATION       = Menu.FIRST + 109;
    private static final int MNU_IS_DEVICE_IVGABB_CAPABLE                             = Menu.FIRST + 690;
    private static final int MNU_USR_SYSLOG_MODULE                                    = Menu.FIRST + 730;
    private static final int MNU_USR_SYSLOG_MODULE_DASHBOARD                          = Menu.FIRST + 731;
    private static final int MNU_USR_SYSLOG_MODULE_HOS                                = Menu.FIRST + 732; // HOS module
    private static final int MNU_USR_SYSLOG_MODULE_DVIR                               = Menu.FIRST + 733;
    private static final int MNU_USR_SYSLOG_MODULE_MESSAGE                            = Menu.FIRST + 734;
    private static final int MNU_USR_SYSLOG_MODULE_SETTINGS                           = Menu.FIRST + 735;
    private static final int MNU_USR_SYSLOG_MODULE_LOGIN                              = Menu.FIRST + 736;
    private static final int MNU_USR_SYSLOG_MODULE_HELP                               = Menu.FIRST + 737;
    private static final int MNU_USR_SYSLOG_MODULE_HTTP                               = Menu.FIRST + 738; // HTTP module
    private static final int MNU_USR_SYSLOG_RESTART_MODULES                           = Menu.FIRST + 739;
    private static final int MNU_USR_SYSLOG_PRIORITY                                  = Menu.FIRST + 720;
    private static final int MNU_USR_SYSLOG_PRIORITY_ERROR                            = Menu.FIRST + 721;
    private static final int MNU_USR_SYSLOG_PRIORITY_WARN                             = Menu.FIRST + 722;
    private static final int MNU_USR_SYSLOG_PRIORITY_INFO                             = Menu.FIRST + 723;
    private static final int MNU_USR_SYSLOG_PRIORITY_DEBUG                            = Menu.FIRST + 724;
    private static final int MNU_DUMP_RECORDSTORE_HOS_STATE                           = Menu.FIRST + 200;
    private static final int MNU_DUMP_RECORDSTORE_LOGIN_FILE                          = Menu.FIRST + 204;
    private static final int MNU_DUMP_RECORDSTORE_SHARED_AVL                          = Menu.FIRST + 205;
    private static final int MNU_DUMP_RECORDSTORE_SHELL_STATE                         = Menu.FIRST + 207;
    private static final int MNU_DUMP_RECORDSTORE_TRIP_CONFIG                         = Menu.FIRST + 209;
    private static final int MNU_DUMP_RECORDSTORE_TRIP_STOPS                          = Menu.FIRST + 210;
    private static final int MNU_DUMP_RECORDSTORE_SHELL_CONFIG                        = Menu.FIRST + 211;
    private static final int MNU_DUMP_RECORDSTORE_STARTUP                             = Menu.FIRST + 212;
    private static final int MNU_COPY_HIDDEN_FILES                                    = Menu.FIRST + 213;
    private static final int MNU_ERODS_DATA_FILE                                      = Menu.FIRST + 214;
    private static final int MNU_CAN_ERODS_DATA_FILE                                  = Menu.FIRST + 216;
    private static final int MNU_RESTORE_DB_FILE                                      = Menu.FIRST + 215;
    private static final int MNU_CRASH_ACTIVITY                                       = Menu.FIRST + 259;
    /**
     * The values 7310 to 7312 sit far above the 730 to 739 module range, so they cannot collide
     * with MNU_USR_SYSLOG_MODULE and its neighbours.
     */
    private static final int MNU_USR_SYSLOG_MODULE_SCHEDULE                           = Menu.FIRST + 7311; // SCHEDULE module
    private static final int MNU_USR_SYSLOG_MODULE_OTHERS                             = Menu.FIRST + 7310;
    private static final int MNU_USR_SYSLOG_MODULE_OTA                                = Menu.FIRST + 7312;
    private static final int MNU_TEST_REQUEST_COMPANY                                 = Menu.FIRST + 641;
    private static final int MNU_TEST_REQUEST_MODULES                                 = Menu.FIRST + 643;
    private static final int MNU_TEST_REQUEST_GEO_TAG                                 = Menu.FIRST + 644;
    private static final int MNU_TEST_REQUEST_TRAILER                                 = Menu.FIRST + 648;
    private static final int MNU_TEST_REQUEST_LAST_INSPECTION                         = Menu.FIRST + 649;
    private static final int MNU_STOP_DIAGNOSTIC_MALFUNCTION_MONITOR                  = Menu.FIRST + 264;

    // OBC NetFlow Diagnostics
    private static final int MNU_OPT_MULTIOPTION                                      = Menu.FIRST + 999;
    private static final int MNU_OPT_NETFLOW                                          = Menu.FIRST + 14;
    /**
     * These are key names for passing a diagnostics code and its data between components. A sender
     * and its receiver must use the same strings.
     */
    public static final String DIAGNOSTICS_CODE                                 = "DIAGNOSTICS_CODE";
    public static final String DIAGNOSTICS_DATA                                 = "DIAGNOSTICS_DATA";

    private static final int REQUEST_DIAGNOSTICS_CODE                                 = 2;
    private static final int VIEW_TRIGGER                                             = Menu.FIRST + 670;
    private static final int VIEW_RECEIVED_TRIGGER                                    = Menu.FIRST + 671;
    private static final int VIEW_TRIGGER_DETAIL_LOG                                  = Menu.FIRST + 6710;
    private static final int VIEW_PRINT_LOG                                           = Menu.FIRST + 672;

    // Define dialog ID's.
    private static final int DIALOG_DEBUG_FEATURE                                     = 0;
    private static final int RESULT_CLOSE                                             = 1;

    // Intent REQUEST_ID's
    private static final int REQUEST_ID_HOS_TEST                                      = 4;
    private static final int REQUEST_INPUT_DATETIME_TEST                              = 5;
    private static final int REQUEST_START_OF_DST                                     = 6;
    private static final int REQUEST_END_OF_DST                                       = 7;
    private static final int REQUEST_WIFI_TEST                                        = 8;
    private static final int REQUEST_DEBUG_FEATURES                                   = 3;
    private static final int REQUEST_YM_DEBUG_FEATURES                                = 9;

    /**
     * This key is public so that code outside the activity can put a message into the Bundle given
     * to updateScreen. The memo key below is private, so only code in this class can fill it.
     */
    public static final String BUNDLE_KEY_MESSAGE                                     = "com.pelrarel.ignition.application.setting.view.diagnostic.bundle.message";
    private static final String BUNDLE_KEY_MEMO_MESSAGE                               = "com.pelrarel.ignition.application.setting.view.diagnostic.bundle.memo.message";

    /**
     * The default is MODE_INFO. The MODE_* constants are compile-time constants, so using one here
     * before its declaration is valid.
     */
    private int             mMode                                                     = MODE_INFO;
    public  static final int MODE_INFO                                                = 0;
    public  static final int MODE_TEST                                                = 1;
    public  static final int MODE_TWEAK                                               = 2;
    public  static final int MODE_RT_TEST                                             = 3;

    private static final int MNU_TEST_REQUEST_NAME                                    = Menu.FIRST + 640;
    /**
     * This is static, so every instance of the activity shares it, and it keeps its value as long
     * as the process lives.
     */
    private static int         mRequestId                                               = 80000;
    private static String      mBtAddress                                               = "00.15.83.4A.DA.15";
    private static boolean     mIsInDeviceSelect                                        = false;

    private boolean mBackToUsrModules;
    private boolean mIsMainMenu;
    private boolean mSubMenu          = false;

    private ListView                  mDiagnosticsListView;
    private List<OptionListItem>      mDiagnosticsList;
    private OptionListAdapter         mListItemAdapter;
    private Button                    mExecuteButton;
    private ClearTextInputView        mDiagnosticsInput;

    // Dialog Message Log Related Item
    private boolean               mMultiLine;

    private TextView          m_waitMsg;

    private IDriverLog mDriverLog;
    private IDriverLogEntryFactory mDriverLogEntryFactory;

    /**
     * This is final and false, so it stays false for the life of every instance.
     */
    private final boolean   mConfiguredIsEnableBBEAutoTrigger        = false;
    private boolean         mIsEnabledAutoTrigger;

    private static boolean mDisplayChangeDutyStatusNotification = false;

    private static boolean mAllowPlmOnMalfunction = true;
    private static boolean mForceErrorOnErodsFileCreation = false;
    /**
     * The value 1800 is the same as 30 * 60. Since it is static, a change made here lasts until
     * the process ends.
     */
    private static long    mEngineSyncTimeThreshold = 1800;
    /**
     * The value is written as 60 * 60, which is 3600.
     */
    private static long    mPositionComplianceThreshold = 60*60;

    /**
     * This starts negative, at -24, and is static, so it keeps any new value for the life of the
     * process.
     */
    private static long mMalfunctionTimeWindowLength = -24;
    private static final int  MNU_TOGGLE_MALFUNCTION_TIME_WINDOW_LENGTH = Menu.FIRST + 155;

    private static final int MNU_TOGGLE_POSITION_COMPLIANCE_THRESHOLD = Menu.FIRST + 153;

    private static final int MNU_TOGGLE_FORCE_ERROR_ON_ERODS_FILE_CREATION = Menu.FIRST + 151;

    private static final int MNU_TOGGLE_ENGINE_SYNC_TIME_THRESHOLD = Menu.FIRST + 152;

    /**
     * The delay starts at 0. It is static, so a change stays in effect for the life of the
     * process.
     */
    private static long   mHosProcessingDelay   = 0;
    private static final int MNU_TOGGLE_HOS_MODULES_PROCESSING_DELAY = Menu.FIRST + 325;

    public static final String YARD_MOVE_GEOFENCE = "Geofence Termination";
    public static final String YARD_MOVE_SPEED =  "Speed Termination";
    public static final String YARD_MOVE_POWER_CYCLE =  "Power Cycle Termination";

    private static boolean mIsFakeAutoDisableShortHaul = false;
    private static final int MNU_TOGGLE_AUTO_DISABLE_SHORT_HAUL = Menu.FIRST + 327;

    /**
     * This index must stay between 0 and mUvaTimesInMinutes.length - 1, which is 8. Any other
     * value would throw ArrayIndexOutOfBoundsException on lookup.
     */
    private static int mUVAIndexInArray = 0;
    /**
     * The times are in minutes and rise in order. Index 0 gives 0, and index 8 gives 960 minutes,
     * which is 16 hours.
     */
    private static final int[] mUvaTimesInMinutes = { 0, 10, 15, 30, 60, 120, 240, 480, 960 };
    /**
     * The rejection time starts at 0, which matches mUvaTimesInMinutes[0] when the index is at its
     * start value.
     */
    private static int mUvaLengthRejectionTime = 0;
    private static final int MNU_TOGGLE_UVA_REJECTION_TIME_CHANGE = Menu.FIRST + 924;

    private static final int MNU_TOGGLE_VEHICLE_EVENTS_WORKER_DELAY      = Menu.FIRST + 326;
    /**
     * The delay starts at 0 and is static, so it is shared across instances.
     */
    private static long       mVehicleEngineEventsWorkerDelay            = 0;

    private static final int MNU_TOGGLE_ERODS_REFERENCE_UNIT = Menu.FIRST + 229;

    private static final int MNU_PLAYSOUND_VIOLATION = Menu.FIRST + 249;
    private static final int MNU_PLAYSOUND_DUTY_STATUS = Menu.FIRST + 250;
    private static final int MNU_PLAYSOUND_NEW_SMS = Menu.FIRST + 251;
    private static final int MNU_PLAYSOUND_NEW_TRIP = Menu.FIRST + 252;
    private static final int MNU_PLAYSOUND_MANUAL_MODE_ON = Menu.FIRST + 253;
    private static final int MNU_PLAYSOUND_MANUAL_MODE_OFF = Menu.FIRST +  254;
    private static final int MNU_PLAYSOUND_DRIVE_NO_LOGIN = Menu.FIRST + 256;
    private static final int MNU_PLAYSOUND_DRIVE_NO_INSP = Menu.FIRST + 257;
    private static final int MNU_PLAYSOUND_WARNING = Menu.FIRST + 255;
    private static final int MNU_PLAYSOUND = Menu.FIRST + 248;

    private static final int  MNU_TOGGLE_MULTIAUTH = Menu.FIRST + 996;
    private static final int  MNU_TOGGLE_CARRIER_CHANGE = Menu.FIRST + 997;
    private static final int  MNU_ARCHIVE_SET_CLEANUP = 995;
    private static final int  MNU_TOOGLE_SELF_TEST_CREATION_INTERVALS = Menu.FIRST + 991;
    private static final int  MNU_CLONE_LAST_DUTY_STATUS = Menu.FIRST + 990;

    private static final int  MNU_SETMODE_MODE_INFO = Menu.FIRST + 986;
    private static final int  MNU_SETMODE_MODE_TWEAK = Menu.FIRST + 987;
    private static final int  MNU_SETMODE_MODE_TEST = Menu.FIRST + 988;
    private static final int  MNU_SETMODE_MODE_RT_TEST = Menu.FIRST + 989;
    private static final int  MNU_EXPLAIN_BEEP = Menu.FIRST + 900;

    private static final int  MNU_REMOVE_DEVICE_SESSION_FILE = Menu.FIRST + 910;

    private static final int  MNU_TEMP_TEST = Menu.FIRST + 911;

    // TimeCorrection action items
    private static final int  MNU_SET_START_DST_DATE = Menu.FIRST + 920;
    private static final int  MNU_SET_END_DST_DATE = Menu.FIRST + 921;
    private static final int  MNU_TEST_INPUT_TIME = Menu.FIRST + 914;
    private static final int  MNU_TOGGLE_MONOTONIC_TIME = Menu.FIRST + 918;
    private static final int  MNU_TOGGLE_TIME_CORRECTION = Menu.FIRST + 917;
    private static final int  MNU_TOGGLE_BT_COMMUNICATION_MODE = Menu.FIRST + 919;
    private static final int  MNU_TOGGLE_ELD_TEST = Menu.FIRST + 922;

    private static final int MNU_TOGGLE_OUT_OF_ORDER_NOTIFICATION_ALLOWED = Menu.FIRST + 923;

    private static final int MNU_OVERRIDE_DEVICE_CELLULAR_CAPABILITY = Menu.FIRST + 291;
    private static final int MNU_TOGGLE_DEVICE_CELLULAR_CAPABILITY = Menu.FIRST + 290;
    private static final int MNU_DELETE_DEVICE_CELLULAR_CAPABILITY_OVERRIDE = Menu.FIRST + 292;
    private static final int MNU_ARCHIVE_EXPORT = Menu.FIRST + 995;
    private static final int MNU_MANUAL_ERODS_FILE_TRANSFER_TEST = Menu.FIRST + 230;

    private static final int MNU_DATA_RECORDING_MEMORY_DIAGNOSTIC = Menu.FIRST + 154;
    private static final int MNU_DIAG_MALF_STATE_ALL = Menu.FIRST + 149;
    private static final int MNU_TOGGLE_PLM_ON_MALF = Menu.FIRST + 150;

    private static final int  MNU_TOGGLE_NETWORK_AVAILABILITY                         = Menu.FIRST + 308;
    private static final int  MNU_TWEAK_NEXT_HTTP                                     = Menu.FIRST + 309;
    private static final int  MNU_TWEAK_NEXT_UDP                                      = Menu.FIRST + 310;

    private static final int  MNU_SHOW_SIMUL_STATE                                    = Menu.FIRST + 319;
    private static final int  MNU_TOGGLE_SIMUL_GPS_LOC                                = Menu.FIRST + 320;
    private static final int  MNU_TOGGLE_SIMUL_GPS_SPEED                              = Menu.FIRST + 321;
    private static final int  MNU_TOGGLE_SIMUL_ECM_SPEED                              = Menu.FIRST + 322;
    private static final int  MNU_TOGGLE_SIMUL_ECM_ODOM                               = Menu.FIRST + 323;
    private static final int  MNU_TOGGLE_GPS_MOTION_DETECTION                         = Menu.FIRST + 324;

    private static final int  MNU_RT_COMMAND_DRIVER_ASSOC                             = Menu.FIRST + 420;
    private static final int  MNU_RT_COMMAND_UPLOAD_CONFIG                            = Menu.FIRST + 406;
    private static final int  MNU_RT_COMMAND_DIS_CONNECT                              = Menu.FIRST + 405;
    private static final int  MNU_RT_COMMAND_CONNECT                                  = Menu.FIRST + 404;
    private static final int  MNU_RT_COMMAND_GET_INFO                                 = Menu.FIRST + 407;
    private static final int  MNU_RT_COMMAND_CREATE_OP_EVENT                          = Menu.FIRST + 408;

    private static final int MNU_CREATE_DUTY_STATUS_EVENTS = Menu.FIRST + 219;

    private static final int  MNU_PERFORM_DISCOVERY                                   = Menu.FIRST + 402;
    private static final int  MNU_DOWNLOAD_AVL_BURST                                  = Menu.FIRST + 403;
    private static final int  MNU_SHOW_LAST_SAVED_DATE                                = Menu.FIRST + 400;

    private static final int  MNU_MAKE_BIG_FILE_100                                   = Menu.FIRST + 304;
    private static final int  MNU_MAKE_BIG_FILE_300                                   = Menu.FIRST + 305;
    private static final int  MNU_MAKE_BIG_FILE_500                                   = Menu.FIRST + 306;
    private static final int  MNU_TOGGLE_INTERMEDIATE_LOG_CREATION_INTERVAL           = Menu.FIRST + 169;

    private static final int MNU_RT_UPLOAD_TEST = Menu.FIRST + 419;
    private static final int  MNU_RT_REQUEST_AVLS                                     = Menu.FIRST + 409;
    private static final int  MNU_RT_REQUEST_ALL_EVENTS                               = Menu.FIRST + 410;
    private static final int  MNU_RT_REQUEST_512_EVENTS                               = Menu.FIRST + 411;
    private static final int  MNU_RT_REQUEST_2k_EVENTS                                = Menu.FIRST + 412;
    private static final int  MNU_RT_REQUEST_5k_EVENTS                                = Menu.FIRST + 413;
    private static final int  MNU_RT_REQUEST_10k_EVENTS                               = Menu.FIRST + 414;
    private static final int  MNU_RT_REQUEST_20k_EVENTS                               = Menu.FIRST + 415;

    private static final int MNU_TEST_INPUT_DATE = Menu.FIRST + 913;

    private static final int MNU_USR_SYSLOG_MODULE_VIDEO = Menu.FIRST + 7300;

    private static final int MNU_USR_SYSLOG_MODULE_BLUETOOTH = Menu.FIRST + 7309; // Bluetooth module

    private static final int MNU_TEST_INPUT_DATETIME = Menu.FIRST + 915;

    private long mLastMem;
    private String mTempMemTest = "";

    private static final int MNU_LOG_SET_CLEANUP = Menu.FIRST + 993;
    private static final int MNU_LOG_SET_COMPLETE = Menu.FIRST + 992;

    /**
     * This is final and false, so it never changes after construction.
     */
    private final boolean mHasFeedback = false;
    /**
     * This feedback object is created with each activity instance. Its callbacks report results
     * back to this activity through alert, showAlertOneByOneMes and showMem.
     */
    private final BaseFeedback mFeedback = new BaseFeedback()
    {
        @Override
        public int processFeedback(int result, String source, boolean isFinal, Object optionalData)
        {
            // The memory test identifies itself by the menu ID as decimal text, made with
            // String.valueOf(Menu.FIRST + 43). The sender must use exactly that text to match.
            // source is dereferenced here, so a null source throws NullPointerException.
            if (source.equals(String.valueOf(MNU_USR_TEST_MEMORY)))
            {
                // optionalData is dereferenced with no null check, so for this source the sender
                // must always supply it.
                alert(optionalData.toString());
            }
            else if (source.equals("com.pelrarel.ignition.application.setting.worker.RtXrsDiagnosticsWorker"))
            {
                // As with the memory test, optionalData must not be null for this source.
                alert(optionalData.toString());
            }
            // Every source gets 0, whether it matched a branch or not, and sources that do not
            // match are ignored.
            return 0;
        }

        @Override
        public void updateScreen(Bundle update)
        {
            // A null Bundle is ignored, so nothing is shown.
            if (update != null)
            {
                String message = update.getString(BUNDLE_KEY_MESSAGE);
                // The general message takes priority. The memo is read only when there is no
                // message, or the message is empty, so a Bundle carrying both shows only the
                // message.
                if (message != null && !StringUtils.isEmpty(message))
                {
                    showAlertOneByOneMes(message);
                }
                else
                {
                    // This is reached only when BUNDLE_KEY_MESSAGE is missing or empty. If both
                    // keys are missing or empty, nothing is shown.
                    message = update.getString(BUNDLE_KEY_MEMO_MESSAGE);
                    if (message != null && !StringUtils.isEmpty(message))
                    {
                        showMem(message);
                    }
                }
            }
        }
    };
}
