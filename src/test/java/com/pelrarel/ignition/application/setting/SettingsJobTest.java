package com.pelrarel.ignition.application.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.setting.model.DriverSettings;
import com.pelrarel.ignition.application.setting.view.SettingsViewActivity;
import com.pelrarel.ignition.application.setting.view.language.SettingsLangActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 28: the settings. The driver opens the settings list, picks the language, chooses another
 * one and confirms it; the language is kept for the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest
{
    @Test
    public void theDriverChangesTheLanguageFromTheSettings() throws Exception
    {
        ProgramStart.initialized();
        IgnitionApp.setWasLaunchedCorrectly(true);
        ProgramStart.logIn("drv1");
        // the host's settings for the driver, which let the driver choose the language
        ConfigManager.refreshApplicationState(Arrays.asList("module=HOS;drId=drv1;", "module=SETTING;alod=true;"));
        try
        {
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            ApplicationManager.getInstance().getApplicationById(65809).onStart(from);
            Intent settingsIntent = shadowOf(from).getNextStartedActivity();
            SettingsViewActivity settings = Robolectric.buildActivity(SettingsViewActivity.class, settingsIntent).setup().get();

            ListView items = settings.findViewById(R.id.list);
            int language = -1;
            for (int i = 0; i < items.getAdapter().getCount(); i++)
            {
                if (((ISettingInfo) items.getAdapter().getItem(i)).getSettingNameResId() == R.string.settings_list_option_language)
                {
                    language = i;
                }
            }
            assertTrue("the settings offer the language", language >= 0);
            items.performItemClick(null, language, language);
            Intent languageIntent = shadowOf(settings).getNextStartedActivity();
            SettingsLangActivity languages = Robolectric.buildActivity(SettingsLangActivity.class, languageIntent).setup().get();

            ListView choices = languages.findViewById(R.id.msg_list);
            choices.performItemClick(null, 1, 1);
            choices.setItemChecked(1, true);
            languages.findViewById(R.id.common_buttons_layout_btn_left).performClick();
            ShadowActivity.IntentForResult confirm = shadowOf(languages).getNextStartedActivityForResult();
            assertNotNull(confirm);
            assertEquals(ConfirmActivity.class.getName(), confirm.intent.getComponent().getClassName());
            shadowOf(languages).receiveResult(confirm.intent, Activity.RESULT_OK, null);

            assertEquals("es", new DriverSettings("drv1").getLocalSetting());
        }
        finally
        {
            DriverSettings.saveDriverSetting("drv1", "en");
            ProgramStart.logOut();
        }
    }
}
