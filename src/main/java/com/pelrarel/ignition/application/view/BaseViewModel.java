package com.pelrarel.ignition.application.view;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.busevents.contract.application.GeoFenceDetectionCompleted;
import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * View model whose view actions are queued and replayed on the main thread through LiveData, and
 * which also reacts to geofence and vehicle motion events to raise Yard Move prompts.
 */
public class BaseViewModel<V extends IBaseContract.View> extends AndroidViewModel
{
    private static final String LOG_TAG = "BaseViewModel";

    private volatile boolean mViewModelActive;
    protected final IPortableIoC mContainer;
    protected final Context mApplicationContext;

    private final Queue<IViewAction<V>> mViewQueue;
    private final MutableLiveData<Queue<IViewAction<V>>> mViewActions;

    private final MainHandler mMainHandler;
    private final Thread mMainThread;

    private Class<? extends BaseActivity> mViewClass;
    private UUID mViewId;
    private IPubSub mPubSub;
    private final IEvent<GeoFenceDetectionCompleted> mGeoFenceDetectionCompletedEvent;
    private final IEvent<VehicleMotionStateChanged> mMotionStateChangedEvent;

    public BaseViewModel(Application application)
    {
        super(application);
        mViewModelActive = true;

        mContainer = Container.getInstance();
        mApplicationContext = application.getApplicationContext();

        mViewQueue = new ArrayDeque<>();
        mViewActions = new MutableLiveData<>();

        mMainHandler = mContainer.resolve(MainHandler.class);
        mMainThread = Thread.currentThread();
        mViewClass = null;
        mViewId = null;
        mPubSub = mContainer.resolve(IPubSub.class);

        // The posted subscribe runs only after this constructor returns, so the event fields
        // assigned below are already set when they are passed to subscribe.
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mPubSub.subscribe(mGeoFenceDetectionCompletedEvent, Mode.Background);
                mPubSub.subscribe(mMotionStateChangedEvent, Mode.Background);
            }
        });

        Logger.get().z(LOG_TAG, "new BaseViewModel()");

        // Assigned after the subscribe post above; moving that post into a synchronous call would
        // subscribe null handlers.
        mGeoFenceDetectionCompletedEvent = new IEvent<GeoFenceDetectionCompleted>()
        {
            @Override
            public void onEvent(GeoFenceDetectionCompleted geoFenceDetectionCompleted)
            {
                // Check if geo fence detection is in-region
                if (geoFenceDetectionCompleted.getEventCode() == 1)
                {
                    // While a login is still in progress, geofence entry does not raise a Yard
                    // Move prompt.
                    boolean isDriverLoggingIn = LoginApplication.getInstance().isDriverLoggingIn();
                    if (isDriverLoggingIn)
                    {
                        // If the driver is still waiting for the login to complete, then do not proceed.
                        return;
                    }
                    HOSApplication hosApplication = HOSApplication.getInstance();
                    if (hosApplication == null)
                    {
                        // Cannot check engine state, cancel operation.
                        return;
                    }
                    boolean isEngineOn = hosApplication.isEngineOn();
                    checkForYardMoveStartByGeoFenceEntry(isEngineOn);
                }
            }
        };

        // A stop checks the stop prompt first and then the start prompt; any motion only checks
        // whether an open prompt should be dismissed.
        mMotionStateChangedEvent = new IEvent<VehicleMotionStateChanged>()
        {
            @Override
            public void onEvent(VehicleMotionStateChanged vehicleMotionStateChanged)
            {
                // Check if the vehicle has stopped.
                if (vehicleMotionStateChanged.isInMotion() == false)
                {
                    VehicleApplication vehicleApplication = VehicleApplication.getInstance();

                    // Check that we have a vehicle associated.
                    if (vehicleApplication.isVehicleAssociated())
                    {
                        // If we are getting a 'Stopped' (Parked) event, we need to check for YM status using Geofences.
                        checkForYardMoveStopByGeoFenceExit();
                        HOSApplication hosApplication = HOSApplication.getInstance();
                        if (hosApplication == null)
                        {
                            // Cannot check engine state, cancel operation.
                            return;
                        }
                        boolean isEngineOn = hosApplication.isEngineOn();
                        checkForYardMoveStartByGeoFenceEntry(isEngineOn);
                    }
                }
                else
                {
                    // Check if a YM dialog needs to be dismissed since we are in motion.
                    GeoFenceHandler.getInstance().checkForYardMovePromptNeedsDismiss();
                }
            }
        };
    }

    /**
     * Variant that takes the pub/sub instance directly and, unlike the other constructor, does not
     * skip geofence entry while a login is in progress.
     */
    public BaseViewModel(Application application, IPubSub iPubSub)
    {
        super(application);
        mViewModelActive = true;

        mContainer = Container.getInstance();
        mApplicationContext = application.getApplicationContext();
        mViewQueue = new ArrayDeque<>();
        mViewActions = new MutableLiveData<>();
        mMainHandler = mContainer.resolve(MainHandler.class);
        mMainThread = Thread.currentThread();
        mViewClass = null;
        mViewId = null;
        mPubSub = iPubSub;

        // A final local so the anonymous Runnable can capture the passed instance.
        final IPubSub pubSub = iPubSub;
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                pubSub.subscribe(mGeoFenceDetectionCompletedEvent, Mode.Background);
                pubSub.subscribe(mMotionStateChangedEvent, Mode.Background);
            }
        });

        Logger.get().z(LOG_TAG, "new BaseViewModel()");

        mGeoFenceDetectionCompletedEvent = new IEvent<GeoFenceDetectionCompleted>()
        {
            @Override
            public void onEvent(GeoFenceDetectionCompleted geoFenceDetectionCompleted)
            {
                // Check if geo fence detection is in-region
                if (geoFenceDetectionCompleted.getEventCode() == 1)
                {
                    HOSApplication hosApplication = HOSApplication.getInstance();
                    if (hosApplication == null)
                    {
                        // Cannot check engine state, cancel operation.
                        return;
                    }
                    boolean isEngineOn = hosApplication.isEngineOn();
                    checkForYardMoveStartByGeoFenceEntry(isEngineOn);
                }
            }
        };

        mMotionStateChangedEvent = new IEvent<VehicleMotionStateChanged>()
        {
            @Override
            public void onEvent(VehicleMotionStateChanged vehicleMotionStateChanged)
            {
                // Check if the vehicle has stopped with a vehicle associated.
                if (vehicleMotionStateChanged.isInMotion() == false
                        && VehicleApplication.getInstance().isVehicleAssociated())
                {
                    // If we are getting a 'Stopped' (Parked) event, we need to check for YM status using Geofences.
                    checkForYardMoveStopByGeoFenceExit();
                    HOSApplication hosApplication = HOSApplication.getInstance();
                    if (hosApplication == null)
                    {
                        // Cannot check engine state, cancel operation.
                        return;
                    }
                    boolean isEngineOn = hosApplication.isEngineOn();
                    checkForYardMoveStartByGeoFenceEntry(isEngineOn);
                }
                else
                {
                    // Check if a YM dialog needs to be dismissed.
                    GeoFenceHandler.getInstance().checkForYardMovePromptNeedsDismiss();
                }
            }
        };
    }

    /**
     * Called when the driver enters a geofence to setup a Yard Move dialog to let them start their YM if needed.
     *
     * @param isEngineOn Current state of the truck's engine.
     */
    public void checkForYardMoveStartByGeoFenceEntry(final boolean isEngineOn)
    {
        if (GeoFenceHandler.getInstance().isYardMoveStartPromptNeeded(isEngineOn))
        {
            // Check if Miles-Ahead is available and displayed to the user.
            if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground())
            {
                // If so, send an event to trigger the dialog via Miles-Ahead.
                mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.HOS_SHOW_PROMPT_START_YARD_MOVE", 3));
            }
            else
            {
                // Else directly trigger the dialog.
                final AppViewHandler viewHandler = AppViewHandler.getInstance();
                // The action goes to the view model currently on top, not to this one, so the
                // prompt appears on whatever screen is showing.
                final BaseViewModel viewOnTop = viewHandler.getViewModelOnTop();
                viewOnTop.addViewAction(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        // Shows the YM start prompt from outside the Yard Move feature.
                        view.showYardMoveStartPromptByGeoFenceEntry();
                    }
                });
            }
        }
    }

    /**
     * Called when the driver is coming to a stop to setup a Yard Move dialog to let them stop their YM if needed.
     */
    public void checkForYardMoveStopByGeoFenceExit()
    {
        if (GeoFenceHandler.getInstance().isYardMoveStopPromptNeeded())
        {
            // Check if Miles-Ahead is available and displayed to the user.
            if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground())
            {
                // If so, send an event to trigger the dialog via Miles-Ahead.
                mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.HOS_SHOW_PROMPT_STOP_YARD_MOVE", 3));
            }
            else
            {
                // Else directly trigger the dialog.
                final AppViewHandler viewHandler = AppViewHandler.getInstance();
                final BaseViewModel viewOnTop = viewHandler.getViewModelOnTop();
                viewOnTop.addViewAction(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        // Shows the YM stop prompt from outside the Yard Move feature.
                        view.showYardMoveStopPromptByGeoFenceExit();
                    }
                });
            }
        }
    }

    /**
     * Actions added after onCleared are dropped. The queue is only touched on the thread that
     * built this view model; calls from other threads are posted to the main handler first.
     */
    public void addViewAction(final IViewAction<V> viewAction)
    {
        if (mViewModelActive)
        {
            if (mMainThread == Thread.currentThread())
            {
                mViewQueue.add(viewAction);
                // The same queue instance is set each time; setValue still notifies observers,
                // which drain it.
                mViewActions.setValue(mViewQueue);
            }
            else
            {
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mViewQueue.add(viewAction);
                        mViewActions.setValue(mViewQueue);
                    }
                });
            }
        }
    }

    /**
     * The queue exposed here is the live queue and is emptied by the observer as actions run.
     */
    public LiveData<Queue<IViewAction<V>>> getViewActions()
    {
        return mViewActions;
    }

    /**
     * Each change drains every pending action in order, so actions added while no observer is
     * active run together once the lifecycle owner is active again.
     */
    public void setupViewActionObserver(LifecycleOwner lifecycleOwner, final V view)
    {
        getViewActions().observe(lifecycleOwner, new Observer<Queue<IViewAction<V>>>()
        {
            @Override
            public void onChanged(Queue<IViewAction<V>> queue)
            {
                if (queue != null)
                {
                    IViewAction<V> action = queue.poll();
                    while (action != null)
                    {
                        action.execute(view);
                        action = queue.poll();
                    }
                }
            }
        });
    }

    @Override
    public void onCleared()
    {
        Logger.get().z(LOG_TAG, "onCleared() UUID=" + mViewId);
        // Cleared first so that addViewAction calls made during teardown are ignored.
        mViewModelActive = false;

        AppViewHandler.getInstance().unregisterHandler(this);
        // Unsubscribing is posted, like subscribing, so it runs after the subscribe post that was
        // queued in the constructor.
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mPubSub.unsubscribe(mGeoFenceDetectionCompletedEvent);
                mPubSub.unsubscribe(mMotionStateChangedEvent);
            }
        });
        super.onCleared();
    }

    /**
     * Only the first call sets the class and registers with AppViewHandler; later calls are
     * ignored, so registration happens once.
     */
    public void setViewClass(Class<? extends BaseActivity> viewClass)
    {
        if (mViewClass == null)
        {
            mViewClass = viewClass;

            AppViewHandler.getInstance().register(this);
        }
    }

    public Class getViewClass()
    {
        return mViewClass;
    }

    public UUID getViewId() { return mViewId; }

    public void setViewId(UUID viewId) {
        mViewId = viewId;
        Logger.get().z(LOG_TAG, "setViewId(): UUID=" + mViewId);
    }

    /**
     * Default answers for the prompt checks; subclasses return true to allow the prompt.
     */
    public boolean canShowCanadaDvirInspectionPrompt()
    { return false; }

    public boolean canShowEditedPrompt(boolean isPrimaryDriver)
    { return false; }

    public boolean canShowUvaReview()
    { return false; }
}
