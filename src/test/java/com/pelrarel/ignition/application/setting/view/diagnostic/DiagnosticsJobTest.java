package com.pelrarel.ignition.application.setting.view.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.busevents.contract.application.ArchiveExportSent;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.setting.SettingsJobTest;
import com.pelrarel.ignition.application.setting.view.SettingsViewActivity;
import com.pelrarel.ignition.application.view.ExportLogArchiveActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ListInfoActivity;
import com.pelrarel.ignition.application.view.WiFiTestActivity;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentials;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentialsType;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The diagnostics. From the settings the driver opens the user diagnostics and there the
 * system state, which lists the state of the engine link, Bluetooth, network and GPS and the
 * driver log's event counts. The hidden diagnostics' WiFi test tells whether the device is on
 * the hotspot.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void theDriverSeesTheSystemState() throws Exception
    {
        ProgramStart.openFromDrawer(ProgramStart.logIn("D3001", "pass3001"), 65809);
        ListInfoActivity shown = ProgramStart.followScreensTo(ListInfoActivity.class, screen -> {
            if (screen instanceof SettingsViewActivity)
            {
                SettingsJobTest.pick(screen, R.string.settings_list_option_diagnostics);
            }
            else if (screen instanceof UserDiagnosticsActivity)
            {
                ListView options = screen.findViewById(R.id.list);
                for (int i = 0; i < options.getAdapter().getCount(); i++)
                {
                    if (((OptionListItem) options.getAdapter().getItem(i)).getItemId() == 74)
                    {
                        options.performItemClick(null, i, i);
                    }
                }
            }
        }, 20000L);
        assertNotNull(shown);

        OptionListConfig config = shown.getIntent().getParcelableExtra("com.XATA.Ignition.App.Driver.View.config");
        List<OptionListItem> lines = config.getListItems();
        assertTrue(lines.get(0).getLabel().startsWith(shown.getString(R.string.settings_diagnostic_system_state_engine_ecm)));
        assertTrue(lines.get(4).getLabel().startsWith(shown.getString(R.string.settings_diagnostic_system_state_hos_events)));
    }

    @Test
    public void aClosedExportScreenShowsNoLaterExportResult() throws Exception
    {
        ProgramStart.initialized();
        // the company's settings offer the driver's log export (trigger bit 4)
        ProgramStart.host().changeSettings("SETTING", "mletg=4");
        ProgramStart.openFromDrawer(ProgramStart.logIn("D3001", "pass3001"), 65809);
        ExportLogArchiveActivity export = ProgramStart.followScreensTo(ExportLogArchiveActivity.class, screen -> {
            if (screen instanceof SettingsViewActivity)
            {
                SettingsJobTest.pick(screen, R.string.settings_list_option_diagnostics);
            }
            else if (screen instanceof UserDiagnosticsActivity)
            {
                ProgramStart.clickWhenListed(screen, R.id.list, item -> ((OptionListItem) item).getItemId() == 77);
            }
        }, 20000L);
        assertNotNull(export);

        // the driver backs out of the export screen, and a failed export is reported after
        export.findViewById(R.id.btn_back).performClick();
        assertTrue(ProgramStart.followScreens(() -> !(ProgramStart.topScreen() instanceof ExportLogArchiveActivity), screen -> { }, 10000L));
        ProgramStart.container().resolve(IPubSub.class).post(new ArchiveExportSent(false, "DRIVER_EXPORT", "archive not sent"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowToast.showedToast("archive not sent"));
    }

    @Test
    public void theWiFiTestShowsDisconnectedWhenTheHotspotIsNotTheConnection() throws Exception
    {
        ProgramStart.initialized();
        // the vehicle's hotspot is configured, but the device is on no Wi-Fi network
        ProgramStart.container().resolve(IWiFiNetworkManager.class)
                .add(new WifiNetworkCredentials("TRUCK01", "hotspot-pass", WifiNetworkCredentialsType.OBC_HOTSPOT));
        SettingsApplication.showDiagnosticsScreen(Robolectric.buildActivity(Activity.class).setup().get());
        WiFiTestActivity wifiTest = ProgramStart.followScreensTo(WiFiTestActivity.class, screen -> {
            // the command is entered on the main menu, which opens the screen that runs it
            if (screen instanceof HiddenDiagnosticsActivity && !screen.getIntent().hasExtra("DIAGNOSTICS_CODE"))
            {
                ((ClearTextInputView) screen.findViewById(R.id.clear_input_layout)).setText("38");
                screen.findViewById(R.id.diagnostics_cmd_execute).performClick();
            }
        }, 10000L);
        assertNotNull(wifiTest);

        assertEquals(wifiTest.getString(R.string.wifi_test_status_disconnected), ((TextView) wifiTest.findViewById(R.id.txt_status)).getText().toString());
        assertEquals(wifiTest.getString(R.string.video_camera_connect_btn), ((Button) wifiTest.findViewById(R.id.btn_connect)).getText().toString());

        // the user goes back; the WiFi test's view model's thread ends with the screen
        wifiTest.onBackPressed();
        assertTrue(ProgramStart.followScreens(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("WiFiTestViewModel")), screen -> { }, 10000L));
    }
}
