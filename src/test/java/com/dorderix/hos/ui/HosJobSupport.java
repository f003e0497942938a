package com.dorderix.hos.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.hos.view.HOSOptionsActivity;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Starts the program with a driver logged in and the HOS module's settings that the host's
 * synchronize sends for that driver, and opens the HOS options menu as the dashboard does.
 */
final class HosJobSupport
{
    private HosJobSupport()
    {
    }

    static void startWithDriver(String driverId, String hosSettings) throws Exception
    {
        ProgramStart.initialized();
        ProgramStart.logIn(driverId);
        ConfigManager.refreshApplicationState(Arrays.asList("module=HOS;drId=" + driverId + ";" + hosSettings));
    }

    /** The dashboard's HOS menu (long click on the HOS drawer item opens the long list). */
    static Intent hosOptions(boolean longClick)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HOSOptionsActivity.class);
        intent.putExtra(HOSOptionsActivity.INTENT_LONG_CLICK, longClick);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** The driver picks the option with the given id from the HOS options screen. */
    static void pick(Activity options, int itemId)
    {
        ListView list = options.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (((OptionListItem) list.getAdapter().getItem(i)).getItemId() == itemId)
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no option " + itemId);
    }
}
