package com.pelrarel.ignition.application.login.sync;

import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.session.Driver;

/**
 * Synchronizes driver-related data with the host during login.
 */
public interface ISynchronizeDriver {

    /**
     * Performs synchronization of any driver related information.
     *
     * @param driver information to be used during synchronization. This may be synchronized.
     * @return result of the synchronization request.
     */
    ISynchronizeAppContract.SyncRequestResult synchronize(final Driver driver);

    /**
     * Synchronizes only the carrier data for the given driver ID.
     */
    void synchronizeCarriers(String driverId);

    /**
     * Like synchronize, but retries failed attempts within a fixed overall time budget.
     */
    ISynchronizeAppContract.SyncRequestResult synchronizeWithRetries(final Driver driver);
}
