package com.pelrarel.ignition.application.setting.view.diagnostic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;

import com.dorderix.busevents.contract.application.ArchiveExportSent;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.application.setting.SettingsJobTest;
import com.pelrarel.ignition.application.setting.view.SettingsViewActivity;
import com.pelrarel.ignition.application.view.ExportLogArchiveActivity;
import com.pelrarel.ignition.application.view.ListInfoActivity;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The diagnostics. From the settings the driver opens the user diagnostics and there the
 * system state, which lists the state of the engine link, Bluetooth, network and GPS and the
 * driver log's event counts.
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
}
