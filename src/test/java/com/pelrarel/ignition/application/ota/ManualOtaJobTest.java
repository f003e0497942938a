package com.pelrarel.ignition.application.ota;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.setting.view.AboutActivity;
import com.pelrarel.ignition.application.setting.view.ManualOTAActivity;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import hoststandin.HostStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Manual OTA (the OTA part of job 28): the host offers a newer app package in the driver's login
 * answer; on the About screen the driver asks for the mobile client update, and the update screen
 * finds the offered version and offers its download from the host; the driver declines.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualOtaJobTest
{
    private static final String DRIVER = "D281";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void theVersionOfferedAtLoginIsOfferedForDownloadOnTheAboutScreen() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        File offered = mFolder.newFile("xrs-99.0.apk");
        Files.write(offered.toPath(), "the new app".getBytes("UTF-8"));
        host.offerAppPackage(offered, 99000, "99.0");
        DashboardActivity dashboard = ProgramStart.logIn(DRIVER, "pass281");

        // the settings list's About item
        dashboard.startActivity(new android.content.Intent(dashboard, AboutActivity.class));
        ProgramStart.ScreenUser driver = screen -> {
            if (screen instanceof AboutActivity)
            {
                screen.findViewById(R.id.btn_update_mobile_client).performClick();
            }
        };
        Dialog[] offer = new Dialog[1];
        assertTrue("the update screen offers the download", ProgramStart.followScreens(() -> {
            // the device's clock runs on: the screen checks for the version a second after it opens
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
            Dialog dialog = ShadowDialog.getLatestDialog();
            offer[0] = ProgramStart.topScreen() instanceof ManualOTAActivity && dialog != null && dialog.isShowing() ? dialog : null;
            return offer[0] != null;
        }, driver, 20000L));

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_relay_update_confirm_dialog),
                ((TextView) offer[0].findViewById(R.id.common_dialog_content_text)).getText().toString());
        // the version and address that the host's login answer offered
        OTAApplication ota = OTAApplication.getInstance();
        assertEquals("99.0", ota.getLastAppVersionName());
        assertEquals("https://localhost:" + host.getPort() + "/ota/xrs-99.0.apk", ota.getLatestAppDownloadUrl());

        // the driver declines: the update screen closes
        offer[0].findViewById(R.id.common_dialog_confirm_btn_no).performClick();
        assertTrue(ProgramStart.followScreensTo(AboutActivity.class, driver, 20000L) != null);
    }
}
