package com.pelrarel.ignition.application.video.camera.blackvue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The dash camera read the way the video application reads it: its information over the command
 * socket, then its recording folders and the latest clip from its web server, here the camera
 * stand-in that the camera address setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackVueCameraApiTest
{
    private final CameraStandIn mCamera = new CameraStandIn("750", "00:25:42:11:22:33", "1.200");

    @After
    public void tearDown()
    {
        mCamera.stop();
    }

    /** The API reads the camera address once, so each case's stand-in takes the first one's port. */
    private void startCamera() throws Exception
    {
        String address = System.getProperty("com.pelrarel.ignition.camera.address");
        System.setProperty("com.pelrarel.ignition.camera.address", mCamera.start(address == null ? 0 : Integer.parseInt(address.split(":")[1])));
    }

    @Test
    public void informationAndLatestRecordingAreRead() throws Exception
    {
        startCamera();
        ProgramStart.container();
        Camera camera = new Camera(1L, 2L, "front", "750", "wifi", "BlackVue750-112233", "blackvue", 30, 0L, 3L, true, false, "", true);
        BlackVueCameraApi api = BlackVueCameraApi.getInstance(camera);

        assertTrue(api.retrieveCameraInformation());

        assertEquals("BlackVue", api.getMake());
        assertEquals("750", api.getModel());
        assertEquals("1.200", api.getFirmwareVersion());
        assertEquals(Byte.valueOf((byte) 0), api.getSdCardDirectCheckStatus());
        assertTrue(api.retrieveLatestVideoFileName().matches("\\d{8}_\\d{6}_NF\\.mp4"));
    }

    @Test
    public void aNewPasswordStaysPendingWhenTheConfigurationUploadFails() throws Exception
    {
        startCamera();
        mCamera.dropUploads();
        ProgramStart.container();
        Camera camera = new Camera(1L, 2L, "front", "750", "wifi", "BlackVue750-112233", "blackvue", 30, 0L, 3L, true, false, "newpass1", true);
        BlackVueCameraApi api = BlackVueCameraApi.getInstance(camera);
        assertTrue(api.retrieveCameraInformation());

        api.applyVideoConfig(VideoManager.getInstance().getConfigFromSharedPreferences(), camera);

        assertEquals("blackvue", camera.getPassword());
        assertEquals("newpass1", camera.getNewPassword());
    }

    @Test
    public void theCameraClockIsSetToTheTimeGiven() throws Exception
    {
        String host = mCamera.start(0).split(":")[0];
        ProgramStart.container();
        BlackVueCameraRPCClient client = new BlackVueCameraRPCClient(host);
        DTDateTime anHourAgo = new DTDateTime(System.currentTimeMillis() - 3600000L);

        client.setCameraLocalTime(anHourAgo);

        assertEquals(anHourAgo.getTime() / 1000L, client.getCameraLocalTime().getTime() / 1000L, 2);
    }

    @Test
    public void theSdCardSizesAreReadWhole() throws Exception
    {
        String host = mCamera.start(0).split(":")[0];
        ProgramStart.container();

        assertEquals(Arrays.asList(0, 32000, 16000), new BlackVueCameraRPCClient(host).getSdCardInformation());
    }
}
