package com.dorderix.busevents.contract.application;

/**
 * Event bus class for notifying listeners that a geofenced site has been entered or exited.
 */
public class GeoFenceLocationChanged {
	private final boolean mIsEntry;
    private final String mSiteId;

    /**
     * The site ID is passed through unchecked; a true flag means entry and false means exit.
     */
    public GeoFenceLocationChanged(boolean isEntry, String siteId) {
        mIsEntry = isEntry;
        mSiteId = siteId;
    }

	public boolean isEntry() {
		return mIsEntry;
	}

    public String getSiteId() {
        return mSiteId;
    }
}
