package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.content.Intent;
import android.os.AsyncTask;
import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.obc.contract.communication.IBluetoothConfig;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.worker.RtXrsDiagnosticsWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ItemDetailActivity;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.http.NetworkConditions;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.RetrievedTrailers;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.RetrieveModulesResult;
import com.pelrarel.ignition.common.obc.ReadAVLBurstWorker;
import com.pelrarel.ignition.feedback.BaseFeedback;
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
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class HiddenDiagnosticsActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink {

    /**
     * This is generated once per process. It identifies the wait screen shown while an AVL burst
     * is being read.
     */
    private final static UUID READ_AVL_BURST_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    // fallback OBC address used when no OBC is linked
    private static String mBtAddress = "00.15.83.4A.DA.15";

    /**
     * This is static, so the setting lasts beyond this activity instance and applies to every
     * instance until the process ends.
     */
    private static boolean mDisplayChangeDutyStatusNotification = false;

    /**
     * This is static and starts out true. It is flipped by toggleAllowPlmOnMalfunction.
     */
    private static boolean mAllowPlmOnMalfunction = true;
    private final BaseFeedback mFeedback;

    /**
     * This counts down from 10 in one-second pauses and publishes the seconds left after each
     * pause, so the last message is "Closing in 0s.". When it finishes, it puts back the
     * diagnostics layout.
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
                // Each progress string goes both to the wait screen and to the alert output.
                alert(values[0]);
            }
            super.onProgressUpdate(values);
        }

        @Override protected void onPostExecute(final Void result) {
            alert("Stop");
            // This replaces the wait screen with the diagnostics layout once the countdown has
            // finished.
            setContentView(R.layout.diagnostics);
            super.onPostExecute(result);
        }
    }

    /**
     * This builds one text from every SysLog entry, with a count header, and opens it in
     * ItemDetailActivity with a back button.
     */
    private void sysLog2TextBox() {
        StringBuilder text = new StringBuilder(1000);
        text.append("Showing ").append(SysLog.size()).append(" entries:\n");
        // SysLog.size() is read on each pass, so entries added during the loop are also included.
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
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // This falls back to a message when there is no driver log to read the rule ID from.
        String s = (driverLog != null) ? String.valueOf(driverLog.getLastHosRuleId()) : "no rule ID found";
        showErrorMessage("Last rule ID: " + s);
    }

    private void toggleNetworkAvailability() {
        NetworkConditions nc = IgnitionGlobals.getNetworkConditionsProvider();
        // There is nothing to toggle when no network-conditions provider has been set.
        if (nc == null) return;
        nc.setNetworkAllowed(!nc.isNetworkAllowed());
        alert("Network is now", (nc.isNetworkAllowed() ? "ON" : "off"));
    }

    private void toggleTimeCorrection() {
        DTDateTime.setEnableTimeCorrection(!DTDateTime.isTimeCorrectionEnabled());
        alert("Time Correction is now", (DTDateTime.isTimeCorrectionEnabled() ? "ON" : "off"));
    }

    private void toggleMultiauth() {
        HOSModule hosModule = Config.getInstance().getHosModule(LoginApplication.getInstance().getDriverId());
        // This changes the HOS module of the current driver and also the static default, so
        // modules obtained later start with the same value.
        boolean oldValue = hosModule.isMultiAuthorityEnabled();
        boolean newValue = !oldValue;
        hosModule.setMultiAuthorityEnabled(newValue);
        HOSModule.setDefaultMultiAuthorityEnabled(newValue);
        // Turning multi-authority off also turns carrier change off. Turning it on leaves carrier
        // change as it was.
        if (oldValue) hosModule.setCarrierChangeEnabled(false);

        alert("Multi-Authority is now", (hosModule.isMultiAuthorityEnabled() ? "ON" : "off"));
    }

    private void toggleCarrierChange() {
        HOSModule hosModule = Config.getInstance().getHosModule(LoginApplication.getInstance().getDriverId());
        boolean enabled = !hosModule.isCarrierChangeEnabled();
        // Carrier change is tied to multi-authority. Both flags, and the default for
        // multi-authority, are set to the same new value, so enabling carrier change also enables
        // multi-authority.
        hosModule.setMultiAuthorityEnabled(enabled);
        HOSModule.setDefaultMultiAuthorityEnabled(enabled);
        hosModule.setCarrierChangeEnabled(enabled);

        // A DriverLogDataChanged event is posted for the active driver, so subscribers pick up the
        // new carrier-change setting.
        Container.getInstance().resolve(IPubSub.class)
            .post(new DriverLogDataChanged(LoginApplication.getInstance().isPrimaryDriverActive()));
        alert("Carrier change is now", (hosModule.isCarrierChangeEnabled() ? "ON" : "off"));
    }

    private void toggleMonotonicRtcTime() {
        // The clock source is flipped and the value read back is shown. The second argument is
        // always false here.
        DTDateTime.setUseMonotonicClock(!DTDateTime.isUseMonotonicClock(), false);
        alert("Monotonic time is now", (DTDateTime.isUseMonotonicClock() ? "ON" : "off"));
    }

    private void toggleBtCommunicationMode() {
        IBluetoothConfig btConfig = Container.getInstance().resolve(IBluetoothConfig.class);
        btConfig.setObcSupportsContinuousMode(!btConfig.isObcSupportsContinuousMode());
        alert("BT mode is now", (btConfig.isObcSupportsContinuousMode() ? "Continuous" : "Discrete"));
    }

    private void toggleEldTest() {
        IgnitionGlobals.setEldTest(!IgnitionGlobals.isEldTest());
        alert("ELD test is now", (IgnitionGlobals.isEldTest() ? "ON" : "off"));
    }

    /**
     * This shows the send URL before and after switching to the next one. Every call moves one
     * step further through HttpSettings' list.
     */
    private void nextHttpUrl() {
        alert("Was");
        alert(HttpSettings.getSendUrl());
        HttpSettings.useNextSendURL();
        alert("=");
        alert("Is");
        alert(HttpSettings.getSendUrl());
    }

    private void nextUdpUrl() {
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
        // The menu IDs 321 to 324 stand for the four AVL simulation flags. Each toggle below flips
        // one flag and then redraws this menu.
        addMenuLine(321, "Location=" + (AvlData.SimulateGPSLoc ? "ON" : "off"));
        addMenuLine(322, "GPS speed=" + (AvlData.SimulateGPSSpeed ? "ON" : "off"));
        addMenuLine(323, "ECM speed=" + (AvlData.SimulateECMSpeed ? "ON" : "off"));
        addMenuLine(324, "Odometer=" + (AvlData.SimulateECMOdom ? "ON" : "off"));
    }

    private void toggleAvlSimulateGpsLocation() {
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
        RecStoreUtils stor = RecStoreUtils.getInstance(getApplicationContext());
        // This reads the saved runtime state stored under "ApplicationRuntimeData" and shows how
        // many lines there are and then each line.
        List<String> st = stor.readTextStorage("ApplicationRuntimeData");
        alert("Saved state size", String.valueOf(st.size()));
        for(String s: st) {
            alert(s);
        }
    }

    private void downloadAvlBurst() {
        // The linked OBC's device ID is used as its Bluetooth address. When that ID is empty, the
        // fallback address is used instead.
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) {
            btAddress = mBtAddress;
        }
        final ReadAVLBurstWorker worker = new ReadAVLBurstWorker(this, btAddress);
        worker.execute();
        // The worker has been started before the wait screen is shown. The screen is keyed by
        // READ_AVL_BURST_WAIT_SCREEN_VIEW_ID.
        showWaitScreen("Please wait...", READ_AVL_BURST_WAIT_SCREEN_VIEW_ID);
    }

    /**
     * This starts the diagnostics worker for one command against the linked OBC, or against the
     * fallback address. The variants below differ only in setCreateEventDataType or in the event
     * byte limit given to the worker.
     */
    private void setupObcDiagnosticWorker(int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        diagWorker.execute();
    }

    private void setObcConnectDataCreateEvent(int createEventDataType, int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        diagWorker.setCreateEventDataType(createEventDataType);
        diagWorker.execute();
    }

    private void setupObcDiagnosticWorker512(int command) {
        alert("Wait till END message appears");
        String btAddress = VehicleApplication.getLinkedObc().getObcDeviceId();
        if(StringUtils.isEmpty(btAddress)) btAddress = mBtAddress;
        RtXrsDiagnosticsWorker diagWorker = new RtXrsDiagnosticsWorker(command, btAddress,
            mFeedback, this);
        // 512 bytes. The variants below use 2048, 5120, 10240 and 20480, which are 2K, 5K, 10K and
        // 20K bytes.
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

    /**
     * The HOS stop-point prompt is offered only when the driver has an HOS rule. The entered text
     * comes back through the text input screen with request code 4.
     */
    private void testHOS() {
        if (HOSApplication.getInstance().getDriverHosRule()!=null) {
            TextInputConfig cfg = new TextInputConfig();
            cfg.setTitle("HOS at given point");
            cfg.setPrompt("Enter HOS stop point");
            cfg.setHint("yyyymmdd hhmmss");
            cfg.setAllowCharacters(true);
            // The default value uses the "hh" pattern, so the hour it shows is in 12-hour form.
            cfg.setDefault(DTDateTime.now().toString("yyyyMMdd hhmmss"));
            cfg.setMaxLength(30);
            buildTextInputScreen(cfg, 4);
        } else {
            alert("No HOS rules");
        }
    }

    private void testWait() {
        alert("Start");
        setWaitScreen(getString(R.string.wait_title), "Please wait");
        new WaitTask().execute();
    }

    private void testDateTime() {
        // getRawOffset leaves out daylight saving. For example, UTC-5 gives -18000000 ms, which is
        // -300 m.
        long timeZoneOffsetMs = TimeZone.getDefault().getRawOffset();
        long crrMillis = System.currentTimeMillis();
        alert("UTC offset", timeZoneOffsetMs+"ms" + " (" + timeZoneOffsetMs/1000/60 + "m)");
        alert("crrMillis", String.valueOf(crrMillis));
        alert("Date()", new Date().toString());
        alert("Date(crr)", new Date(crrMillis).toString());
        // Subtracting the raw offset moves the instant by the zone offset. The "Diff" line shows
        // that offset again.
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
        // 3*3600*1000 = 10800000 ms, which is three hours earlier than dat1.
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

        LoginApplication currentApp = LoginApplication.getInstance();
        String username = currentApp.getDriverId();

        Driver currentDriver = currentApp.getDriver();
        // When no driver object is present, an empty password is sent.
        String password = (currentDriver != null) ? currentDriver.getPassword() : "";

        DeviceSession deviceSession = DeviceSession.getInstance();
        // The driver ID is used for two of the request's arguments.
        LoginRequest request = new LoginRequest(UUID.randomUUID().toString(),
            deviceSession.getCompanyId(),
            deviceSession.getDeviceId(),
            username,
            VehicleApplication.getLinkedVehicleSid(),
            true,
            username,
            password);

        LoginResponse response = new LoginResponse();
        request.send(response);
        alert("name", response.getName());

        displayHttpResults(response);
    }
    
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
        final String[] parNames = { "cname", "gmtoffs", "dstoffs", "addr1", "addr2", "city", "postcode", "state", "ctry" };

        // Body parameters are shown only when the response has a details table. The HTTP results
        // are shown either way.
        if (params != null) {
            displayBodyParams(parNames, params);
        }

        displayHttpResults(response);
    }

    private void displayBodyParams(String[] parameterNames, Hashtable<String, String> receivedParams) {
        final String missing = "missing";
        for (String parName : parameterNames) {
            // Each expected name is always listed, and a name missing from the response is shown
            // as "missing".
            if (receivedParams.containsKey(parName)) {
                alert(parName, receivedParams.get(parName));
            } else {
                alert(parName, missing);
            }
        }
    }
    
    private void testRequestModules() {
        alert("Modules");
        // This request is built from fixed values and not from the current session.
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
        IGeoTag src = Container.getInstance().resolve(IGeoTag.class);

        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        try {
            // This polls every 500 ms until the geo-tag source is initialized, with no upper
            // limit. An interrupt or other exception ends the wait early, and the lookup goes
            // ahead anyway.
            while (!src.isInitialized()) {
                Thread.sleep(500);
            }
        } catch (Exception e) {
            //-- Thread exception
        }

        // These are fixed coordinates used with block ID 51 to test the nearest-city lookup. The
        // timer covers both the wait and the lookup.
        double lat = 38.897674560546875;
        double lon = -77.03652954101562;
        int city_block_id = 51;
        String distance = src.getNearestCityAndDistanceByLocation(lat, lon, city_block_id)
            .getLocation(IgnitionGlobals.isLenUnitKm());
        String elapsed = String.format(Locale.US, "Lookup took %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart());
        alert("GeoTag", distance);
        alert(elapsed);
    }
    
    private void testRequestTrailer() {
        DeviceSession deviceSession = DeviceSession.getInstance();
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
        // Success requires both that send returned true and that the response status is 0.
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
        String name = null;
        // The vehicle name stays null when the fleet is empty. It becomes empty when the first
        // tractor can't be found by its address.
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
        mDisplayChangeDutyStatusNotification = !mDisplayChangeDutyStatusNotification;
        alert("Display the change duty status notification for all Android versions is now",
              (mDisplayChangeDutyStatusNotification ? "enabled" : "DISABLED"));
    }

    private void showDiagnosticMalfunctionStateInfo() {

        alert("List of all D&M states");

        DiagnosticMalfunctionMonitorThread thread = DiagnosticMalfunctionMonitorThread.getInstance();
        List<String> states = thread.getDiagStateInfo();
        // A null state list and an empty one are both reported as having no state info.
        if (states != null && states.size() > 0) {
            for (String s : states) {
                alert(s);
            }
        } else {
            alert("No D&M state info");
        }
    }

    private void toggleAllowPlmOnMalfunction() {
        mAllowPlmOnMalfunction = !mAllowPlmOnMalfunction;
        alert("PLM on malfunction is now", (mAllowPlmOnMalfunction ? "enabled" : "DISABLED"));
    }
}
