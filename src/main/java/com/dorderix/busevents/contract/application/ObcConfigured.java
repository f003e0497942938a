/*
 * Bus event reporting when a configuration attempt finished and whether it succeeded; both values
 * are fixed by the constructor and read through two getters.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.utility.datetime.DTDateTime;

public class ObcConfigured {
    private DTDateTime mConfiguredTime;
    private boolean mSuccess;

    public ObcConfigured(DTDateTime configuredTime, boolean success){
        mConfiguredTime = configuredTime;
        mSuccess = success;
    }

    public DTDateTime getConfiguredTime(){
        return mConfiguredTime;
    }

    public boolean wasSuccessful() {
        return mSuccess;
    }
}
