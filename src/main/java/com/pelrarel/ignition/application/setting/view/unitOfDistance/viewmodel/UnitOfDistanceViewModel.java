/*
 * Backs the unit-of-distance settings screen by holding the driver's chosen unit, miles or
 * kilometers, in mDistanceUnits. start() queues a view action that loads the current unit from the
 * active driver session and shows it on the view. Radio-button callbacks then change only the
 * in-memory choice. setHosChangeDistanceUnits() saves that choice on a background thread: it
 * writes the session flag, updates the session cache and publishes a DriverUnitOfDistanceChanged
 * event. The background thread is started in the constructor and stopped in onCleared.
 */
package com.pelrarel.ignition.application.setting.view.unitOfDistance.viewmodel;

import android.app.Application;

import com.dorderix.busevents.contract.application.DriverUnitOfDistanceChanged;
import com.dorderix.container.Logger;
import com.dorderix.geo.contract.GeoConstants;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.unitOfDistance.IUnitOfDistanceContract;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

public class UnitOfDistanceViewModel extends BaseViewModel<IUnitOfDistanceContract.View> {
    private static final String LOG_TAG = UnitOfDistanceViewModel.class.getSimpleName();
    /**
     * Worker thread that belongs to this view model; the save work runs on it, and onCleared stops
     * it.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("UnitOfDistanceViewModel");
    private final DriverSession mDriverSession;
    private final String mDriverName;
    private final IPubSub mPubSub;

    /**
     * Null until start's action runs or a radio button is checked; written on the UI side and read
     * later by the background save.
     */
    private GeoConstants.DistanceUnits mDistanceUnits;

    public UnitOfDistanceViewModel( Application application) {
        super(application);
        mBackgroundHandler.start();
        // The active driver session is captured once, and the driver name is cached from it for
        // logging and getDriverName().
        mDriverSession = LoginApplication.getInstance().getActiveDriverSession();
        mDriverName = mDriverSession.getDriverName();
        mPubSub = mContainer.resolve(IPubSub.class);
    }

    public void start() {
        addViewAction(new IViewAction<IUnitOfDistanceContract.View>() {
            @Override
            public void execute(IUnitOfDistanceContract.View view) {
                // A true session flag maps to KILOMETERS and false maps to MILES.
                mDistanceUnits = mDriverSession.isDriversUnitOfDistanceKm() ? GeoConstants.DistanceUnits.KILOMETERS : GeoConstants.DistanceUnits.MILES;
                view.setUnitOfDistance(mDistanceUnits);
            }
        });
    }

    /**
     * Only checked events change the choice, so (radio_kilometers, true) sets KILOMETERS while
     * (radio_miles, false) or an unknown id leaves it unchanged.
     */
    public void unitOfDistance(int checkedId, boolean isChecked) {
        if (checkedId == R.id.radio_miles && isChecked) {
            mDistanceUnits = GeoConstants.DistanceUnits.MILES;
        } else if (checkedId == R.id.radio_kilometers && isChecked) {
            mDistanceUnits = GeoConstants.DistanceUnits.KILOMETERS;
        }
    }

    public void setHosChangeDistanceUnits(){
        // mDistanceUnits is read when the runnable runs, not when it is posted.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.get().v(LOG_TAG,
                        String.format("setHosChangeDistanceUnits(): driverName=%1$s, distance units=%2$s",
                                mDriverName,
                                mDistanceUnits));
                // Any value other than KILOMETERS, including null, is stored as false, which means
                // miles.
                boolean drivers_distance_unit_km = false;
                if (mDistanceUnits == GeoConstants.DistanceUnits.KILOMETERS) {
                    drivers_distance_unit_km = true;
                }
                mDriverSession.setDriversUnitOfDistanceKm(drivers_distance_unit_km);
                // The cached session is refreshed before the change event is published.
                SessionCacheManager.getInstance().updateDriverSession(mDriverSession);

                mPubSub.post( new DriverUnitOfDistanceChanged(drivers_distance_unit_km) );
            }
        });
    }

    public String getDriverName() {
        return mDriverName;
    }

    @Override
    public void onCleared() {
        // The handler is stopped before the base class clears its own state.
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
