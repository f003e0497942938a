package com.pelrarel.ignition.application.ota;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.setting.view.AboutActivity;
import com.pelrarel.ignition.application.setting.view.ManualOTAActivity;
import com.pelrarel.ignition.application.vehicle.VehicleUserList;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import hoststandin.HostStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Manual OTA: the host offers a newer app package in the driver's login
 * answer; on the About screen the driver asks for the mobile client update, the update screen finds
 * the offered version and offers its download from the host; the driver accepts, the package is
 * written whole into the Documents folder that the driver granted the app on the initialize
 * screen, and the program asks the driver to log out to update.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualOtaJobTest
{
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final byte[] mContent = new byte[100000];
    private File mDocuments;
    private File mOffered;

    /** The driver asks for the mobile client update from the About screen. */
    private final ProgramStart.ScreenUser mDriver = screen -> {
        if (screen instanceof AboutActivity)
        {
            screen.findViewById(R.id.btn_update_mobile_client).performClick();
        }
    };

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    /**
     * The device's shared storage is mounted and the driver picked its Documents folder at the
     * initialize screen's storage prompt; the host offers version 99.0; the driver logs in and asks
     * for the update on the About screen (from the settings list).
     *
     * @return the update screen's download offer
     */
    private Dialog offeredDownload(String driverId) throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mDocuments = mFolder.newFolder("Documents");
        assertTrue(new StorageAccess(RuntimeEnvironment.getApplication()).takePersistablePermission(DocumentsFolder.serve(mDocuments)));
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        mOffered = mFolder.newFile("xrs-99.0.apk");
        new Random(281).nextBytes(mContent);
        Files.write(mOffered.toPath(), mContent);
        host.offerAppPackage(mOffered, 99000, "99.0");
        DashboardActivity dashboard = ProgramStart.logIn(driverId, "pass" + driverId);

        dashboard.startActivity(new android.content.Intent(dashboard, AboutActivity.class));
        Dialog[] offer = new Dialog[1];
        assertTrue("the update screen offers the download", ProgramStart.followScreens(() -> {
            // the device's clock runs on: the screen checks for the version a second after it opens
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
            Dialog dialog = ShadowDialog.getLatestDialog();
            offer[0] = ProgramStart.topScreen() instanceof ManualOTAActivity && dialog != null && dialog.isShowing() ? dialog : null;
            return offer[0] != null;
        }, mDriver, 20000L));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_relay_update_confirm_dialog),
                ((TextView) offer[0].findViewById(R.id.common_dialog_content_text)).getText().toString());
        // the version and address that the host's login answer offered
        assertEquals("99.0", OTAApplication.getInstance().getLastAppVersionName());
        assertEquals("https://localhost:" + host.getPort() + "/ota/xrs-99.0.apk", OTAApplication.getInstance().getLatestAppDownloadUrl());
        return offer[0];
    }

    /** The driver accepts the download; the screen that the update screen opens when it is over. */
    private ConfirmActivity download(Dialog offer) throws InterruptedException
    {
        offer.findViewById(R.id.common_dialog_confirm_btn_ok).performClick();
        ConfirmActivity next = ProgramStart.followScreensTo(ConfirmActivity.class, mDriver, 60000L);
        assertTrue("the download ends", next != null);
        return next;
    }

    @Test
    public void theVersionOfferedAtLoginIsDownloadedWholeFromTheAboutScreen() throws Exception
    {
        ConfirmActivity logOut = download(offeredDownload("D281"));

        assertArrayEquals(mContent, Files.readAllBytes(new File(mDocuments, "Dorderix/XRS/OTA/app/99.0.apk").toPath()));
        assertTrue(OTAApplication.getInstance().isAppPackageDownloadSuccess());
        // the program asks the driver to log out to update
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_update_mobile_client_confirm_logout, "99.0"),
                ((TextView) logOut.findViewById(R.id.confirm_message)).getText().toString());

        // not now: the update screen closes
        logOut.findViewById(R.id.btn_no).performClick();
        assertTrue(ProgramStart.followScreensTo(AboutActivity.class, mDriver, 20000L) != null);
    }

    @Test
    public void aPackageThatDoesNotMatchItsChecksumIsNotOfferedForTheUpdate() throws Exception
    {
        Dialog offer = offeredDownload("D282");
        // the package on the host changes after the login answer gave its checksum
        mContent[5000]++;
        Files.write(mOffered.toPath(), mContent);

        ConfirmActivity failed = download(offer);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_update_mobile_client_alert_error),
                ((TextView) failed.findViewById(R.id.confirm_message)).getText().toString());
        assertFalse(OTAApplication.getInstance().isNeedUpdateApp());
    }

    @Test
    public void theUserListIsSavedForItsUploadWhenItsFolderIsThere() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mDocuments = mFolder.newFolder("Documents");
        assertTrue(new StorageAccess(RuntimeEnvironment.getApplication()).takePersistablePermission(DocumentsFolder.serve(mDocuments)));
        ProgramStart.initialized();
        // the start made the drivers folder; the user list is not saved yet
        assertTrue(PermissionUtils.getFolder(OTAApplication.getLatestDriverListPath()).isDirectory());

        // no vehicle is linked: the upload itself fails
        assertFalse(OTAApplication.getInstance().writeUserListToObc());
        assertTrue(new File(mDocuments, "Dorderix/XRS/OTA/drivers/UserList.json").exists());
    }

    @Test
    public void theUserListIsNotReportedSavedWhenNoDocumentsFolderWasGranted() throws Exception
    {
        ProgramStart.initialized();

        // so it stays marked for the upload, which would otherwise send the old file
        assertFalse(VehicleUserList.getInstance(RuntimeEnvironment.getApplication()).writeFileToMobile());
    }
}
