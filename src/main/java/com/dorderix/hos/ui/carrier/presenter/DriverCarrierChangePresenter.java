/*
 * Keeps the carrier list and the driver's current carrier id as LiveData for the change-carrier
 * screen. All database and driver log work runs on the presenter's own background handler thread,
 * and results are published with postValue. The current carrier is the identity on the driver
 * log's last carrier change entry; loading puts that carrier first and keeps the rest in database
 * order. Bus events for the same driver id refresh the current id or reload the list, while
 * changeCarrier writes a new log entry and announces it. The constructor starts the thread and
 * subscriptions, and onDestroyed tears them down.
 */
package com.dorderix.hos.ui.carrier.presenter;

import androidx.lifecycle.MutableLiveData;

import com.dorderix.busevents.contract.application.ActiveCarriersChanged;
import com.dorderix.busevents.contract.application.AssignedCarrierChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.ui.carrier.IDriverCarrierChangeContract;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.entity.Carrier;
import com.pelrarel.ignition.application.hos.entity.CarrierUIItem;
import com.pelrarel.ignition.application.hos.util.CarrierDatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DriverCarrierChangePresenter extends BasePresenter<IDriverCarrierChangeContract.View> implements IDriverCarrierChangeContract.Presenter {
    private static final String LOG_TAG = "DriverCarrierChangePresenter";
    private final MutableLiveData<List<CarrierUIItem>> mCarriersList = new MutableLiveData<>();
    private final IDriverLog mDriverLog;
    private String mDriverId;
    private final IDriverLogUtils mDriverLogUtils;
    private CarrierDatabaseHelper mCarrierDatabaseHelper;
    private final IPubSub mPubSub;
    private BackgroundHandler mBackgroundHandler;


    /**
     * Not final because setMutableCurrentCarrierId can swap it; observers attached to the old
     * instance stop receiving updates after a swap.
     */
    private MutableLiveData<String> mCurrentCarrierId = new MutableLiveData<>();


    /**
     * Subscribed in background mode; events for other drivers are ignored, and a matching event
     * posts the new id without rereading the driver log.
     */
    private final IEvent<AssignedCarrierChanged> mAssignedCarrierChanged = eventArg -> {
        if (mDriverId != null && mDriverId.equals(eventArg.getDriverId())) {
            mCurrentCarrierId.postValue(eventArg.getNewCarrierId());
        }
    };

    /**
     * A change to this driver's active carriers reruns loadCarriers, which rereads both the list
     * and the current id.
     */
    private final IEvent<ActiveCarriersChanged> mActiveCarriersChanged = eventArg -> {
        if (mDriverId != null && mDriverId.equals(eventArg.getDriverId())) {
            loadCarriers();
        }
    };

    public DriverCarrierChangePresenter(IDriverLog driverLog) {
        // Fails fast because the driver id is needed to filter every bus event.
        if (driverLog == null || driverLog.getDriverId() == null) {
            throw new IllegalArgumentException("DriverLog or DriverId cannot be null");
        }

        mDriverLog = driverLog;
        mDriverId = driverLog.getDriverId();

        IPortableIoC ioc = Container.getInstance();
        mDriverLogUtils = ioc.resolve(IDriverLogUtils.class);
        mCarrierDatabaseHelper = CarrierDatabaseHelper.getInstance();
        mPubSub = ioc.resolve(IPubSub.class);

        // Initialize background thread
        mBackgroundHandler = new BackgroundHandler(this.getClass().getSimpleName());
        // Must be started before loadCarriers below, which posts its work to this handler.
        mBackgroundHandler.start();

        // A failed subscription is only logged, so the presenter still loads once but will not
        // follow later changes.
        try {
            mPubSub.subscribe(mAssignedCarrierChanged, Mode.Background);
            mPubSub.subscribe(mActiveCarriersChanged, Mode.Background);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "Error subscribing to events", e);
        }

        loadCarriers();
    }

    @Override
    public void onDestroyed() {
        try {
            mPubSub.unsubscribe(mActiveCarriersChanged);
            mPubSub.unsubscribe(mAssignedCarrierChanged);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "Error unsubscribing from events", e);
        }

        // loadCarriers, changeCarrier and getCurrentCarrierId all post to this handler, so they
        // are only usable before this point.
        if (mBackgroundHandler != null) {
            mBackgroundHandler.stop();
            mBackgroundHandler = null;
        }
    }

    protected void loadCarriers() {
        // The database helper and driver log are read when the task runs, not when it is queued.
        mBackgroundHandler.post(() -> {
            try {
                List<Carrier> carriersFromDB = mCarrierDatabaseHelper.getAvailableCarriers();
                List<CarrierUIItem> availableCarriers = new ArrayList<>();
                CarrierUIItem currentCarrier = null;

                String currentCarrierId = getCurrentCarrierIdFromDriverLog();
                // The current id is posted before the list, so observers learn it even when no
                // database carrier matches it.
                mCurrentCarrierId.postValue(currentCarrierId);

                for (Carrier carrier : carriersFromDB) {
                    CarrierUIItem item = new CarrierUIItem(carrier.getCarrierIdentity(), carrier.getCarrierName());

                    if (carrier.getCarrierIdentity().equals(currentCarrierId)) {
                        currentCarrier = item;
                    } else {
                        availableCarriers.add(item);
                    }
                }

                // Example: database order X, Y, Z with Y current gives Y, X, Z; with no match, the
                // database order is kept.
                if (currentCarrier != null) {
                    availableCarriers.add(0, currentCarrier);
                }

                mCarriersList.postValue(availableCarriers);
            } catch (Exception e) {
                Logger.get().e(LOG_TAG, "Error loading carriers", e);
            }
        });
    }

    @Override
    public void changeCarrier(UUID carrierId) {
        mBackgroundHandler.post(() -> {
            try {
                // The entry is written before the id is posted and the event is published, so if
                // writing throws, neither the LiveData nor other subscribers see the change.
                mDriverLogUtils.createDriverCarrierChangeDriverLogEntry(mDriverLog, DTDateTime.now(), carrierId, true);
                mCurrentCarrierId.postValue(carrierId.toString());
                mPubSub.post(new AssignedCarrierChanged(mDriverLog.getDriverId(), carrierId.toString(), DTDateTime.now(), false));
            } catch (Exception e) {
                Logger.get().e(LOG_TAG, "Error changing carrier", e);
            }
        });
    }

    /**
     * Queues a load only while no value has been delivered yet; once a list has arrived, callers
     * get the cached LiveData and rely on events to refresh it.
     */
    @Override
    public MutableLiveData<List<CarrierUIItem>> getCarriersList() {
        // ensure data loads
        if (mCarriersList.getValue() == null) {
            loadCarriers();
        }
        return mCarriersList;
    }

    @Override
    public MutableLiveData<String> getCurrentCarrierId() {
        // An empty or missing id triggers a background lookup, and only a non-empty result is
        // posted, so a driver with no carrier change entry leaves the value unset.
        if (mCurrentCarrierId.getValue() == null || StringUtils.isEmpty(mCurrentCarrierId.getValue())) {
            mBackgroundHandler.post(() -> {
                String currentCarrierId = getCurrentCarrierIdFromDriverLog();
                if (!StringUtils.isEmpty(currentCarrierId)) {
                    mCurrentCarrierId.postValue(currentCarrierId);
                }
            });
        }
        return mCurrentCarrierId;
    }

    private String getCurrentCarrierIdFromDriverLog() {
        // 108: record code of the carrier change entry
        IDriverLogEntry driverLogEntry = mDriverLog.getLastDriverLogEntry(108);
        String currentCarrierId = null;

        // Any other entry type, or no entry at all, yields null.
        if (driverLogEntry instanceof IDriverCarrierChangeEntry) {
            UUID carrierIdentity = ((IDriverCarrierChangeEntry) driverLogEntry).getCarrierIdentity();
            if (carrierIdentity != null) {
                currentCarrierId = carrierIdentity.toString();
            }
        }
        return currentCarrierId;
    }

    /**
     * Replaces the LiveData used by all later posts and by getCurrentCarrierId.
     */
    public void setMutableCurrentCarrierId(MutableLiveData<String> currentCarrier) {
        mCurrentCarrierId = currentCarrier;
    }

    /**
     * Also affects queued loads that have not yet run, since the helper is read inside the
     * background task.
     */
    public void setCarrierDatabaseHelper(CarrierDatabaseHelper carrierDatabaseHelper) {
        mCarrierDatabaseHelper = carrierDatabaseHelper;
    }
}
