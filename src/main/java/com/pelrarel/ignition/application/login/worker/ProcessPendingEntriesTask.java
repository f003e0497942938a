/*
 * Waits for the net dispatch queue to report no pending entries, then disconnects from the OBC on
 * a background thread, unless a login is active or in progress. The pending count arrives from
 * three sources: the value read in start(), each ENTRIES_SENT_CHANGED broadcast, and a five-minute
 * fallback posted in the constructor that runs the check with a count of zero. While entries
 * remain, it posts PendingEntriesBeingSent(true) and shows a message through the listener. When
 * the count reaches zero, it posts false, unregisters the receiver and disconnects.
 */
package com.pelrarel.ignition.application.login.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.format.DateUtils;

import com.dorderix.busevents.contract.application.PendingEntriesBeingSent;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

public class ProcessPendingEntriesTask
{
    private static final String LOG_TAG = ProcessPendingEntriesTask.class.getSimpleName();
    /**
     * 5 * 60,000 = 300,000 ms before the fallback check runs.
     */
    private static final long TIMEOUT = DateUtils.MINUTE_IN_MILLIS * 5;

    private final LoginApplication mLoginApplication;
    private final Context mAppContext;
    private final BackgroundHandler mBackgroundHandler;
    private final LoginApplication.IDisconnectObcProgressListener mProgressListener;

    /**
     * Set once the disconnect path is chosen; every later call then takes the exit branch instead
     * of disconnecting again.
     */
    private boolean mDisconnected = false;

    // Observers to be notified when edits present changes
    private final BroadcastReceiver mEventsPresentBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A missing extra reads as 0, which takes the disconnect path.
                int nEventsSent = intent.getIntExtra("com.pelrarel.ignition.nettask.ENTRIES_TO_SEND_COUNT_EXTRA", 0);
                Logger.get().d(LOG_TAG, String.format(Locale.US, "onReceive(): received broadcast that %1$d pending edits exist!", nEventsSent));
                processPendingEntriesAndObcDisconnect(nEventsSent);
            }
        };

    public ProcessPendingEntriesTask(LoginApplication loginApplication,
                              LoginApplication.IDisconnectObcProgressListener progressListener)
    {
        mLoginApplication = loginApplication;
        mProgressListener = progressListener;
        mAppContext = IgnitionApp.getContext();
        // The handler thread is started and the fallback is scheduled in the constructor, so the
        // timeout runs even if start() is never called.
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();
        mBackgroundHandler.postDelayed(new Runnable()
                                       {
                                           @Override
                                           public void run()
                                           {
                                               // A count of zero means the timeout disconnects even
                                               // if entries are still pending, unless a login is
                                               // active or in progress.
                                               processPendingEntriesAndObcDisconnect(0);
                                           }
                                       },
                TIMEOUT);
    }

    public void start()
    {
        IntentFilter filter = new IntentFilter("com.pelrarel.ignition.nettask.ENTRIES_SENT_CHANGED_ACTION");
        // From API 33 (TIRAMISU), the receiver is registered as not exported, so only broadcasts
        // from within the app reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mAppContext.registerReceiver(mEventsPresentBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            //noinspection UnspecifiedRegisterReceiverFlag
            mAppContext.registerReceiver(mEventsPresentBroadcastReceiver, filter);
        }
        // Checks the current count right away, so an empty queue disconnects without waiting for a
        // broadcast.
        processPendingEntriesAndObcDisconnect(NetDispatchThread.getInstance().getEventToSendCount());
    }

    private void stop()
    {
        Logger.get().d(LOG_TAG, "Stopping");
        // stop() can be reached more than once, and unregisterReceiver throws for a receiver that
        // is not registered; the catch only logs it.
        try
        {
            mAppContext.unregisterReceiver(mEventsPresentBroadcastReceiver);
            // Removes the pending five-minute fallback so it does not fire after stopping.
            mBackgroundHandler.removeCallbacksAndMessages(null);
        }
        catch(Exception ex)
        {
            Logger.get().d(LOG_TAG, "Exception while stopping", ex);
        }
    }

    void processPendingEntriesAndObcDisconnect(final int nEventsToSend)
    {
        if(mLoginApplication.isLogin() || mLoginApplication.isPerformingLoginProcess() || mDisconnected)
        {
            Logger.get().d(LOG_TAG, "processPendingEntriesAndObcDisconnect(): User is logged in, a login is in progress, or disconnect is already complete. Exiting.");
            stop();
            // Ends the handler thread; after a disconnect has been queued, this can run before or
            // after that work on the same thread.
            mBackgroundHandler.stop();
        }
        else if(nEventsToSend > 0)
        {
            Logger.get().d(LOG_TAG, "processPendingEntriesAndObcDisconnect(): Pending entries exist, show warning message!");
            Container.getInstance().resolve(IPubSub.class).post(new PendingEntriesBeingSent(true));
            if(mProgressListener != null)
            {
                // The listener is optional; without one, only the PendingEntriesBeingSent event
                // reports the wait.
                mProgressListener.onDisconnectProgress(IgnitionApp.getStringByResId(R.string.login_events_present_message));
            }
        }
        else
        {
            mDisconnected = true; // Flag that this method has run to completion. Never run again.
            stop();
            Logger.get().d(LOG_TAG, "processPendingEntriesAndObcDisconnect(): Pending entries do not exist, disconnecting from OBC!");
            Container.getInstance().resolve(IPubSub.class).post(new PendingEntriesBeingSent(false));
            // The disconnect runs on the handler thread, and only after it finishes is that thread
            // stopped.
            mBackgroundHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mLoginApplication.disconnectObc(mProgressListener);
                    Logger.get().d(LOG_TAG, "Disconnect complete");
                    mBackgroundHandler.stop();
                }
            });
        }
    }
}
