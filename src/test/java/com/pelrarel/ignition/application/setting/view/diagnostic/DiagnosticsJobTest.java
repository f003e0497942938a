package com.pelrarel.ignition.application.setting.view.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.view.ListInfoActivity;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 30: the diagnostics. From the user diagnostics the driver opens the system state, which
 * lists the state of the engine link, Bluetooth, network and GPS and the driver log's event
 * counts.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobTest
{
    @Test
    public void theDriverSeesTheSystemState() throws Exception
    {
        ProgramStart.initialized();
        IgnitionApp.setWasLaunchedCorrectly(true);
        ProgramStart.logIn("drv1");
        try
        {
            UserDiagnosticsActivity diagnostics = Robolectric.buildActivity(UserDiagnosticsActivity.class).setup().get();
            ListView options = diagnostics.findViewById(R.id.list);
            int systemState = -1;
            for (int i = 0; i < options.getAdapter().getCount(); i++)
            {
                if (((OptionListItem) options.getAdapter().getItem(i)).getItemId() == 74)
                {
                    systemState = i;
                }
            }
            assertTrue(systemState >= 0);
            options.performItemClick(null, systemState, systemState);

            Intent shown = shadowOf(diagnostics).getNextStartedActivity();
            assertEquals(ListInfoActivity.class.getName(), shown.getComponent().getClassName());
            OptionListConfig config = shown.getParcelableExtra("com.XATA.Ignition.App.Driver.View.config");
            List<OptionListItem> lines = config.getListItems();
            assertTrue(lines.get(0).getLabel().startsWith(diagnostics.getString(R.string.settings_diagnostic_system_state_engine_ecm)));
            assertTrue(lines.get(4).getLabel().startsWith(diagnostics.getString(R.string.settings_diagnostic_system_state_hos_events)));
        }
        finally
        {
            ProgramStart.logOut();
        }
    }
}
