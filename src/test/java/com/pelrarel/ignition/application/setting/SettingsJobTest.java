package com.pelrarel.ignition.application.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.setting.model.DriverSettings;
import com.pelrarel.ignition.application.setting.view.SettingsViewActivity;
import com.pelrarel.ignition.application.setting.view.language.SettingsLangActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings. From the dashboard's drawer the driver opens the settings list, picks the
 * language, chooses another one and confirms it; the language is kept for the driver and the
 * settings open again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest
{
    /** The driver picks a setting from the settings list by its name. */
    public static void pick(Activity settings, int nameResId)
    {
        ListView items = settings.findViewById(R.id.list);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
        {
            if (((ISettingInfo) items.getAdapter().getItem(i)).getSettingNameResId() == nameResId)
            {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the settings offer no " + settings.getString(nameResId));
    }

    @After
    public void tearDown()
    {
        ((SettingsApplication) ApplicationManager.getInstance().getApplicationById(65809)).setLangLocal("en");
        ProgramStart.stop();
    }

    @Test
    public void theDriverChangesTheLanguageFromTheSettings() throws Exception
    {
        ProgramStart.openFromDrawer(ProgramStart.logIn("D2801", "pass2801"), 65809);
        final List<String> seen = new ArrayList<>();
        boolean changed = ProgramStart.followScreens(() -> "es".equals(new DriverSettings("D2801").getLocalSetting()), screen -> {
            seen.add(screen.getClass().getSimpleName());
            if (screen instanceof SettingsViewActivity && !seen.contains(SettingsLangActivity.class.getSimpleName()))
            {
                pick(screen, R.string.settings_list_option_language);
            }
            else if (screen instanceof SettingsLangActivity)
            {
                ListView choices = screen.findViewById(R.id.msg_list);
                choices.performItemClick(null, 1, 1);
                choices.setItemChecked(1, true);
                screen.findViewById(R.id.common_buttons_layout_btn_left).performClick();
            }
            else if (screen instanceof ConfirmActivity)
            {
                screen.findViewById(R.id.btn_yes).performClick();
            }
        }, 20000L);
        assertTrue(seen.toString(), changed);
        assertEquals("[SettingsViewActivity, SettingsLangActivity, ConfirmActivity]", seen.subList(0, 3).toString());
    }
}
