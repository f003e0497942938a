package com.pelrarel.ignition.application.spatial.model;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * Poco geo fence event model. Persisted to a json file and maps
 * back to an object using gson.
 * 
 */
public class GeoFenceEvent {
    /**
     * Field names match the JSON keys gson writes, so renaming a field breaks reading state
     * already stored on the device.
     */
    private DTDateTime mTimestamp;
    private String mSiteId;
    
    public GeoFenceEvent(DTDateTime timestamp, String siteId) {
        mTimestamp = timestamp;
        mSiteId = siteId;
    }
    
    public DTDateTime getTimestamp() {
        return mTimestamp;
    }
    
    public String getSiteId() {
        return mSiteId;
    }
    
    public void setTimestamp(DTDateTime timestamp) {
        mTimestamp = timestamp;
    }
    
    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }
}
