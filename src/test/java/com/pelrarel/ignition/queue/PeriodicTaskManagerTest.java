package com.pelrarel.ignition.queue;

import static org.junit.Assert.assertTrue;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.util.TestLogger;
import com.pelrarel.ignition.service.task.ITask;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A periodic task that is paused by unregistering it (as the low on-duty time checker is during
 * paper log mode), or dropped when the queue is cleared, runs again once it is registered again.
 */
public class PeriodicTaskManagerTest
{
    @BeforeClass
    public static void logger()
    {
        if (Logger.get() == null)
        {
            Logger.init(new TestLogger());
        }
    }

    @Test
    public void aTaskRegisteredAgainAfterUnregisteringIsListedAgain()
    {
        PeriodicTaskManager manager = PeriodicTaskManager.getInstance();
        ITask task = new ITask()
        {
            @Override
            public void execute()
            {
            }
        };
        manager.registerTask(task);
        manager.unregisterTask(task);
        manager.registerTask(task);
        try
        {
            assertTrue(manager.getTaskList().contains(task));
        }
        finally
        {
            manager.unregisterTask(task);
        }
    }

    @Test
    public void aTaskRegisteredAgainAfterTheQueueIsClearedIsListedAgain()
    {
        PeriodicTaskManager manager = PeriodicTaskManager.getInstance();
        ITask task = new ITask()
        {
            @Override
            public void execute()
            {
            }
        };
        manager.registerTask(task);
        manager.clearTaskQueue();
        manager.registerTask(task);
        try
        {
            assertTrue(manager.getTaskList().contains(task));
        }
        finally
        {
            manager.unregisterTask(task);
        }
    }
}
