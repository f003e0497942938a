package com.pelrarel.ignition.application.login.sync;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract.SyncRequestResult;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * A login synchronization step that fails with an exception still releases the steps that wait
 * on it, so the synchronization does not hang.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeTaskTest
{
    @Test
    public void aStepThatThrowsReleasesTheStepsWaitingOnIt() throws Exception
    {
        ProgramStart.container();
        SynchronizeTask step = new SynchronizeTask()
        {
            @Override
            public SyncRequestResult performOperation()
            {
                throw new IllegalStateException("unreadable host answer");
            }
        };
        try
        {
            step.call();
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
        assertTrue(step.getLatchTriggeredOnCompletion().await(0, TimeUnit.MILLISECONDS));
    }
}
