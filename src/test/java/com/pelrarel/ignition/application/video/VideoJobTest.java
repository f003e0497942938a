package com.pelrarel.ignition.application.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.setting.SettingsJobTest;
import com.pelrarel.ignition.application.setting.view.SettingsViewActivity;
import com.pelrarel.ignition.application.setting.view.camera.CameraListActivity;
import com.pelrarel.ignition.application.setting.view.camera.CameraLogListActivity;
import com.pelrarel.ignition.application.setting.view.camera.RequestVideoActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.common.TriggerType;
import com.pelrarel.ignition.application.video.entity.Trigger;
import com.pelrarel.ignition.application.video.service.ProcessVideoTriggerWorker;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.ShadowJobWorkRunner;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import hoststandin.HostStandIn;

/**
 * Cameras and video: the driver connects the truck, whose camera the host lists, and the
 * host grants the vehicle video; the settings list then opens the camera list, which shows the
 * camera and opens its log; the driver's confirmed video request becomes a driver trigger for the
 * last minutes, saved for the trigger processing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowJobWorkRunner.class, ShadowObcBluetoothDevice.class })
public class VideoJobTest
{
    private static final String TRUCK = "00:11:22:33:44:01";
    private static final String DRIVER = "drv29";
    private static final String PASSWORD = "pass29";

    @After
    public void tearDown()
    {
        ProgramStart.stop();
        VehicleApplication.clearLinkedObc();
    }

    @Test
    public void theTriggerWorkerEndsWhenWorkManagerStopsIt() throws Exception
    {
        ProgramStart.container();
        Field videoManager = ProcessVideoTriggerWorker.class.getDeclaredField("mVideoManager");
        videoManager.setAccessible(true);
        videoManager.set(null, VideoManager.getInstance());
        VideoManager.getInstance().setCanRun(true);
        ProcessVideoTriggerWorker worker = new ProcessVideoTriggerWorker(RuntimeEnvironment.getApplication(),
                new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null));

        // WorkManager stops the work, as at the end of its execution time
        worker.stop();

        assertEquals(ListenableWorker.Result.success(), Executors.newSingleThreadExecutor().submit(worker::doWork).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void cameraIsListedAndTheDriversVideoRequestBecomesATrigger() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        // the back office fitted the truck with a camera
        host.addCamera("TRUCK01", 3L, "front", "750", "wifi", "BlackVue750-112233", "blackvue", 30);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:29:29");
        ObcStandIn device = new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
        ShadowObcBluetoothDevice.attach(TRUCK, device);
        // a device, not an emulator (Robolectric has no android id, which the app takes for one)
        GenUtils.setIsEmulator(false);
        DashboardActivity dashboard = ProgramStart.logIn(DRIVER, PASSWORD);
        ProgramStart.ScreenUser driver = ProgramStart.driver(DRIVER, PASSWORD);

        // the driver connects the truck (the DVIR menu's vehicle association); the host grants it
        // video and lists its camera
        assertTrue("the host's camera is kept", HosTestSupport.connectTruck(TRUCK, "1001", "TRUCK01",
                () -> VideoApplication.getInstance().isSetUp() && CameraManager.getInstance().hasCameras()));

        // the settings list opens the camera list, which shows the camera and opens its log
        ProgramStart.openFromDrawer(dashboard, ApplicationID.APP_ID_SETTINGS);
        CameraListActivity cameras = ProgramStart.followScreensTo(CameraListActivity.class, screen -> {
            if (screen instanceof SettingsViewActivity)
            {
                SettingsJobTest.pick(screen, R.string.settings_list_option_camera);
            }
        }, 20000L);
        assertNotNull(cameras);
        ListView list = cameras.findViewById(R.id.camera_list);
        ProgramStart.awaitOnMainLooper(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.camera_log).performClick();
        CameraLogListActivity log = ProgramStart.followScreensTo(CameraLogListActivity.class, screen -> { }, 10000L);
        assertNotNull(log);
        ListView logList = log.findViewById(R.id.list);
        assertTrue(logList.getAdapter().getCount() >= 1);

        // the driver requests a video from the settings list and confirms it
        ProgramStart.openFromDrawer(dashboard, ApplicationID.APP_ID_SETTINGS);
        Activity[] request = new Activity[1];
        assertTrue("the request is saved", ProgramStart.followScreens(() -> !TriggerProcessor.getInstance().getAllTriggers().isEmpty(), screen -> {
            if (screen instanceof SettingsViewActivity)
            {
                SettingsJobTest.pick(screen, R.string.settings_list_option_request_Video);
            }
            else if (screen instanceof RequestVideoActivity)
            {
                request[0] = screen;
            }
            else
            {
                driver.use(screen);
            }
        }, 20000L));

        List<Trigger> triggers = TriggerProcessor.getInstance().getAllTriggers();
        assertEquals(1, triggers.size());
        Trigger trigger = triggers.get(0);
        assertEquals(TriggerType.DRIVER.getValue(), trigger.getTriggerType());
        assertEquals(DRIVER, trigger.getRequestDriverId());
        assertEquals(120000L, trigger.getEndDateTime() - trigger.getStartDateTime());
        assertTrue(request[0].isFinishing());
    }
}
