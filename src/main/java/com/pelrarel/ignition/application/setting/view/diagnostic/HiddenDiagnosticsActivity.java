/*
 * Runs a hidden diagnostics screen in which one activity class serves every page. onCreate reads
 * the int extra DIAGNOSTICS_CODE and calls the matching handler, which either fills the list with
 * text lines through alert() or adds numbered menu lines through addMenuLine. Choosing a line, by
 * tap or by typing its number, goes through executeByItem, which mostly starts a new instance of
 * this activity with that number as the code, so pages stack and RESULT_CLOSE unwinds them.
 * Background workers close their wait screen and report back through processFeedback or mFeedback.
 * Static flags and thresholds outlive each instance and are read elsewhere through the static
 * getters.
 */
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
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.feedback.BaseFeedback;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import com.dorderix.busevents.contract.application.ArchiveExport;
import com.dorderix.busevents.contract.application.LogSetCompleted;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.DriverTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.EngineTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.lib.util.TrafficStatsUtils;
import com.pelrarel.xrsmainlibs.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dorderix.busevents.contract.application.ArchiveSetCleanup;
import com.dorderix.busevents.contract.application.LogSetCleanup;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.datetime.TimeOffsets;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.setting.worker.EnginePowerOnOffEventsFromVehicleWorker;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.WiFiTestActivity;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.http.response.HttpResponse;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.Locale;
import android.bluetooth.BluetoothAdapter;
import android.text.Spanned;
import android.widget.AdapterView;
import com.dorderix.utility.BluetoothUtils;
import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.hos.view.DriverSelectErodsActivity;
import com.pelrarel.ignition.application.video.TriggerProcessor;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.common.RequestType;
import com.pelrarel.ignition.application.video.entity.Trigger;
import com.pelrarel.ignition.application.video.util.VideoDatabaseHelper;
import com.pelrarel.ignition.application.video.util.VideoLog;
import com.pelrarel.ignition.application.view.ItemDetailActivity;
import com.pelrarel.ignition.common.gps.SetMobileGpsListenIntervalActivity;
import com.pelrarel.ignition.common.ipcevent.UserTriggeredEventData;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.syslog.SysLogItem;
import com.pelrarel.ignition.session.DeviceSession;
import java.util.Timer;
import java.util.TimerTask;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.view.Display;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.obc.contract.entry.CommonObcEntry;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.TimeCorrection;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.setting.worker.SendPingWorker;
import com.pelrarel.ignition.application.view.DatetimeInputActivity;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.Driver;
import java.util.Date;
import java.util.TimeZone;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.NumberUtils;
import com.pelrarel.ignition.application.diagnostic.view.RPCMessageInboxActivity;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.schedule.diagnostic.MockScheduleStop;
import com.pelrarel.ignition.application.trip.MockTripData;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.lib.bluetooth.BTDiscovery;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.worker.DiscoverTruckWorker;
import java.util.Map;
import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.obc.contract.communication.IBluetoothConfig;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.setting.worker.RtXrsDiagnosticsWorker;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.http.NetworkConditions;
import com.pelrarel.ignition.common.inspect.RetrievedTrailers;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.RetrieveModulesResult;
import com.pelrarel.ignition.common.obc.ReadAVLBurstWorker;
import com.pelrarel.ignition.http.request.CompanyDetailRequest;
import com.pelrarel.ignition.http.request.LastInspectionRequest;
import com.pelrarel.ignition.http.request.LoginRequest;
import com.pelrarel.ignition.http.request.ModulesRequest;
import com.pelrarel.ignition.http.request.TrailersRequest;
import com.pelrarel.ignition.http.response.CompanyDetailResponse;
import com.pelrarel.ignition.http.response.LastInspectionResponse;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.http.response.ModulesResponse;
import com.pelrarel.ignition.http.response.TrailersResponse;
import com.pelrarel.ignition.lib.http.HttpSettings;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import java.util.Calendar;
import java.util.Hashtable;
import android.os.Environment;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.utility.PermissionUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.lib.util.FileUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Diagnostics screen whose behavior is chosen by the int extra "DIAGNOSTICS_CODE" read in
 * onCreate; the static flags and thresholds below are read by other code through the static
 * getters, so they are shared across the process rather than per screen instance.
 *
 * Diagnostics screen that builds numbered menus from fixed item ids and also acts as a feedback
 * sink for the workers it starts. Menu ids are prefixed to each label, so the same id must not be
 * reused for two actions in one menu.
 *
 * Hidden diagnostics screen that fills a list of text lines from many sources: SysLog, driver
 * logs, storage, HTTP, time, fleet and screen. Every line goes through alert(), so output follows
 * the mMultiLine mode and the list adapter is refreshed after each line.
 *
 * This is a disguised version of setting diagnostics menu.
 */
@SuppressWarnings("unused")
public class HiddenDiagnosticsActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink
{
    /**
     * Each id is random per process load and names one wait screen. The step that finishes the
     * work closes exactly that view with AppViewHandler.finishView. READ_AVL_BURST pairs with
     * postProcessReadAvlBurstWorker, SEND_PING with the "sendPing" feedback case, and the two
     * discovery ids with postProcessDiscovery and postProcessDiscoverySimple.
     */
    private static final UUID READ_AVL_BURST_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    private static final UUID SEND_PING_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    private static final UUID DISCOVER_TRUCK_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    private static final UUID DISCOVER_TRUCK_SIMPLE_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    /**
     * Same character as the literal '|' that showResult(int, int, String) puts between a sound id
     * and its label, and that onCreate splits on for codes 250 to 258.
     */
    private static final char mDivider    = '|';
    private static final int MNU_OPT_EXIT = 0;

    /**
     * Static, so op codes registered while one instance lists triggers are still known to the
     * child instance started to show a trigger's detail. Entries are trigger sid + 15433. They are
     * added on every listing and never removed, so a code can appear more than once, which does
     * not affect the contains() checks in onCreate and executeByItem.
     */
    private static final List<Integer> mTriggerSids = new ArrayList<>();

    public static String LOG_TAG = "HiddenDiagnosticsActivity";
    public static boolean mDriverTriggerOn = false;

    /**
     * Menu.FIRST is 1 in Android, so each constant equals its offset plus one and matches the
     * literal code used in onCreate and executeByItem. For example, MNU_USR_SYSLOG = 1 + 4 = 5 is
     * the code that opens the System Log submenu.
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
     * Intent extra keys that carry the page code (an int) and an optional argument (an int or a
     * String) into each new instance. showDataInfo, showResult and showDiskSysLog write them with
     * the same literal strings.
     */
    public static final String DIAGNOSTICS_CODE                                 = "DIAGNOSTICS_CODE";
    public static final String DIAGNOSTICS_DATA                                 = "DIAGNOSTICS_DATA";

    /**
     * Same value as the literal 2 passed to startActivityForResult by showDataInfo, showResult and
     * testDataCheckCalculator. onActivityResult handles 2 through ACTIVITY_RC_GET_MODULES.
     */
    private static final int REQUEST_DIAGNOSTICS_CODE                                 = 2;
    private static final int VIEW_TRIGGER                                             = Menu.FIRST + 670;
    private static final int VIEW_RECEIVED_TRIGGER                                    = Menu.FIRST + 671;
    private static final int VIEW_TRIGGER_DETAIL_LOG                                  = Menu.FIRST + 6710;
    private static final int VIEW_PRINT_LOG                                           = Menu.FIRST + 672;

    // Define dialog ID's.
    private static final int DIALOG_DEBUG_FEATURE                                     = 0;
    /**
     * RESULT_OK is -1 and RESULT_CANCELED is 0, so 1 cannot be confused with either. Exit (code 0)
     * sets it, and each parent that receives it for request 2 sets it again and finishes, so one
     * exit closes the whole stack of diagnostics pages.
     */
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
     * updateScreen reads this key first; a non-empty value is appended and the list scrolls to it.
     */
    public static final String BUNDLE_KEY_MESSAGE                                     = "com.pelrarel.ignition.application.setting.view.diagnostic.bundle.message";
    /**
     * Checked only when the message key is missing or empty; the text becomes the prefix of a
     * free-memory line in showMem. HeapMemoryWorker writes this key using the same literal string.
     */
    private static final String BUNDLE_KEY_MEMO_MESSAGE                               = "com.pelrarel.ignition.application.setting.view.diagnostic.bundle.memo.message";

    /**
     * Selects which block of lines initData adds. initialize() resets it to 0 on each onCreate,
     * and setMode changes it from codes 987 to 990 picked in the More diagnostics page.
     */
    private int             mMode                                                     = MODE_INFO;
    /**
     * initData's switch compares against these as the literals 0 to 3; the info block is the
     * default main menu.
     */
    public  static final int MODE_INFO                                                = 0;
    public  static final int MODE_TEST                                                = 1;
    public  static final int MODE_TWEAK                                               = 2;
    public  static final int MODE_RT_TEST                                             = 3;

    private static final int MNU_TEST_REQUEST_NAME                                    = Menu.FIRST + 640;
    /**
     * Starts at 80000 and is incremented after each user trigger, so every request published
     * during one process run gets a different id.
     */
    private static int         mRequestId                                               = 80000;
    /**
     * Fallback Bluetooth address used by the AVL burst and OBC diagnostic workers when the linked
     * OBC reports no device id. setupList replaces it with the address part of a tapped "address:
     * name" line while mIsInDeviceSelect is true.
     */
    private static String      mBtAddress                                               = "00.15.83.4A.DA.15";
    /**
     * postProcessDiscoverySimple sets it true after listing discovered devices, and setupList
     * resets it to false each time a plain list is set up. Because it is static, the value is
     * shared by all stacked instances.
     */
    private static boolean     mIsInDeviceSelect                                        = false;

    /**
     * getOneModuleData sets it for the module codes it knows. onKeyDown then turns Back into a
     * jump to the module menu (code 2) in a new instance instead of a plain return.
     */
    private boolean mBackToUsrModules;
    /**
     * True only on pages built by initData, initMultiOptionData and showSoundChoices. When false,
     * a tapped or typed item finishes this page after launching its child, so one-shot submenus
     * close behind the result page.
     */
    private boolean mIsMainMenu;
    /**
     * addMenuLine sets it whenever a numbered line is added. onCreate then uses setupSubMenu,
     * where taps execute items, instead of setupList, where taps open a detail view.
     */
    private boolean mSubMenu          = false;

    private ListView                  mDiagnosticsListView;
    private List<OptionListItem>      mDiagnosticsList;
    private OptionListAdapter         mListItemAdapter;
    private Button                    mExecuteButton;
    private ClearTextInputView        mDiagnosticsInput;

    // Dialog Message Log Related Item
    private boolean               mMultiLine;

    /**
     * Valid only after setWaitScreen has swapped in the wait layout; setWaitMessage dereferences
     * it.
     */
    private TextView          m_waitMsg;

    /**
     * Taken from the inherited mDriverLogManager in onCreate and may be null; most readers check
     * for null and print "Log is null".
     */
    private IDriverLog mDriverLog;
    private IDriverLogEntryFactory mDriverLogEntryFactory;

    private final boolean   mConfiguredIsEnableBBEAutoTrigger        = false;
    private boolean         mIsEnabledAutoTrigger;

    /**
     * Read by other code through isDisplayChangeDutyStatusNotificationAllowed and flipped by code
     * 110.
     */
    private static boolean mDisplayChangeDutyStatusNotification = false;

    /**
     * Process-wide test overrides read through the static getters. PLM on malfunction is allowed
     * by default, and ERODS file creation is not forced to fail.
     */
    private static boolean mAllowPlmOnMalfunction = true;
    private static boolean mForceErrorOnErodsFileCreation = false;
    /**
     * Seconds. The engine sync value is 1800 (30 minutes) and toggles to 300; the position
     * compliance value is 60*60 = 3600 (one hour) and also toggles to 300.
     */
    private static long    mEngineSyncTimeThreshold = 1800;
    private static long    mPositionComplianceThreshold = 60*60;

    /**
     * Hours stored as a negative number. toggleMalfunctionTimeWindowLength alternates -24 and -1
     * and prints the value times -1, so -24 shows as 24 hour(s).
     */
    private static long mMalfunctionTimeWindowLength = -24;
    private static final int  MNU_TOGGLE_MALFUNCTION_TIME_WINDOW_LENGTH = Menu.FIRST + 155;

    private static final int MNU_TOGGLE_POSITION_COMPLIANCE_THRESHOLD = Menu.FIRST + 153;

    private static final int MNU_TOGGLE_FORCE_ERROR_ON_ERODS_FILE_CREATION = Menu.FIRST + 151;

    private static final int MNU_TOGGLE_ENGINE_SYNC_TIME_THRESHOLD = Menu.FIRST + 152;

    /**
     * Milliseconds pushed into Config by toggleHosProcessingDelay; it starts at 0, meaning no
     * delay.
     */
    private static long   mHosProcessingDelay   = 0;
    private static final int MNU_TOGGLE_HOS_MODULES_PROCESSING_DELAY = Menu.FIRST + 325;

    /**
     * These texts equal the option labels built in setYMDebugOnOff and matched by the switch in
     * postProcessYMDebugFeatures. Those places use literals, so a wording change must be made in
     * all three.
     */
    public static final String YARD_MOVE_GEOFENCE = "Geofence Termination";
    public static final String YARD_MOVE_SPEED =  "Speed Termination";
    public static final String YARD_MOVE_POWER_CYCLE =  "Power Cycle Termination";

    /**
     * Mirror of the value last pushed into LoginApplication.setFakeAutoDisableShortHaul, so each
     * toggle flips from what was set before.
     */
    private static boolean mIsFakeAutoDisableShortHaul = false;
    private static final int MNU_TOGGLE_AUTO_DISABLE_SHORT_HAUL = Menu.FIRST + 327;

    /**
     * Index into mUvaTimesInMinutes. mUvaLengthRejectionTime holds the minutes at that index, and
     * 0 is shown as the default value. setUvaLengthRejectionTime changes the minutes without
     * moving the index, so the next toggle continues from the old index.
     */
    private static int mUVAIndexInArray = 0;
    private static final int[] mUvaTimesInMinutes = { 0, 10, 15, 30, 60, 120, 240, 480, 960 };
    private static int mUvaLengthRejectionTime = 0;
    private static final int MNU_TOGGLE_UVA_REJECTION_TIME_CHANGE = Menu.FIRST + 924;

    private static final int MNU_TOGGLE_VEHICLE_EVENTS_WORKER_DELAY      = Menu.FIRST + 326;
    /**
     * Milliseconds pushed into EnginePowerOnOffEventsFromVehicleWorker by
     * toggleVehicleEngineEventsWorkerDelay.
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
    /**
     * This one has no Menu.FIRST, so it equals 995, the code for archive set cleanup.
     * MNU_ARCHIVE_EXPORT = Menu.FIRST + 995 = 996 is the export code. Both numbers are handled
     * separately in onCreate.
     */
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

    /**
     * Baseline for the free-memory difference printed by showMem; -1 means there is no baseline
     * yet. HeapMemoryWorker sets -1 before its first reading, so the first line shows a difference
     * of 0.
     */
    private long mLastMem;
    /**
     * Holds the last converted date text, so each loop in the heap test feeds the previous result
     * into the next conversion.
     */
    private String mTempMemTest = "";

    private static final int MNU_LOG_SET_CLEANUP = Menu.FIRST + 993;
    private static final int MNU_LOG_SET_COMPLETE = Menu.FIRST + 992;

    private final boolean mHasFeedback = false;
    /**
     * Feedback object handed to HeapMemoryWorker and RtXrsDiagnosticsWorker. processFeedback shows
     * final results, and updateScreen shows progress lines carried in a Bundle.
     */
    private final BaseFeedback mFeedback = new BaseFeedback()
    {
        @Override
        public int processFeedback(int result, String source, boolean isFinal, Object optionalData)
        {
            // MNU_USR_TEST_MEMORY is Menu.FIRST + 43 = 44, which equals the String.valueOf(44)
            // source that HeapMemoryWorker sends. optionalData is expected non-null here, since
            // toString() is called on it.
            if (source.equals(String.valueOf(MNU_USR_TEST_MEMORY)))
            {
                alert(optionalData.toString());
            }
            else if (source.equals("com.pelrarel.ignition.application.setting.worker.RtXrsDiagnosticsWorker"))
            {
                alert(optionalData.toString());
            }
            return 0;
        }

        @Override
        public void updateScreen(Bundle update)
        {
            // A null bundle is ignored. A non-empty message key wins over the memo key, and at
            // most one line is added per update.
            if (update != null)
            {
                String message = update.getString(BUNDLE_KEY_MESSAGE);
                if (message != null && !StringUtils.isEmpty(message))
                {
                    showAlertOneByOneMes(message);
                }
                else
                {
                    message = update.getString(BUNDLE_KEY_MEMO_MESSAGE);
                    if (message != null && !StringUtils.isEmpty(message))
                    {
                        showMem(message);
                    }
                }
            }
        }
    };

    /**
     * Builds an engine-triggered event for the linked OBC's serial number with a random segment
     * number, a random event number and trigger type 8, then publishes it on EventBus. It is
     * static, so timer tasks can call it without an activity. It needs a linked OBC object,
     * because getLinkedObc() is dereferenced.
     */
    public static void publishCERTrigger()
    {
        EngineTriggeredEventData data = new EngineTriggeredEventData();
        long sn = VehicleApplication.getLinkedObc().getSerialNoLong();
        data.setSerialNumber(sn);
        // Math.random() is in [0, 1), so the cast gives a segment number from 0 to 99999.
        data.setSegmentNumber((long)(Math.random()*100000.0));
        DTDateTime time = DTDateTime.now();
        data.setEventTimestamp(time);
        // 1E07 scales the random value to an event number from 0 to 9,999,999.
        data.setEventNumber((long)(Math.random()*1E07));
        data.setEventName("EngineTriggeredEventData");
        data.setEventTriggerType(8);

        EventBus.publish(BusEvent.EngineTriggered, data);

        String log = "Publish EngineTriggered Event: "+"Timestamp="+time.toString("yyyy-MM-dd HH:mm:ss")+", "+data;
        Logger.get().d(LOG_TAG, log);
    }

    /**
     * Publishes a driver trigger centred one minute in the past, with a window of one minute on
     * each side. Example: at 10:05:42.300 the trigger time is 10:04:42.300, which is truncated to
     * 10:04:00, giving a start of 10:03:00 and an end of 10:05:00.
     */
    public static void publishDriverTrigger()
    {
        DTDateTime time = new DTDateTime(DTDateTime.now().getTime()-60000L);
        // Subtracting the remainder modulo 60000 ms drops seconds and milliseconds, so the trigger
        // falls on a whole minute.
        time.setTime(time.getTime()-time.getTime()%60000L);

        long startTime = time.getTime()-60000L;
        long endTime = time.getTime()+60000L;

        long currentTime = DTDateTime.now().getTime();
        // Keeps DTDateTime's time to the whole second and takes the millisecond part from the
        // system clock. For example, a DTDateTime time of ...42.300 and a system time ending in
        // .875 give ...42.875.
        long requestTime = currentTime-currentTime%1000L+System.currentTimeMillis()%1000L;

        CommonUtils.printLog("publish a driver trigger.");
        String log = "Mobile Received Engine Event(EventType= DriverTriggeredEvent), "+"Timestamp="+time.toString("yyyy-MM-dd HH:mm:ss");
        Logger.get().d(LOG_TAG, log);

        CommonUtils.printLog("[UTC]tirggerTime = "+time.toString("yyyy-MM-dd HH:mm:ss")
                +"; startTime = "+new DTDateTime(startTime).toString("yyyy-MM-dd HH:mm:ss")
                +"; endTime = "+new DTDateTime(endTime).toString("yyyy-MM-dd HH:mm:ss")
                +"; requestTime = "+new DTDateTime(requestTime).toString("yyyy-MM-dd HH:mm:ss"));

        DriverTriggeredEventData data = new DriverTriggeredEventData();
        // Uses the logged-in driver id at publish time; the event carries the request time, the
        // window bounds and event version 3.
        data.setDriverId(LoginApplication.getInstance().getDriverId());
        data.setRequestTime(requestTime);
        data.setTriggerStartTime(startTime);
        data.setTriggerEndTime(endTime);
        data.setEventTimestamp(time);
        data.setEventVersion(3);

        EventBus.publish(BusEvent.DriverTriggered, data);

        String log2 = "Publish DriverTriggeredEventData Event: "+data;
        CommonUtils.printLog(log2);
        Logger.get().d(LOG_TAG, log2);
    }

    /**
     * Read by other code that decides whether to show the duty status change notification; flipped
     * by code 110.
     */
    public static boolean isDisplayChangeDutyStatusNotificationAllowed()
    {
        return mDisplayChangeDutyStatusNotification;
    }
    /**
     * Read by malfunction handling elsewhere; flipped by code 151 and true by default.
     */
    public static boolean isPlmOnMalfunctionAllowed()
    {
        return mAllowPlmOnMalfunction;
    }
    /**
     * Get the engine sync time threshold in second.
     * @return threshold in second.
     */
    public static long getEngineSyncTimeThreshold()
    {
        // 1800 or 300 when set only by toggleEngineSyncTimeThreshold.
        return mEngineSyncTimeThreshold;
    }

    /**
     * The position compliance threshold for malfunction.
     *
     * @return the threshold
     */
    public static long getPositionComplianceThreshold()
    {
        // 3600 or 300 when set only by togglePositionComplianceThreshold.
        return mPositionComplianceThreshold;
    }

    /**
     * Returns -24 or -1 when set only through the toggle; the sign is kept as stored, so callers
     * receive a negative number of hours.
     */
    public static long getMalfunctionTimeWindowLength()
    {
        return mMalfunctionTimeWindowLength;
    }

    /**
     * Is set to true if the diagnostic option for failing ERODS form creation is selected.
     *
     * @return true if ERODS file creation is forced to fail
     */
    public static boolean isForceErrorOnErodsFileCreationEnabled() {
        // Flipped by code 152; false by default.
        return mForceErrorOnErodsFileCreation;
    }
    /**
     * Minutes taken from mUvaTimesInMinutes or set by setUvaLengthRejectionTime; 0 is the state
     * the toggle reports as the default.
     */
    public static int getUvaLengthRejectionTime() {
        return mUvaLengthRejectionTime;
    }

    /**
     * Sets only the minutes; mUVAIndexInArray keeps its old position.
     */
    public static void setUvaLengthRejectionTime(int rejectionTime) {
        mUvaLengthRejectionTime = rejectionTime;
    }

    /**
     * Each call serves one diagnostics page. The view setup must come before dispatch, dispatch
     * must come before the list setup, and the adapter does not exist while handlers run, so their
     * alert() calls only fill mDiagnosticsList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below; setWaitScreen and WaitTask later
        // swap it.
        setContentView(R.layout.diagnostics);

        // The entry factory is needed by showMemoryHOSLog to turn entries into display text.
        mDriverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);
        initTitleBar(true, getString(R.string.settings_list_option_diagnostics), null);

        // Must run before dispatch, because handlers set mSubMenu through addMenuLine and onCreate
        // reads it afterwards.
        initialize();

        initBbeAutoTriggerData();

        mDiagnosticsListView = (ListView)findViewById(R.id.diagnostics_list);
        LinearLayout cmdLayout = (LinearLayout)findViewById(R.id.diagnostics_cmd);
        mDiagnosticsInput = (ClearTextInputView)cmdLayout.findViewById(R.id.clear_input_layout);
        // The listener refers to mExecuteButton, which is assigned a few lines below. It is safe
        // because text changes only arrive after onCreate returns, for example from onResume's
        // setText("").
        mDiagnosticsInput.setTextChangedListener(new ITextChangedListener()
        {
            @Override
            public void onTextChanged(CharSequence text)
            {
                mExecuteButton.setEnabled(!TextUtils.isEmpty(text));
            }
        });

        mExecuteButton = (Button)findViewById(R.id.diagnostics_cmd_execute);
        // The command box starts empty, so Execute stays disabled until a character is typed.
        mExecuteButton.setEnabled(false);
        mExecuteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                executeSelectedCommand();
            }
        });
        mDiagnosticsListView.setVisibility(View.VISIBLE);

        // Fetched once here; handlers such as getDutyStatusData and cloneLastDutyStatus use this
        // cached reference.
        mDriverLog = mDriverLogManager.getDriverLog();

        // Make up data to view
        mDiagnosticsList = new ArrayList<OptionListItem>();

        // A missing extra gives 0, which matches no branch below and falls to initData, so the
        // first page launched without a code is the main menu.
        int dataCirteria = getIntent().getIntExtra("DIAGNOSTICS_CODE", 0);

        if(dataCirteria == 1)
        {
            setSettingsData();
        }
        else if(dataCirteria == 1000){
            // Code 1000 ("More diagnostics") builds the second menu with the mode switches,
            // record-store dumps and input tests.
            initMultiOptionData();
        }else if(dataCirteria == 16) {
            Logger.get().v(LOG_TAG, "onCreate(): MNU_DRIVER_TRIGGER_MANUALLY: nothing implemented at this time");
		}else if(dataCirteria == 17) {
			Logger.get().v(LOG_TAG, "onCreate(): MNU_USR_REQUEST_VIDEO_MANUALLY: nothing implemented at this time");
		}else if(dataCirteria == 19) {
			Logger.get().v(LOG_TAG, "onCreate(): MNU_USR_SEND_VIDEOCONFIG: nothing implemented at this time");
		}else if(dataCirteria == 18){
            // Code 18 is routed here, and onCreate already made this call a few lines above.
            initBbeAutoTriggerData();
        }else if(dataCirteria == 2){
            initModuleData();
        }else if(dataCirteria == 993){
            // Codes 993 and 996 post bus events immediately; the page itself shows no lines,
            // because these helpers only log.
            publishLogSetComplete();
        }else if(dataCirteria == 996){
            publishArchiveExport();
        }else if(dataCirteria == 3){
            setAppStatusData();
        }else if(dataCirteria == 5){
            setSysLogData();
        }else if(dataCirteria == 71){
            setSysLogDataAll();
        }else if(dataCirteria == 721){
            // Code 721 builds the priority submenu, and codes 722 to 725 list the log entries of
            // one priority each.
            setSysLogDataPriority();
        }else if(dataCirteria == 722){
            setSysLogDataPriority(SysLog.SL_ERROR);
        }else if(dataCirteria == 723){
            setSysLogDataPriority(SysLog.SL_WARN);
        }else if(dataCirteria == 724){
            setSysLogDataPriority(SysLog.SL_INF);
        }else if(dataCirteria == 725){
            setSysLogDataPriority(SysLog.SL_DEBUG);
        }else if(dataCirteria == 731){
            // Code 731 builds the module submenu; each code after it lists one SysLog module.
            setSysLogDataModule();
        }else if(dataCirteria == 732){
            setSysLogDataModule(SysLog.SL_MODULE_DASHBOARD);
        }else if(dataCirteria == 733){
            setSysLogDataModule(SysLog.SL_MODULE_HOS);
        }else if(dataCirteria == 734){
            setSysLogDataModule(SysLog.SL_MODULE_DVIR);
        }else if(dataCirteria == 738){
            setSysLogDataModule(SysLog.SL_MODULE_HELP);
        }else if(dataCirteria == 737){
            setSysLogDataModule(SysLog.SL_MODULE_LOGIN);
        }else if(dataCirteria == 735){
            setSysLogDataModule(SysLog.SL_MODULE_MESSAGING);
        }else if(dataCirteria == 736){
            setSysLogDataModule(SysLog.SL_MODULE_SETTINGS);
        }else if(dataCirteria == 739){
            setSysLogDataModule(SysLog.SL_MODULE_HTTP);
        }else if(dataCirteria == 740){
            // Code 740 asks the host for the driver's modules in the background and adds one
            // result line when it returns.
            getModules();
        }else if(dataCirteria == 7310){
            setSysLogDataModule(SysLog.SL_MODULE_BLUETOOTH);
        }else if(dataCirteria == 7311){
            setSysLogDataModule(SysLog.SL_MODULE_OTHERS);
        }else if(dataCirteria == 7312){
            setSysLogDataModule(SysLog.SL_MODULE_SCHEDULE);
        }else if(dataCirteria == 7313){
            setSysLogDataModule(SysLog.SL_MODULE_OTA);
        }else if(dataCirteria == 7301){
            setSysLogDataModule(SysLog.SL_MODULE_VIDEO);
        }else if(dataCirteria == 6){
            sendPingData();
        }else if(dataCirteria == 7){
            setHttpResultData();
        }else if(dataCirteria == 4){
            setTopHttpResultData();
        }else if(dataCirteria == 33){
            setClearSyslogData();
        }else if(dataCirteria == 34){
            setDebugOnOff();
        }else if(dataCirteria == 39){
            setYMDebugOnOff();
        }else if(dataCirteria == 35){
            setNetworkDebugOnOff();
        }else if(dataCirteria == 42){
            showKeyboardScreen();
        }else if(dataCirteria == 8){
            setLastAVL();
        }else if(dataCirteria == 9){
            showFleet();
        }else if(dataCirteria == 44){
            testHeapMemoryData();
        }else if(dataCirteria == 50){
            setHandleStopOverlapsMethod();
        }else if(dataCirteria == 54){
            setScheduleDemoData();
        }else if(dataCirteria == 58){
            setTripDemoData();
        }else if(dataCirteria == 59){
            deleteAllTripData();
        }else if(dataCirteria == 60){
            deleteAllFormTemplates();
        }else if(dataCirteria == 61) {
            resetVehicleAssociation();
        }else if(dataCirteria == 55){
            deleteAllScheduleStops();
        }else if(dataCirteria == 56){
            testBarcode();
        }else if(dataCirteria == 43){
            getScreenGeometryData();
        }else if(dataCirteria == 41){
            showUtcDetailsData();
        }else if(dataCirteria == 36){
            setListRecordStoresData();
        }else if(dataCirteria == 37){
            setSaveSyslogData();
        }else if(dataCirteria == 38){
            startWifiTest();
        }else if(dataCirteria == 24){
            setHOSResultsData();
        }else if(dataCirteria == 23){
            getDutyStatusData();
        }else if(dataCirteria == 12){
            setSystemStateData();
        }else if(dataCirteria == 80){
            // The code itself selects the module inside getOneModuleData, and it also arms the
            // Back-to-module-menu behaviour.
            getOneModuleData(80);
        }else if(dataCirteria == 81){
            getOneModuleData(81);
        }else if(dataCirteria == 82){
            getOneModuleData(82);
        }else if(dataCirteria == 83){
            getOneModuleData(83);
        }else if(dataCirteria == 84){
            getOneModuleData(84);
        }else if(dataCirteria == 85){
            getOneModuleData(85);
        }else if(dataCirteria == 86){
            getOneModuleData(86);
        }else if(dataCirteria == 87){
            getOneModuleData(87);
        }else if(dataCirteria == 88){
            getOneModuleData(88);
        }else if(dataCirteria == 90){
            getOneModuleData(90);
        }else if(dataCirteria == 89){
            getOneModuleData(89);
        }else if(dataCirteria == 91)
        {
            getOneModuleData(91);
        }
		else if(dataCirteria == 92){
            showDriverValues();
        }else if(dataCirteria == 110)
        {
            toggleDisplayChangeDutyStatusNotification();
        }else if(dataCirteria == 150)
        {
            showDiagnosticMalfunctionStateInfo();
        }else if(dataCirteria == 151)
        {
            toggleAllowPlmOnMalfunction();
        }else if(dataCirteria == 152) {
            /*
             * Sets the flag for failing ERODS booking form and activity creation.
             */
            toggleForceErrorOnErodsFileCreation();
        }else if(dataCirteria == 153)
        {
            toggleEngineSyncTimeThreshold();
        }else if(dataCirteria == 154)
        {
            togglePositionComplianceThreshold();
        }else if(dataCirteria == 156)
        {
            toggleMalfunctionTimeWindowLength();
        }else if(dataCirteria == 230)
        {
            toggleErodsReferenceUnit();
        }else if(dataCirteria == 265) {
            stopDiagnosticMalfunctionMonitor();
        }else if(dataCirteria == 170)
        {
            toggleIntermediateLogCreationInterval();
        }else if(dataCirteria == 201){
            dumpRecordstoreResult("ApplicationRuntimeData");
        }else if(dataCirteria == 205){
            dumpRecordstoreResult("Ignition.login");
        }else if(dataCirteria == 206){
            dumpRecordstoreResult("RTPublic");
        }else if(dataCirteria == 208){
            dumpRecordstoreResult("ShellState");
        }else if(dataCirteria == 212){
            dumpRecordstoreResult("ShellConfig");
        }else if(dataCirteria == 213){
            dumpRecordstoreResult("app.startup");
        }else if(dataCirteria == 214){
            copyHiddenFiles();
        }else if(dataCirteria == 216){
            restoreDbFile();
        }else if(dataCirteria == 30){
            showDiskSysLogResult();
        }else if(dataCirteria == 40){
            runGarbageCollectorResult();
        }else if(dataCirteria == 62){
            showPhoneAttributesResult();
        }else if(dataCirteria == 309) {
            toggleNetworkAvailability();
        }
        else if(dataCirteria == 310) {
            nextHttpUrl();
        }
        else if(dataCirteria == 311) {
            nextUdpUrl();
        }else if(dataCirteria == 320) {
            showAvlSimulationState();
        }else if(dataCirteria == 321) {
            toggleAvlSimulateGpsLocation();
        }else if(dataCirteria == 322) {
            toggleAvlSimulateGpsSpeed();
        }else if(dataCirteria == 323) {
            toggleAvlSimulateEcmSpeed();
        }else if(dataCirteria == 324) {
            toggleAvlSimulateEcmOdometer();
        }else if(dataCirteria == 325) {
            toggleGpsMotionDetection();
        }else if(dataCirteria == 326) {
            toggleHosProcessingDelay();
        }else if(dataCirteria == 327) {
            toggleVehicleEngineEventsWorkerDelay();
        }else if(dataCirteria == 328) {
            toggleAutoDisableShortHaul();
        }else if(dataCirteria == 401) {
            showLastSavedState();
        }
        else if(dataCirteria == 403 || dataCirteria == 10)
        {
            // Code 10 comes from the main menu and 403 from tweak mode; both run the same
            // discovery. Only code 10 also gets setupBluetoothList below, and only when no menu
            // lines were added.
            performDiscovery();
        }
        else if(dataCirteria == 11) {
            performDiscoverySimple();
        }
        else if(dataCirteria == 404) {
            downloadAvlBurst();
        }
        else if(dataCirteria == 405) {
            // Worker command numbers differ from the page codes: 405 maps to 0, 406 to 1, 407 to
            // 2, 408 to 3 and 421 to 5. Each worker reports through mFeedback.
            setupObcDiagnosticWorker(0);
        }
        else if(dataCirteria == 406) {
            setupObcDiagnosticWorker(1);
        }
        else if(dataCirteria == 407) {
            setupObcDiagnosticWorker(2);
        }
        else if(dataCirteria == 408) {
            setupObcDiagnosticWorker(3);
        }
        else if(dataCirteria == 421) {
            setupObcDiagnosticWorker(5);
        }
        else if(dataCirteria == 409) {
            // Code 409 uses command 4 with an event data type of 17, set on the worker before
            // execute().
            setObcConnectDataCreateEvent(17, 4);
        }
        else if(dataCirteria == 410) {
            setupObcDiagnosticWorker(10);
        }
        else if(dataCirteria == 420) {
            setupObcDiagnosticWorker(20);
        }
        else if(dataCirteria == 100) {
            setupObcDiagnosticWorker(21);
        }
        else if(dataCirteria == 101) {
            setupObcDiagnosticWorker(22);
        }
        else if(dataCirteria == 411)
        {
            setupObcDiagnosticWorker(11);
        }
        else if(dataCirteria == 412) {
            // Codes 412 to 416 all use command 100 and differ only in the maximum event size: 512,
            // 2048, 5120, 10240 and 20480 bytes.
            setupObcDiagnosticWorker512(100);
        }
        else if(dataCirteria == 413) {
            setupObcDiagnosticWorker2K(100);
        }
        else if(dataCirteria == 414) {
            setupObcDiagnosticWorker5K(100);
        }
        else if(dataCirteria == 415) {
            setupObcDiagnosticWorker10K(100);
        }
        else if(dataCirteria == 416) {
            setupObcDiagnosticWorker20K(100);
        }
        else if(dataCirteria == 600) {
            testHOS();
        }
        else if(dataCirteria == 601) {
            testWait();
        }
        else if(dataCirteria == 602) {
            testDateTime();
        }
        else if(dataCirteria == 641) {
            testRequestName();
        }
        else if(dataCirteria == 642) {
            testRequestCompany();
        }
        else if(dataCirteria == 644) {
            testRequestModules();
        }
        else if(dataCirteria == 645) {
            testRequestGeoTag();
        }
        else if(dataCirteria == 649) {
            testRequestTrailer();
        }
        else if(dataCirteria == 650) {
            testRequestLastInspection();
        }
        else if(dataCirteria == 912) {
            tempTest();
        }
        else if(dataCirteria == 20) {
            showMemoryHOSLog();
        }
		else if(dataCirteria == 21 || dataCirteria == 22 || dataCirteria == 25)
		{
			// executeByItem sends 1, 2 or 3 for codes 21, 22 and 25. If the extra is missing, the
			// default 21 matches none of them and showStoreEvents adds nothing.
			showStoreEvents(getIntent().getIntExtra("DIAGNOSTICS_DATA", 21));
		}
        else if(dataCirteria == 57) {
            showCorruptEvents();
        }
        else if(dataCirteria == 26) {
            dumpObcEvents();
        }
        else if(dataCirteria == 27) {
            showCachedMobileGPSLocation();
        }
        else if(dataCirteria == 911)
        {
            removeDeviceSessionFile();
        }
		else if(dataCirteria == 914 || dataCirteria == 915 || dataCirteria == 916)
		{
			// Codes 914, 915 and 916 arrive with 1, 2 and 3, which are passed to the date and time
			// input screen as its input type.
			testInputDateTime(getIntent().getIntExtra("DIAGNOSTICS_DATA", 0));
		}
        else if(dataCirteria == 918)
        {
            toggleTimeCorrection();
        }
        else if(dataCirteria == 997)
        {
            toggleMultiauth();
        }
        else if(dataCirteria == 998)
        {
            toggleCarrierChange();
        }
        else if(dataCirteria == 919)
        {
            toggleMonotonicRtcTime();
        }
        else if(dataCirteria == 920)
        {
            toggleBtCommunicationMode();
        }
        else if(dataCirteria == 921)
        {
            setStartOfDst();
        }
        else if(dataCirteria == 992)
        {
            toggleSelfTestCreationInterval();
        }
        else if(dataCirteria == 994)
        {
            publishLogSetCleanup();
        }
        else if(dataCirteria == 995)
        {
            publishArchiveSetCleanup();
        }
        else if(dataCirteria == 922)
        {
            setEndOfDst();
        }
        else if(dataCirteria == 923)
        {
            toggleEldTest();
        }
        else if(dataCirteria >= 250 && dataCirteria <= 258){
            // The data holds the sound id and its text, separated by '|'
            String data = getIntent().getStringExtra("DIAGNOSTICS_DATA");
            // Expects "id|label", for example "2|New SMS" from code 252, which becomes
            // playSound(2, "New SMS"). Requiring at least two parts avoids an index error on a
            // missing label, but a non-numeric id would still make parseInt throw.
            if(!TextUtils.isEmpty(data) && StringUtils.split(data, '|').length > 1){
                String[] splitArr = StringUtils.split(data, '|');
                playSound(Integer.parseInt(splitArr[0]), splitArr[1]);
            }
        }
        else if(dataCirteria == 249)
        {
            showSoundChoices();
        }
        else if(dataCirteria == 901)
        {
            showBeepReasons();
        }
        else if(dataCirteria == 15)
        {
            // Prints the byte counts reported by TrafficStatsUtils for sent and received data.
            alert("Send data: " + TrafficStatsUtils.getSendFlowSize());
            alert("Receive data: " + TrafficStatsUtils.getReceiveFlowSize());
        }
        else if(dataCirteria == 66)
        {
            Logger.get().v(LOG_TAG, "onCreate(): MNU_SYSLOG_SHOW_DETAILED_LOG: nothing implemented at this time");
        }
        else if(dataCirteria == 67)
        {
            setVideoSysLogData();
        }
        else if(dataCirteria == 68)
        {
            toggleDisplayShippingInfo();
        }
        else if(dataCirteria == 671)
        {
            showCompletedTriggerItems();
        }
        else if(dataCirteria == 672)
        {
            showProcessingTriggerItems();
        }
        else if(dataCirteria == 673)
        {
            printVideoLog();
        }
        else if(dataCirteria == 29)
        {
            showDeviceCapabilities();
        }
        else if(dataCirteria == 291)
        {
            toggleDeviceCapableProperty();
        }
        else if(dataCirteria == 292)
        {
            createDeviceCapableProperty();
        }
        else if(dataCirteria == 293)
        {
            deleteDeviceCapableProperty();
        }
        else if(dataCirteria == 924)
        {
            toggleOutOfOrderNotificationAllowed();
        }
        else if(dataCirteria == 925)
        {
            toggleUvaRejectionTimeChange();
        }
        else if(mTriggerSids.contains(dataCirteria))
        {
            showTriggerDetailLog(dataCirteria);
        }
        else if(dataCirteria == 69)
        {
            toggleDeviceIvgAbbCapable();
        }
        else if(dataCirteria == 691)
        {
            showIvgAbbConnection();
        }
		else
        {
            // Any other code, including 0, rebuilds the main menu for the current mode.
            initData();
        }

        // mSubMenu is true when the handler added any numbered line, and initData always does. The
        // Bluetooth and clone branches below are therefore reached only when no menu lines were
        // added.
        if(mSubMenu)
        {
            setupSubMenu();
        }
        else if(dataCirteria == 10 || dataCirteria == 11)
        {
            // For discovery pages, taps only check whether the line starts with a Bluetooth
            // address.
            setupBluetoothList();
        }
        else if(dataCirteria == 991)
        {
            cloneLastDutyStatus();
        }
        else
        {
            // Plain text pages: tapping a line opens it in ItemDetailActivity.
            setupList();
        }
    }

    private void publishLogSetComplete(){
    	Logger.get().z(LOG_TAG, "LogSetupComplete event triggered");
        // mPubSub is inherited. The event asks subscribers for an automatic export.
        mPubSub.post(new LogSetCompleted(LogSetCompleted.ArchiveTriggerType.AUTO_EXPORT));
    }

    private void publishArchiveExport(){
    	Logger.get().z(LOG_TAG, "ArchiveExport event triggered");
        // Exports the window from one day before now up to now; the first two arguments are passed
        // as given.
        mPubSub.post(new ArchiveExport(3, null, DTDateTime.now().getDateOffsetByDays(-1), DTDateTime.now()));
    }
    /**
     * Request codes checked in onActivityResult. Code 2 is shared with every diagnostics child
     * page, so results of all child pages arrive in the ACTIVITY_RC_GET_MODULES branch.
     */
    private static final int ACTIVITY_R_FORM_TEXT_INPUT  = 4;
    private static final int ACTIVITY_R_INPUT_DATE_TIME  = 5;
    private static final int ACTIVITY_R_INPUT_STD_OFFSET = 6;
    private static final int ACTIVITY_R_INPUT_DST_OFFSET = 7;
    private static final int ACTIVITY_WIFI_TEST          = 8;
    private static final int ACTIVITY_RC_GET_MODULES     = 2;

    private void publishLogSetCleanup()
    {
        Logger.get().d(LOG_TAG, "publishLogSetCleanup()");
        // Posts a log set cleanup request with its flag set to true.
        mPubSub.post(new LogSetCleanup(true));
    }

    private void publishArchiveSetCleanup()
    {
        Logger.get().d(LOG_TAG, "publishArchiveSetCleanup() triggered");
        mPubSub.post(new ArchiveSetCleanup());
    }

    /**
     * Runs the module retrieval on an RxJava io thread and shows the result on the main thread.
     * The driver id is read once, before subscribing, so the line reports the driver the request
     * was made for.
     */
    private void getModules()
    {
        final String driverId = LoginApplication.getInstance().getDriverId();
        Single.create(new SingleOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter)
            {
                emitter.onSuccess(ConfigManager.retrieveModulesHost(driverId, true));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Boolean>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onSuccess(Boolean value)
                    {
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "getModules(): driver modules driver: %1$s, success %2$s", driverId, value));
                        alert(String.format(Locale.US, "getModules(): driver: %1$s, success %2$s", driverId, value));
                    }

                    @Override
                    public void onError(Throwable e)
                    {

                    }
                });
    }
    /**
     * Step in milliseconds used by toggleHosProcessingDelay.
     */
    private static final long mHosProcessingDelayIncrements = 250;

    /**
     * Cycles the delay through 0, 250, 500, 750, 1000, 1250 and back to 0, because only values
     * above 1000 reset. The value is pushed into Config and printed.
     */
    private void toggleHosProcessingDelay()
    {
        // Only used for testing so just increase values
        if(mHosProcessingDelay > 1000)
        {
            mHosProcessingDelay = 0L;
        }
        else
        {
            mHosProcessingDelay += mHosProcessingDelayIncrements;
        }

        Config.getInstance().setHosProcessingDelay(mHosProcessingDelay);
        alert("HOS Processing is Delayed ", mHosProcessingDelay +" mls");
    }

    /**
     * Advances cyclically through mUvaTimesInMinutes. From index 8, the last of 9 entries, it
     * wraps to 0, so the first toggle from the start gives 10 minutes.
     */
    private void toggleUvaRejectionTimeChange()
    {
        if (mUVAIndexInArray >= mUvaTimesInMinutes.length - 1)
        {
            mUVAIndexInArray = 0;
        } else
        {
            mUVAIndexInArray += 1;
        }

        mUvaLengthRejectionTime = mUvaTimesInMinutes[mUVAIndexInArray];
        String lengthTime;
        // Formats minutes for display: 0 prints the default text, 30 prints "30 minutes", 60
        // prints "1 hour" and 960 prints "16 hours", using integer division by 60.
        if (mUvaLengthRejectionTime < 1)
        {
            lengthTime = "Default value 8 hours";
        } else if (mUvaLengthRejectionTime < 60)
        {
            lengthTime = mUvaLengthRejectionTime + " minutes";
        } else
        {
            final int lengthInHours = mUvaLengthRejectionTime / 60;
            lengthTime = lengthInHours + " hour" + (lengthInHours > 1 ? "s" : "");
        }

        alert("UVA length to be rejected ", lengthTime);
    }

    private static final long VEHICLE_ENGINE_EVENTS_WORKER_DELAY_INCREMENTS = 1000;
    /**
     * Cycles 0, 1000, 2000, 3000, 4000, 5000, 6000 and back to 0 ms, because only values above
     * 5000 reset.
     */
    private void toggleVehicleEngineEventsWorkerDelay()
    {
        if(mVehicleEngineEventsWorkerDelay > 5000)
        {
            mVehicleEngineEventsWorkerDelay = 0L;
        }
        else
        {
            mVehicleEngineEventsWorkerDelay += VEHICLE_ENGINE_EVENTS_WORKER_DELAY_INCREMENTS;
        }
        EnginePowerOnOffEventsFromVehicleWorker.setVehicleEngineEventsWorkerDelay(mVehicleEngineEventsWorkerDelay);
        alert("Engine power on/off events from vehicle worker is Delayed ", mVehicleEngineEventsWorkerDelay +" mls");
    }
    /**
     * Flips the fake short-haul auto-disable and pushes it into the LoginApplication resolved from
     * the container, then reports the new state.
     */
    private void toggleAutoDisableShortHaul()
    {
        mIsFakeAutoDisableShortHaul = !mIsFakeAutoDisableShortHaul;

        final LoginApplication loginApplication = Container.getInstance().resolve(LoginApplication.class, true);
        loginApplication.setFakeAutoDisableShortHaul(mIsFakeAutoDisableShortHaul);
        alert("Fake Auto Disable Short Haul is", (mIsFakeAutoDisableShortHaul ? "Allowed" : "Not Allowed"));
    }

    /**
     * Re-issues the current duty status at its own timestamp through the HOS duty status handler.
     * A current duty status entry must exist, because it is dereferenced when the log is present.
     */
    private void cloneLastDutyStatus()
    {
        if (mDriverLog != null)
        {
            IDutyStatusDriverLogEntry dutyStatusEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
            HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEvent(mDriverLog,
                    dutyStatusEntry.getDutyStatus(), dutyStatusEntry.getTimestamp(), "",
                    0, false);
        }
    }

    /**
     * Requires a logged-in driver and the trip application. The trip application flips the flag
     * itself and returns the new value, which is shown.
     */
    private void toggleOutOfOrderNotificationAllowed()
    {
        if (LoginApplication.getInstance().isLogin())
        {
            final TripApplication tripApplication = (TripApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_TRIP);
            if (tripApplication != null)
            {
                final boolean outOfOrderNotificationAllowed = tripApplication.toggleOutOfOrderNotificationAllowed();
                String msg = "Out Of Order Notification is";
                String arg = (outOfOrderNotificationAllowed ? "Allowed" : "Not Allowed");
                alert(msg, arg);
            } else
            {
                showErrorMessage("The Trip application is not enabled");
            }
        } else
        {
            showErrorMessage("No Driver Logged in");
        }
    }

    private void startWifiTest()
    {
        final Intent intent = new Intent(this, WiFiTestActivity.class);

        // Request 8: onActivityResult closes this page when the Wi-Fi test returns OK or
        // cancelled.
        startActivityForResult(intent, ACTIVITY_WIFI_TEST);
    }

    /**
     * Builds a menu of sound ids 250 to 258. mIsMainMenu stays true, so the page remains open
     * after a tap and several sounds can be tried one after another.
     */
    private void showSoundChoices()
    {
        mDiagnosticsList.clear();
        mIsMainMenu = true;

        addMenuLine(250, "Violation");
        addMenuLine(251, "Duty status");
        addMenuLine(252, "New SMS");
        addMenuLine(253, "New Trip");
        addMenuLine(254, "Manual Mode On");
        addMenuLine(255, "Manual Mode Off");
        addMenuLine(256, "Warning");
        addMenuLine(257, "No login");
        addMenuLine(258, "No Insp");

        if (mListItemAdapter != null)
        {
            mListItemAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clearing the box fires the text listener, which disables Execute again when returning
        // from a child page.
        mDiagnosticsInput.setText("");
    }

    /**
     * Routes worker results by source name. Each named case closes its own wait screen or rebuilds
     * the list, and an unknown source is shown as a plain line holding the source name.
     */
    @Override
    public int processFeedback(int feedbackId, String feedbackFrom, boolean processSuccess, Object processResult)
    {
        switch (feedbackFrom)
        {
        // Result of DiscoverTruckWorker started by performDiscovery; processSuccess selects
        // whether devices are listed.
        case "com.pelrarel.ignition.Worker.discoverTruck":
            postProcessDiscovery(processSuccess);
            break;

        // Sent by DiscoverTruckWorkerSimple.onPostExecute through its COM_DISCOVER_TRUCK constant;
        // both strings must stay equal.
        case "com.pelrarel.ignition.Common.DiagnosticsActivity.discovertrucksimple":
            postProcessDiscoverySimple();
            break;

        case "sendPing":
            // Ignore feedbackId.

            AppViewHandler.getInstance().finishView(SEND_PING_WAIT_SCREEN_VIEW_ID);

            // Show result of "send ping".
            alert(processSuccess ? "Success" : "Failure");
            // processResult must be an HttpResponse or null; displayHttpResults prints "(null)"
            // for null.
            displayHttpResults((HttpResponse)processResult);
            break;

        case "burstwrkr_AVL_burst":
            // The AVL burst worker's result object is passed on unchanged to be cast and shown.
            postProcessReadAvlBurstWorker(processResult);
            break;
        default:
            appendItem(0, feedbackFrom);
            break;
        }

        return 0;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch (id)
        {
        case 0:
            // Id 0 (DIALOG_DEBUG_FEATURE) is a non-cancelable OK dialog telling the user the debug
            // features did not change.
            final AlertDialog.Builder builderInfo = new AlertDialog.Builder(this, com.pelrarel.xrsmainlibs.R.style.Dorderix_Alert_Dialog);
            builderInfo.setCancelable(false).setTitle("Diagnostics").setMessage("Debug features unchanged").setPositiveButton(com.pelrarel.xrsmainlibs.R.string.btn_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Dismiss dialog
                }
            });
            dialog = builderInfo.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {

        // Dispatches on request code. Several cancel paths call finish(), because those pages
        // exist only to host one input screen.
        super.onActivityResult(requestCode, resultCode, intent);

        // Request 3 is the debug features list. The chosen configuration comes back as a
        // parcelable, or as null when the list was backed out of.
        if (requestCode == 3)
        {
            if (resultCode == RESULT_OK && intent != null)
            {
                final OptionListConfig optionListConfig = intent.getParcelableExtra("com.TPG.tpMobile.Common.Forms.config");
                postProcessDebugFeatures(optionListConfig, true);
            } else
            {
                postProcessDebugFeatures(null, false);
            }
        } else if (requestCode == 9)
        {
            if (resultCode == RESULT_OK && intent != null)
            {
                final OptionListConfig optionListConfig = intent.getParcelableExtra("com.TPG.tpMobile.Common.Forms.config");
                postProcessYMDebugFeatures(optionListConfig, true);
            } else
            {
                postProcessYMDebugFeatures(null, false);
            }
        } else if (requestCode == ACTIVITY_R_FORM_TEXT_INPUT)
        {
            if (resultCode == RESULT_OK)
            {
                // Request 4 is the HOS test text input. The typed stop point is parsed in
                // postProcessHosTest, and a cancel closes the page.
                final String inputData = intent.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput");
                postProcessHosTest(inputData);
            } else
            {
                finish(); // Exit the form
            }
        } else if (requestCode == ACTIVITY_R_INPUT_DATE_TIME)
        {
            if (intent != null && resultCode == RESULT_OK)
            {
                String dateTimeInput = intent.getStringExtra("PARAM_DATETIME_VALUE");
                postProcessInputDateTimeTest(dateTimeInput);
            } else
            {
                finish();
            }
        } else if (requestCode == ACTIVITY_R_INPUT_STD_OFFSET)
        {
            if (intent != null && resultCode == RESULT_OK)
            {
                TimeOffsets offsets = DTUtils.getTimeOffsets();

                // Turns the chosen local day at 02:00 into UTC by subtracting the standard offset.
                // With a standard offset of -300 minutes, 02:00 local becomes 07:00 UTC. Only the
                // DST start changes.
                int stdTimeOffsetInMinutes = offsets.getStdOffset();
                String stdOffsetUiString = intent.getStringExtra("PARAM_DATETIME_VALUE");
                DTDateTime stdOffsetDateTime = new DTDateTime(stdOffsetUiString + " 02:00:00");
                DTDateTime stdTimeUTC = stdOffsetDateTime.getDateOffsetByMinutes(-stdTimeOffsetInMinutes);

                DTUtils.setTimeOffsets(offsets.getStdOffset(), stdTimeUTC, offsets.getDstOffset(), offsets.getEndOfDst());

                alert("Standard offset (min)", DTUtils.getTimeOffsets().getStdOffset());
                alert("DST Start (UTC)", DTUtils.getTimeOffsets().getStartOfDst().toUniversalString());
                alert("DST offset (min)", DTUtils.getTimeOffsets().getDstOffset());
                alert("DST End (UTC)", DTUtils.getTimeOffsets().getEndOfDst().toUniversalString());
            } else
            {
                finish();
            }
        } else if (requestCode == ACTIVITY_R_INPUT_DST_OFFSET)
        {
            if (intent != null && resultCode == RESULT_OK)
            {
                TimeOffsets offsets = DTUtils.getTimeOffsets();

                int dstTimeOffsetInMinutes = offsets.getDstOffset();
                String dstOffsetUiString = intent.getStringExtra("PARAM_DATETIME_VALUE");
                DTDateTime dstOffsetDateTime = new DTDateTime(dstOffsetUiString + " 02:00:00");
                // Same conversion for the DST end, using the DST offset: with -240 minutes, 02:00
                // local becomes 06:00 UTC. The other three offsets are kept.
                DTDateTime dstTimeUTC = dstOffsetDateTime.getDateOffsetByMinutes(-dstTimeOffsetInMinutes);

                DTUtils.setTimeOffsets(offsets.getStdOffset(), offsets.getStartOfDst(), offsets.getDstOffset(), dstTimeUTC);

                alert("Standard offset (min)", DTUtils.getTimeOffsets().getStdOffset());
                alert("DST Start (UTC)", DTUtils.getTimeOffsets().getStartOfDst().toUniversalString());
                alert("DST offset (min)", DTUtils.getTimeOffsets().getDstOffset());
                alert("DST End (UTC)", DTUtils.getTimeOffsets().getEndOfDst().toUniversalString());
            } else
            {
                finish();
            }
        } else if (requestCode == ACTIVITY_RC_GET_MODULES)
        {
            // A child page that returned RESULT_CLOSE passes it on and closes this page, so exit
            // unwinds the whole stack; other results leave this page open.
            if (resultCode == RESULT_CLOSE)
            {
                setResult(resultCode);
                finish();
            }
        } else if (requestCode == ACTIVITY_WIFI_TEST)
        {
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
            {
                finish();
            }
        } else
        {
            // Retrieve Barcode scanner results
            final IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null)
            {
                // Null contents means the scan was cancelled, and the page closes; otherwise the
                // scanned text is added as a line.
                if (scanningResult.getContents() == null)
                {
                    Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                    finish();

                } else
                {
                   alert("Scanned", scanningResult.getContents());
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only module pages set mBackToUsrModules. Back then opens a fresh module menu (code 2)
        // and closes this page instead of returning to whatever was below.
        if (keyCode == KeyEvent.KEYCODE_BACK && mBackToUsrModules)
        {
            executeByItem(2);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets per-page state before dispatch; mMode starts at 0, the info menu, on every page.
     */
    private void initialize()
    {
        mSubMenu = false;
        mMode = 0;
    }

    /**
     * Rebuilds the main menu from scratch for the current mode: the two fixed lines come first,
     * then the mode's block. The adapter is refreshed when it already exists, so setMode can
     * redraw the page in place.
     */
    private void initData()
    {
        mIsMainMenu = true;
        mDiagnosticsList.clear();

        addMenuLine(0, "Exit diagnostics");
        addMenuLine(1000, "More diagnostics");

        switch (mMode)
        {
        case 0:
            addMenuLine(1, "Application settings");
            addMenuLine(2, "Modules settings");
            addMenuLine(3, "Application state");
            addMenuLine(4, "Top HTTP results");
            addMenuLine(5, "System Log");
            addMenuLine(6, "PING the server");
            addMenuLine(7, "Last HTTP results");
            addMenuLine(8, "Last AVL Data");
            addMenuLine(9, "Company fleet");
            addMenuLine(10, "Bluetooth discovery");
            addMenuLine(11, "Simple Bluetooth discovery");
            addMenuLine(12, "System State");
            addMenuLine(15, "Network Traffic Statistics");
            // The label shows the current static flag; switchDriverTrigger rebuilds this menu so
            // the label follows each toggle.
            addMenuLine(16, "Quick Generated Driver Trigger: " + (mDriverTriggerOn ? "Enabled" : "Disabled"));
            addMenuLine(19, "Send Video Config To Camera");
            addMenuLine(20, "Full list of events");
            addMenuLine(21, "List of not sent events");
            addMenuLine(22, "List of sent events");
            addMenuLine(23, "Duty status history");
            addMenuLine(24, "HOS results");
            addMenuLine(25, "List of the old events from Host");
            addMenuLine(26, "List of all OBC events");
            addMenuLine(27, "Show cached Mobile GPS Location");
            addMenuLine(28, "Change Mobile GPS listen time interval");
            addMenuLine(29, "Mobile Cellular Capability");
            addMenuLine(291, "Toggle Device Cellular Capability");
            addMenuLine(33, "Clear the SysLog");
            addMenuLine(34, "Debug features on/off");
            if (IgnitionGlobals.isDumpNetworkPayloadToSDCardOn())
            {
                addMenuLine(35, "Debug network on/off (ON)");
            } else
            {
                addMenuLine(35, "Debug network on/off (Off)");
            }
            addMenuLine(36, "List Application files");
            addMenuLine(37, "Save the SysLog");
            addMenuLine(38, "Test Wifi connection");
            addMenuLine(41, "UTC details");
            addMenuLine(42, "Keyboard test");
            addMenuLine(43, "Screen configuration");
            addMenuLine(44, "Test memory usage");

            // form methods test
            addMenuLine(49, "Form RPC Message Inbox");
            addMenuLine(50, "Schedule handle stop overlaps method");
            addMenuLine(54, "Import schedule demo data");
            addMenuLine(55, "Delete all schedule stops");

            addMenuLine(56, "Test barcode");
            addMenuLine(57, "Corrupt events");
            addMenuLine(58, "Import route demo data");
            addMenuLine(59, "Delete all routes data");
            addMenuLine(60, "Delete all form template");
            addMenuLine(61, "Reset Vehicle Association");

            // The ": " in this label makes appendItem style the Yes or No part as a value.
            final String detLogtoggle = "Print video detailed log: " + (IgnitionGlobals.getShowDetailedLogFlag() ? "Yes" : "No");
            addMenuLine(66, detLogtoggle);
            addMenuLine(67, "View video log");
            addMenuLine(72, "Match OP with Route Stop");

            addMenuLine(421, "Request Driver Association State");
            addMenuLine(691, "IVG-A BB Connection Capability Status");
            addMenuLine(69, "Toggle IVG-A BB Connection");

            addMenuLine(993, "Log Set Complete Trigger");
            addMenuLine(996, "Archive Export Trigger");
            addMenuLine(997, "Multi Authority Toggle");
            addMenuLine(998, "Driver Carrier Change Toggle");
            break;

        case 2:
            // The 305 to 307 lines send their byte count as the int extra through showResult.
            addMenuLine(305, "Make big big file (100,000B)");
            addMenuLine(306, "Make big big file (300,000B)");
            addMenuLine(307, "Make big big file (500,000B)");

            addMenuLine(310, "Next HTTP");
            addMenuLine(311, "Next UDP");

            addMenuLine(401, "Show last saved state");

            addMenuLine(403, "Perform Bluetooth discovery");
            addMenuLine(404, "Read AVL burst");
            break;

        case 3:
            addMenuLine(405, "Continuous Mode");
            addMenuLine(406, "Disconnect");
            addMenuLine(407, "Upload Config");
            addMenuLine(408, "Get Info event");
            addMenuLine(409, "Create OP event");
            addMenuLine(410, "Current AVLS");
            addMenuLine(411, "Read All Events");
            addMenuLine(412, "Read 512B Events");
            addMenuLine(413, "Read 2K Events");
            addMenuLine(414, "Read 5K Events");
            addMenuLine(415, "Read 10K Events");
            addMenuLine(416, "Read 20K Events");
            addMenuLine(420, "Upload test");
            break;

        case 1:
            addMenuLine(600, "HOS at given time");
            addMenuLine(601, "Wait screen");
            addMenuLine(602, "DTDateTime");
            addMenuLine(641, "REQ Dr. name");
            addMenuLine(642, "REQ Company");
            addMenuLine(644, "REQ Modules");
            addMenuLine(645, "REQ GeoTag");
            addMenuLine(649, "REQ Trailer");
            addMenuLine(650, "REQ Inspection");
            break;

        default:
            break;
        }

        if (mListItemAdapter != null)
        {
            mListItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Second menu reached through code 1000: mode switches 988 to 990, record store dumps, file
     * copy and restore, and the input and sound tests.
     */
    private void initMultiOptionData()
    {
        mDiagnosticsList.clear();
        mIsMainMenu = true;
        addMenuLine(988, "Tweak Mode");
        addMenuLine(989, "Test Mode");
        addMenuLine(990, "RT Test Mode");

        addMenuLine(201, "ApplicationRuntimeData");
        addMenuLine(205, "Ignition.login");
        addMenuLine(206, "RTPublic");
        addMenuLine(208, "ShellState");
        addMenuLine(212, "ShellConfig");
        addMenuLine(213, "app.startup");
        addMenuLine(214, "Copy Hidden Files to SDCard");
        addMenuLine(216, "Restore DB from SDCard");
        addMenuLine(30, "Disk SysLog");
        addMenuLine(249, "Play sound");
        addMenuLine(320, "Simulation state");
        addMenuLine(901, "Explain beep");
        addMenuLine(912, "Temp test");
        addMenuLine(914, "Input date");
        addMenuLine(915, "Input time");
        addMenuLine(916, "Input datetime");
        addMenuLine(991, "Clone last Duty Status");
        if (mListItemAdapter != null)
        {
            mListItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the page as a menu and prefixes the id, so addMenuLine(5, "System Log") shows
     * "5-System Log" and a tap passes 5 to executeByItem.
     */
    private void addMenuLine(final int lineId, String lineData)
    {
        mSubMenu = true;

        lineData = lineId + "-" + lineData;
        addSingleLine(lineId, lineData);
    }

    private void addSingleLine(int lineType, String lineData)
    {
        appendItem(lineType, lineData);
    }

    private void addLongLine(int lineType, String lineData)
    {
        // Empty text adds nothing; a null string would throw on length().
        if (lineData.length() > 0)
        {
            addSingleLine(lineType, lineData);
        }
    }

    private void addSeparatorSingle()
    {
        // Separators use item id 9999, which executeByItem ignores, so tapping them does nothing.
        appendItem(9999, "-");
    }

    private void addSeparatorDouble()
    {
        appendItem(9999, "=");
    }

    /**
     * Splits at the first ": " and styles everything after it as a value. For "Fleet size: 3" the
     * separator is at index 10, so the styled range is 12 to 13, covering "3". Text without ": "
     * is added unstyled.
     */
    private void appendItem(int type, String data)
    {
        // Creates a line in the list with a label and a data with its own format (normal-small, etc)
        // Each line of information is formatted as follows: Label: Data

        if (!TextUtils.isEmpty(data) && data.contains(": "))
        {
            // The data starts right after the "label: " separator
            int startIndex = data.indexOf(": ") + ": ".length();
            int endIndex = data.length();
            appendItem(type, data, startIndex, endIndex, true);
        } else
        {
            // No label, the text fills the whole line
            appendItem(type, data, 0, 0, false);
        }
    }

	/**
	 * Adds an item to the diagnostics list, optionally styling part of its label.
	 */
	private void appendItem(int opCode, String opLabel, int start, int end, boolean isBold)
	{
		// A null label adds nothing; otherwise the range start..end is styled with the value text
		// appearance.
		if (opLabel != null)
		{
			OptionListItem item = new OptionListItem(opCode, opLabel);
			//highlight the given range of the label
			if (isBold)
				item.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(com.pelrarel.xrsmainlibs.R.style.Dorderix_Value, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE));
			mDiagnosticsList.add(item);
		}
	}

	/**
	 * Menu pages: a tap runs the item's id through executeByItem, and pages that are not main
	 * menus then close so only the child remains.
	 */
	private void setupSubMenu()
	{
		mListItemAdapter = new OptionListAdapter(this, mDiagnosticsList);
		mDiagnosticsListView.setAdapter(mListItemAdapter);
		mDiagnosticsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				OptionListItem item = mDiagnosticsList.get(position);
				executeByItem(item.getItemId());
				if (!mIsMainMenu)
				{
					finish();
				}
			}
		});
	}

	private void setupList()
	{
		// Leaving device select mode here means a Bluetooth pick from an earlier page cannot carry
		// into an ordinary list.
		mIsInDeviceSelect = false;
		mListItemAdapter = new OptionListAdapter(this, mDiagnosticsList);
		mDiagnosticsListView.setAdapter(mListItemAdapter);
		mDiagnosticsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (mIsInDeviceSelect)
				{
					OptionListItem item = mDiagnosticsList.get(position);
					String lblItem = item.getLabel();
					// A line qualifies only if it splits into exactly two parts on ':' and its
					// first part is a valid address once normalised for connection. Only then is
					// that part kept as mBtAddress.
					String [] split = lblItem.split(":");
					if (split.length == 2)
					{
						if (BluetoothAdapter.checkBluetoothAddress(BluetoothUtils.normalizeBtAddressForConnection(split[0])))
						{
							mBtAddress = split[0];
						}
					}
				}
				// Every tap, including a device pick, opens the line in the detail screen with a
				// back button.
				showItemDetail(getString(com.pelrarel.xrsmainlibs.R.string.selected_item_detail_title), mDiagnosticsList.get(position), getString(com.pelrarel.xrsmainlibs.R.string.btn_back));
			}
		});
	}

	/**
	 * Discovery pages: a tap checks the line for an address but opens no detail screen.
	 */
	private void setupBluetoothList()
	{
		mListItemAdapter = new OptionListAdapter(this, mDiagnosticsList);
		mDiagnosticsListView.setAdapter(mListItemAdapter);
		mDiagnosticsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				OptionListItem item = mDiagnosticsList.get(position);
				String lblItem = item.getLabel();
				String [] split = lblItem.split(":");
				if (split.length == 2)
				{
					if (BluetoothAdapter.checkBluetoothAddress(BluetoothUtils.normalizeBtAddressForConnection(split[0])))
					{
						Logger.get().v(LOG_TAG, "setupBluetoothList(): nothing done here");
					}
				}
			}
		});
	}

	private void setWaitScreen(String screenTitle,String waitMessage)
	{
		// Replaces the whole layout, so the list and command views are hidden until a later
		// setContentView restores the diagnostics layout; m_waitMsg must be found after this call.
		setContentView(com.pelrarel.xrsmainlibs.R.layout.common_wait);
		updateTitleName(screenTitle);
		m_waitMsg = (TextView) findViewById(com.pelrarel.xrsmainlibs.R.id.wait_message_text_view);
		setWaitMessage(waitMessage);
	}

	private void switchDriverTrigger()
	{
		mDriverTriggerOn = !mDriverTriggerOn;
		setMode(0);
	}

	private void switchLogMode()
	{
		IgnitionGlobals.setShowDetailedLogFlag(!IgnitionGlobals.getShowDetailedLogFlag());
		setMode(0);
	}

	private void publishCERTriggerAuto() {
		TimerTask timerTask;
		Timer timer;
		timer = new Timer("AutoTriggerBBETask", true);
		timerTask = new TimerTask() {
			@Override
			public void run() {
				publishCERTrigger();
			}
		};

		CommonUtils.printLog("To enable auto trigger BBE feature. Please set AutoTriggerEnabled to true in config file located at /SDCARD/XRS/Config.txt.");
	}

	/**
	 * Publishes a user video request for the window from 100 s to 20 s before now; at time T that
	 * is T-100000 ms to T-20000 ms. A missing company or vehicle id shows a notification and
	 * publishes nothing.
	 */
	private void publishUserTrigger() {
		String companyId = DeviceSession.getInstance().getCompanyId();
		if (companyId == null) {
			CommonUtils.printLog("CompanyID is null. Generate request failed.");
			VideoApplication.getNotificationInstance().updateNotificationNormalStyle("CompanyID is null. Generate request failed.",
					"CompanyID is null. Generate request failed.");
			return;
		}
		String vehicleId = VideoApplication.getInstance().getVehicleId();
		if (vehicleId == null) {
			CommonUtils.printLog("Please associate vehicle first.");
			VideoApplication.getNotificationInstance().updateNotificationNormalStyle("Please associate vehicle first.",
					"Please associate vehicle first.");
			return;
		}

		UserTriggeredEventData userTriggeredEventData = new UserTriggeredEventData();
		long currentUtcTime = DTDateTime.now().getTime();
		userTriggeredEventData.setRequestStartTime(currentUtcTime - 100000);
		userTriggeredEventData.setRequestEndTime(currentUtcTime - 20000);
		userTriggeredEventData.setRequestId(mRequestId);
		// Increments after use, so the next call in this process gets the following id.
		mRequestId++;
		userTriggeredEventData.setCompanyId(companyId);
		userTriggeredEventData.setVehicleId(vehicleId);
		userTriggeredEventData.setRequestType(RequestType.USER_REQUEST.getValue());
		EventBus.publish(BusEvent.UserTriggered, userTriggeredEventData);

		String debugMsg = "Publish UserTriggered Event: " + userTriggeredEventData;
		Logger.get().d(LOG_TAG, debugMsg);
	}

	public void setWaitMessage(String waitMessage)
	{
		// Works only while the wait layout is shown, since m_waitMsg comes from setWaitScreen.
		m_waitMsg.setText(waitMessage);
	}

	private void showItemDetail(String fragmentHeader, OptionListItem item, String buttonText) {
		// The item itself is put into the intent, so the detail screen gets its id and label.
		Intent intent = new Intent(this, ItemDetailActivity.class);
		intent.putExtra("com.XATA.Ignition.App.Driver.View.title", fragmentHeader);
		intent.putExtra("com.XATA.Ignition.App.Driver.View.item", item);
		intent.putExtra("com.XATA.Ignition.App.Driver.View.button", buttonText);
		startActivity(intent);
	}

	/**
	 * Maps each op code to an action. Most codes start a child page of this activity with
	 * showDataInfo (no argument) or showResult (with an argument). A few act directly here, and
	 * 9999 text lines do nothing.
	 */
	private void executeByItem(int opCode)
	{
		int code = opCode;
		// trigger entries are listed with op codes derived from their trigger sid
		if(mTriggerSids.contains(opCode))
			code = 6711;

		switch(code)
		{
			case 0:
				// RESULT_CLOSE tells the parent page to close as well, so the stack unwinds all
				// the way.
				setResult(RESULT_CLOSE);
				finish();
				break;
			case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 12:
			case 23: case 24: case 29:
			case 36: case 40: case 41: case 43: case 44:
			case 50: case 54: case 55: case 56: case 58: case 59: case 60: case 61: case 62:
			case 69: case 71:
			case 80: case 81: case 82: case 83: case 84: case 85: case 86: case 87: case 88:
			case 89: case 90: case 91: case 92:
			case 100: case 101:
			case 201: case 205: case 206: case 208: case 210: case 211: case 212: case 213:
			case 214: case 216:
			case 291: case 292: case 293:
			case 405: case 406: case 407: case 408: case 409: case 410: case 411: case 412:
			case 413: case 414: case 415: case 416: case 420: case 421:
			case 601: case 691:
			case 721: case 722: case 723: case 724: case 725:
			case 731: case 732: case 733: case 734: case 735: case 736: case 737: case 738:
			case 739: case 740:
			case 924: case 925:
			case 993: case 994: case 995: case 996:
			case 1000:
			case 7301: case 7310: case 7311: case 7312: case 7313:
				// showDataInfo starts the child with only the code, so the child reads no
				// DIAGNOSTICS_DATA.
				showDataInfo(code);
				break;
			case 10: case 11: case 15: case 20: case 26: case 27:
			case 34: case 35: case 38: case 39: case 42:
			case 67: case 68:
			case 110:
			case 150: case 151: case 152: case 153: case 154: case 156:
			case 170: case 230: case 249: case 265:
			case 309: case 310: case 311:
			case 320: case 321: case 322: case 323: case 324: case 325: case 326: case 327: case 328:
			case 401: case 403: case 404:
			case 600: case 602:
			case 641: case 642: case 644: case 645: case 649: case 650:
			case 671: case 672: case 673:
			case 901: case 911: case 912:
			case 918: case 919: case 920: case 921: case 922: case 923:
			case 992: case 997: case 998:
				// showResult adds an empty string argument; codes that read an int extra are sent
				// through the overloads further down.
				showResult(code);
				break;
			case 16:
				switchDriverTrigger();
				break;
			case 17: case 18: case 9999:
				break;
			case 19:
				testSendVideoConfigToCamera();
				break;
			case 21:
				// The second argument selects the store listing: 1 for events to send, 2 for sent
				// events and 3 for events from the host.
				showResult(code, 1);
				break;
			case 22:
				showResult(code, 2);
				break;
			case 25:
				showResult(code, 3);
				break;
			case 28:
				startActivity(new Intent(this, SetMobileGpsListenIntervalActivity.class));
				break;
			case 30:
				showDiskSysLog("");
				break;
			case 31:
				delDiskSysLog();
				break;
			case 33:
				clearSysLog();
				break;
			case 37:
				saveSysLog();
				break;
			case 49:
				openFormRpcMessageInbox();
				break;
			case 51:
				setDevConfigArrivalNextStop();
				break;
			case 52:
				setDevConfigArrivalSelectedByDriver();
				break;
			case 53:
				setDevConfigArrivalAllStop();
				break;
			case 57:
				showResult(code, 11);
				break;
			case 63:
				sysLog2TextBox();
				break;
			case 66:
				switchLogMode();
				break;
			case 72:
				showMatchOPWithRouteStopInfo();
				break;
			case 155:
				changeDataRecordingMemoryDiagnostic();
				break;
			case 215:
				erodsDataFile(false);
				break;
			case 217:
				erodsDataFile(true);
				break;
			case 220:
				createDutyStatusDriverLogEntries();
				break;
			case 231:
				erodsFileTransferTest();
				break;
			case 250:
				// Each sound line sends "id|label" to the child page; for example 250 sends
				// "0|Violation", and onCreate splits it to play sound 0.
				showResult(code, 0, "Violation");
				break;
			case 251:
				showResult(code, 1, "Duty Status change");
				break;
			case 252:
				showResult(code, 2, "New SMS");
				break;
			case 253:
				showResult(code, 3, "Trip Schedule change");
				break;
			case 254:
				showResult(code, 4, "Manual Mode ON");
				break;
			case 255:
				showResult(code, 5, "Manual Mode OFF");
				break;
			case 256:
				showResult(code, 6, "Warning");
				break;
			case 257:
				showResult(code, 7, "Drive w/o login");
				break;
			case 258:
				showResult(code, 8, "Drive w/o inspection");
				break;
			case 260:
				testActivityCrash();
				break;
			case 305:
				// The byte sizes 100000, 300000 and 500000 travel as the int extra.
				showResult(code, 100000);
				break;
			case 306:
				showResult(code, 300000);
				break;
			case 307:
				showResult(code, 500000);
				break;
			case 500:
				testDataCheckCalculator();
				break;
			case 914:
				showResult(code, 1);
				break;
			case 915:
				showResult(code, 2);
				break;
			case 916:
				showResult(code, 3);
				break;
			case 987:
				// Changing mode rebuilds this page in place through initData instead of starting a
				// child.
				setMode(0);
				break;
			case 988:
				setMode(2);
				break;
			case 989:
				setMode(1);
				break;
			case 990:
				setMode(3);
				break;
			case 991:
				cloneLastDutyStatus();
				break;
			case 6711:
				// Passes the original trigger op code, which the child matches through
				// mTriggerSids.
				showTriggerDetailLogResult(opCode);
				break;
			default:
				// Codes outside every case, such as a mistyped command, show an error.
				showErrorMessage("Invalid op code");
				break;
		}

	}

	private void erodsDataFile(boolean canada) {
		// Needs a logged-in driver. The Canadian flag is added only when true, so the screen's
		// default applies otherwise.
		if (LoginApplication.getInstance().isLogin()) {
				Intent intent = new Intent(this, DriverSelectErodsActivity.class);
			if (canada)
				intent.putExtra(DriverSelectErodsActivity.IS_CANADIAN_ERODS_KEY, canada);
				startActivity(intent);
			}
			else {
			showErrorMessage("No Driver Logged in");
			}
		}

	private void changeDataRecordingMemoryDiagnostic()
	{
		Intent intent = new Intent(this, DataRecordingMemoryDiagnosticActivity.class);
		startActivity(intent);
	}

	private void createDutyStatusDriverLogEntries()
	{
		// The duty status creation screen opens only for a logged-in driver.
		if(LoginApplication.getInstance().isLogin())
		{
			startActivity(new Intent(this, CreateDutyStatusDiagnosticActivity.class));
		}
		else
		{
			showErrorMessage("No Driver Logged in");
		}
	}

	private void showMatchOPWithRouteStopInfo()
	{
		Intent intent = new Intent(this, MatchOPWithRouteStopActivity.class);
		startActivity(intent);
	}

	private void setMode(int mode)
	{
		// Sets the mode and redraws the main menu; only the lines for that mode change.
		mMode = mode;
		initData();
	}

	private void setSettingsData()
	{
		alert(IgnitionGlobals.getDiagAppSettings());
	}

	private void setAppStatusData()
	{
		// Lists app state, then HOS runtime data, company details and the vehicle state machine,
		// with double separators between the sections.
		alert(IgnitionGlobals.getDiagAppState());
		alert("=");
		alert("[HOS state]");
		alert(ApplicationsRuntimeData.getInstance().getDiagStrings());
		alert("=");
		alert("[Company]");
		alert(ApplicationsRuntimeData.getInstance().getCompanyDetails().getDiagStrings());
		alert("=");
		alert("[Vehicle State Machine]");
		alert(VehicleApplication.getInstance().getDiagStrings());

	}

	private void initModuleData()
	{
		addMenuLine(80, "All Modules settings");
		alert("=");
		addMenuLine(81, "HOS Rules");
		addMenuLine(82, "Driver Remarks");
		addMenuLine(83, "Trip Scheduling");
		addMenuLine(84, "DVIR");
		addMenuLine(85, "HOS");
		addMenuLine(86, "LOGIN");
		addMenuLine(87, "MESSAGING");
		addMenuLine(88, "RTConf");
		addMenuLine(89, "SETTING");
		addMenuLine(90, "RT");
		addMenuLine(91, "TRIP");
	}

	private void showDataInfo(int opCode)
	{
		// Starts a new page of this activity for the code with request 2, so its RESULT_CLOSE
		// reaches onActivityResult here.
		Intent data = new Intent(this, HiddenDiagnosticsActivity.class);
		data.putExtra("DIAGNOSTICS_CODE", opCode);

		startActivityForResult(data, 2);
	}

	private void setSysLogData()
	{
		// Three entries of the SysLog submenu: all entries, by priority or by module.
		addMenuLine(71, "View All logs");
		addMenuLine(721, "View Logs By Priority");
		addMenuLine(731, "View Logs By Module");
	}


	private void setVideoSysLogData()
	{
		// Trigger lists register op codes in mTriggerSids, so tapping a trigger opens its detail
		// log.
		addMenuLine(671, "Completed triggers");
		addMenuLine(672, "Processing triggers");
		addMenuLine(673, "Dump videos log");
	}

	private void showTriggerDetailLog(int opCode){
		// Reverses the op code mapping: op code 15475 gives sid 42. The trigger is printed when
		// found, and its stored log lines follow in both cases.
		int triggerSid = opCode - 15433;
		Trigger trigger = TriggerProcessor.getInstance().getTriggerBySid(triggerSid);
		List<String> logs = VideoDatabaseHelper.getInstance().getLogsForTriggerSid(triggerSid);
		if (trigger != null)
			alert(trigger.toString());
		for (String log : logs)
			alert(log);
	}

	private void showCompletedTriggerItems() {
		// Iterates a copy of the processor's deleted trigger collection and lists each trigger as
		// a menu line with id sid + 15433.
		List<Trigger> triggers = new ArrayList<>(TriggerProcessor.getInstance().getDeletedTriggers());
		alert("Completed triggers amount", triggers.size());
		for (Trigger trigger : triggers) {
			int opCode = trigger.getTriggerSid() + 15433;
			addMenuLine(opCode, trigger.toString());
			mTriggerSids.add(opCode);
		}
	}

	private void showProcessingTriggerItems() {
		// Same listing for triggers still being processed.
		List<Trigger> triggers = new ArrayList<>(TriggerProcessor.getInstance().getAllTriggers());
		alert("Processing triggers amount", triggers.size());
		for (Trigger trigger : triggers) {
			int opCode = trigger.getTriggerSid() + 15433;
			addMenuLine(opCode, trigger.toString());
			mTriggerSids.add(opCode);
		}
	}

	private void printVideoLog() {
		// Writes every log line not yet printed to the local video log file and then reports
		// success.
		List<String> logs = VideoDatabaseHelper.getInstance().getAllUnprintedLogs();
		for (String log : logs) {
			VideoLog.writeLogToLocalFile(log);
		}
		alert("Dump video logs successfully.");
	}


	private void setSysLogDataAll()
	{
		// Prints each entry with its position in SysLog as the caption, starting at 0.
		int logCount = SysLog.size();
		alert("Logged items count", String.valueOf(logCount));
		for (int idx=0; idx<logCount; idx++)
		{
			alert(idx, SysLog.get(idx).toString());
		}
	}

	//creates submenu to show list of logs by priority
	private void setSysLogDataPriority()
	{
		// Submenu codes 722 to 725 map in onCreate to error, warn, info and debug priority.
		addMenuLine(722, "View Logs By Priority - Error");
		addMenuLine(723, "View Logs By Priority - Warn");
		addMenuLine(724, "View Logs By Priority - Info");
		addMenuLine(725, "View Logs By Priority - Debug");
	}

	//lists the log items of the priority passed in
	private void setSysLogDataPriority(int priority)
	{
		// Two passes over the log: the first counts matches for the header, the second prints
		// them. Captions keep the position in the whole log, so numbers skip entries of other
		// priorities.
		alert("SysLog Priority: ", SysLog.getModuleString(priority));
		int logCount = SysLog.size();
		int priorityMatches = 0;
		for (int idx=0; idx<logCount; idx++)
		{
			SysLogItem item = SysLog.get(idx);
			if (item.getPriority() == priority)
			{
				priorityMatches++;
			}
		}
		alert("Logged items count", String.valueOf(priorityMatches));
		for (int logIdx=0; logIdx<logCount; logIdx++)
		{
			SysLogItem item = SysLog.get(logIdx);
			if (item.getPriority() == priority)
			{
				alert(logIdx, item.toString());
			}
		}
	}

   
   /**
    * Inner helper that reads the default display size through the activity's window manager;
    * initialize() must be called first, or both values stay 0.
    */
   private class SizeTester
   {
      private int mWidth = 0;
      private int mHeight = 0;
      
      public void initialize()
      {
         Display display = getWindowManager().getDefaultDisplay();
         Point screenSize = new Point();
         display.getSize(screenSize);
         mWidth = screenSize.x;
         mHeight = screenSize.y;
      }
      
      public int getWidth()
      {
         return mWidth;
      }
      
      public int getHeight()
      {
         return mHeight;
      }
   }

   
   /**
    ********************************************************************************
    * Lists the menu entries for viewing the SysLog by module
    ********************************************************************************
    */
   
   private void setSysLogDataModule()
   {
      // Entries for each module listing, plus code 740, which retrieves the driver's modules from
      // the host.
      addMenuLine(7301, "View Logs By Module - Video");
      addMenuLine(732, "View Logs By Module - Dashboard");
      addMenuLine(734, "View Logs By Module - DVIR");
      addMenuLine(738, "View Logs By Module - HELP");
      addMenuLine(733, "View Logs By Module - HOS");
      addMenuLine(737, "View Logs By Module - Login");
      addMenuLine(735, "View Logs By Module - Message");
      addMenuLine(736, "View Logs By Module - Settings");
      addMenuLine(7312, "View Logs By Module - Schedule");
      addMenuLine(7313, "View Logs By Module - OTA");
      addMenuLine(739, "View Logs By Module - Http");
      addMenuLine(740, "Retreive all Modules - Http");
      addMenuLine(7310, "View Logs By Module - Bluetooth");
      addMenuLine(7311, "View Logs By Module - Others");
   }
   
   private void setSysLogDataModule(int module)
   {
      // Same two-pass pattern as the priority listing: first count the entries of the module, then
      // print them with their positions in the whole log.
      alert("SysLog Module", SysLog.getModuleString(module));
      
      // count only module logs
      int sysLogEntries = SysLog.size();
      int sysLogModuleItems = 0;
      for (int i=0;i < sysLogEntries; i++)
      {
         if (SysLog.get(i).getModule() == module)
         {
            sysLogModuleItems++;
         }
      }
      alert("Logged items count", String.valueOf(sysLogModuleItems));
      
      // now list them
      for (int i=0;i < sysLogEntries; i++)
      {
         SysLogItem item = SysLog.get(i);
         if (item.getModule() == module)
            alert(i,item.toString());
      }
   }

   /**
    ********************************************************************************
    * Clears the SysLog and shows the result
    ********************************************************************************
    */
   private void clearSysLog()
   {
      // Clears here and then opens code 33, which clears again (an empty log stays empty) and
      // shows the confirmation line.
      SysLog.clear();
      showDataInfo(33);
   }
   
   /**
    ********************************************************************************
    * Clears the SysLog and reports it in the list
    ********************************************************************************
    */
   
   private void setClearSyslogData()
   {
      // Code 33 page: the log is cleared and one confirmation line is shown.
      SysLog.clear();
      alert("SysLog cleared.");
   }

   /**
    ********************************************************************************
    * Saves the SysLog and shows the result
    ********************************************************************************
    */
   private void saveSysLog()
   {
      // Saves through the logger and then opens code 37, which saves once more and reports it.
      Logger.get().saveLog();
      showDataInfo(37);
   }
   
   private void setSaveSyslogData()
   {
      Logger.get().saveLog();
      alert("SysLog saved.");
   }
   
   
   /**
    ********************************************************************************
    * Opens a new diagnostics screen that shows the SysLog stored on disk.
    * 
    * @param syslog text shown before the disk SysLog
    ********************************************************************************
    */
   
   private void showDiskSysLog(String syslog)
   {
       // Code 30 shows the text given here before the disk log, which is how delDiskSysLog reports
       // its delete first.
       Intent intent = new Intent(this, HiddenDiagnosticsActivity.class);
       intent.putExtra("DIAGNOSTICS_CODE", 30);
       intent.putExtra("DIAGNOSTICS_DATA", syslog);
       startActivityForResult(intent, 2);
   }
   
   /**
    ********************************************************************************
    * Shows the date and time input screen.
    ********************************************************************************
    */
   
   private void testInputDateTime(int inputType)
   {
      // Request 5; the entered value returns to onActivityResult and is printed, and a cancel
      // closes the page.
      Intent intent = new Intent(this, DatetimeInputActivity.class);
      intent.putExtra("DATETIME_INPUT_TYPE", inputType);
      startActivityForResult(intent, ACTIVITY_R_INPUT_DATE_TIME);
   }
   
   /**
    ********************************************************************************
    * Shows the s/t of DST date and time input screen.
    ********************************************************************************
    */
   
   private void setStartOfDst()
   {
      // Input type 1 with its own title; request 6 makes onActivityResult store the result as the
      // DST start.
      Intent intent = new Intent(this, DatetimeInputActivity.class);
      intent.putExtra("DATETIME_INPUT_TYPE", 1);
      intent.putExtra("DATETIME_TITLE_TEXT", "Start Date of DST (in Local)");
      startActivityForResult(intent, ACTIVITY_R_INPUT_STD_OFFSET);
   }
   
   /**
    ********************************************************************************
    * Shows the e/t of DST date and time input screen.
    ********************************************************************************
    */
   
   private void setEndOfDst()
   {
      // Request 7 makes onActivityResult store the picked day as the DST end.
      Intent intent = new Intent(this, DatetimeInputActivity.class);
      intent.putExtra("DATETIME_INPUT_TYPE", 1);
      intent.putExtra("DATETIME_TITLE_TEXT", "End Date of DST (in Local)");
      startActivityForResult(intent, ACTIVITY_R_INPUT_DST_OFFSET);
   }
   
   private void showDiskSysLogResult()
   {
      // The text from showDiskSysLog, if any, comes first, followed by every line of the SysLog
      // record store.
      String prompt = getIntent().getStringExtra("DIAGNOSTICS_DATA");
      if (!TextUtils.isEmpty(prompt))
         alert(prompt);
      
      alert("Disk SysLog:");
      alert(RecStoreUtils.getInstance(this).readTextStorage(SysLog.getStorageName()));
   }
   
   /**
    ********************************************************************************
    * Show a checkbox list of debug features that can be turned on/off
    ********************************************************************************
    */
   
   private void setDebugOnOff()
   {
      // Builds a checked list with one item per AppDebug item. Ids are 1-based and values carry
      // the item's AppDebug id, which postProcessDebugFeatures sums.
      List<OptionListItem> items = new ArrayList<OptionListItem>();
      
      for (int i = 0; i < AppDebug.AllDebugItems.size(); i++)
      {
         OptionListItem item = new OptionListItem(i+1, AppDebug.AllDebugItems.get(i).itemTitle);
         item.setChecked(AppDebug.isDebugOn(AppDebug.AllDebugItems.get(i).itemId));
         item.setValue(AppDebug.AllDebugItems.get(i).itemId);
         items.add(item);
      }
      
      OptionListConfig config = new OptionListConfig(
            "Debug Features",
            items);
      config.setChoiceMode(2);
      config.setButtonMode(2);
      config.setButtonCaption(getString(com.pelrarel.xrsmainlibs.R.string.btn_accept));
      config.setAdditionalButtonCaption(getString(com.pelrarel.xrsmainlibs.R.string.btn_back));
      
      // Request 3 brings the edited list back to postProcessDebugFeatures.
      showCheckedListScreen(config, 3);

   }
   
   /**
    ********************************************************************************
    * Show a checkbox list of yard move termination debug features that can be
    * turned on/off
    ********************************************************************************
    */
   
   private void setYMDebugOnOff()
   {
	   // Needs an active driver session with a driver, since both are dereferenced. Each option is
	   // checked from the driver's current yard move termination settings.
	   Driver mDriver = LoginApplication.getInstance().getDriverSession(true).getDriver();

      List<OptionListItem> items = new ArrayList<OptionListItem>();
      
      OptionListItem item = new OptionListItem(0, "Power Cycle Termination");
      item.setChecked(mDriver.isYardMoveTerminatedByPowerCycle());
      // Values 0, 1 and 2 match the bit positions set for these labels in
      // postProcessYMDebugFeatures.
      item.setValue(0L);
      items.add(item);
      
      item = new OptionListItem(1, "Speed Termination");
      item.setChecked(mDriver.isYardMoveTerminatedBySpeed());
      item.setValue(1L);
      items.add(item);
      
      item = new OptionListItem(2, "Geofence Termination");
      item.setChecked(mDriver.isYardMoveTerminatedByGeofence());
      item.setValue(2L);
      items.add(item);
      
      OptionListConfig config = new OptionListConfig(
            "Debug YM Features",
            items);
      config.setChoiceMode(2);
      config.setButtonMode(2);
      config.setButtonCaption(getString(com.pelrarel.xrsmainlibs.R.string.btn_accept));
      config.setAdditionalButtonCaption(getString(com.pelrarel.xrsmainlibs.R.string.btn_back));
      
      showCheckedListScreen(config, 9);

   }
   
   /**
    ********************************************************************************
    * Toggle the network debug setting
    ********************************************************************************
    */
   
   private void setNetworkDebugOnOff()
   {
      // Flips the network payload dump flag and reports the new state; the line is added before
      // the flag changes.
      if (IgnitionGlobals.isDumpNetworkPayloadToSDCardOn())
      {
         alert("Dump Network Payload Debug OFF");
         IgnitionGlobals.setDumpNetworkPayloadToSDCardOn(false);
      }
      else
      {
         alert("Dump Network Payload Debug ON");
         IgnitionGlobals.setDumpNetworkPayloadToSDCardOn(true);
      }
   }
   
   /**
    ********************************************************************************
    * displays System State data
    ********************************************************************************
    */
   
   private void setSystemStateData()
   {
      alert("System State");
      // The linked OBC flag selects which system state lines are produced.
      alert(SystemState.getDiagStrings(VehicleApplication.getLinkedObc().hasLinkedObc()));
   }
   
   /**
    ********************************************************************************
    * display HOS results
    ********************************************************************************
    */
   
   private void setHOSResultsData()
   {
      // Requires a driver session; a null results object prints N/A.
      HOSRulesResults results = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
      
      alert("Last HOS results");
      
      if (results != null)
      {
         alert(results.getDiagStrings());
      }
      else
      {
         alert("N/A");
      }
   }
   
   /**
    ********************************************************************************
    * Lists all driver log entries of the driver and, when logged in, the co-driver
    ********************************************************************************
    */
   
   private void showMemoryHOSLog()
   {
      // Lists the driver's entries and, with a co-driver logged in, the co-driver's entries, each
      // under its own count header and indexed from 0.
      alert("List of all events");
      
      if (mDriverLog != null)
      {
    	 // Driver
         List<IDriverLogEntry> driverEntries = mDriverLog.getAllDriverLogEntries();
         alert("Driver Items", String.valueOf(driverEntries.size()));
         for (int i = 0; i < driverEntries.size(); i++)
         {
        	 IDriverLogEntry item = driverEntries.get(i);
             alert(String.valueOf(i), StringUtils.from(mDriverLogEntryFactory.toDemoString(item), 6));         }

         // Co-Driver
         if(LoginApplication.getInstance().isCoLogin())
         {
			 IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
			 if (coDriverLog != null)
			 {
				 List<IDriverLogEntry> CoDriverItems = coDriverLog.getAllDriverLogEntries();
				 alert("Co-Driver Items", String.valueOf(CoDriverItems.size()));

				 for (int i = 0; i < CoDriverItems.size(); i++)
				 {
					 IDriverLogEntry item = CoDriverItems.get(i);
					 alert(String.valueOf(i), StringUtils.from(mDriverLogEntryFactory.toDemoString(item), 6));
				 }
			 }
         }
         
      }
      else
      {
         alert("Driver Items", 0);
         alert("Log is null");
      }
   }
   
   /**
    ********************************************************************************
    * displays a list of "Beeps Reasons"
    ********************************************************************************
    */
   
   private void showBeepReasons()
   {
      // A null list prints a count of 0 and then the null notice.
      alert("List of Beep Reasons.");
      
      List<String> items = IgnitionGlobals.getBeepsReasons().getLastBeepsReasons();
      alert("Items", String.valueOf((items == null) ? 0 : items.size()));
      
      if (items != null)
      {
         for (int i = 0; i < items.size(); i++)
         {
            String item = items.get(i);
            alert(String.valueOf(i), item);
         }
      }
      else
      {
         alert("Beep Reasons is null");
      }
   }
   
   private void showStoreEvents(int subCmdId)
   {
      // Each sub command lists one send status for driver and co-driver; a database error is shown
      // as an error message instead of lines.
      try
      {
         if (subCmdId == 1)
         {
            dumpStorageEvents("Store: To send", 1);
         }
         else if (subCmdId == 2)
         {
            dumpStorageEvents("Store: Sent", 2);
         }
         else if (subCmdId == 3)
         {
            dumpStorageEvents("Store: From Host", 3);
         }
      }
      catch(SQLiteException ex)
      {
         showErrorMessage(ex.getMessage());
      }
   }

   private void dumpObcEvents()
   {
      // Each record is printed with its first value as the event type, the date and time from a
      // CommonObcEntry built on the same values, and the driver id.
      List<EntryStorageRecord> list =  mDriverLogDatabaseManager.getObcEntryRecordsByDriver(null,1,1000);
      
      alert("All To Send OBC Events", list.size());
     
      int i = 0;
      for(EntryStorageRecord stRecord: list)
      {
      // A record that fails to decode prints its exception and the loop continues with the next
      // record.
      try
      {
         alert(String.valueOf(i), 
               "OBC Event Type: " + stRecord.getValue()[0] +" Time: " +        
               new CommonObcEntry(stRecord.getValue()).getDateTime()
               + " Driver ID: " + stRecord.getDriverId()); 
      }
      catch(Exception e)
      {
         alert(String.valueOf(i + 1), "EXC: " + e);
      }
      i++;
      }

   }
   
   /**
    ********************************************************************************
    * Lists the stored entries of the driver and, when logged in, the co-driver
    ********************************************************************************
    */
   private void dumpStorageEvents(String caption, int sendStatus)
   {
      // Lists the stored entries of the logged-in driver with the given send status and, when a
      // co-driver is logged in, the co-driver's entries too.
      List<IDriverLogEntry> items = mDriverLogDatabaseManager.getDriverLogEntries(LoginApplication.getInstance().getDriverId(), sendStatus);
      
      alert("Driver: " + caption, items.size());
      alertEventsList(items);

      if(LoginApplication.getInstance().isCoLogin())
      {
         List<IDriverLogEntry> coDriverItems = mDriverLogDatabaseManager.getDriverLogEntries(LoginApplication.getInstance().getCoDriverId(), sendStatus);
         
         alert("Co-Driver: " + caption, coDriverItems.size());  
         alertEventsList(coDriverItems);
      }
   }
   
   private void alertEventsList(List<IDriverLogEntry> list)
   {
      // Each entry prints its full text; an entry whose text throws becomes an "EXC" line, so one
      // bad entry does not stop the list.
      int i = 0;
      for(IDriverLogEntry item : list)
      {
         try
         {
            alert(String.valueOf(i), item.toFullString());
         }
         catch(Exception e)
         {
            alert(String.valueOf(i + 1), "EXC");
         }
         i++;
      }
     
   }
	
	private void showCorruptEvents()
	{
		// Lists entries of type 11 for the driver and co-driver logs; unlike dumpStorageEvents,
		// the co-driver part depends only on that log being present.
		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		
		if (driverLog != null)
		{
			List<IDriverLogEntry> items = driverLog.getDriverLogEntriesByType(11);
			
			alert("Driver: ", items.size());
			
			alertEventsList(items);
		}
		
		IDriverLog codriverLog = mDriverLogManager.getCoDriverLog();
		
		if (codriverLog != null)
		{
			List<IDriverLogEntry> codriverItems = codriverLog.getDriverLogEntriesByType(11);
			
			alert("CoDriver: ", codriverItems.size());
			
			alertEventsList(codriverItems);
		}
	}
   
   /**
    ********************************************************************************
    * Display the last cached GPS location
    ********************************************************************************
    */
   
   private void showCachedMobileGPSLocation()
   {
	   // Shows the mobile GPS location cached by the request manager; it makes no new request.
	   GpsLocation lastGPSLocation = MobileGPSRequestManager.getInstance().getCachedGpsLocation();
	   if (lastGPSLocation != null)
	   {
		   alert(lastGPSLocation.toString());
	   }
	   else
	   {
		   alert("No cached mobile GPS location.");
	   }
   }

   // Sends a ping in the background and shows a wait screen meanwhile
   private void sendPingData() {

       // The worker reports through processFeedback with source "sendPing", which closes this wait
       // screen and prints the response.
       new SendPingWorker(HiddenDiagnosticsActivity.this).execute();
       showWaitScreen(getString(com.pelrarel.xrsmainlibs.R.string.settings_diagnostic_send_ping_msg), SEND_PING_WAIT_SCREEN_VIEW_ID);
   }

   /**
    ********************************************************************************
    * show the details of the http result
    ********************************************************************************
    */
   
   private void displayHttpResults(HttpResponse results)
   {
      // Prints the response's diagnostic lines, or a "(null)" line when no response is given.
      alert("Last HTTP Response");
            
      if (results != null)
      {
         alert(results.getDiagStrings());
      }
      else
      {
         alert("results", "(null)");
      }
   }
   
   /**
    ********************************************************************************
    * show HTTP results
    ********************************************************************************
    */
   
   private void setHttpResultData()
   {
      // Shows the last HTTP response kept by HttpRequest.
      displayHttpResults(HttpRequest.getLastHttpResponse());
   }
   
   /**
    ********************************************************************************
    * show the top HTTP results
    ********************************************************************************
    */
   
   private void setTopHttpResultData()
   {
      // Walks the stored responses from last to first and numbers them from 1. With three
      // responses, index 2 prints as "1." and index 0 as "3.".
      List<HttpResponse> results = HttpRequest.getTopHttpResponse();
      
      int alertCount = 0;

      for (int i = (results.size() - 1); i >= 0; i--)
      {
         alertCount++;
         
         HttpResponse item = results.get(i);
         
         if (item == null)
         {
            alert(alertCount + ". HTTP Response", "(null)");
         }
         else
         {
            alert(alertCount + ". HTTP Response:");
            alert(item.getDiagStrings());
         }
      }
   }
   
   /**
    ********************************************************************************
    * tests DTDateTime
    ********************************************************************************
    */
   
   private void showUtcDetailsData()
   {
      // Compares the app's corrected UTC time and its offsets with the system time zone.
      DTDateTime now = DTDateTime.now();
      
      alert("DTDateTime()", now.toUniversalString());
      alert("To local", DTUtils.toLocal(now).toUniversalString());
      alert("Time correction (sec)", TimeCorrection.getCorrectionFix());
      alert("Standard offset (min)", DTUtils.getTimeOffsets().getStdOffset());
      alert("DST Start (UTC)", DTUtils.getTimeOffsets().getStartOfDst().toUniversalString());
      alert("DST offset (min)", DTUtils.getTimeOffsets().getDstOffset());
      alert("DST End (UTC)", DTUtils.getTimeOffsets().getEndOfDst().toUniversalString());
      alert("=");
      
      TimeZone defaultTimeZone = TimeZone.getDefault();
      alert("SYS Default timezone", defaultTimeZone.getID());
      alert("SYS Use dst", String.valueOf(defaultTimeZone.useDaylightTime()));
      long offset = defaultTimeZone.getRawOffset();
      // The raw offset is in milliseconds; -18000000 ms prints as "(-300m)".
      alert("SYS UTC offset", "" + offset + "ms (" + (offset / 1000 / 60) + "m)");
      alert("SYS new date()", String.valueOf(new Date()));
      alert("SYS currentTimeMillis()", String.valueOf(new Date(System.currentTimeMillis())));
   }
   
   /**
    ********************************************************************************
    * Lists the duty status entries of the driver log
    ********************************************************************************
    */
   
   private void getDutyStatusData()
   {
      alert("Duty status log");
      
      if (mDriverLog != null)
      {
         // Type 41 entries are cast to duty status entries.
         List<IDriverLogEntry> files = mDriverLog.getDriverLogEntriesByType(41);
         
         for (int i = 0; i < files.size(); i++)
         {
        	IDriverLogEntry entryRef = files.get(i);
            IDutyStatusDriverLogEntry entry = (IDutyStatusDriverLogEntry)entryRef;
            
            StringBuilder text = new StringBuilder();
            
            DTDateTime time = entryRef.getTimestamp();
            // "hh" is the 12-hour hour, so the printed time carries no AM or PM.
            text.append(((time != null) ? time.toString("yyyy-MM-dd hh:mm") : "null") + "  ");
            
            text.append(entry.getDutyStatus() + " " + DutyStatus.getSymbol(entry.getDutyStatus()));
            
            // Mode 0, 1 and 2 print "(unk)", "(man)" and "(auto)"; any other value appends "huh?"
            // followed by the closing ")".
            switch (entry.getMode())
            {
            case 0:
               text.append(" (unk");
               break;
               
            case 1:
               text.append(" (man");
               break;
               
            case 2:
               text.append(" (auto");
               break;
               
            default:
               text.append("huh?");
               break;
            }
            
            text.append(")");
            
            alert(i, text.toString());
         }
      }
      else
      {
         alert("Log is null");
      }      
   }
   
   private void showKeyboardScreen()
   {
      alert("Testing the keyboard...");
      // Adds a line and opens the keyboard test screen on top of this page.
      startActivity(new Intent(this, KeyboardTestActivity.class));
   }
   
   /**
    ********************************************************************************
    * Lists the record stores with their record count and storage size
    ********************************************************************************
    */
   
   private void setListRecordStoresData()
   {
      RecStoreUtils recStore = RecStoreUtils.getInstance(this);
      // Prints each record store numbered from 1 with its record count (r) and storage size (s),
      // or one line when there are none.
      String[] recStores = recStore.listRecordStores();
      
      if ((recStores == null) || (recStores.length == 0))
      {
         alert("No recordstores found");
      }
      else
      {
         for (int i = 0; i < recStores.length; i++)
         {
            String recStoreName = recStores[i];
            alert(i+1, recStoreName + " (r:" + recStore.getNumRecords(recStoreName) + ", s:" + recStore.getStorageSize(recStoreName) + ")");
         }
      }
   }
   
   
   /**
    ********************************************************************************
    * Shows the last AVL data
    ********************************************************************************
    */
   
   private void setLastAVL()
   {
      // Shows the last AVL sample kept in IgnitionGlobals; the trailing empty line is dropped in
      // multi-line mode.
      AvlData avl = IgnitionGlobals.getLastAvlData();
      if (avl == null)
      {
         alert("No AVL available");
      }
      else
      {
         alert("Last AVL data");
         alert(avl.getDiagStrings());
         alert("");
      }
   }

   private void alert(String message)
   {
      // Every text output passes through here, so the mMultiLine choice applies everywhere. The
      // adapter refresh runs only after setupList or setupSubMenu has created it.
      if (mMultiLine)
      {
         addLongLine(9999, message);
      }
      else
      {
         if (message.equals("-"))
            addSeparatorSingle();
         else if (message.equals("="))
            addSeparatorDouble();
         else
            addSingleLine(9999, message);
      }
      
      if (mListItemAdapter != null)
         mListItemAdapter.notifyDataSetChanged();
   }

   private void alert(String caption, int value)
   {
      // The int and long forms convert the value and use the "caption: value" form.
      alert(caption, String.valueOf(value));
   }

   private void alert(String caption, long value)
   {
      alert(caption, String.valueOf(value));
   }

   private void alert(int index, String value)
   {
      // Uses the index as the caption, so alert(3, "x") adds "3: x" with "x" styled.
      alert(String.valueOf(index), value);
   }

   private void alert(String caption, String value)
   {
      // Produces "caption: value", which appendItem splits on the first ": " to style the value
      // part.
      alert(String.format("%1$s: %2$s", caption, value));
   }

   private void alert(List<String> items)
   {
      // Adds each string as its own line; a null list would throw.
      for (String item : items)
         alert(item);
   }

   private void showBurst(AvlData burst)
   {
      // Prints the burst object's text or a null notice; postProcessReadAvlBurstWorker adds its
      // own empty-serial check.
      if (burst != null)
      {
         alert("AvlData");
         alert(burst.toString());
      }
      else
      {
         alert("AvlData is null");
      }
   }

   /**
    ********************************************************************************
    * showFleet
    ********************************************************************************
    */

   private void showFleet()
   {
      // Prints one line per fleet Bluetooth address. When no tractor matches an address, the
      // defaults are serial -1, empty name and VIN, no berth, not exempt, and available.
      alert("Fleet size", String.valueOf(Fleet.getInstance().getFleetSize()));
      List<String> bluetoothAddresses = Fleet.getInstance().getBtAddresses();

      alert("(Serial Number : BT Address : Vehicle Name : Has Berth : Vin : Is HOS Exempt : Is Available to Driver : Telematics Device Type)");

      for (String btAddress : bluetoothAddresses)
      {
         long serialNumber = -1;
         String vin = "";
         String fullName = "";
         boolean hasBerth = false;
         boolean isHosExempt = false;
         boolean isAvailableToDriver = true;

         Tractor fleetMember = Fleet.getInstance().getTractorByAddress(btAddress);
         String telematicsDeviceType = "";

         if (fleetMember != null) // defaults are shown when no tractor has this address
         {
            serialNumber = fleetMember.getSerialNumber();
            vin = fleetMember.getVin();
            hasBerth = fleetMember.hasBerth();
            fullName = fleetMember.getFullName();
            isHosExempt = fleetMember.isHosExempt();
            isAvailableToDriver = fleetMember.isAvailableToDriver();
            telematicsDeviceType = fleetMember.getTelematicsDeviceType().toString();
         }

         alert(serialNumber + ": " + btAddress + ": " + fullName + ": " + hasBerth + ": " + vin + ": "
               + isHosExempt + ": " + isAvailableToDriver + ": " + telematicsDeviceType);
      }
   }
   
   /**
    ********************************************************************************
    * Shows the screen size and density
    ********************************************************************************
    */
   
   private void getScreenGeometryData()
   {
      // The tester must be initialised before its getters, or both sizes print as 0.
      SizeTester tester = new SizeTester();
      tester.initialize();
      
      alert("---Screen: width x height---");
      alert("Full", tester.getWidth() + "x" + tester.getHeight());
      
      alert("---Screen density---");
      alert(getScreenDensity());
   }

    /**
     * Discovery without the fleet worker. Each discovered address is handed to AppDebug, and
     * onPostExecute on the UI thread reports through processFeedback with COM_DISCOVER_TRUCK.
     */
    private class DiscoverTruckWorkerSimple extends AsyncTask<Void, Void, Void>
    {
        /**
         * Must equal the case string in processFeedback that calls postProcessDiscoverySimple.
         */
        static final String COM_DISCOVER_TRUCK               = "com.pelrarel.ignition.Common.DiagnosticsActivity.discovertrucksimple";

        @Override
        protected Void doInBackground(Void... none)
        {
            // fill the name-address lookup
            Map<String, BluetoothDevice> discvoreredDevices = BTDiscovery.discover(new IOnUpdateMessage()
            {
                @Override
                public void updateMessage(String message)
                {
                    appendItem(0, message);

                }
            }, getApplicationContext());
            // Only the map keys, the device addresses, are passed on; the BluetoothDevice values
            // stay in BTDiscovery.DiscoveredDevices.
            List<String> deviceAddrs = new ArrayList<String>(discvoreredDevices.keySet());
            AppDebug.debugDiscovery(deviceAddrs);

            return null;
        }

        @Override
        protected void onPostExecute(Void none)
        {
            super.onPostExecute(none);
            processFeedback(6, COM_DISCOVER_TRUCK, true, null);


        }

    }

    /**
     * Only the low, medium, high and xhigh density buckets get a name; any other densityDpi value,
     * such as 480, prints "UNKNOWN".
     */
    private String getScreenDensity()
    {
        String retval = "UNKNOWN";
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        switch (metrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW: { retval = "LOW DPI"; } break;
            case DisplayMetrics.DENSITY_MEDIUM: { retval = "MIDDLE DPI"; } break;
            case DisplayMetrics.DENSITY_HIGH: { retval = "HIGH DPI"; } break;
            case DisplayMetrics.DENSITY_XHIGH: { retval = "XHIGH DPI"; } break;
        }

        return retval;
    }
    
    private void showMem(String prefix)
    {
        // Prints free heap and the change since the previous call. With 8,000,000 bytes free
        // before and 7,500,000 now, the line ends in "/ -500000"; a baseline of -1 makes the first
        // change 0.
        long mem = Runtime.getRuntime().freeMemory();
        if (mLastMem == -1)
        {
            mLastMem = mem;
        }

        alert(prefix + StringUtils.longToPretty(mem) + " / " + (mem - mLastMem));
        mLastMem = mem;
    }

    private void testHeapMemoryData()
    {
        alert("Wait till END message appears");
        // Lines arrive through mFeedback's updateScreen while the worker runs; "END" arrives
        // through processFeedback.
        new HeapMemoryWorker(mFeedback).execute();
    }

    private void setScheduleDemoData()
    {
        try
        {
            // An empty demo list stops with an error line before anything is saved.
            List<IMessage> scheduleList = MockScheduleStop.getDemoScheduleListFromCache();
            if (scheduleList.isEmpty())
            {
                Logger.get().e(LOG_TAG, "Parse demo schedule stops from SDCard error!");
                alert("Error, inserted Demo schedule stops to database error.");
                return;
            }

            IMessaging messaging = Container.getInstance().resolve(IMessaging.class);

            // Saves all stops first and then the status of each one; every item must be a
            // ScheduleStop because of the cast.
            messaging.save(scheduleList);

            for(IMessage scheduleStop : scheduleList)
            {
                messaging.saveStopStatus((ScheduleStop)scheduleStop);
            }

            alert("Demo schedule stops have been inserted to database.");

            TripApplication tripApplication = TripApplication.getInstance();
            if (tripApplication != null)
            {
                // Refreshes the trip widget and schedule screen only when the trip application
                // exists.
                tripApplication.setWidgetDataAndRefreshMyScheduleScreen(true);
            }
        }
        catch (Exception e)
        {
            alert("Error, inserted Demo schedule stops to database error.");
        }
    }

    private void deleteAllScheduleStops()
    {
        TripApplication tripApplication = TripApplication.getInstance();
        if (tripApplication != null)
        {
            // Does nothing, not even a line, when the trip application is absent.
            tripApplication.deleteAllScheduleStops();
            alert("All schedule stops have been deleted.");

            tripApplication.setWidgetDataAndRefreshMyScheduleScreen(true);
        }
    }

    private void deleteAllTripData()
    {
        // Deletes the logged-in driver's trips through the database helper and then refreshes the
        // schedule screen when possible.
        TripDatabaseHelper.getInstance().deleteTripsByDriverId(LoginApplication.getInstance().getDriverId());
        alert("All routes have been deleted directly.");

        TripApplication tripApplication = TripApplication.getInstance();
        if (tripApplication != null)
        {
            tripApplication.setWidgetDataAndRefreshMyScheduleScreen(true);
        }
    }

    private void deleteAllFormTemplates()
    {
        IMessaging messageProvider = Container.getInstance().resolve(IMessaging.class);
        // Deletes every form template through the messaging provider resolved from the container.
        messageProvider.deleteAllFormTemplates();
        alert("All form template have been deleted.");
    }

    private void resetVehicleAssociation()
    {
        // Clears only the OBC's association flag; nothing else about the vehicle changes.
        VehicleApplication.getLinkedObc().setAssociatedToDevice(false);
        alert("Reset vehicle association success.");
    }

    private void setTripDemoData()
    {
        ITripDetail currentTrip = MockTripData.getMockCurrentTripDetail();
        List<ITripDetail> futureTrips = MockTripData.getMockQueuedTripList();

        // Saves one mock current trip and a list of mock queued trips, then refreshes the schedule
        // screen.
        TripDatabaseHelper.getInstance().save(currentTrip);
        TripDatabaseHelper.getInstance().save(futureTrips);

        alert("Demo routes have been imported.");

        TripApplication tripApplication = TripApplication.getInstance();
        if (tripApplication != null)
        {
            tripApplication.setWidgetDataAndRefreshMyScheduleScreen(true);
        }
    }

    private void testBarcode()
    {
        // The scan result returns through onActivityResult's fallback branch, which asks
        // IntentIntegrator to parse it.
        IntentIntegrator integrator = new IntentIntegrator(HiddenDiagnosticsActivity.this);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    private void openFormRpcMessageInbox()
    {
        Intent intent = new Intent(HiddenDiagnosticsActivity.this,
                RPCMessageInboxActivity.class);
        startActivity(intent);
    }

    private void setHandleStopOverlapsMethod()
    {
        alert("Handle stop overlaps method:");
        alert("=");
        int mallStopsArrivalStrategy = Config.getInstance().getTripModule().getMallStopsArrivalStrategy();
        int menuCode = 52;
        switch (mallStopsArrivalStrategy)
        {
            case 0:
            {
                menuCode = 51;
                break;
            }
            case 1:
            {
                menuCode = 52;
                break;
            }
            case 2:
            {
                menuCode = 53;
                break;
            }
        }
        alert("Current selected: " + menuCode);
        addMenuLine(51, "Arrive next stop");
        addMenuLine(52, "Trigger UI to select arrived stop");
        addMenuLine(53, "Arrive all stop");
    }

    private void setDevConfigArrivalNextStop()
    {
        // Picking 51, 52 or 53 saves strategy 0, 1 or 2. This page is not a main menu, so it
        // closes after the choice.
        Config.getInstance().getTripModule().setMallStopsArrivalStrategy(0);
    }

    private void setDevConfigArrivalSelectedByDriver()
    {
        Config.getInstance().getTripModule().setMallStopsArrivalStrategy(1);
    }

    private void setDevConfigArrivalAllStop()
    {
        Config.getInstance().getTripModule().setMallStopsArrivalStrategy(2);
    }

    /**
     * Adds the message and, once the list has at least one row, scrolls to the last row 500 ms
     * later so the new line is visible.
     */
    private void showAlertOneByOneMes(String mes)
    {
        // Add a alert
        alert(mes);

        // Make sure list view (mDiagnosticsListView) has been set.
        if (mListItemAdapter == null || mDiagnosticsListView == null || mListItemAdapter.getCount() < 1)
        {
            return;
        }

        // Scroll 500 milliseconds later.
        mDiagnosticsListView.postDelayed(new Runnable()
        {
            public void run()
            {
                mDiagnosticsListView.setSelection(mListItemAdapter.getCount() - 1);
            }
        }, 500);
    }

    private void clear()
    {
        // Creates the list if it is missing, so callers can clear before onCreate has built it.
        if (mDiagnosticsList == null)
        {
            mDiagnosticsList = new ArrayList<OptionListItem>();
        }
        mDiagnosticsList.clear();
    }

    /**
     * Clears the page, prints the sound id and use, and plays the sound. A disabled sound is still
     * played through playRegardless, and the line says which path was taken.
     */
    private void playSound(int soundId, String usage)
    {
        clear();
        alert("Playing sound", soundId);
        alert("Use", usage);

        if (AppSounds.isSoundEnabled(soundId))
        {
            alert("Sound " + soundId + " is enabled");
            AppSounds.play(soundId, "Test #" + soundId + ", enabled", getApplicationContext());
        }
        else
        {
            alert("Sound " + soundId + " is disabled");
            AppSounds.playRegardless(soundId, "Test #" + soundId + ", disabled", getApplicationContext());
        }

    }

    /**
     * Prints the store name, then its record count and each text line numbered from 1, or "Not
     * found".
     */
    private void dumpRecordstoreResult(String name)
    {
        int i = 0;
        RecStoreUtils recStore = RecStoreUtils.getInstance(getApplicationContext());
        alert(name);
        if (recStore.recordStoreExists(name))
        {
            alert("Records: " + recStore.getNumRecords(name));
            List<String> logs = recStore.readTextStorage(name);
            i = 0;
            for (String l : logs)
            {
                i += 1;
                alert(i, l);
            }
        } else
        {
            alert("Not found");
        }
    }

    private void performDiscovery()
    {
        // The worker's feedback arrives under the discoverTruck source and goes to
        // postProcessDiscovery, which closes this wait screen.
        new DiscoverTruckWorker(this).execute(false);
        showWaitScreen("Discovering Devices...", DISCOVER_TRUCK_WAIT_SCREEN_VIEW_ID);
    }

    private void performDiscoverySimple()
    {
        // The inner worker reports through processFeedback, which closes this wait screen and
        // lists the addresses.
        new DiscoverTruckWorkerSimple().execute();
        showWaitScreen("discovering devices...", DISCOVER_TRUCK_SIMPLE_WAIT_SCREEN_VIEW_ID);
    }

    /**
     * Prints the diagnostic lines of one configuration module, chosen by page code. Known codes
     * also arm mBackToUsrModules. Codes without a case, such as 83, print only the "Unknown
     * module" header and leave Back unchanged.
     */
    private void getOneModuleData(int code)
    {
        mBackToUsrModules = true;
        String caption = "Unknown module";
        List<String> objs = new ArrayList<String>();
        switch (code)
        {
            case 90:
                {
                    caption = "RT";
                    objs = Config.getInstance().getObcModule().getDiagStrings();
                    break;
                }
            case 85:
                {
                    caption = "HOS";
                    // The HOS module is looked up for the active driver session, so that session
                    // must exist.
                    String driverId = LoginApplication.getInstance().getActiveDriverSession().getDriverId();
                    objs = Config.getInstance().getHosModule(driverId).getDiagStrings();

                    break;
                }
            case 89:
                {
                    caption = "SETTING";
                    objs = Config.getInstance().getSettingModule().getDiagStrings();
                    break;
                }
            case 86:
                {
                    caption = "LOGIN";
                    objs = Config.getInstance().getLoginModule().getDiagStrings();
                    break;
                }
            case 87:
                {
                    caption = "MESSAGING";
                    objs = Config.getInstance().getMessagingModule().getDiagStrings();
                    break;
                }
            case 88:
                {
                    caption = "RTConf";
                    objs = Config.getInstance().getRtConfModule().getDiagStrings();
                    break;
                }
            case 80:
                {
                    caption = "All modules";
                    objs = Config.getInstance().getDiagStrings();
                    break;
                }
            case 82:
            {
                caption = "Driver Remarks";
                objs = Config.getInstance().getCRemarks().getDiagStrings();
                break;
            }
            case 81:
            {
                caption = "HOS rules";
                objs = Config.getInstance().getHosRules().getDiagStrings();
                break;
            }
            case 84:
            {
                caption = "DVIR(new)";
                objs = Config.getInstance().getDvirModule().getDiagStrings();
                break;
            }
            case 91:
                objs = Config.getInstance().getTripModule().getDiagStrings();
                break;
            default:
                {
                    mBackToUsrModules = false;
                    break;
                }
        }

        alert("== " + caption + " ==");
        for (String obj : objs)
        {
            alert(obj);
        }
    }

    private void showTriggerDetailLogResult(int code)
    {
        showResult(code, "");
    }

    /**
     * Starts a child page with an empty string argument; showTriggerDetailLogResult uses the same
     * path.
     */
    private void showResult(int code)
    {
        showResult(code, "");
    }

    /**
     * Int argument form, read in onCreate with getIntExtra, for example the 1 to 3 sub commands of
     * codes 21, 22 and 25.
     */
    private void showResult(int code, int paramName)
    {
        Intent i = new Intent(this, HiddenDiagnosticsActivity.class);
        i.putExtra("DIAGNOSTICS_CODE", code);
        i.putExtra("DIAGNOSTICS_DATA", paramName);
        startActivityForResult(i, 2);
    }

    /**
     * String argument form, read with getStringExtra, as the sound and disk log pages do.
     */
    private void showResult(int code, String paramName)
    {
        Intent i = new Intent(this, HiddenDiagnosticsActivity.class);
        i.putExtra("DIAGNOSTICS_CODE", code);
        i.putExtra("DIAGNOSTICS_DATA", paramName);
        startActivityForResult(i, 2);
    }

    private void showResult(int code, int paramId, String sParam)
    {
        // Packs "id|label"; showResult(252, 2, "New SMS") sends "2|New SMS".
        showResult(code, paramId + String.valueOf('|') + sParam);
    }

    /**
     * Closes the discovery wait screen and rebuilds the list. On success, devices are split into
     * fleet and unknown groups. When devices were found the list is cleared again, so only the two
     * groups remain; a failed discovery leaves the page empty.
     */
    private void postProcessDiscovery(boolean result)
    {
        AppViewHandler.getInstance().finishView(
                DISCOVER_TRUCK_WAIT_SCREEN_VIEW_ID);
        clear();

        if (result)
        {
            alert("discovery finished");

            // Separate non-fleet devices names and addresses.
            List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(BTDiscovery.DiscoveredDevices.values());
            if (devices.size() > 0)
            {
                List<String> fleet = new ArrayList<String>();
                List<String> nonFleet = new ArrayList<String>();
                for(BluetoothDevice addr : devices)
                {
                    // Addresses are normalised before the fleet lookup, so the fleet and unknown
                    // lists show the normalised form.
                    String bdAddress = BluetoothUtils.normalizeBtAddress(StringUtils.notNullStr(addr.getAddress()));
                    if (Fleet.getInstance().isBtAddressInFleet(bdAddress))
                    {
                        fleet.add(bdAddress + ": " + Fleet.getInstance().getTractorFullName(bdAddress));
                    }
                    else
                    {
                        String name = "";
                        try
                        {
                            // If reading the device name throws, the device gets an exception line
                            // and is still listed with an empty name.
                            name = StringUtils.notNullStr(addr.getName());
                        }
                        catch(Exception e)
                        {
                            nonFleet.add(bdAddress + "friendly name exception: " + e.getMessage());
                        }
                        nonFleet.add(bdAddress + ": " + name);
                    }
                }

                // Output fleet devices
                clear();
                alert("Found in fleet", String.valueOf(fleet.size()));
                alert(fleet);

                alert("=");

                // Output non-fleet devices
                alert("Unknown devices", String.valueOf(nonFleet.size()));
                alert(nonFleet);
            }
            else
            {
                alert("No Bluetooth devices found");
            }
        }
    }

    /**
     * Lists each discovered address with its fleet name and enables device select mode, so a tap
     * on setupList's path can take the address as mBtAddress.
     */
    private void postProcessDiscoverySimple()
    {
        AppViewHandler.getInstance().finishView(
                DISCOVER_TRUCK_SIMPLE_WAIT_SCREEN_VIEW_ID);
        clear();
        mIsInDeviceSelect = true;

        List<String> devices = new ArrayList<String>(BTDiscovery.DiscoveredDevices.keySet());

        alert("Count", String.valueOf(devices.size()));
        for (String addr : devices)
        {
            alert(BluetoothUtils.normalizeBtAddress(addr), Fleet.getInstance().getTractorFullName(addr));
        }
    }

    /**
     * Closes the AVL burst wait screen and shows the burst. A null burst or an empty serial number
     * adds "No AVL read." after the burst output.
     */
    private void postProcessReadAvlBurstWorker(Object result)
    {
        AppViewHandler.getInstance().finishView(
                READ_AVL_BURST_WAIT_SCREEN_VIEW_ID);

        AvlData avl = (AvlData) result;
        showBurst(avl);

        if (avl == null || StringUtils.isEmpty(avl.getSerialNo()))
        {
            alert("No AVL read.");
        }
    }

    /**
     * Sums the values of the checked items with a positive value into one flags number; summing
     * equals OR-ing only while each value is a distinct bit. The log-to-file bit 2 is then taken
     * from the logger's real state. Example: checked 2, 4 and 16 sum to 22, bit 2 is cleared to 20
     * and set again (22) only if the logger writes to file.
     */
    private void postProcessDebugFeatures(OptionListConfig config, boolean confirmed)
    {
        if (!confirmed)
        {

            alert("Debug Features Unchanged");
            // user selected as cancel button
        } else
        {
            if (config != null)
            {
                AppDebug.createDebugPathDir();
                long features = 0;
                for (int i = 0; i < config.getItemsCount(); i++)
                {
                    OptionListItem li = config.getListItems().get(i);
                    if (li.isChecked() && li.getValue() > 0)
                    {
                        features = features + li.getValue();
                    }
                    // Items 4, 8 and 2 switch their dumps or the file log on or off directly, and
                    // only when the SD card can be accessed.
                    if (AppDebug.isSdCardAvailableToAccess())
                    {
                        if (li.getValue() == 4L) AppDebug.dumpRelayEventsToTxt(li.isChecked());
                        else if (li.getValue() == 8L) AppDebug.dumpRelayEventsToBin(li.isChecked());
                        else if (li.getValue() == 2L) AppDebug.setLogToFile(li.isChecked());
                    }
                }
                features &= ~2L; // turn off log to file bit
                if (Logger.get().isLogToFile()) features |= 2L; // add log to file in if in effect
                // Stored as "bluetoothAddress:flags", built with the device session's Bluetooth
                // address.
                AppDebug.ConfiguredFlags = DeviceSession.getInstance().getBluetoothAddress() + ":" + (int) features;
                alert("Debug features set to " + (int) features);
                alert(AppDebug.getDiagStrings());
            }
        }
    }

    /**
     * Builds a termination bit mask starting from 0: bit 0 is power cycle, bit 1 is speed and bit
     * 2 is geofence. Checking speed and geofence gives binary 110, which is 6, and that mask is
     * stored on the driver.
     */
    private void postProcessYMDebugFeatures(OptionListConfig config, boolean confirmed)
    {
        if (confirmed && config != null)
        {
            int termConfig = 0;
            LoginApplication context = LoginApplication.getInstance();
            Driver driver = context.getDriverSession(true).getDriver();
            for (OptionListItem li : config.getListItems())
            {
                switch (li.getLabel())
                {
                    case "Power Cycle Termination":
                    {
                        termConfig = li.isChecked() ? NumberUtils.setBit(termConfig, 0) : NumberUtils.resetBit(termConfig, 0);
                        break;
                    }
                    case "Speed Termination":
                    {
                        termConfig = li.isChecked() ? NumberUtils.setBit(termConfig, 1) : NumberUtils.resetBit(termConfig, 1);
                        break;
                    }
                    case "Geofence Termination":
                    {
                        termConfig = li.isChecked() ? NumberUtils.setBit(termConfig, 2) : NumberUtils.resetBit(termConfig, 2);
                        break;
                    }
                }

            }

            driver.setYardMoveTerminationOptions(termConfig);
        }
        else
        {
            alert("Debug Features Unchanged");
        }
    }

    private void postProcessInputDateTimeTest(String ans)
    {
        // Echoes the value returned by the date and time input screen.
        alert("Input", ans);
    }

    /**
     * Runs the HOS calculation at the typed point with the driver's rule set, start of day and
     * sleeper pairing flag. Unparsable input prints "Bad input", and a missing rule leaves only
     * "Calculating...".
     */
    private void postProcessHosTest(String ans)
    {
        alert("Calculating...");

        DTDateTime calcDt = DTUtils.fromDTCompactString(ans);
        if (calcDt != null)
        {
            IHosRule stdRule = HOSApplication.getInstance().getDriverHosRule();
            if (stdRule != null)
            {
                DriverSession session = LoginApplication.getInstance().getDriverSession();
                int startOfDay = session.getActiveStartOfDay();
                Driver driver = session.getDriver();
                boolean isSBWillPair = driver != null && driver.getSBWillPair();
                HOSCalc calculator = new HOSCalc(stdRule);
                List<IDriverLogEntry> entries = mDriverLog.getHosEngineCalcEntries(calcDt, 2);
                // The earliest entry time used in the calculation bounds the search for rules in
                // effect up to the stop point.
                DTDateTime dt = IDriverLog.getEarliestDt(entries);
                List<IHosRule> rulesInEffect = mDriverLog.getUniqueHosRules(dt, calcDt);
                HOSRulesResults results = calculator.calculate(
                        rulesInEffect,
                        entries, // Engine calculation entries
                        calcDt,
                        DTUtils.getTimeOffsets(),
                        startOfDay,
                        isSBWillPair,
                        false);

                if (results != null)
                {
                	alert(results.getDiagStrings());
                }
                else
                {
                    alert("Calc results are null");
                }
            }

        }
        else
        {
            alert("Bad input", ans);
        }
    }

    /**
     * Runs the typed number as if its line were tapped. 9999 is ignored, and 1000 toggles
     * multi-line output and redraws the menu instead of opening More diagnostics.
     */
    private void executeSelectedCommand()
    {
        if (mDiagnosticsInput.getText().trim().length() > 0)
        {
            int command = StringUtils.toInt(mDiagnosticsInput.getText().trim(), 2);
            if (command != 9999)
            {
                if (command == 1000)
                {
                    mMultiLine = !mMultiLine;
                    initData();
                } else
                {
                    try
                    {
                        executeByItem(command);
                        if (!mIsMainMenu)
                        {
                            finish();
                        }
                    } catch (Exception e)
                    {
                        alert("Exec Exc", e.getMessage());
                        if (command == 260){
                            throw e;
                        }
                    }
                }
            }
        }
    }

    private void delDiskSysLog()
    {
        // Deletes the SysLog record store and opens the disk log page with a prompt, so the now
        // empty content can be checked.
        RecStoreUtils.getInstance(getApplicationContext()).deleteRecordStore(SysLog.getStorageName());
        showDiskSysLog("Delete done. Content:");
    }

    private void runGarbageCollectorResult()
    {
        // Takes the native heap free size and the system memory info before System.gc(), so the
        // before and after lines can be compared.
        long mem = android.os.Debug.getNativeHeapFreeSize();
        ActivityManager aManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        aManager.getMemoryInfo(memoryInfo);

        System.gc();

        alert("Total Heap: " + StringUtils.longToPretty(android.os.Debug.getNativeHeapSize()));
        alert("Before Free Heap: " + StringUtils.longToPretty(mem));
        alert("After Free Heap: " + StringUtils.longToPretty(android.os.Debug.getNativeHeapFreeSize()));
        alert("Avail Mem: " + StringUtils.longToPretty(memoryInfo.availMem));
    }


    private void showPhoneAttributesResult()
    {
        // Each property is read with System.getProperty and shown with "+" when it has content, or
        // "-" otherwise.
        showPhoneAttribute("microedition.configuration");
        showPhoneAttribute("microedition.profiles");
        showPhoneAttribute("microedition.platform");
        showPhoneAttribute("microedition.encoding");
        showPhoneAttribute("microedition.locale");
    }

    private void showPhoneAttribute(String param)
    {
        String val = "";
        try
        {
            // A lookup that throws leaves the empty string; a missing property yields null, which
            // is printed as "null" in the "-" line.
            val = System.getProperty(param);
        } catch (Exception e)
        {
        }
        if (StringUtils.hasContent(val))
        {
            alert("+" + param, val);
        } else
        {
            alert("-" + param, val);
        }
    }

    /**
     * Counts down 10 seconds on a background thread, printing "Closing in 9s." down to "Closing in
     * 0s." on the wait screen and in the list, then restores the diagnostics layout.
     */
    private class WaitTask extends AsyncTask<Void, String, Void> {

        @Override protected Void doInBackground(final Void... params) {
            int wait = 10;
            while (wait > 0) {
                GenUtils.pause(1000);
                wait--;
                publishProgress("Closing in " + wait + "s.");
            }
            return null;
        }

        @Override protected void onProgressUpdate(final String... values) {
            if (values!=null && values.length>0) {
                setWaitMessage(values[0]);
                alert(values[0]);
            }
            super.onProgressUpdate(values);
        }

        @Override protected void onPostExecute(final Void result) {
            alert("Stop");
            setContentView(R.layout.diagnostics);
            super.onPostExecute(result);
        }
    }

    private void sysLog2TextBox() {
        // Joins every SysLog entry into one text and opens it as a single item in the detail
        // screen.
        StringBuilder text = new StringBuilder(1000);
        text.append("Showing ").append(SysLog.size()).append(" entries:\n");
        for (int i=0; i<SysLog.size(); i++) {
            text.append(SysLog.get(i));
        }

        Intent intent = new Intent(this, ItemDetailActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.title", "SysLog");
        intent.putExtra("com.XATA.Ignition.App.Driver.View.item", new OptionListItem(0, text.toString()));
        intent.putExtra("com.XATA.Ignition.App.Driver.View.button", getString(R.string.btn_back));
        startActivity(intent);
    }

    /**
     * On-fly test
     */
    private void tempTest() {
        // Shows the last HOS rule id of the driver log as an error message, or a notice when there
        // is no log.
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        String s = (driverLog != null) ? String.valueOf(driverLog.getLastHosRuleId()) : "no rule ID found";
        showErrorMessage("Last rule ID: " + s);
    }

    private void toggleNetworkAvailability() {
        NetworkConditions nc = IgnitionGlobals.getNetworkConditionsProvider();
        // Returns without any line when no network conditions provider is set.
        if (nc == null) return;
        nc.setNetworkAllowed(!nc.isNetworkAllowed());
        alert("Network is now", (nc.isNetworkAllowed() ? "ON" : "off"));
    }

    private void toggleTimeCorrection() {
        // Flips time correction in DTDateTime and reads the state back for the message.
        DTDateTime.setEnableTimeCorrection(!DTDateTime.isTimeCorrectionEnabled());
        alert("Time Correction is now", (DTDateTime.isTimeCorrectionEnabled() ? "ON" : "off"));
    }

    private void toggleMultiauth() {
        HOSModule hosModule = Config.getInstance().getHosModule(LoginApplication.getInstance().getDriverId());
        // Updates both the driver's HOS module and the default; turning multi-authority off also
        // turns carrier change off.
        boolean oldValue = hosModule.isMultiAuthorityEnabled();
        boolean newValue = !oldValue;
        hosModule.setMultiAuthorityEnabled(newValue);
        HOSModule.setDefaultMultiAuthorityEnabled(newValue);
        if (oldValue) hosModule.setCarrierChangeEnabled(false);

        alert("Multi-Authority is now", (hosModule.isMultiAuthorityEnabled() ? "ON" : "off"));
    }

    private void toggleCarrierChange() {
        HOSModule hosModule = Config.getInstance().getHosModule(LoginApplication.getInstance().getDriverId());
        // Sets multi-authority to the same new value as carrier change, then posts
        // DriverLogDataChanged so driver log views refresh.
        boolean enabled = !hosModule.isCarrierChangeEnabled();
        hosModule.setMultiAuthorityEnabled(enabled);
        HOSModule.setDefaultMultiAuthorityEnabled(enabled);
        hosModule.setCarrierChangeEnabled(enabled);

        Container.getInstance().resolve(IPubSub.class)
            .post(new DriverLogDataChanged(LoginApplication.getInstance().isPrimaryDriverActive()));
        alert("Carrier change is now", (hosModule.isCarrierChangeEnabled() ? "ON" : "off"));
    }

    private void toggleMonotonicRtcTime() {
        // Flips the monotonic clock setting of DTDateTime with false as its second argument and
        // reports the state.
        DTDateTime.setUseMonotonicClock(!DTDateTime.isUseMonotonicClock(), false);
        alert("Monotonic time is now", (DTDateTime.isUseMonotonicClock() ? "ON" : "off"));
    }

    private void toggleBtCommunicationMode() {
        IBluetoothConfig btConfig = Container.getInstance().resolve(IBluetoothConfig.class);
        // Switches the OBC Bluetooth mode between continuous and discrete in the config resolved
        // from the container.
        btConfig.setObcSupportsContinuousMode(!btConfig.isObcSupportsContinuousMode());
        alert("BT mode is now", (btConfig.isObcSupportsContinuousMode() ? "Continuous" : "Discrete"));
    }

    private void toggleEldTest() {
        // Flips the global ELD test flag and reports it.
        IgnitionGlobals.setEldTest(!IgnitionGlobals.isEldTest());
        alert("ELD test is now", (IgnitionGlobals.isEldTest() ? "ON" : "off"));
    }

    private void nextHttpUrl() {
        // Prints the send URL before and after moving to the next configured one.
        alert("Was");
        alert(HttpSettings.getSendUrl());
        HttpSettings.useNextSendURL();
        alert("=");
        alert("Is");
        alert(HttpSettings.getSendUrl());
    }

    private void nextUdpUrl() {
        // Same for the UDP URL.
        alert("Was");
        alert(HttpSettings.getUdpUrl());
        HttpSettings.useNextUdpUrl();
        alert("=");
        alert("Is");
        alert(HttpSettings.getUdpUrl());
    }

    private void showAvlSimulationState() {
        alert("RangeTest simulation");
        alert("Select item to toggle");
        alert("=");
        addMenuLine(321, "Location=" + (AvlData.SimulateGPSLoc ? "ON" : "off"));
        addMenuLine(322, "GPS speed=" + (AvlData.SimulateGPSSpeed ? "ON" : "off"));
        addMenuLine(323, "ECM speed=" + (AvlData.SimulateECMSpeed ? "ON" : "off"));
        addMenuLine(324, "Odometer=" + (AvlData.SimulateECMOdom ? "ON" : "off"));
    }

    private void toggleAvlSimulateGpsLocation() {
        // Flips one static AvlData flag; the child page then shows the new state.
        AvlData.SimulateGPSLoc = !AvlData.SimulateGPSLoc;
        showAvlSimulationState();
    }

    private void toggleAvlSimulateGpsSpeed() {
        AvlData.SimulateGPSSpeed = !AvlData.SimulateGPSSpeed;
        showAvlSimulationState();
    }

    private void toggleAvlSimulateEcmSpeed() {
        AvlData.SimulateECMSpeed = !AvlData.SimulateECMSpeed;
        showAvlSimulationState();
    }

    private void toggleAvlSimulateEcmOdometer() {
        AvlData.SimulateECMOdom = !AvlData.SimulateECMOdom;
        showAvlSimulationState();
    }

    private void showLastSavedState() {
        // Prints the lines of the saved ApplicationRuntimeData record store and their count.
        RecStoreUtils stor = RecStoreUtils.getInstance(getApplicationContext());
        List<String> st = stor.readTextStorage("ApplicationRuntimeData");
        alert("Saved state size", String.valueOf(st.size()));
        for(String s: st) {
            alert(s);
        }
    }

    private void downloadAvlBurst() {
        // Uses the linked OBC's device id and falls back to mBtAddress when it is empty.
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) {
            btAddress = mBtAddress;
        }
        // The worker's result returns under the "burstwrkr_AVL_burst" source and closes this wait
        // screen.
        final ReadAVLBurstWorker worker = new ReadAVLBurstWorker(this, btAddress);
        worker.execute();
        showWaitScreen("Please wait...", READ_AVL_BURST_WAIT_SCREEN_VIEW_ID);
    }

    /**
     * Starts the OBC diagnostics worker with a command number, reporting through mFeedback. The
     * address comes from the linked OBC, or mBtAddress when empty.
     */
    private void setupObcDiagnosticWorker(int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        diagWorker.execute();
    }

    /**
     * Same start-up, with the event data type set on the worker before execute().
     */
    private void setObcConnectDataCreateEvent(int createEventDataType, int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        diagWorker.setCreateEventDataType(createEventDataType);
        diagWorker.execute();
    }

    /**
     * The 512, 2K, 5K, 10K and 20K variants differ only in the maximum event size set on the
     * worker: 512, 2048, 5120, 10240 and 20480 bytes.
     */
    private void setupObcDiagnosticWorker512(int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        diagWorker.setMaxEventBytes(512);
        diagWorker.execute();
    }

    private void setupObcDiagnosticWorker2K(int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        diagWorker.setMaxEventBytes(2048);
        diagWorker.execute();
    }

    private void setupObcDiagnosticWorker5K(int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        diagWorker.setMaxEventBytes(5120);
        diagWorker.execute();
    }

    private void setupObcDiagnosticWorker10K(int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        diagWorker.setMaxEventBytes(10240);
        diagWorker.execute();
    }

    private void setupObcDiagnosticWorker20K(int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        diagWorker.setMaxEventBytes(20480);
        diagWorker.execute();
    }

    private void testHOS() {
        // Needs a driver HOS rule. It opens a text input with the current time as the default, and
        // the reply returns through request 4 to postProcessHosTest.
        if (HOSApplication.getInstance().getDriverHosRule()!=null) {
            TextInputConfig cfg = new TextInputConfig();
            cfg.setTitle("HOS at given point");
            cfg.setPrompt("Enter HOS stop point");
            cfg.setHint("yyyymmdd hhmmss");
            cfg.setAllowCharacters(true);
            // The default uses "hh", a 12-hour hour, inside the compact format that
            // postProcessHosTest parses.
            cfg.setDefault(DTDateTime.now().toString("yyyyMMdd hhmmss"));
            cfg.setMaxLength(30);
            buildTextInputScreen(cfg, ACTIVITY_R_FORM_TEXT_INPUT);
        } else {
            alert("No HOS rules");
        }
    }

    private void testWait() {
        // Switches to the wait layout and runs the 10-second countdown.
        alert("Start");
        setWaitScreen(getString(R.string.wait_title), "Please wait");
        new WaitTask().execute();
    }

    /**
     * Prints raw system time values side by side. Date(crr - ofs) shifts the current time by minus
     * the offset, so "Diff" equals the raw offset; with -18000000 ms the diff is -18000000.
     */
    private void testDateTime() {
        long timeZoneOffsetMs = TimeZone.getDefault().getRawOffset();
        long crrMillis = System.currentTimeMillis();
        alert("UTC offset", timeZoneOffsetMs+"ms" + " (" + timeZoneOffsetMs/1000/60 + "m)");
        alert("crrMillis", String.valueOf(crrMillis));
        alert("Date()", new Date().toString());
        alert("Date(crr)", new Date(crrMillis).toString());
        Date dat = new Date(crrMillis - timeZoneOffsetMs);
        alert("Date(crr-ofs)", dat.toString());
        alert("Date(crr-ofs)", String.valueOf(dat.getTime()));
        alert("Diff", String.valueOf(crrMillis - dat.getTime()));
        alert("=");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar cal0 = Calendar.getInstance(utc);
        Date date = new Date();
        alert("date", date.toString());
        cal0.setTime(date);
        alert("UTC cal", DTUtils.cal2Str(cal0));
        alert("=");
        Date dat1 = new Date(System.currentTimeMillis());
        Calendar cal1 = Calendar.getInstance(utc);
        cal1.setTime(dat1);
        alert("dat1", dat1.toString());
        alert("dat1", String.valueOf(dat1.getTime()));
        alert("cal1", DTUtils.cal2Str(cal1));
        alert("cal1", cal1.getTime().toString());
        alert("cal1", String.valueOf(cal1.getTime().getTime()));
        // 3*3600*1000 is 10,800,000 ms, so dat2 is three hours before dat1.
        long t2Millis = dat1.getTime() - 3*3600*1000;
        Date dat2 = new Date(t2Millis);
        alert("date2 is 3 hours less");
        alert("dat2", dat2.toString());
        Calendar cal2 = Calendar.getInstance(utc);
        cal2.setTime(dat2);
        alert("cal2", cal2.getTime().toString());
        alert("cal2", DTUtils.cal2Str(cal2));
    }

    private void testRequestName() {

        // Sends a login request for the logged-in driver, using the driver id as both the name and
        // user fields. The password comes from the current driver or is empty when there is none.
        LoginApplication currentApp = LoginApplication.getInstance();
        String username = currentApp.getDriverId();

        Driver currentDriver = currentApp.getDriver();
        String password = (currentDriver != null) ? currentDriver.getPassword() : "";

        DeviceSession deviceSession = DeviceSession.getInstance();
        final LoginRequest request = new LoginRequest(UUID.randomUUID().toString(),
            deviceSession.getCompanyId(),
            deviceSession.getDeviceId(),
            username,
            VehicleApplication.getLinkedVehicleSid(),
            true,
            username,
            password);

        // The request runs on an RxJava io thread; the name and HTTP details are shown on the main
        // thread, and errors become an "Exec Exc" line.
        Single.create(new SingleOnSubscribe<LoginResponse>()
        {
            @Override
            public void subscribe(SingleEmitter<LoginResponse> emitter)
            {
                LoginResponse response = new LoginResponse();
                request.send(response);
                emitter.onSuccess(response);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<LoginResponse>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onSuccess(LoginResponse response)
                    {
                        alert("name", response.getName());

                        displayHttpResults(response);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        alert("Exec Exc", e.getMessage());
                    }
                });
    }
    
    /**
     * Unlike testRequestName, this request is sent on the calling thread before the lines are
     * added.
     */
    private void testRequestCompany() {
        DeviceSession deviceSession = DeviceSession.getInstance();
        CompanyDetailRequest request = new CompanyDetailRequest(UUID.randomUUID().toString(),
            deviceSession.getCompanyId(),
            deviceSession.getDeviceId(),
            LoginApplication.getInstance().getDriverId(),
            VehicleApplication.getLinkedVehicleSid());

        CompanyDetailResponse response = new CompanyDetailResponse();
        request.send(response);

        Hashtable<String, String> params = response.getCompanyDetailsContent();
        // Each listed key is printed from the response body, or "missing" when the key is absent.
        final String[] parNames = { "cname", "gmtoffs", "dstoffs", "addr1", "addr2", "city", "postcode", "state", "ctry" };

        if (params != null) {
            displayBodyParams(parNames, params);
        }

        displayHttpResults(response);
    }

    private void displayBodyParams(String[] parameterNames, Hashtable<String, String> receivedParams) {
        final String missing = "missing";
        // Iterates the expected names, not the received table, so extra keys in the response are
        // not shown.
        for (String parName : parameterNames) {
            if (receivedParams.containsKey(parName)) {
                alert(parName, receivedParams.get(parName));
            } else {
                alert(parName, missing);
            }
        }
    }
    
    private void testRequestModules() {
        alert("Modules");
        // Sends a modules request with fixed arguments and prints each returned module name and
        // then the HTTP details.
        ModulesRequest request = new ModulesRequest("550E8400-E29B-11D4-A716-446655440000",
            "5572", "12345678912", "4001", 8888);
        ModulesResponse response = new ModulesResponse();
        request.send(response);
        List<RetrieveModulesResult> list = response.getRetrieveModulesResultList();
        for(RetrieveModulesResult r : list) {
            alert(r.getModuleName());
        }

        displayHttpResults(response);
    }
    
    private void testRequestGeoTag() {
        final IGeoTag src = Container.getInstance().resolve(IGeoTag.class);

        final PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        Single.create(new SingleOnSubscribe<String[]>()
        {
            @Override
            public void subscribe(SingleEmitter<String[]> emitter)
            {
                try {
                    // Polls every 500 ms on the io thread until the geo tag source is initialised;
                    // an exception, such as an interrupt, ends the wait early.
                    while (!src.isInitialized()) {
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    //-- Thread exception
                }

                // A fixed coordinate and block id used for the lookup; the distance text uses
                // kilometres or miles from the global length unit.
                double lat = 38.897674560546875;
                double lon = -77.03652954101562;
                int city_block_id = 51;
                String distance = src.getNearestCityAndDistanceByLocation(lat, lon, city_block_id)
                    .getLocation(IgnitionGlobals.isLenUnitKm());
                // The timer started before subscribing, so the elapsed time includes any wait for
                // initialisation.
                String elapsed = String.format(Locale.US, "Lookup took %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart());
                emitter.onSuccess(new String[] { distance, elapsed });
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<String[]>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onSuccess(String[] value)
                    {
                        alert("GeoTag", value[0]);
                        alert(value[1]);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        alert("Exec Exc", e.getMessage());
                    }
                });
    }
    
    private void testRequestTrailer() {
        DeviceSession deviceSession = DeviceSession.getInstance();
        // Searches for "trailer1" in the driver's and vehicle's context; the result is true only
        // when sending succeeded and the response status is 0.
        TrailersRequest request = new TrailersRequest(
            "trailer1",
            UUID.randomUUID().toString(),
                deviceSession.getCompanyId(),
                deviceSession.getDeviceId(),
                LoginApplication.getInstance().getDriverId(),
                VehicleApplication.getLinkedVehicleSid());
        TrailersResponse response = new TrailersResponse();
        boolean result = request.send(response);

        RetrievedTrailers retrievedTrailers = new RetrievedTrailers(
                response.getSearchStatus(),
                response.getTrailerInfoList(),
                response.getResponseStatus());
        alert("result", (result && response.getResponseStatus() == 0) ? "true" : "false");

        List<ITrailer> trailerList = retrievedTrailers.getTrailers();
        alert("trailers count", trailerList.size());
        for (ITrailer trailerInfo : trailerList) {
            alert(trailerInfo.toString());
        }

        displayHttpResults(response);
    }

    private void testRequestLastInspection() {
        Fleet fleet = Fleet.getInstance();
        // Uses the name of the first fleet tractor. It stays null when the fleet is empty and
        // becomes "" when that address has no tractor.
        String name = null;
        if (fleet.getFleetSize() > 0) {
            List<String> btAddresses = fleet.getBtAddresses();
            Tractor inspectedVehicle = fleet.getTractorByAddress(btAddresses.get(0));
            if (inspectedVehicle != null) {
                name = inspectedVehicle.getName();
            }
            else {
                name = "";
            }
        }

        DeviceSession deviceSession = DeviceSession.getInstance();
        LastInspectionRequest request = new LastInspectionRequest(
            "vehicle",
            name,
                UUID.randomUUID().toString(),
                deviceSession.getCompanyId(),
                deviceSession.getDeviceId(),
                LoginApplication.getInstance().getDriverId(),
                VehicleApplication.getLinkedVehicleSid());

        LastInspectionResponse response = new LastInspectionResponse();
        boolean result = request.send(response);
        alert("Success", (result && response.getResponseStatus() == 0) ? "true" : "false");

        displayHttpResults(response);
    }

    private void toggleDisplayChangeDutyStatusNotification() {
        // Flips the static flag read through isDisplayChangeDutyStatusNotificationAllowed and
        // reports it.
        mDisplayChangeDutyStatusNotification = !mDisplayChangeDutyStatusNotification;
        alert("Display the change duty status notification for all Android versions is now",
              (mDisplayChangeDutyStatusNotification ? "enabled" : "DISABLED"));
    }

    private void showDiagnosticMalfunctionStateInfo() {

        alert("List of all D&M states");

        // Prints every state line from the malfunction monitor thread, or one line when there are
        // none.
        DiagnosticMalfunctionMonitorThread thread = DiagnosticMalfunctionMonitorThread.getInstance();
        List<String> states = thread.getDiagStateInfo();
        if (states != null && states.size() > 0) {
            for (String s : states) {
                alert(s);
            }
        } else {
            alert("No D&M state info");
        }
    }

    private void toggleAllowPlmOnMalfunction() {
        // Flips the static flag read through isPlmOnMalfunctionAllowed.
        mAllowPlmOnMalfunction = !mAllowPlmOnMalfunction;
        alert("PLM on malfunction is now", (mAllowPlmOnMalfunction ? "enabled" : "DISABLED"));
    }
    
   /**
    * Worker AsyncTask running the heap memory test.
    */
   private class HeapMemoryWorker extends AsyncTask<String, String, Void> {
      /**
       * Final text given to the feedback; "END" on success and on failure.
       */
      private String mResult;
      private final BaseFeedback mHeapMemoryFeedback;
      
      /**
       * The feedback receives progress through updateScreen and the final result through
       * processFeedback.
       */
      HeapMemoryWorker(BaseFeedback heapFeedback) {
         mHeapMemoryFeedback = heapFeedback;
      }
      @Override
      protected void onPostExecute(Void result) {
         // 44 matches MNU_USR_TEST_MEMORY, so mFeedback prints the result.
         mHeapMemoryFeedback.processFeedback(6, String.valueOf(44), true, mResult);
         super.onPostExecute(result);
      }
      @Override
      protected void onProgressUpdate(String... values) {
         // Each progress text becomes a memo bundle, which updateScreen turns into a free-memory
         // line through showMem.
         if (values.length == 1) {
            String message = values[0];
            Bundle bundle = new Bundle();
            bundle.putString("com.pelrarel.ignition.application.setting.view.diagnostic.bundle.memo.message", message);
            mHeapMemoryFeedback.updateScreen(bundle);
         }
         super.onProgressUpdate(values);
      }
      @Override
      protected Void doInBackground(String... params) {
         try {
            // Resets the baseline before the first reading, so "Start:" shows a change of 0.
            mLastMem = -1;
            System.gc();
            publishProgress("Start: ");
            // The timeline is a 10 s pause, 50 and 200 date-to-text conversions, 50 and 200
            // text-to-date conversions, another 10 s pause and a final gc, with a memory line
            // after each step.
            GenUtils.pause(10000);
            publishProgress("10 secs later: ");
            for (int i = 0; i < 50; ++i) {
               DTDateTime dt = DTDateTime.now();
               mTempMemTest = dt.toUniversalString();
            }
            publishProgress("50 date2str: ");
            for (int i = 0; i < 200; ++i) {
               DTDateTime dt = DTDateTime.now();
               mTempMemTest = dt.toUniversalString();
            }
            publishProgress("200 date2str: ");
            for (int i = 0; i < 50; ++i) {
               DTDateTime dt = new DTDateTime(mTempMemTest);
               mTempMemTest = dt.toUniversalString();
            }
            publishProgress("50 str2date: ");
            for (int i = 0; i < 200; ++i) {
               DTDateTime dt = new DTDateTime(mTempMemTest);
               mTempMemTest = dt.toUniversalString();
            }
            publishProgress("200 str2date: ");
            GenUtils.pause(10000);
            publishProgress("10 secs later: ");
            System.gc();
            publishProgress("After gc: ");
            mResult = "END";
         }
         catch (Exception e) {
            Logger.get().e(LOG_TAG, "testHeapMemory", e);
            mResult = "END";
         }
         // required for return declaration
         return null;
      }      
   }

   /**
    * Toggles the force error on eRODS file creation flag. This flag determines whether the eRODS file creation code will create a file and then
    * delete it or will forcibly fail.
    */
   private void toggleForceErrorOnErodsFileCreation() {
      mForceErrorOnErodsFileCreation = !mForceErrorOnErodsFileCreation;
      alert("Force error on eRODS file creation is now", mForceErrorOnErodsFileCreation ? "ENABLED" : "disabled");
   }

   /**
    * Action to alternate the engine sync timestamp; 5 minutes or 0.5 hours.
    */
   private void toggleEngineSyncTimeThreshold() {
      // Alternates 1800 s and 300 s, printed as 30 or 5 minutes; any other stored value becomes
      // 1800.
      if (mEngineSyncTimeThreshold == 1800) {
         mEngineSyncTimeThreshold = 300;
      }
      else {
         mEngineSyncTimeThreshold = 1800;
      }
      alert(String.format(Locale.US, "Engine sync time threshold is now %1$d minutes", mEngineSyncTimeThreshold
            / 60));
   }


   /**
    * Action to alternate the position compliance time interval; 5 minutes or 1 hour.
    */
   private void togglePositionComplianceThreshold() {
      // Alternates 3600 s and 300 s, printed as 60 or 5 minutes; any other value becomes 3600.
      if (mPositionComplianceThreshold == 3600) {
         mPositionComplianceThreshold = 300;
      }
      else {
         mPositionComplianceThreshold = 3600;
      }
      alert(String.format(Locale.US, "Position compliance threshold is now %1$d minutes", mPositionComplianceThreshold
            / 60));
   }

   /**
    * Action to alternate the malfunction time window length; 1 hour or 24 hours.
    */
   private void toggleMalfunctionTimeWindowLength() {
      // -24 becomes -1 and any other value becomes -24; the message negates it back to hours.
      if (mMalfunctionTimeWindowLength == -24) {
         mMalfunctionTimeWindowLength = -1;
      }
      else {
         mMalfunctionTimeWindowLength = -24;
      }
      alert(String.format(Locale.US, "Malfunction Time Window length is now %1$d hour(s)", mMalfunctionTimeWindowLength * -1));
   }


   /**
    * Action to alternate the intermediate log creation interval; 5 minutes or 1 hour.
    */
   private void toggleIntermediateLogCreationInterval() {
      // 60 becomes 5 and any other value becomes 60, stored on HOSProcessor and printed as
      // minutes.
      long interval = HOSProcessor.getIntermediateLogCreationInterval();
      
      interval = interval == 60 ? 5 : 60;
      
      HOSProcessor.setIntermediateLogCreationInterval(interval);
      alert(String.format(Locale.US, "Intermediate log creation interval is now %1$d minutes", interval));
   }

   /**
    * Action to alternate the Self-test creation interval for eRods diagnostic files; 15 minutes/6 minutes or 7 days/24 hours.
    */
   private void toggleSelfTestCreationInterval() {
      // Flips the self-test flag and then describes the intervals for the new state. The numbers
      // in the message are fixed text: 15 and 6 minutes when active, 7 days and 24 hours when
      // inactive.
      IgnitionGlobals.setSelfTestDiagnosticActive(!IgnitionGlobals.isSelfTestDiagnosticActive());
      
      boolean active = IgnitionGlobals.isSelfTestDiagnosticActive();
      
      alert(String.format(Locale.US, "eRODS self-test diagnostic is now: %1$s. The creation interval is now %2$d %3$s when successful and %4$d %5$s when failed.", 
            (active ? "ACTIVE" : "INACTIVE"), 
            (active ? 15L : 7L), 
            (active ? "minutes" : "days"), 
            (active ? 6L : 24L), 
            (active ? "minutes" : "hours")));
   }
   
   /**
    * Test the DataCheck Calculator. Start the Activity.
    */
   private void testDataCheckCalculator() {
      Logger.get().d(LOG_TAG, "Start Data Check Activity");
      
      // Request 2, so a RESULT_CLOSE from the data check screen also closes this page.
      Intent i = new Intent(this, DiagnosticDataCheckActivity.class);
      startActivityForResult(i, 2);
   }
   
   /**
    * Test RuntimeException - a manufactured crash.
    */
   private void testActivityCrash() {
      // Throws on purpose; executeSelectedCommand rethrows it for code 260 so the crash is not
      // swallowed.
      throw new NullPointerException("This is a fake exception");
   }

   /**
    * Action to copy the REC.DB and .eld files and create an Eld dir (if not exist) under Dorderix/XRS/Debug (data dir).
    */
   private void copyHiddenFiles() {
      boolean error;
      String msg;
      FileChannel src = null, dest = null;
      
      // The database copy is reported first, whatever happens to the Eld files after it.
      error = !RecStoreUtils.copyDb("rec.db", "Dorderix/XRS/Debug/");
      if (error) {
         msg = String.format("Failed to copy '%1$s'", "rec.db");
      }
      else {
         msg = String.format("Successfully copied '%1$s' to '%2$s'", "rec.db", "Dorderix/XRS/Debug/");
      }
      
      alert(msg);
      
      if (FileUtils.isSDMounted()) {
         
         // Create the Eld dir under the Debug dir
         File dir = PermissionUtils.getFolder("");
         File eldFile = new File(dir, "Dorderix/XRS/Debug/Eld/");
         // The public Eld folder is used when it exists or can be created; otherwise one failure
         // line is added and nothing is copied.
         if (eldFile.exists() || eldFile.mkdirs()) {
            
            // Relative to Environment.getDataDirectory(), this resolves to the app's private
            // files/Eld folder under the data directory.
            String privDataDir = String.format("/data/%1$s/files/Eld/", IgnitionApp.getContext().getPackageName());
            File pubFile;
            File privFile;
            
            File file = Environment.getDataDirectory();
            
            privFile = new File(file, privDataDir);
            
            if (privFile.exists()) {
               File[] files = privFile.listFiles();
               
               /* File.listFiles() can return null */
               if (files == null) {
                  // A null listing, such as an I/O error, ends the copy without adding any line.
                  return;
               }
               
               for (File f : files) {
                  src = null;
                  dest = null;
                  String fileName = "";
                  
                  try {
                     fileName = f.getName();
                     String pubFileLoc = "Dorderix/XRS/Debug/Eld/" + fileName;
                     
                     pubFile = new File(dir, pubFileLoc);
   
                     // Each file is copied in full through a channel transfer. Both channels are
                     // closed in finally, and close errors are only logged, so one failed file
                     // does not stop the loop.
                     src = new FileInputStream(f).getChannel();
                     dest = new FileOutputStream(pubFile).getChannel();
                     dest.transferFrom(src, 0, src.size());
                     
                     msg = String.format("Successfully copied '%1$s' to '%2$s'", fileName, "Dorderix/XRS/Debug/Eld/");
                  }
                  catch (IOException e) {
                     msg = String.format("Failed to copy '%1$s'", fileName);
                  }
                  finally {
                     if (src != null) {
                        try {
                           src.close();
                        }
                        catch (IOException e) {
                           Logger.get().e(LOG_TAG, "copyHiddenFiles(): private access source data file close error.", e);
                        }
                     }
                     if (dest != null) {
                        try {
                           dest.close();
                        }
                        catch (IOException e) {
                           Logger.get().e(LOG_TAG, "copyHiddenFiles(): public access source data file close error.", e);
                        }
                     }
                  }
   
                  alert(msg);
               }
            }
         }
         else {
            msg = String.format("Failed to create the directory '%1$s'", "Dorderix/XRS/Debug/Eld/");
            alert(msg);
         }
      }
      else {
         // SD card not mounted; return
         msg = "SD card is not mounted.";
         alert(msg);
      }
   }

   /**
    * Action to copy the REC.DB from SD Card/Dorderix/XRS/Debug to the App dir.
    */
   private void restoreDbFile() {
      boolean error;
      String msg;
      
      // The restore database will delete data, so require that there is no driver logged in when restore is performed.
      if (!LoginApplication.getInstance().isLogin()) {
         // Runs only with no driver logged in; otherwise an error is shown and nothing is copied.
         error = !RecStoreUtils.copyDb("rec.db", "Dorderix/XRS/Debug/", false);
         if (error) {
            msg = String.format("Failed to restore '%1$s'", "rec.db");
         }
         else {
            msg = String.format("Successfully restored '%1$s' to '%2$s'", "Dorderix/XRS/Debug/", "rec.db");
         }
         
         alert(msg);
      }
      else {
         msg = "Database restore only allowed when no driver is logged in.";
         
         showErrorMessage(msg);
      }
   }

   /**
    * Toggles the 'Mobile Reference Unit' flag on the HOS Module. The process is only allowed when a driver is logged in.
    */
   private void toggleErodsReferenceUnit() {
      HOSModule hos = Config.getInstance().getHosModule();
      
      // Without the HOS module, or without a logged-in driver, an error is shown and the page
      // closes.
      if (hos != null) {
         if (LoginApplication.getInstance().isLogin()) {
            // Flips the reference unit flag on the HOS module and reports the new state.
            hos.setMobileReferenceUnit(!hos.isMobileReferenceUnit());
            
            alert(String.format("This mobile %1$s a reference unit", hos.isMobileReferenceUnit() ? "IS NOW" : "is no longer"));
         }
         else {
            showErrorMessage("No driver is logged in");

            finish();
         }
      }
      else {
         showErrorMessage("Cannot process request at this time");
         
         finish();
      }
   }

   /**
    * Requests an eRODS file transfer testing. The test is only allowed when
    * a driver is logged in and the mobile is a reference unit.
    */
   private void erodsFileTransferTest() {
      HOSModule hos = Config.getInstance().getHosModule();
      
      // The transfer screen opens only when the HOS module exists, the mobile is a reference unit
      // and a driver is logged in; each failed check shows its own error.
      if (hos != null) {
         if (hos.isMobileReferenceUnit()) {
            if (LoginApplication.getInstance().isLogin()) {
               Container.getInstance().resolve(IHosUi.class).showErodsFileTransfer(this, 0, true, true);
            }
            else {
               showErrorMessage("No driver is logged in");
            }
         }
         else {
            showErrorMessage("This mobile is not a reference unit");
         }
      }
      else {
         showErrorMessage("Cannot perform test at this time");
      }
   }

   /**
    * Shuts down the Malfunction Diagnostic monitoring thread.
    */
   private void stopDiagnosticMalfunctionMonitor() {
      ApplicationManager applicationManager = ApplicationManager.getInstance();

      // Stops the monitor thread through the application manager and confirms, or shows an error
      // when there is no manager.
      if (applicationManager != null) {
         applicationManager.stopDiagnosticMalfunctionMonitorThread();
         
         alert("Diagnostic malfunction monitoring has been stopped");
      }
      else {
         showErrorMessage("Error: cannot stop diagnostic malfunction monitoring at this time");
      }
   }
   
   private void showDriverValues() {
      // Prints the logged-in driver's toString text, or a null notice.
      Driver driver = LoginApplication.getInstance().getDriver();
      
      if (driver != null) {
         alert(driver.toString());
      }
      else {
         alert("Driver is null");
      }
   }

   /**
    * Toggles the 'Gps Motion Detection' flag on the Setting Module.
    */
   private void toggleGpsMotionDetection() {
      SettingModule setting = Config.getInstance().getSettingModule();
      
      // Flips GPS motion detection on the setting module and reads it back for the message.
      setting.setGpsMotionDetection(!setting.isGpsMotionDetectionEnabled());
      
      alert("GPS motion detection is now", setting.isGpsMotionDetectionEnabled() ? "enabled" : "DISABLED");
   }
   
   /**
    * Show the cellular capability, phone number and SIM card status of the device
    * and add the matching cellular-capability menu lines.
    */
   private void showDeviceCapabilities() {
      // Shows cellular capability, the phone number when capable, and the SIM state of each active
      // slot. It then adds the override menu lines, which depend on whether an override property
      // exists.
      if (DeviceUtils.isDeviceCellularCapable()) {
         alert("Is cellular-capable: yes");
         alert(String.format("Phone Number: %1$s", DeviceUtils.getPhoneNumber()));
      }
      else {
         alert("Is cellular-capable: no");
      }
      
      int phoneCount = DeviceUtils.getActivePhoneCount();
      alert(String.format(Locale.US, "Active phone count: %1$d", phoneCount));

      final String UNKNOWN = "unknown";
      final String ABSENT = "absent";
      final String PIN_REQUIRED = "PIN required";
      final String PUK_REQUIRED = "PUK required";
      final String NETWORK_LOCKED = "network locked";
      final String READY = "ready";
      final String NOT_READY = "not ready";
      final String PERMANENTLY_DISABLED = "permanently disabled";
      final String IO_ERROR = "IO error";
      final String RESTRICTED = "card restricted";
      final String STATUS_UNAVAILABLE = "status unavailable";
      
      for (int i = 0; i < phoneCount; i++) {
         int simStatus = DeviceUtils.getSimCardStatus(i);
         String status = STATUS_UNAVAILABLE;
         
         // Maps TelephonyManager SIM states to text, with the numbers 6 to 9 written as literals.
         // A state not listed keeps "status unavailable".
         switch (simStatus) {
            case android.telephony.TelephonyManager.SIM_STATE_ABSENT: status = ABSENT; break;
            case android.telephony.TelephonyManager.SIM_STATE_NETWORK_LOCKED: status = NETWORK_LOCKED; break;
            case android.telephony.TelephonyManager.SIM_STATE_PIN_REQUIRED: status = PIN_REQUIRED; break;
            case android.telephony.TelephonyManager.SIM_STATE_PUK_REQUIRED: status = PUK_REQUIRED; break;
            case 7: status = PERMANENTLY_DISABLED; break; // TelephonyManager.SIM_STATE_PERM_DISABLED
            case android.telephony.TelephonyManager.SIM_STATE_READY: status = READY; break;
            case android.telephony.TelephonyManager.SIM_STATE_UNKNOWN: status = UNKNOWN; break;
            case 8: status = IO_ERROR; break; // TelephonyManager.SIM_STATE_CARD_IO_ERROR
            case 9: status = RESTRICTED; break; // TelephonyManager.SIM_STATE_CARD_RESTRICTED
            case 6: status = NOT_READY; break; // TelephonyManager.SIM_STATE_NOT_READY
         }
         alert(String.format(Locale.US, "SIM card status (slot %1$d): %2$s", i, status));
      }
      // With an override present, the page offers toggle (291) and delete (293); without one it
      // offers create (292). Each opens a page that changes the property and redraws this view.
      if (DeviceUtils.deviceCellularCapablePropertyExist()) {
         addMenuLine(291, "Toggle cellular-capability");
         addMenuLine(293, "Delete cellular-capable override");
      }
      else {
         addMenuLine(292, "Override cellular-capable property");
      }
   }
   /**
    * Toggle cellular capability on and off. 
    * Refresh device capable configuration display.
    */
   private void toggleDeviceCapableProperty() {
      // Changes the property and then redraws the capability lines and menu on this fresh page.
      DeviceUtils.toggleDeviceCellularCapability();
      showDeviceCapabilities(); // refresh the screen
   }
   /**
    * Define a cellular capability override. 
    * Refresh device capable configuration display.
    */
   private void createDeviceCapableProperty() {
      DeviceUtils.createDeviceCapableProperty();
      showDeviceCapabilities(); // refresh the screen
   }
   /**
    * Delete the cellular capability override. 
    * Refresh device capable configuration display.
    */
   private void deleteDeviceCapableProperty() {
      DeviceUtils.deleteDeviceCapableProperty();
      showDeviceCapabilities(); // refresh the screen
   }
   /**
    * Remove the device session file and restart the application.
    * 
    * Note: this can only be done when the user is logged out.
    */
   private void removeDeviceSessionFile() {
      // Only allowed while logged out. The file removal and the restart run on a new thread, so
      // the UI thread is not blocked while the app exits.
      if (LoginApplication.getInstance().isLogin()) {
         showErrorMessage("Must be logged out");
      }
      else {
         new Thread(new Runnable() {
            @Override
            public void run() {            
               Logger.get().v(LOG_TAG, "removeDeviceSessionFile(): removing device session file");
               DeviceSession.getInstance().removeSessionFile();
               
               Logger.get().v(LOG_TAG, "removeDeviceSessionFile(): restarting app");
               ApplicationManager.getInstance().exitApplication(true);
            }
         }).start();
      }
   }

   /**
    * Toggle ivg  abb connection capability of the device on and off
    * and show the new setting.
    */
   private void toggleDeviceIvgAbbCapable() {
      // Flips the connection capability flag in DeviceUtils and reads it back for the message.
      DeviceUtils.toggleIvgAbbConnectionCapability();
      String connect = DeviceUtils.isDeviceIvgAbbCapable() ? "Capable" : "Not Capable";
      alert("IVG-A BB Connection set to: "+connect);
   }
  
   /**
    * Show whether the device is IVG-A BB capable.
    */
   private void showIvgAbbConnection() {
      // Reports only the capability flag read from DeviceUtils.
      if (DeviceUtils.isDeviceIvgAbbCapable()) {
         alert("Is IVG-A BB Connected: Yes");
      }
      else {
         alert("Is IVG-A BB Connected: No");
      }
   }
   
   /**
    * Toggle Display Shipping Information on and off. 
    */
   private void toggleDisplayShippingInfo() {
      SettingModule setting = Config.getInstance().getSettingModule();
      
      // Flips the shipping info display setting on the setting module and reports the new value.
      setting.setDisplayShippingInfoEnabled(!setting.isDisplayShippingInfoEnabled());
      
      alert("Display Shipping info is now", setting.isDisplayShippingInfoEnabled() ? "ENABLED" : "DISABLED");
   }

   private void initBbeAutoTriggerData() {

   }

   private void testSendVideoConfigToCamera() {

   }
}
