package com.pelrarel.ignition.http.collector;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.trip.entity.Site;

import java.util.List;

/**
 * Transfers the proximity site sync result to the data model.
 */
public class SyncProximitySitesResult {

    /**
     * Time of the last sync.
     */
    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class,
            index = 0, type = IgnitionSerializeType.DateTime)
    private DTDateTime lastSyncTime;

    /**
     * New sites to be added to local proximity sites.
     */
    @IgnitionSerializeIndexAnnotation(actualType = Site.class,
            index = 1, type = IgnitionSerializeType.Class)
    private List<Site> newProximitySites;

    /**
     * Updated sites that exist in local proximity sites.
     */
    @IgnitionSerializeIndexAnnotation(actualType = Site.class,
            index = 2, type = IgnitionSerializeType.Class)
    private List<Site> updatedProximitySites;

    /**
     * Sites that should be removed from local proximity sites.
     */
    @IgnitionSerializeIndexAnnotation(actualType = Site.class,
            index = 3, type = IgnitionSerializeType.Class)
    private List<Site> deletedProximitySites;

    /**
     * Gets the time of the last sync.
     *
     * @return Time of the last sync.
     */
    public DTDateTime getLastSyncTime() {
        // Set by deserialization at index 0 and then used as the reference time for the next
        // proximity sync.
        return lastSyncTime;
    }

    /**
     * Sets the time of the last sync.
     *
     * @param lastSyncTime Time of the last sync.
     */
    public void setLastSyncTime(final DTDateTime lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Gets the new proximity sites.
     *
     * @return New sites to sync.
     */
    public List<Site> getNewProximitySites() {
        // Each of the three lists may be null when the stream left that index empty, so callers
        // should check before iterating.
        return newProximitySites;
    }

    /**
     * Sets the new proximity sites.
     *
     * @param siteList New sites to sync.
     */
    public void setNewProximitySites(final List<Site> siteList) {
        // The list is stored by reference, not copied, so later changes by the caller show through
        // here.
        this.newProximitySites = siteList;
    }

    /**
     * Gets updated proximity sites that exist in the local proximity sites.
     *
     * @return Sites that need to be updated in local proximity sites list.
     */
    public List<Site> getUpdatedProximitySites() {
        return updatedProximitySites;
    }

    /**
     * Sets updated proximity sites that exist in the local proximity sites.
     *
     * @param siteList Sites that need to be updated in local proximity sites list.
     */
    public void setUpdatedProximitySites(final List<Site> siteList) {
        this.updatedProximitySites = siteList;
    }

    /**
     * Gets proximity sites that should be deleted.
     *
     * @return Sites that should be deleted.
     */
    public List<Site> getDeletedProximitySites() {
        // These entries name sites to remove, and the full Site shape is still serialized for each
        // one.
        return deletedProximitySites;
    }

    /**
     * Sets proximity sites that should be deleted.
     *
     * @param siteList Sites that should be deleted.
     */
    public void setDeletedProximitySites(final List<Site> siteList) {
        this.deletedProximitySites = siteList;
    }
}
