package com.pelrarel.ignition.application.setting.view.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.setting.view.AddDriverActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.MessageActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.view.IgnitionActivity;
import com.pelrarel.ignition.view.InitializeActivity;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hoststandin.HostStandIn;

/**
 * Device setup. On a device that is not set up, the launcher opens the setup wizard, which
 * asks for the privacy consent and the device's phone number, has the host check the device's
 * registration, and once the device is taken on adds a driver account on the host.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupJobTest
{
    @Test
    public void theWizardRegistersTheDeviceAndAddsADriver() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        try
        {
            final List<String> seen = new ArrayList<>();
            final SetupWizardActivity[] wizard = new SetupWizardActivity[1];
            ProgramStart.ScreenUser user = screen -> {
                seen.add(screen.getClass().getSimpleName());
                if (screen instanceof SetupWizardActivity)
                {
                    wizard[0] = (SetupWizardActivity) screen;
                }
                else if (screen instanceof ConfirmActivity)
                {
                    String question = ((TextView) screen.findViewById(R.id.confirm_message)).getText().toString();
                    seen.add(question);
                    if (screen.findViewById(R.id.confirm_layout).getVisibility() != View.VISIBLE)
                    {
                        screen.findViewById(R.id.btn_ok).performClick();
                    }
                    else if (question.equals(screen.getString(R.string.startup_wizard_add_vehicle_content)))
                    {
                        // no vehicle now
                        screen.findViewById(R.id.btn_no).performClick();
                    }
                    else
                    {
                        screen.findViewById(R.id.btn_yes).performClick();
                    }
                }
                else if (screen instanceof SetupWizardEditContentActivity)
                {
                    ((ClearTextInputView) screen.findViewById(R.id.clear_input_layout)).setText("5551234567");
                    ((ClearTextInputView) screen.findViewById(R.id.clear_input_layout2)).setText("5551234567");
                    screen.findViewById(R.id.btn_ok).performClick();
                }
                else if (screen instanceof AddDriverActivity)
                {
                    ((EditText) screen.findViewById(R.id.add_driver_id)).setText("D7");
                    ((EditText) screen.findViewById(R.id.add_driver_password)).setText("secret7");
                    ((EditText) screen.findViewById(R.id.add_driver_first_name)).setText("Dana");
                    ((EditText) screen.findViewById(R.id.add_driver_last_name)).setText("Seven");
                    screen.findViewById(R.id.btn_save).performClick();
                }
            };

            // The launcher hands on to the initialize screen, whose work initialized() has done:
            // on a device without cached information it answers that the device is to be set up.
            Application application = RuntimeEnvironment.getApplication();
            application.startActivity(new Intent(application, IgnitionActivity.class).setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof IgnitionActivity, user, 30000L, InitializeActivity.class));
            Activity launcher = ProgramStart.topScreen();
            shadowOf(launcher).receiveResult(new Intent(launcher, InitializeActivity.class), Activity.RESULT_CANCELED,
                    new Intent().putExtra("INITIALIZATION_REQUIREMENT", IgnitionApp.getInstance().getInitializationRequirement().toString()));

            // The host takes the driver on; the wait for it closes before the driver reads the result.
            MessageActivity message = ProgramStart.followScreensTo(MessageActivity.class, user, 60000L);
            assertNotNull(seen.toString(), message);
            ProgramStart.followScreens(() -> false, user, 1000L);
            assertTrue(((TextView) message.findViewById(R.id.msg_warn_txt)).getText().toString()
                    .startsWith(message.getString(R.string.settings_add_driver_success, "D7")));
            assertTrue(host.getRequestLog().toString(), host.getRequestLog().toString().contains(" 125 D7"));
            message.findViewById(R.id.msg_btn).performClick();

            // With the driver added, the wizard applies the device's settings and hands on to the login.
            assertTrue(seen.toString(), ProgramStart.followScreens(() -> wizard[0].isFinishing(), user, 60000L));
            assertTrue(DeviceSession.getInstance().isPrivacyPolicyConsentConfirmed());
            assertEquals("5551234567", DeviceSession.getInstance().getDeviceId());
        }
        finally
        {
            ProgramStart.stop();
        }
    }
}
