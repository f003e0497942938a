package com.pelrarel.ignition.application.setting.view.diagnostic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.setting.SettingsJobTest;
import com.pelrarel.ignition.application.setting.view.SettingsViewActivity;
import com.pelrarel.ignition.application.view.ListInfoActivity;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
