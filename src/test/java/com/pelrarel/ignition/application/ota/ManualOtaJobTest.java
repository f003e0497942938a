package com.pelrarel.ignition.application.ota;

import android.app.Dialog;

import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.setting.view.AboutActivity;
import com.pelrarel.ignition.application.setting.view.ManualOTAActivity;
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

import java.io.File;
import java.nio.file.Files;

import hoststandin.HostStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Manual OTA (the OTA part of job 28): the host offers a newer app package in the driver's login
 * answer; on the About screen the driver asks for the mobile client update, confirms the
 * download, the package comes down from the host and checks out against its checksum, and the
 * driver is asked to log out to install it.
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
    public void theOfferedPackageIsDownloadedAndTheDriverAskedToLogOutForIt() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        File offered = mFolder.newFile("xrs-99.0.apk");
        Files.write(offered.toPath(), "the new app".getBytes("UTF-8"));
        host.offerAppPackage(offered, 99000, "99.0");
        DashboardActivity dashboard = ProgramStart.logIn(DRIVER, "pass281");

        // the settings list's About item
        dashboard.startActivity(new android.content.Intent(dashboard, AboutActivity.class));
        String[] asked = new String[1];
        ProgramStart.ScreenUser driver = screen -> {
            if (screen instanceof AboutActivity)
            {
                screen.findViewById(R.id.btn_update_mobile_client).performClick();
            }
            else if (screen instanceof ConfirmActivity)
            {
                asked[0] = ((android.widget.TextView) screen.findViewById(R.id.confirm_message)).getText().toString();
            }
        };
        assertTrue("the download is confirmed", ProgramStart.followScreens(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (ProgramStart.topScreen() instanceof ManualOTAActivity && dialog != null && dialog.isShowing())
            {
                dialog.findViewById(R.id.common_dialog_confirm_btn_ok).performClick();
                return true;
            }
            return false;
        }, driver, 20000L));
        assertTrue("the driver is asked to log out for the new version",
                ProgramStart.followScreens(() -> asked[0] != null, driver, 30000L));

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_update_mobile_client_confirm_logout, "99.0"), asked[0]);
        assertTrue(OTAApplication.getInstance().isNeedUpdateApp());
    }
}
