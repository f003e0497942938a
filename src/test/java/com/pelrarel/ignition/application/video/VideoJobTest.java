package com.pelrarel.ignition.application.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dorderix.obc.contract.type.IObc;
import com.pelrarel.ignition.application.setting.view.camera.CameraListActivity;
import com.pelrarel.ignition.application.setting.view.camera.CameraLogListActivity;
import com.pelrarel.ignition.application.setting.view.camera.RequestVideoActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.common.TriggerType;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.entity.Trigger;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.ShadowJobWorkRunner;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Job 29, cameras and video: with the vehicle associated and its camera known, the settings list
 * opens the camera list, which shows the camera and opens its log; the driver's confirmed video
 * request becomes a driver trigger for the last minutes, saved for the trigger processing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWorkRunner.class)
public class VideoJobTest
{
    @After
    public void tearDown()
    {
        VideoApplication.getInstance().onDestroy();
        CameraManager.getInstance().deleteAllCameras();
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        linkedObc.setAssociatedToDriver(false);
        linkedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.Unknown);
        linkedObc.registerObc("");
        ProgramStart.logOut();
    }

    @Test
    public void cameraIsListedAndTheDriversVideoRequestBecomesATrigger() throws Exception
    {
        ProgramStart.initialized();
        Application application = RuntimeEnvironment.getApplication();
        ProgramStart.logIn("drv1");
        // the vehicle scan links the vehicle and the driver is associated with it
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        linkedObc.registerObc("00:11:22:33:44:77", "TRUCK 7");
        linkedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.XRSRelay);
        linkedObc.setAssociatedToDriver(true);
        // the host granted video for the vehicle and listed its camera
        VideoApplication.getInstance().onSetup();
        CameraManager.getInstance().saveCamera(new Camera(0L, 2L, "front", "750", "wifi", "BlackVue750-112233", "blackvue", 30, 0L, 3L, true, false, "", true));

        CameraListActivity cameras = Robolectric.buildActivity(CameraListActivity.class, new Intent(application, CameraListActivity.class)).setup().get();
        ListView list = cameras.findViewById(R.id.camera_list);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.camera_log).performClick();
        Intent log = shadowOf(application).getNextStartedActivity();
        assertEquals(CameraLogListActivity.class.getName(), log.getComponent().getClassName());
        ListView logList = Robolectric.buildActivity(CameraLogListActivity.class, log).setup().get().findViewById(R.id.list);
        assertTrue(logList.getAdapter().getCount() >= 1);

        Activity request = Robolectric.buildActivity(RequestVideoActivity.class, new Intent(application, RequestVideoActivity.class)).setup().get();
        ShadowActivity.IntentForResult confirm = shadowOf(request).getNextStartedActivityForResult();
        shadowOf(request).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        List<Trigger> triggers = TriggerProcessor.getInstance().getAllTriggers();
        assertEquals(1, triggers.size());
        Trigger trigger = triggers.get(0);
        assertEquals(TriggerType.DRIVER.getValue(), trigger.getTriggerType());
        assertEquals("drv1", trigger.getRequestDriverId());
        assertEquals(120000L, trigger.getEndDateTime() - trigger.getStartDateTime());
        assertTrue(request.isFinishing());
    }
}
