/*
 * Reads, stores locally and sends to the server one driver's "willpair" setting, reporting the
 * outcome back through WillPairUseCase. saveWillPairSettingDataBase is the entry point for a
 * change: it writes the flag into the cached driver session and, only if that succeeds, calls
 * callUpdateWillPairService. That method ends the sequence by calling updateSuccess or updateError
 * on the use case. The primary/co-driver choice is fixed when the repository is built, and the
 * current setting and driver log are both read for that driver.
 */
package com.pelrarel.ignition.application.hos.view.repository;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.pelrarel.ignition.application.hos.view.usecase.WillPairUseCase;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.UpdateDriverSettingsRequest;
import com.pelrarel.ignition.http.request.UpdateDriverSettingsRequestData;
import com.pelrarel.ignition.http.response.UpdateDriverSettingsResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WillPairRepository {

    private static final String LOG_TAG = "WillPairActivity";
    /**
     * Setting key sent to the server; its value is the text form of the boolean, "true" or
     * "false".
     */
    private static final String WILL_PAIR_CONFIGURATION = "willpair";
    private final WillPairUseCase mWillPairUseCase;

    /**
     * Read once in the constructor, so a later switch of the active driver is not seen by this
     * instance; build a new repository to follow it.
     */
    private final boolean mIsPrimaryDriver;

    public WillPairRepository(WillPairUseCase willPairUseCase) {
        this.mIsPrimaryDriver = LoginApplication.getInstance().isPrimaryDriverActive();
        this.mWillPairUseCase = willPairUseCase;

    }

    /**
     *
     * @return Get current willPair settings
     */
    public boolean getCurrentWillPairSetting() {
        Driver driver = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getDriver();
        if (driver != null) {
            return driver.getSBWillPair();
        }
        // No driver in the session is reported as the setting being off.
        return false;
    }

    public void callUpdateWillPairService(boolean isEnable, String driverId) {
        DeviceSession deviceSession = DeviceSession.getInstance();

        UpdateDriverSettingsRequestData requestData = new UpdateDriverSettingsRequestData();
        List<UpdateDriverSettingsRequestData.UpdateDriverSetting> driverSettingList = new ArrayList<>();
        // The request carries exactly one setting, so other driver settings are not part of this
        // update.
        driverSettingList.add(new UpdateDriverSettingsRequestData.UpdateDriverSetting(
                WILL_PAIR_CONFIGURATION, String.valueOf(isEnable)));
        requestData.setSettings(driverSettingList);

        // A random UUID is passed as the first argument, so each call builds a request with a new
        // value there even for the same setting.
        UpdateDriverSettingsRequest updateDriverSettingsRequest = new UpdateDriverSettingsRequest(
                UUID.randomUUID().toString(),
                deviceSession.getCompanyId(),
                deviceSession.getDeviceId(),
                driverId,
                VehicleApplication.getLinkedVehicleSid(),
                requestData);

        UpdateDriverSettingsResponse response = new UpdateDriverSettingsResponse();
        // Whether send blocks is not shown here, but the outcome is taken from its return value
        // and the filled-in response right after it returns.
        boolean success = updateDriverSettingsRequest.send(response);
        Logger.get().d(LOG_TAG, String.format(
                "Update Driver settings Request sent to host (http), ret=%1$b:\n%2$s",
                response.isSuccess(),
                updateDriverSettingsRequest));
        // Both the send result and the server's success flag must be true. For example, send
        // returning true with response.isSuccess() false still reports an error.
        if (success && response.isSuccess()) {
            mWillPairUseCase.updateSuccess();
        } else {
            mWillPairUseCase.updateError();
        }
    }

    public IDriverLog getDriverLog() {

        return
                Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
    }

    /**
     * Save willPair willPairSetting to database
     *
     * @param isEnable
     */

    public void saveWillPairSettingDataBase(boolean isEnable) {
        LoginApplication loginApplication = LoginApplication.getInstance();
        SessionCacheManager sessionCacheManager = SessionCacheManager.getInstance();
        Driver driver = loginApplication.getDriver(mIsPrimaryDriver);
        DriverSession driverSession = loginApplication.getDriverSession();

        // Without a driver in either lookup, nothing is written or sent and only the error
        // callback fires.
        if (driverSession.getDriver() != null && driver != null) {
            boolean result;
            // Locked on the session so the flag change and the cache write happen as one step for
            // other code that synchronizes on the same session.
            synchronized (driverSession) {
                driverSession.getDriver().setSBWillPair(isEnable);
                result = sessionCacheManager.updateDriverSession(driver);
            }
            // The server is only called after the local write succeeds. The flag set above stays
            // changed in memory even when the write or the later request fails.
            if (result) {
                this.callUpdateWillPairService(isEnable, driver.getId());
            } else {
                mWillPairUseCase.updateError();
            }
        } else {
            mWillPairUseCase.updateError();
        }
    }

}
