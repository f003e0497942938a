package com.pelrarel.ignition.common.messaging;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.DriverSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one AutoFieldData per driver id and creates entries on first access, so every setter below
 * also registers the driver it names.
 */
public class AutoFieldDataManager {

    private static AutoFieldDataManager mInstance = null;
    private Map<String, AutoFieldData> mAutoFieldDataMap;                   // Key is driver id.


    private AutoFieldDataManager() {
        mAutoFieldDataMap = new HashMap<String, AutoFieldData>();
    }

    public static AutoFieldDataManager getInstance()
    {
        // Lazy creation without synchronization, so two threads calling this first at the same
        // time could each build their own instance.
        if ( mInstance == null ) {
            mInstance = new AutoFieldDataManager();
        }

        return mInstance;
    }

    public void setLastAvlData(AvlData lastAvlData) {
        LoginApplication instance = LoginApplication.getInstance();
        // The same AVL sample goes to both the driver and the co-driver; an empty co-driver id
        // yields null from getAutoFieldData and is skipped.
        AutoFieldData autoFieldData = getAutoFieldData(instance.getDriverId());
        if (autoFieldData != null) {
            autoFieldData.setLastAvlData(lastAvlData);
        }

        autoFieldData = getAutoFieldData(instance.getCoDriverId());
        if (autoFieldData != null) {
            autoFieldData.setLastAvlData(lastAvlData);
        }
    }

    public void setLastHOSRule(int rule, String driverId){
       // Checked here as well as in getAutoFieldData, so an empty id never reaches the
       // LoginApplication session lookup.
       if(!StringUtils.isEmpty(driverId)) {
            AutoFieldData autoFieldData = getAutoFieldData(driverId);
            if (autoFieldData != null) {
                autoFieldData.setLastHosRule(rule, LoginApplication.getInstance().getDriverSessionById(driverId));
            }
        }
    }

    public void setCrrDutyStatus(int state, String driverId)
    {
        AutoFieldData autoFieldData = getAutoFieldData(driverId);
        if ( autoFieldData != null ) {
            autoFieldData.setCurrentDutyStatus(state);
        }
    }

    public void setDriverSessionData(DriverSession driverSession)
    {
        if ( driverSession != null ) {
            AutoFieldData autoFieldData = getAutoFieldData(driverSession.getDriverId());
            if ( autoFieldData != null ) {
                autoFieldData.setDriverSessionData(driverSession);
            }
        }
    }

    /*
     * Set the value for the given auto-field to the given value.
     */
    public void setAutoFieldValue(String autoFieldName, String value) {
        LoginApplication instance = LoginApplication.getInstance();
        AutoFieldData driverData = getAutoFieldData(instance.getDriverId());
        if (driverData != null) {
            driverData.setAutoFieldValue(autoFieldName, value);
        }

        AutoFieldData coDriverData = getAutoFieldData(instance.getCoDriverId());
        if (coDriverData != null) {
            coDriverData.setAutoFieldValue(autoFieldName, value);
        }
    }

    /**
     * Copies only when both ids are non-empty; because getAutoFieldData creates missing entries,
     * an unknown source id is copied as a fresh, empty record.
     */
    public void copy(String sourceId, String targetId) {
        AutoFieldData sourceData = getAutoFieldData(sourceId);
        AutoFieldData targetData = getAutoFieldData(targetId);
        if ((sourceData != null) && (targetData != null)) {
            targetData.copy(sourceData);
        }
    }

    /*
     * Set the value for the given auto-field to the given value.
     */
    public void setAutoFieldValue(String autoFieldName, String value, String driverId) {
        AutoFieldData autoFieldData = getAutoFieldData(driverId);
        if (autoFieldData != null) {
            autoFieldData.setAutoFieldValue(autoFieldName, value);
        }
    }

    /**
     * Get the value for the given auto-field.
     *
     * Note that auto-fields are divided by driver.
     *
     * @param autoFieldName - Get the value of this auto-field.
     * @param driverId - Get the value for the AutoFieldData associated with this driver.
     * @return If the given auto-field exists, return its value.  Else, return null.
     */
    public String getAutoFieldValue(String autoFieldName, String driverId) {
        String value = null;

        AutoFieldData autoFieldData = getAutoFieldData(driverId);
        if (autoFieldData != null) {
            value = autoFieldData.getAutoFieldValue(autoFieldName);
        }

        return value;
    }

    /**
     * Clears and removes the AutoFieldData associated with the given driver.
     */
    public boolean clear( String driverId) {
        // An empty id or an unknown driver counts as success; false is returned only if the entry
        // disappears between the get and the remove.
        if(StringUtils.isEmpty(driverId)){
            return true;
        }
        boolean rv = true;
        AutoFieldData autoFieldData = mAutoFieldDataMap.get(driverId);
        if(autoFieldData == null){
            return rv;
        }
        // Clears the record before removing it, so any other holder of this reference also sees it
        // emptied.
        autoFieldData.clear();
        autoFieldData = mAutoFieldDataMap.remove(driverId);
        if(autoFieldData == null){
            rv = false;
        }
        return rv;
    }

    /**
     * Get the AutoFieldData object associated with the given driver.
     * @param driverId - Return the AutoFieldData object associated with this driver.
     * @return The AutoFieldData for the given driver, created if it does not exist yet.
     *         Returns null if the driver id is empty.
     */
    private AutoFieldData getAutoFieldData(String driverId) {
        AutoFieldData autoFieldData = null;
        if(StringUtils.isEmpty(driverId)){
            return autoFieldData;
        }
        // The assignment inside the condition both looks up the entry and keeps it, so a new one
        // is built only when the lookup returns null.
        if ((autoFieldData = mAutoFieldDataMap.get(driverId)) == null) {
            autoFieldData = new AutoFieldData(driverId);
            addAutoFieldData(driverId, autoFieldData);
        }

        return autoFieldData;
    }

    private void addAutoFieldData(String driverId, AutoFieldData autoFieldData) {
        mAutoFieldDataMap.put(driverId, autoFieldData);
    }
}
