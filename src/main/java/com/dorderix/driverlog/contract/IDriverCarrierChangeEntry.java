package com.dorderix.driverlog.contract;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * This interface represents the driver carrier change entry
 */
public interface IDriverCarrierChangeEntry extends IDriverLogEntry
{
    /**
     * Carrier identity as a UUID; the setter rejects null by annotation only.
     */
    UUID getCarrierIdentity();
    void setCarrierIdentity(@NonNull UUID carrierIdentity);
}
