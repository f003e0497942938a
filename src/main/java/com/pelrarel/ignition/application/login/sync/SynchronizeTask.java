package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract.SyncRequestResult;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Base for the login sync steps: each waits for the latches of the steps it depends on, runs its
 * operation, then releases its own latch so later steps can start.
 */
public abstract class SynchronizeTask implements Callable<SyncRequestResult> {

    private static final String LOG_TAG = SynchronizeTask.class.getSimpleName();
    private CountDownLatch[] mLatchesToWaitFor;
    private CountDownLatch mLatchToTriggerOnCompletion;

    /**
     * Constructor.
     */
    public SynchronizeTask(CountDownLatch... latchesToWaitFor) {
        // One count, so a single countDown() in call() frees every task waiting on this one.
        mLatchToTriggerOnCompletion = new CountDownLatch(1);
        mLatchesToWaitFor = latchesToWaitFor;
    }

    /**
     * The derived classes should override this method and perform the task in it.
     */
    public abstract SyncRequestResult performOperation();

    @Override
    public SyncRequestResult call() throws InterruptedException {
        Logger.get().z(LOG_TAG, "call(): waiting for latches");
        // Latches are awaited in order; an interrupt ends call() before the operation runs.
        try {
            waitForLatches();
            SyncRequestResult callResult = performOperation();
            return callResult;
        } finally {
            Logger.get().z(LOG_TAG, "call(): releasing latch");
            // In a finally block: the latch opens even if the wait or performOperation() fails,
            // so tasks waiting on it do not block indefinitely.
            getLatchTriggeredOnCompletion().countDown();
        }
    }

    /**
     * Returns the CountDownLatch that this operation will trigger on completion.
     */
    CountDownLatch getLatchTriggeredOnCompletion() {
        return mLatchToTriggerOnCompletion;
    }

    private void waitForLatches() throws InterruptedException {
        // With no latches given, the loop is empty and the operation starts at once.
        for (CountDownLatch latch : mLatchesToWaitFor) {
            latch.await();
        }
    }
}
