package com.dorderix.ipcevents.contract;

/**
 * Interface for Vehicle Association Event Data
 */
public interface IVehicleAssociationEventData {
    /**
     * public enum EventSourceType
     * Lists the possible values for how an association state change was initiated
     */
    enum EventSourceType
    {
        /**
         * Unknown is the first constant, so its ordinal is 0.
         */
        Unknown,
        DriverLogout,
        DriverSwitched,
        ManualVehicleAssociation,
        ManualVehicleDisassociation,
        PreTripInspection,
        PostTripInspection,
        /**
         * Existing values keep their position and ordinal as long as new source types are appended
         * after the last one.
         */
        SwitchVehicle,
        DriverLogin,
        CoDriverBecomesSoleDriver
    }
}
