package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.BluetoothUtils;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.diagnostic.view.RPCMessageInboxActivity;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.schedule.diagnostic.MockScheduleStop;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.trip.MockTripData;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.feedback.BaseFeedback;
import com.pelrarel.ignition.lib.bluetooth.BTDiscovery;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.worker.DiscoverTruckWorker;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HiddenDiagnosticsActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink
{
    static public String                LOG_TAG                                     = HiddenDiagnosticsActivity.class.getSimpleName();

    private static final UUID           READ_AVL_BURST_WAIT_SCREEN_VIEW_ID          = UUID.randomUUID();
    private static final UUID           DISCOVER_TRUCK_WAIT_SCREEN_VIEW_ID          = UUID.randomUUID();
    private static final UUID           DISCOVER_TRUCK_SIMPLE_WAIT_SCREEN_VIEW_ID   = UUID.randomUUID();

    private long                        mLastMem;
    private boolean                     mBackToUsrModules;
    private static boolean              mIsInDeviceSelect                       = false;
    private boolean                     mIsMainMenu;
    private boolean                     mMultiLine;

    private ClearTextInputView          mDiagnosticsInput;
    private List<OptionListItem>        mDiagnosticsList;
    private ListView                    mDiagnosticsListView;
    private OptionListAdapter           mListItemAdapter;
    
    private IDriverLog                  mDriverLog;

    private final BaseFeedback          mFeedback;

    private class DiscoverTruckWorkerSimple extends AsyncTask<Void, Void, Void>
    {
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
                    // Runs on the background thread, so each progress message is appended from off
                    // the UI thread.
                    appendItem(0, message);

                }
            }, getApplicationContext());
            // Only the addresses are passed on for debugging. Device objects stay in the discovery
            // results.
            List<String> deviceAddrs = new ArrayList<String>(discvoreredDevices.keySet());
            AppDebug.debugDiscovery(deviceAddrs);

            return null;
        }

        @Override
        protected void onPostExecute(Void none)
        {
            super.onPostExecute(none);
            // Reports completion through the feedback sink under this worker's own command id, so
            // the result is handled like other worker feedback.
            processFeedback(6, COM_DISCOVER_TRUCK, true, null);


        }

    }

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
        long mem = Runtime.getRuntime().freeMemory();
        // -1 marks that no sample has been taken yet. The first call then reports a delta of 0
        // instead of a jump from an unset baseline.
        if (mLastMem == -1)
        {
            mLastMem = mem;
        }

        // Shows the free heap and its change since the last call. A negative delta means free
        // memory fell.
        alert(prefix + StringUtils.longToPretty(mem) + " / " + (mem - mLastMem));
        mLastMem = mem;
    }

    private void testHeapMemoryData()
    {
        alert("Wait till END message appears");
        new HeapMemoryWorker(mFeedback).execute();
    }

    private void setScheduleDemoData()
    {
        try
        {
            List<IMessage> scheduleList = MockScheduleStop.getDemoScheduleListFromCache();
            if (scheduleList.isEmpty())
            {
                Logger.get().e(LOG_TAG, "Parse demo schedule stops from SDCard error!");
                alert("Error, inserted Demo schedule stops to database error.");
                return;
            }

            IMessaging messaging = Container.getInstance().resolve(IMessaging.class);

            messaging.save(scheduleList);

            for(IMessage scheduleStop : scheduleList)
            {
                messaging.saveStopStatus((ScheduleStop)scheduleStop);
            }

            alert("Demo schedule stops have been inserted to database.");

            TripApplication tripApplication = TripApplication.getInstance();
            if (tripApplication != null)
            {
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
            tripApplication.deleteAllScheduleStops();
            alert("All schedule stops have been deleted.");

            tripApplication.setWidgetDataAndRefreshMyScheduleScreen(true);
        }
    }

    private void deleteAllTripData()
    {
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
        messageProvider.deleteAllFormTemplates();
        alert("All form template have been deleted.");
    }

    private void resetVehicleAssociation()
    {
        VehicleApplication.getLinkedObc().setAssociatedToDevice(false);
        alert("Reset vehicle association success.");
    }

    private void setTripDemoData()
    {
        ITripDetail currentTrip = MockTripData.getMockCurrentTripDetail();
        List<ITripDetail> futureTrips = MockTripData.getMockQueuedTripList();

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
        // Maps the stored strategy 0, 1 or 2 to menu codes 51, 52 or 53. Any other value falls
        // back to 52.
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
        // Strategy values here must stay in step with the menu code mapping in
        // setHandleStopOverlapsMethod.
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
        // Creates the list lazily, so clear() is safe to call before the menu data is built.
        if (mDiagnosticsList == null)
        {
            mDiagnosticsList = new ArrayList<OptionListItem>();
        }
        mDiagnosticsList.clear();
    }

    private void playSound(int soundId, String usage)
    {
        clear();
        alert("Playing sound", soundId);
        alert("Use", usage);

        // A disabled sound is still played through playRegardless, so every sound can be tested
        // whatever its setting.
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

    private void dumpRecordstoreResult(String name)
    {
        int i = 0;
        RecStoreUtils recStore = RecStoreUtils.getInstance(getApplicationContext());
        alert(name);
        if (recStore.recordStoreExists(name))
        {
            alert("Records: " + recStore.getNumRecords(name));
            List<String> logs = recStore.readTextStorage(name);
            // Records are numbered from 1 in the output.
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
        // The wait screen is shown right after the worker starts. postProcessDiscovery closes it
        // by the same view id.
        new DiscoverTruckWorker(this).execute(false);
        showWaitScreen("Discovering Devices...", DISCOVER_TRUCK_WAIT_SCREEN_VIEW_ID);
    }

    private void performDiscoverySimple()
    {
        new DiscoverTruckWorkerSimple().execute();
        showWaitScreen("discovering devices...", DISCOVER_TRUCK_SIMPLE_WAIT_SCREEN_VIEW_ID);
    }

    private void getOneModuleData(int code)
    {
        // Set so that leaving the page returns to the module list. The default branch clears it
        // for unknown codes.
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
                    // Requires an active driver session; with no driver logged in this throws and
                    // the error is shown as an alert.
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
            // Code 91 leaves the caption as "Unknown module" but still lists trip module strings.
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

    private void showResult(int code)
    {
        showResult(code, "");
    }

    /**
     * Results open in a new instance of this activity, with the code and data passed as extras.
     * The int and String overloads store DIAGNOSTICS_DATA as different extra types, so the reader
     * has to use the matching getter.
     */
    private void showResult(int code, int paramName)
    {
        Intent i = new Intent(this, HiddenDiagnosticsActivity.class);
        i.putExtra("DIAGNOSTICS_CODE", code);
        i.putExtra("DIAGNOSTICS_DATA", paramName);
        startActivityForResult(i, 2);
    }

    private void showResult(int code, String paramName)
    {
        Intent i = new Intent(this, HiddenDiagnosticsActivity.class);
        i.putExtra("DIAGNOSTICS_CODE", code);
        i.putExtra("DIAGNOSTICS_DATA", paramName);
        startActivityForResult(i, 2);
    }

    private void showResult(int code, int paramId, String sParam)
    {
        // Packs an id and a string into one data extra, for example 5 and "abc" give "5|abc".
        showResult(code, paramId + String.valueOf('|') + sParam);
    }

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
                    // Addresses are normalized before the fleet lookup, so fleet membership does
                    // not depend on how the address is formatted.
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
                            // Reading the friendly name can throw. The exception is listed, and
                            // the device is then still added with an empty name.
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

    private void postProcessDiscoverySimple()
    {
        AppViewHandler.getInstance().finishView(
                DISCOVER_TRUCK_SIMPLE_WAIT_SCREEN_VIEW_ID);
        clear();
        // Marks that the list now shows selectable devices. The flag is static, so it lasts across
        // instances of this activity.
        mIsInDeviceSelect = true;

        List<String> devices = new ArrayList<String>(BTDiscovery.DiscoveredDevices.keySet());

        alert("Count", String.valueOf(devices.size()));
        for (String addr : devices)
        {
            // The fleet name is looked up with the raw key, while the displayed address is
            // normalized.
            alert(BluetoothUtils.normalizeBtAddress(addr), Fleet.getInstance().getTractorFullName(addr));
        }
    }

    private void postProcessReadAvlBurstWorker(Object result)
    {
        AppViewHandler.getInstance().finishView(
                READ_AVL_BURST_WAIT_SCREEN_VIEW_ID);

        // The burst is shown before the null check, so showBurst must accept a null result.
        AvlData avl = (AvlData) result;
        showBurst(avl);

        // A reading with no serial number counts the same as no reading.
        if (avl == null || StringUtils.isEmpty(avl.getSerialNo()))
        {
            alert("No AVL read.");
        }
    }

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
                        // Flags are combined by addition, not OR, so two checked items with the
                        // same value would carry into a higher bit. Each item is assumed to hold a
                        // distinct power of two.
                        features = features + li.getValue();
                    }
                    // Relay dumps and logging are switched per item from its checked state, and
                    // only when the SD card is accessible. Unchecked items are actively turned off
                    // here.
                    if (AppDebug.isSdCardAvailableToAccess())
                    {
                        if (li.getValue() == 4L) AppDebug.dumpRelayEventsToTxt(li.isChecked());
                        else if (li.getValue() == 8L) AppDebug.dumpRelayEventsToBin(li.isChecked());
                        else if (li.getValue() == 2L) AppDebug.setLogToFile(li.isChecked());
                    }
                }
                // Bit 2 is the log-to-file flag, so the checkbox value is discarded here and the
                // bit is rebuilt from whether the logger is really writing to a file. A checked
                // box has no effect when the SD card was unavailable and setLogToFile was never
                // called.
                features &= ~2L; // turn off log to file bit
                if (Logger.get().isLogToFile()) features |= 2L; // add log to file in if in effect
                // The flags are stored as "<bluetooth address>:<features>". Features are summed
                // from item values, so checked values of 1, 4 and 8 give 13; the sum is cast to
                // int, so bits above 31 are dropped.
                AppDebug.ConfiguredFlags = DeviceSession.getInstance().getBluetoothAddress() + ":" + (int) features;
                alert("Debug features set to " + (int) features);
                alert(AppDebug.getDiagStrings());
            }
        }
    }

    private void postProcessYMDebugFeatures(OptionListConfig config, boolean confirmed)
    {
        if (confirmed && config != null)
        {
            int termConfig = 0;
            LoginApplication context = LoginApplication.getInstance();
            // Fetches the driver session with true, ahead of the loop, so the same driver receives
            // the mask built below.
            Driver driver = context.getDriverSession(true).getDriver();
            for (OptionListItem li : config.getListItems())
            {
                switch (li.getLabel())
                {
                    case "Power Cycle Termination":
                    {
                        // Each label maps to one bit of the termination mask: bit 0 power cycle,
                        // bit 1 speed, bit 2 geofence. With all three checked the mask is 7.
                        // Labels that match no case leave the mask unchanged.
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

            // The mask starts at 0 on every confirm, so any option missing from the list ends up
            // cleared.
            driver.setYardMoveTerminationOptions(termConfig);
        }
        else
        {
            alert("Debug Features Unchanged");
        }
    }

    private void postProcessInputDateTimeTest(String ans)
    {
        alert("Input", ans);
    }

    private void postProcessHosTest(String ans)
    {
        alert("Calculating...");

        // Input must be a compact date-time string. Anything that fails to parse is reported as
        // bad input, with no calculation.
        DTDateTime calcDt = DTUtils.fromDTCompactString(ans);
        if (calcDt != null)
        {
            IHosRule stdRule = HOSApplication.getInstance().getDriverHosRule();
            // With no HOS rule assigned to the driver, nothing is calculated and no message is
            // shown.
            if (stdRule != null)
            {
                DriverSession session = LoginApplication.getInstance().getDriverSession();
                int startOfDay = session.getActiveStartOfDay();
                Driver driver = session.getDriver();
                // A missing driver is treated as no sleeper-berth pairing.
                boolean isSBWillPair = driver != null && driver.getSBWillPair();
                HOSCalc calculator = new HOSCalc(stdRule);
                // Collects engine calculation entries for calcDt, with 2 as the second argument.
                // The earliest entry start then sets the range for the rules in effect.
                List<IDriverLogEntry> entries = mDriverLog.getHosEngineCalcEntries(calcDt, 2);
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

    private void executeSelectedCommand()
    {
        if (mDiagnosticsInput.getText().trim().length() > 0)
        {
            // A non-numeric entry parses to 2. Because of that default it runs as command 2
            // instead of being rejected.
            int command = StringUtils.toInt(mDiagnosticsInput.getText().trim(), 2);
            // 9999 is ignored outright, and 1000 only toggles multi-line display and rebuilds the
            // menu, with nothing executed.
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
                        // Once a result screen has run its command it closes itself. The main menu
                        // stays open so more commands can be entered.
                        if (!mIsMainMenu)
                        {
                            finish();
                        }
                    } catch (Exception e)
                    {
                        alert("Exec Exc", e.getMessage());
                        // Failures are normally shown as an alert and swallowed. Command 260 is
                        // rethrown so it reaches the default uncaught-exception handling.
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
        RecStoreUtils.getInstance(getApplicationContext()).deleteRecordStore(SysLog.getStorageName());
        showDiskSysLog("Delete done. Content:");
    }

    private void runGarbageCollectorResult()
    {
        // Free native heap is sampled before System.gc(), so the before and after lines can be
        // compared. The memory info is also taken before collection.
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
            // System properties may be missing on this platform. A failed read leaves the value
            // empty and it is shown with a "-" prefix.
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

}
