/*
 * Contract for a dual-driver approval. It carries a transaction id and the second driver's id, and
 * keeps an approval status for each of two drivers.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IDualDriverApproval
{
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UNKNOWN, ACTIVE, CO_DRIVER_APPROVAL, INACTIVE_REQUESTED, INACTIVE_REJECTED})
    @interface Status{}

    /**
     * Status values run from 0 (unknown) to 4 (inactive rejected).
     */
    int UNKNOWN             =0;
    int ACTIVE              =1;
    int CO_DRIVER_APPROVAL  =2;
    int INACTIVE_REQUESTED  =3;
    int INACTIVE_REJECTED   =4;

    /**
     * Driver picks whose status getDdaDriverApproval and setDdaDriverApproval use: DRIVER_APPROVAL
     * is 1, and CO_DRIVER_APPROVAL reuses the Status constant whose value is 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DRIVER_APPROVAL, CO_DRIVER_APPROVAL})
    @interface Driver{}

    int DRIVER_APPROVAL=1;

    String getDdaTransactionId();
    void setDdaTransactionId(String transactionId);

    String getDdaDriver2Id();
    void setDdaDriver2Id(String driverId2);

    boolean isAwaitingApproval();

    int getDdaDriverApproval(@Driver int driver);
    void setDdaDriverApproval(@Status int driverApproval, @Driver int driver);

    boolean isPartOfThisDualDriverApproval(String transactionId);

}
