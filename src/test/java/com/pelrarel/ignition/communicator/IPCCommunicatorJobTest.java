package com.pelrarel.ignition.communicator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.pelrarel.ignition.application.api.ApiWorkflowActivity;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.ShadowJobWorkRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * IPC and the mobile API: another app binds the IPC communicator and sends its commands
 * through the binder; it registers for the login event as a broadcast, and when a driver logs in
 * the program's event publishing service broadcasts the event to that app, which then opens a
 * workflow step by its action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWorkRunner.class)
public class IPCCommunicatorJobTest
{
    private static final String OTHER_APP = "com.example.dispatch";
    private static final String CALLBACK_ACTION = "com.pelrarel.ignition.common.ipcevent.action.API_CALLBACK_EVENT_TRIGGERED";

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    /** What the other app's binder proxy does for sendCommandToServer. */
    private static String send(IBinder binder, String command) throws Exception
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.pelrarel.ignition.communicator.IIPCCommunicator");
            data.writeString(command);
            assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
            reply.readException();
            return reply.readString();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

    @Test
    public void anotherAppSendsCommandsAndIsToldOfTheLogin() throws Exception
    {
        ProgramStart.initialized();
        IBinder binder = Robolectric.buildService(IPCCommunicator.class).create().get()
                .onBind(new Intent().setClassName(RuntimeEnvironment.getApplication(), IPCCommunicator.class.getName()));

        assertEquals("resp=ack;text=PONG", send(binder, "cmd=ping;version=1.0"));
        assertEquals("resp=nack;err=3;text=No driver login", send(binder, "cmd=viewlog"));
        String registered = send(binder, "cmd=cbregister;cbipctype=broadcast;cbaddr=" + OTHER_APP);
        assertTrue(registered, registered.startsWith("resp=ack;ipcid="));
        String ipcId = registered.substring("resp=ack;ipcid=".length());
        assertEquals("resp=ack;", send(binder, "cmd=cbconnect;ipcid=" + ipcId + ";cbevent=LoginEventData"));
        shadowOf(Looper.getMainLooper()).idle();

        // the driver logs in through the login screens
        ProgramStart.logIn("drv33", "pass33");
        shadowOf(Looper.getMainLooper()).idle();

        Intent told = null;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            if (CALLBACK_ACTION.equals(broadcast.getAction()))
            {
                told = broadcast;
            }
        }
        assertTrue("the login is broadcast to the other app", told != null);
        assertEquals(OTHER_APP, told.getPackage());
        assertEquals(Integer.parseInt(ipcId), told.getIntExtra("com.pelrarel.ignition.common.ipcevent.extra.EXTRA_API_CALLBACK_EVENT_CLIENT_ID", -1));
        assertTrue(told.getStringExtra("com.pelrarel.ignition.common.ipcevent.extra.EXTRA_API_CALLBACK_EVENT_DATA").contains("drv33"));

        // the other app opens a workflow step by its action; the step's screen answers through it
        Intent step = new Intent(ApiWorkflowActivity.WORKFLOW_PROMPT_FOR_SETUP_PIN);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(step, 0);
        assertEquals(ApiWorkflowActivity.class.getName(), resolved.activityInfo.name);
        step.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        ApiWorkflowActivity workflow = Robolectric.buildActivity(ApiWorkflowActivity.class, step).setup().get();
        ShadowActivity.IntentForResult prompt = shadowOf(workflow).getNextStartedActivityForResult();
        assertEquals(TextInputActivity.class.getName(), prompt.intent.getComponent().getClassName());
        shadowOf(workflow).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent().putExtra("text", "1234"));
        assertTrue(workflow.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(workflow).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(workflow).getResultIntent().getIntExtra(ApiWorkflowActivity.ARG_RESULT_CODE, -1));
        assertEquals("1234", shadowOf(workflow).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void anotherAppIsToldWhenTheLoginIsCompleted() throws Exception
    {
        ProgramStart.initialized();
        IBinder binder = Robolectric.buildService(IPCCommunicator.class).create().get()
                .onBind(new Intent().setClassName(RuntimeEnvironment.getApplication(), IPCCommunicator.class.getName()));
        String registered = send(binder, "cmd=cbregister;cbipctype=broadcast;cbaddr=" + OTHER_APP);
        String ipcId = registered.substring("resp=ack;ipcid=".length());
        assertEquals("resp=ack;", send(binder, "cmd=cbconnect;ipcid=" + ipcId + ";cbevent=LoginCompletedEventData"));
        shadowOf(Looper.getMainLooper()).idle();

        ProgramStart.logIn("drv34", "pass34");
        shadowOf(Looper.getMainLooper()).idle();

        boolean told = false;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            told |= CALLBACK_ACTION.equals(broadcast.getAction()) && OTHER_APP.equals(broadcast.getPackage());
        }
        assertTrue("the completed login is broadcast to the other app", told);
    }
}
