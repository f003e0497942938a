package com.pelrarel.ignition.application.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dorderix.common.contract.SerializableFeedback;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.view.IgnitionActivity;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The rules every screen of the program rests on through BaseActivity: a screen only runs in an
 * application started from its launcher, presenters and other parts reach the screen in front
 * through its view model, wait screens close by their view id, the common dialogs report the
 * driver's answer once, notifications wait while a dialog is up, and the confirmation screen gets
 * the texts, buttons and back handling it is asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest
{
    /** A plain screen on BaseActivity that records the hooks the base calls. */
    public static class HostActivity extends BaseActivity
    {
        static boolean sCheckLaunch = true;
        final List<String> mCalls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }

        @Override
        protected boolean checkIfApplicationWasLaunchedCorrectly()
        {
            return sCheckLaunch;
        }

        @Override
        protected void processAlertDialogOneButton()
        {
            mCalls.add("alertOk");
        }

        @Override
        protected void processConfirmDialogClickOk()
        {
            mCalls.add("confirmOk");
        }

        @Override
        protected void processConfirmDialogClickNo()
        {
            mCalls.add("confirmNo");
        }

        @Override
        protected void processConfirmOneButtonDialog()
        {
            mCalls.add("notificationOk");
        }

        @Override
        protected void setDisconnectedStyle()
        {
            mCalls.add("disconnectedStyle");
        }
    }

    /**
     * Records the answers a dialog reports, as the program's feedback objects receive them; that
     * a dialog was shown or went away is not an answer.
     */
    public static class RecordingFeedback implements SerializableFeedback
    {
        final List<String> mAnswers = new ArrayList<>();
        final List<Object> mData = new ArrayList<>();

        @Override
        public int processFeedback(int result, String category, boolean isSticky, Object receipient)
        {
            if (!"IBaseContract.NOTIFICATION_ACK_DISPLAY".equals(category) && !"IBaseContract.NOTIFICATION_ACK_AUTO_DISMISS".equals(category))
            {
                mAnswers.add(category + "=" + isSticky);
                mData.add(receipient);
            }
            return 0;
        }
    }

    @Before
    public void launchedFromTheLauncher()
    {
        IgnitionApp.setWasLaunchedCorrectly(true);
        HostActivity.sCheckLaunch = true;
    }

    @After
    public void normalStyle()
    {
        Robolectric.buildActivity(HostActivity.class).setup().get().setStyleMode(IBaseContract.STYLE_NORMAL);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScreenOutsideAStartedApplicationRestartsTheProgramFromItsLauncher()
    {
        IgnitionApp.setWasLaunchedCorrectly(false);

        HostActivity restored = Robolectric.buildActivity(HostActivity.class).create().get();
        assertTrue(restored.isFinishing());
        Intent restart = shadowOf(restored).getNextStartedActivity();
        assertEquals(IgnitionActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The launcher and the screens before the start is done do not check.
        HostActivity.sCheckLaunch = false;
        HostActivity launcher = Robolectric.buildActivity(HostActivity.class).create().get();
        assertFalse(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void partsReachTheScreenInFrontAndCloseAWaitScreenByItsId()
    {
        HostActivity screen = Robolectric.buildActivity(HostActivity.class).setup().get();
        UUID waitId = UUID.randomUUID();
        screen.showWaitScreen("Validating", waitId);

        Intent waitIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(WaitScreenActivity.class.getName(), waitIntent.getComponent().getClassName());
        ActivityController<WaitScreenActivity> wait = Robolectric.buildActivity(WaitScreenActivity.class, waitIntent).setup();
        CommonWaitView waitView = wait.get().findViewById(R.id.common_wait_view);
        assertEquals("Validating", waitView.getWaitMessage());
        assertTrue(AppViewHandler.getInstance().isViewActive(waitId));
        assertSame(wait.get(), AppViewHandler.getInstance().getCurrentActivity());

        // Work posted for the current view runs on the screen in front.
        final List<IBaseContract.View> reached = new ArrayList<>();
        AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
        {
            @Override
            public void execute(IBaseContract.View view)
            {
                reached.add(view);
            }
        });
        idle();
        assertEquals(1, reached.size());
        assertSame(wait.get(), reached.get(0).getActivity());

        // Back does not leave a wait screen; the part that started it closes it by its id.
        wait.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(wait.get().isFinishing());
        assertTrue(AppViewHandler.getInstance().finishView(waitId));
        idle();
        assertTrue(wait.get().isFinishing());
        wait.pause().stop().destroy();
        assertFalse(AppViewHandler.getInstance().isViewActive(waitId));
    }

    @Test
    public void theCommonDialogsReportTheDriversAnswerOnce()
    {
        HostActivity screen = Robolectric.buildActivity(HostActivity.class).setup().get();

        screen.startDialogBox("Error", "Vehicle not found", IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        Dialog alert = screen.getDialog();
        assertTrue(alert instanceof CommonDialog && alert.isShowing());
        alert.findViewById(R.id.common_dialog_alert_btn_ok).performClick();
        assertFalse(alert.isShowing());
        assertNull(screen.getDialog());

        screen.startDialogBox("Delete", "Delete the stop?", IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, "Yes", "No");
        screen.getDialog().findViewById(R.id.common_dialog_confirm_btn_no).performClick();
        assertNull(screen.getDialog());

        // The paper log mode question answers its feedback with the screen as recipient.
        RecordingFeedback paperLogMode = new RecordingFeedback();
        screen.startDialogBoxWithFeedback("Paper log mode", "Enter paper log mode?", "Yes", "No", paperLogMode);
        screen.getDialog().findViewById(R.id.common_dialog_confirm_btn_ok).performClick();
        assertEquals(1, paperLogMode.mAnswers.size());
        assertEquals("IBaseContract.NOTIFICATION_ACK_OK=true", paperLogMode.mAnswers.get(0));
        assertSame(screen, paperLogMode.mData.get(0));

        // A later confirmation of the same kind does not answer that feedback again.
        screen.startDialogBox("Complete", "Complete the trip?", IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, "Yes", "No");
        screen.getDialog().findViewById(R.id.common_dialog_confirm_btn_ok).performClick();
        assertEquals(1, paperLogMode.mAnswers.size());

        assertEquals(Arrays.asList("alertOk", "confirmNo", "confirmOk", "confirmOk"), screen.mCalls);
    }

    @Test
    public void aNotificationWaitsWhileADialogIsUpAndIsAnsweredWhenShown()
    {
        HostActivity screen = Robolectric.buildActivity(HostActivity.class).setup().get();
        RecordingFeedback sender = new RecordingFeedback();
        RecordingFeedback originator = new RecordingFeedback();
        Notification notification = new Notification(2, 268500993, "Arrived", "Arrived at the stop", originator);

        screen.startDialogBox("Error", "Vehicle not found", IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        screen.checkForSwitchBeforeAlertDialog(notification, sender);
        assertEquals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY=false", sender.mAnswers.get(0));
        assertSame(notification, sender.mData.get(0));
        screen.getDialog().findViewById(R.id.common_dialog_alert_btn_ok).performClick();

        screen.checkForSwitchBeforeAlertDialog(notification, sender);
        assertEquals(1, sender.mAnswers.size());
        Dialog shown = screen.getDialog();
        assertNotNull(shown);
        assertTrue(shown.isShowing());
        shown.findViewById(R.id.common_dialog_alert_btn_ok).performClick();
        assertTrue(originator.mAnswers.contains("IBaseContract.NOTIFICATION_ACK_OK=true"));
        assertTrue(screen.mCalls.contains("notificationOk"));
        assertNull(screen.getDialog());
    }

    @Test
    public void theConfirmationScreenGetsTheButtonsAndBackHandlingAskedFor()
    {
        HostActivity screen = Robolectric.buildActivity(HostActivity.class).setup().get();
        screen.startConfirmActivityCannotGoBack(false, "Relay installed", null, true, "The relay is installed.", null, null, 4);

        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        Intent confirm = started.intent;
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(4, started.requestCode);

        ActivityController<ConfirmActivity> controller = Robolectric.buildActivity(ConfirmActivity.class, confirm).setup();
        ConfirmActivity alert = controller.get();
        assertEquals(View.VISIBLE, alert.findViewById(R.id.alert_layout).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.confirm_layout).getVisibility());
        alert.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(alert.isFinishing());
        alert.findViewById(R.id.btn_ok).performClick();
        assertTrue(alert.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());

        // A question the driver may leave with back: two buttons, back answers the default.
        screen.startConfirmActivityCanGoBack(true, "Clear registration", null, false, "Clear?", "Yes", "No", true, 9);
        Intent question = shadowOf(screen).getNextStartedActivityForResult().intent;
        ConfirmActivity confirmQuestion = Robolectric.buildActivity(ConfirmActivity.class, question).setup().get();
        assertEquals(View.VISIBLE, confirmQuestion.findViewById(R.id.confirm_layout).getVisibility());
        confirmQuestion.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(confirmQuestion.isFinishing());
        assertEquals(ConfirmActivity.RESULT_DEFAULT, shadowOf(confirmQuestion).getResultCode());
    }

    @Test
    public void theDisconnectedStyleHoldsForEveryScreenUntilNormal()
    {
        HostActivity first = Robolectric.buildActivity(HostActivity.class).setup().get();
        first.setStyleMode(IBaseContract.STYLE_DISCONNECTED);
        assertFalse(BaseActivity.isNormalStyle());
        assertTrue(first.mCalls.contains("disconnectedStyle"));

        HostActivity next = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertTrue(next.mCalls.contains("disconnectedStyle"));

        next.setStyleMode(IBaseContract.STYLE_NORMAL);
        assertTrue(BaseActivity.isNormalStyle());
    }

    @Test
    public void aScreenBuiltBeforeALoginOrLogoutIsRebuiltWhenItComesBack()
    {
        ActivityController<HostActivity> before = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity oldScreen = before.get();
        before.pause();

        // Login and logout mark the application's screens invalid.
        IgnitionApp.getInstance().setApplicationViewStateInvalid(true);
        ActivityController<HostActivity> after = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity newScreen = after.get();
        assertFalse(IgnitionApp.getInstance().isApplicationViewStateInvalid());
        after.pause();

        before.resume();
        idle();
        assertNotSame(oldScreen, before.get());
        after.resume();
        idle();
        assertSame(newScreen, after.get());
    }
}
