package com.dorderix.hos.ui.driverprompt.presenter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.hos.ui.driverprompt.IDriverPromptForDutyStatusChangeContract;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;

/**
 * Handles driver prompts about duty status changes for the {@link com.dorderix.hos.ui.driverprompt.DriverPromptForDutyStatusActivity}.
 */
public class DriverPromptForDutyStatusChangeViewModel extends BaseViewModel<IDriverPromptForDutyStatusChangeContract.View>
{
    /**
     * A tag string for logging.
     */
    private static final String LOG_TAG = DriverPromptForDutyStatusChangeViewModel.class.getSimpleName();

    /**
     * Dedicated background handler.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler(LOG_TAG);

    /**
     * Pub-sub messaging system bus instance.
     */
    private final IPubSub mPubSub;

    /**
     * Main thread task scheduling execution.
     */
    private final MainHandler mMainHandler;

    /**
     * Local broadcast manager instance.
     */
    private final LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Received event indicating the vehicle motion state has changed, so that this prompt is no longer appropriate.
     */
    private final IEvent<VehicleMotionStateChanged> mVehicleMotionStateChangedReceivedEvent;

    /**
     * Constructor
     * @param application The application instance.
     */
    public DriverPromptForDutyStatusChangeViewModel(Application application)
    {
        super(application);
        // The background handler is started here and stopped in onCleared, so its life matches the
        // view model's.
        mBackgroundHandler.start();

        final IPortableIoC container = Container.getInstance();
        mPubSub = container.resolve(IPubSub.class);
        mMainHandler = container.resolve(MainHandler.class);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(container.resolve(Context.class));

        // Null events are ignored; any non-null motion change closes the prompt.
        mVehicleMotionStateChangedReceivedEvent = new IEvent<VehicleMotionStateChanged>()
        {
            @Override
            public void onEvent(VehicleMotionStateChanged event)
            {
                if (event != null)
                {
                    onVehicleMotionStateChanged();
                }
            }
        };

        // Subscribing is posted to the main handler, and unsubscribing in onCleared is posted the
        // same way, so the two run in order on one thread.
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Vehicle motion state change event
                mPubSub.subscribe(mVehicleMotionStateChangedReceivedEvent, Mode.Background);
            }
        });
    }

    /**
     * Logic for when the yes button is clicked.
     */
    public void onYesButtonClicked()
    {
        // Yes, No and a motion change each send a distinct local broadcast before closing the
        // display, so listeners learn which way the prompt ended.
        Logger.get().v(LOG_TAG, "onYesButtonClicked()");

        final Intent intent = new Intent("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES");
        mLocalBroadcastManager.sendBroadcast(intent);
        finishDisplay();
    }

    /**
     * Logic for when the no button is clicked.
     */
    public void onNoButtonClicked()
    {
        Logger.get().v(LOG_TAG, "onNoButtonClicked()");

        final Intent intent = new Intent("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_NO");
        mLocalBroadcastManager.sendBroadcast(intent);
        finishDisplay();
    }

    /**
     * Handles when the vehicle motion state has changed, so the display is no longer valid.
     */
    private void onVehicleMotionStateChanged()
    {
        Logger.get().d(LOG_TAG, "onVehicleMotionStateChanged()");

        // Background pub-sub events are moved to the main thread before broadcasting and queuing
        // the view action.
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent intent = new Intent("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_DRIVING");
                mLocalBroadcastManager.sendBroadcast(intent);
                finishDisplay();
            }
        });
    }

    /**
     * Logic for finishing the display.
     */
    private void finishDisplay()
    {
        // Queued as a view action, so it runs on a view that is attached.
        addViewAction(new IViewAction<IDriverPromptForDutyStatusChangeContract.View>()
        {
            @Override
            public void execute(IDriverPromptForDutyStatusChangeContract.View view)
            {
                view.finishDisplay();
            }
        });
    }

    @Override
    public void onCleared()
    {
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mPubSub.unsubscribe(mVehicleMotionStateChangedReceivedEvent);
            }
        });

        // The unsubscribe is only posted, so it may run after the background handler has already
        // stopped.
        mBackgroundHandler.stop();

        super.onCleared();
    }
}
