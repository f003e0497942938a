package com.dorderix.busevents.contract.application;

/**
 * Event bus class for notifying listeners that a connection between the device and an OBC is being attempted.
 */

public class ObcConnecting {

    /**
     * Basic Constructor for this class
     */
    public ObcConnecting(){
    }
}
