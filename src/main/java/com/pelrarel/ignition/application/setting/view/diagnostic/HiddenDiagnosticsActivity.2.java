package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.dorderix.busevents.contract.application.ArchiveExport;
import com.dorderix.busevents.contract.application.LogSetCompleted;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.DriverTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.EngineTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.lib.util.TrafficStatsUtils;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostics screen whose behavior is chosen by the int extra "DIAGNOSTICS_CODE" read in
 * onCreate; the static flags and thresholds below are read by other code through the static
 * getters, so they are shared across the process rather than per screen instance.
 */
public class HiddenDiagnosticsActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink
{
	public static String LOG_TAG = "HiddenDiagnosticsActivity";

	private static final List<Integer> mTriggerSids = new ArrayList<Integer>();

    private static boolean mDisplayChangeDutyStatusNotification = false;

    private ClearTextInputView mDiagnosticsInput;
    private List<OptionListItem> mDiagnosticsList;
    private ListView mDiagnosticsListView;
    private IDriverLog mDriverLog;
    private IDriverLogEntryFactory mDriverLogEntryFactory;
    private Button mExecuteButton;
    private boolean mSubMenu;

    public static void publishCERTrigger()
    {
        EngineTriggeredEventData data = new EngineTriggeredEventData();
        // Requires a linked OBC; getLinkedObc() is dereferenced without a null check.
        long sn = VehicleApplication.getLinkedObc().getSerialNoLong();
        data.setSerialNumber(sn);
        // Segment and event numbers are random, not unique; segment lies in 0..99999 and event
        // number in 0..9999999, so repeated publishes can collide.
        data.setSegmentNumber((long)(Math.random()*100000.0));
        DTDateTime time = DTDateTime.now();
        data.setEventTimestamp(time);
        data.setEventNumber((long)(Math.random()*1E07));
        data.setEventName("EngineTriggeredEventData");
        // Trigger type is hard-coded to 8 for every engine trigger published from this screen.
        data.setEventTriggerType(8);

        // Published before logging, so the log line reflects data already sent on the bus.
        EventBus.publish(BusEvent.EngineTriggered, data);

        String log = "Publish EngineTriggered Event: "+"Timestamp="+time.toString("yyyy-MM-dd HH:mm:ss")+", "+data;
        Logger.get().d(LOG_TAG, log);
    }

    public static void publishDriverTrigger()
    {
        // Takes the time one minute ago and truncates it to a whole minute; e.g. 10:05:37.250
        // becomes 10:04:37.250, then 10:04:00.000.
        DTDateTime time = new DTDateTime(DTDateTime.now().getTime()-60000L);
        time.setTime(time.getTime()-time.getTime()%60000L);

        // The trigger window spans one minute either side of the truncated time, so with 10:04:00
        // it runs from 10:03:00 to 10:05:00 (two minutes in total).
        long startTime = time.getTime()-60000L;
        long endTime = time.getTime()+60000L;

        long currentTime = DTDateTime.now().getTime();
        // Keeps the whole seconds of DTDateTime.now() but replaces its millisecond part with the
        // milliseconds of the system clock; when both clocks agree this equals the current time,
        // otherwise only the sub-second part changes.
        long requestTime = currentTime-currentTime%1000L+System.currentTimeMillis()%1000L;

        CommonUtils.printLog("publish a driver trigger.");
        String log = "Mobile Received Engine Event(EventType= DriverTriggeredEvent), "+"Timestamp="+time.toString("yyyy-MM-dd HH:mm:ss");
        Logger.get().d(LOG_TAG, log);

        CommonUtils.printLog("[UTC]tirggerTime = "+time.toString("yyyy-MM-dd HH:mm:ss")
                +"; startTime = "+new DTDateTime(startTime).toString("yyyy-MM-dd HH:mm:ss")
                +"; endTime = "+new DTDateTime(endTime).toString("yyyy-MM-dd HH:mm:ss")
                +"; requestTime = "+new DTDateTime(requestTime).toString("yyyy-MM-dd HH:mm:ss"));

        DriverTriggeredEventData data = new DriverTriggeredEventData();
        data.setDriverId(LoginApplication.getInstance().getDriverId());
        data.setRequestTime(requestTime);
        data.setTriggerStartTime(startTime);
        data.setTriggerEndTime(endTime);
        data.setEventTimestamp(time);
        // The event version is fixed at 3 for every driver trigger published here.
        data.setEventVersion(3);

        EventBus.publish(BusEvent.DriverTriggered, data);

        String log2 = "Publish DriverTriggeredEventData Event: "+data;
        CommonUtils.printLog(log2);
        Logger.get().d(LOG_TAG, log2);
    }

    public static boolean isDisplayChangeDutyStatusNotificationAllowed()
    {
        return mDisplayChangeDutyStatusNotification;
    }

    /**
     * Defaults to true, so PLM on malfunction stays allowed until toggled from this screen.
     */
    private static boolean mAllowPlmOnMalfunction = true;
    public static boolean isPlmOnMalfunctionAllowed()
    {
        return mAllowPlmOnMalfunction;
    }

    /**
     * Value in seconds; the default 1800 is 30 minutes.
     */
    private static long mEngineSyncTimeThreshold = 1800;
    /**
     * Get the engine sync time threshold in second.
     * @return threshold in second.
     */
    public static long getEngineSyncTimeThreshold()
    {
        return mEngineSyncTimeThreshold;
    }

    /**
     * Default 3600, i.e. one hour when read as seconds.
     */
    private static long mPositionComplianceThreshold = 3600;

    /**
     * The position compliance threshold for malfunction.
     *
     * @return the threshold
     */
    public static long getPositionComplianceThreshold()
    {
        return mPositionComplianceThreshold;
    }

    /**
     * Returns the field declared just below; static initialization order does not matter here
     * because the value is read only when the method is called.
     */
    public static long getMalfunctionTimeWindowLength()
    {
        return mMalfunctionTimeWindowLength;
    }

    /**
     * Default is negative (-24); callers of getMalfunctionTimeWindowLength receive this sign as
     * is.
     */
    private static long mMalfunctionTimeWindowLength = -24;

    private static boolean mForceErrorOnErodsFileCreation = false;

    /**
     * Is set to true if the diagnostic option for failing ERODS form creation is selected.
     *
     * @return true if ERODS file creation is forced to fail
     */
    public static boolean isForceErrorOnErodsFileCreationEnabled() {
        return mForceErrorOnErodsFileCreation;
    }

    /**
     * Zero until set through setUvaLengthRejectionTime or the toggle reached by code 925.
     */
    private static int mUvaLengthRejectionTime = 0;
    public static int getUvaLengthRejectionTime() {
        return mUvaLengthRejectionTime;
    }

    /**
     * No range check; any int, including negative, is stored.
     */
    public static void setUvaLengthRejectionTime(int rejectionTime) {
        mUvaLengthRejectionTime = rejectionTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics);

        // Resolved before initialize() and the data setup branches below, which may rely on the
        // factory.
        mDriverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);
        initTitleBar(true, getString(R.string.settings_list_option_diagnostics), null);

        initialize();

        // Runs on every creation, regardless of code; code 18 calls it a second time.
        initBbeAutoTriggerData();

        mDiagnosticsListView = (ListView)findViewById(R.id.diagnostics_list);
        LinearLayout cmdLayout = (LinearLayout)findViewById(R.id.diagnostics_cmd);
        mDiagnosticsInput = (ClearTextInputView)cmdLayout.findViewById(R.id.clear_input_layout);
        // The listener reads mExecuteButton, which is assigned just after; this is fine only while
        // no text change fires before assignment.
        mDiagnosticsInput.setTextChangedListener(new ITextChangedListener()
        {
            @Override
            public void onTextChanged(CharSequence text)
            {
                // The execute button is enabled only while the input holds text; an empty or
                // cleared input disables it again.
                mExecuteButton.setEnabled(!TextUtils.isEmpty(text));
            }
        });

        mExecuteButton = (Button)findViewById(R.id.diagnostics_cmd_execute);
        // Starts disabled because the input begins empty.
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

        // Fetched after the views are set up and before any branch runs, so every branch below can
        // use mDriverLog.
        mDriverLog = mDriverLogManager.getDriverLog();

        // Make up data to view
        mDiagnosticsList = new ArrayList<OptionListItem>();

        // Defaults to 0 when the extra is absent; 0 matches no branch, so the screen falls through
        // to initData().
        int dataCirteria = getIntent().getIntExtra("DIAGNOSTICS_CODE", 0);

        // Branches are tested in order; the first match wins. Code 10 is caught by the 403 branch
        // before any later test, and the mTriggerSids check is reached only for codes no earlier
        // branch claims.
        if(dataCirteria == 1)
        {
            setSettingsData();
        }
        else if(dataCirteria == 1000){
            initMultiOptionData();
        }else if(dataCirteria == 16) {
            Logger.get().v(LOG_TAG, "onCreate(): MNU_DRIVER_TRIGGER_MANUALLY: nothing implemented at this time");
		}else if(dataCirteria == 17) {
			Logger.get().v(LOG_TAG, "onCreate(): MNU_USR_REQUEST_VIDEO_MANUALLY: nothing implemented at this time");
		}else if(dataCirteria == 19) {
			Logger.get().v(LOG_TAG, "onCreate(): MNU_USR_SEND_VIDEOCONFIG: nothing implemented at this time");
		}else if(dataCirteria == 18){
            initBbeAutoTriggerData();
        }else if(dataCirteria == 2){
            initModuleData();
        }else if(dataCirteria == 993){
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
            setSysLogDataPriority();
        }else if(dataCirteria == 722){
            setSysLogDataPriority(6);
        }else if(dataCirteria == 723){
            setSysLogDataPriority(5);
        }else if(dataCirteria == 724){
            setSysLogDataPriority(4);
        }else if(dataCirteria == 725){
            setSysLogDataPriority(3);
        }else if(dataCirteria == 731){
            setSysLogDataModule();
        }else if(dataCirteria == 732){
            setSysLogDataModule(268435457);
        }else if(dataCirteria == 733){
            setSysLogDataModule(268435472);
        }else if(dataCirteria == 734){
            setSysLogDataModule(268435473);
        }else if(dataCirteria == 738){
            setSysLogDataModule(268439552);
        }else if(dataCirteria == 737){
            setSysLogDataModule(268435728);
        }else if(dataCirteria == 735){
            setSysLogDataModule(268435713);
        }else if(dataCirteria == 736){
            setSysLogDataModule(268435729);
        }else if(dataCirteria == 739){
            setSysLogDataModule(268439553);
        }else if(dataCirteria == 740){
            getModules();
        }else if(dataCirteria == 7310){
            setSysLogDataModule(268439568);
        }else if(dataCirteria == 7311){
            setSysLogDataModule(268439569);
        }else if(dataCirteria == 7312){
            setSysLogDataModule(268439808);
        }else if(dataCirteria == 7313){
            setSysLogDataModule(268439809);
        }else if(dataCirteria == 7301){
            setSysLogDataModule(268439825);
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
            performDiscovery();
        }
        else if(dataCirteria == 11) {
            performDiscoverySimple();
        }
        else if(dataCirteria == 404) {
            downloadAvlBurst();
        }
        else if(dataCirteria == 405) {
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
			// Codes 21, 22 and 25 all read a second extra "DIAGNOSTICS_DATA", defaulting to 21
			// when absent.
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
			// For 914 to 916 the extra defaults to 0 when absent.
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
            // Needs a non-empty string with at least two '|'-separated parts; anything else is
            // silently ignored. parseInt throws NumberFormatException if the first part is not an
            // integer.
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
            // Two alerts are shown in sequence, first sent bytes, then received bytes.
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
            initData();
        }

        // Second dispatch decides how results are shown: a sub-menu if a branch set mSubMenu, a
        // Bluetooth list for codes 10 and 11, a cloned duty status for 991, otherwise the plain
        // list.
        if(mSubMenu)
        {
            setupSubMenu();
        }
        else if(dataCirteria == 10 || dataCirteria == 11)
        {
            setupBluetoothList();
        }
        else if(dataCirteria == 991)
        {
            cloneLastDutyStatus();
        }
        else
        {
            setupList();
        }
    }

    private void publishLogSetComplete(){
    	Logger.get().z(LOG_TAG, "LogSetupComplete event triggered");
        // Uses the AUTO_EXPORT trigger type even though it is started by hand from this screen.
        mPubSub.post(new LogSetCompleted(LogSetCompleted.ArchiveTriggerType.AUTO_EXPORT));
    }

    private void publishArchiveExport(){
    	Logger.get().z(LOG_TAG, "ArchiveExport event triggered");
        // Exports the range from one day before now up to now; the two DTDateTime.now() calls are
        // evaluated separately, so the two ends may differ slightly.
        mPubSub.post(new ArchiveExport(3, null, DTDateTime.now().getDateOffsetByDays(-1), DTDateTime.now()));
    }

}
