/*
 * Keeps one driver's co-driver periods as an ordered list of CoDriverModel entries and persists
 * them in the record store under the key prefix plus the driver ID. The stored form is toString(),
 * which joins each model's own string with '/' into a single record, and fromString() parses that
 * back; the loading constructor reaches it through initFromDb and getDataFromDb.
 * getLastCoDriverModel and removeOpenCoDriverModel treat the last entry as the current one.
 * getCoDriverNames and getCoDriverIds filter the list by time around a timestamp and build ';
 * '-joined display text that is never parsed back.
 */
package com.pelrarel.ignition.session;

import com.dorderix.common.contract.session.IDriverCoDrivers;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.model.CoDriverModel;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * This class saves driver CoDriver objects as single a list of CoDrivers
 * (separated by a '/') in the record store identified by "Driver_CoDrivers_" + driverId.
*/
public class DriverCoDrivers implements IDriverCoDrivers
{
    private static final String    LOG_TAG                     = "DriverCoDrivers";
    /**
     * Prefix of the record-store key; the driver ID is appended to it, so each driver has a
     * separate record.
     */
    private static final String    RECORD_KEY_DRIVER_CO_DRIVERS= "Driver_CoDrivers_";
    /**
     * Joins entries in the stored form; because fromString splits on its first character, a '/'
     * inside a model's own string would split that entry in two.
     */
    private static final String    SEPARATOR                   = "/";
    /**
     * Used only in the display strings built from names and IDs.
     */
    private static final String    DISPLAY_SEPARATOR           = "; ";
    
    private String                                  mDriverId;
    /**
     * Serialization metadata: the list is serialized at index 0 with CoDriverModel as the element
     * type.
     */
    @IgnitionSerializeIndexAnnotation(actualType = CoDriverModel.class, index = 0, type = IgnitionSerializeType.Class)
    private List<CoDriverModel>                     mCoDriverModels;

    /**
     * Empty list of the driver code drivers, optionally loaded from the rec store
     * @param driverId driver ID
     * @param loadCodriversFromDb true to load the co-drivers from the rec store
     */
    public DriverCoDrivers(String driverId, boolean loadCodriversFromDb)
    {
        mDriverId = driverId;
        mCoDriverModels = new ArrayList<CoDriverModel>();

        // Loading replaces the empty list only when stored text is found and non-empty; with an
        // empty driver ID nothing is read.
        if (loadCodriversFromDb)
        {
            initFromDb();
        }
    }
    
    /**
     * List of the driver code drivers
     * @param driverId driver ID
     * @param models the co-driver models
     */
    public DriverCoDrivers(String driverId, List<CoDriverModel> models)
    {
        mDriverId = driverId;
        // The field holds the caller's list itself, not a copy, so later adds and removes through
        // this object change that list too.
        mCoDriverModels = models;
    }
    
    /*
     * Retrieves the last coDriver in the list, for appending times.
     */
    public CoDriverModel getLastCoDriverModel() 
    {
        CoDriverModel coDriverModel = null;
        
        // Returns null for an empty list, so callers must check before use.
        if (!mCoDriverModels.isEmpty())
        {
            coDriverModel = mCoDriverModels.get(mCoDriverModels.size() - 1);
        }
        
        return coDriverModel;
    }

    public List<CoDriverModel> getCoDriverModels()
    {
        return mCoDriverModels;
    }

    /**
     * Reads the codrivers from rec store
     */
    private String getDataFromDb()
    {
        String data = null;
        
        // An empty driver ID would give a bare prefix key, so no read is made and null is
        // returned.
        if (!StringUtils.isEmpty(mDriverId))
        {
            RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());

            List<String> results = recStoreUtils.readTextStorage(RECORD_KEY_DRIVER_CO_DRIVERS + mDriverId);

            if (results != null && results.size() != 0)
            {
                // Only the first record is used; save and removeOpenCoDriverModel each write a
                // single record.
                data = results.get(0);
            }
        }
        return data;
    }
    
    /**
     * Initializes the coDrivers from the Database
     */
    private void initFromDb()
    {
        String data = getDataFromDb();
        
        if (!StringUtils.isEmpty(data))
        {
            fromString(data);
        }
    }

    /**
     * Creates a string from Co-Driver list
     * Note, the display string is not used to restore.
     */
    @Override
    public String toString()
    {
        StringBuilder strB = new StringBuilder();
        
        for (CoDriverModel coDriverModel : mCoDriverModels)
        {
            // Make sure there is something to append
            String currStr = coDriverModel.toString();
            // Entries whose own string is empty are dropped, so models "A", "" and "B" give "A/B"
            // with no doubled separator.
            if (!StringUtils.isEmpty(currStr))
            {
                // If StringBuilder not empty, then add a separator
                if (strB.length() != 0)
                {
                    strB.append(SEPARATOR);
                }

                strB.append(coDriverModel.toString());
            }
        }
        
        return strB.toString();
    }

    /**
     * Given a string, this method fills up the co-driver list.
     * String should be encoded with the toString() method.
     */
    public boolean fromString(String str)
    {
        // Empty input returns false and leaves the current list unchanged.
        boolean successful = !StringUtils.isEmpty(str);
        
        if (successful)
        {
            // Non-empty input replaces the list rather than appending to it.
            mCoDriverModels.clear();
            
            String[] coDriverStrArr = StringUtils.split(str, SEPARATOR.charAt(0));
            
            for(int i=0; i<coDriverStrArr.length; i++)
            {
                CoDriverModel newModel = new CoDriverModel();
                boolean result = newModel.fromString(coDriverStrArr[i]);
                
                // Entries the model cannot parse are skipped silently; the method still returns
                // true even if none of them parse.
                if (result)
                {
                    mCoDriverModels.add(newModel);
                }
            }
        }
        
        return successful;
    }

    /**
     * Adds a Co-Driver onto the co-driver list
     */
    public void addCoDrivers(CoDriverModel coDriverModel)
    {
        if (coDriverModel != null)
        {
            mCoDriverModels.add(coDriverModel);
        }
    }
    
    public boolean removeOpenCoDriverModel(String coDriverId)
    {
        boolean saved = false;
        
        CoDriverModel lastCoDriverModel = getLastCoDriverModel();
        
        // Only an open period for the same co-driver at the end of the list is removed: it needs a
        // begin time and no end time. In any other case the method returns false without touching
        // the list or storage.
        if (lastCoDriverModel != null && 
                !StringUtils.isEmpty(coDriverId) && coDriverId.equals(lastCoDriverModel.getCoDriverId()) &&
                lastCoDriverModel.getBeginTime() != null && lastCoDriverModel.getEndTime() == null)
        {
            // The entry is removed before the write, so if writing throws, memory no longer has
            // the entry while storage still does. If the list becomes empty, an empty string is
            // written as the record.
            mCoDriverModels.remove(mCoDriverModels.size() - 1);
            try
            {
                ArrayList<String> records = new ArrayList<String>();
                records.add(this.toString());

                RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());

                // Unlike save, the result here is the boolean that writeTextStorage returns.
                saved = recStoreUtils.writeTextStorage(RECORD_KEY_DRIVER_CO_DRIVERS + mDriverId, records);
            } 
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "removeOpenCoDriverModel(): EXCEPTION", e);
                saved = false;
            }
        }
        
        return saved;
    }

    /**
     * Builds a '; '-joined list of co-driver names whose periods touch the window from timeStamp
     * to testTime. A closed period counts if it ends within that window or spans testTime, and an
     * open period counts if it began by testTime. Periods without a begin time are never listed.
     */
    public String getCoDriverNames(DTDateTime timeStamp, boolean includeName)
    {
        StringBuilder strB = new StringBuilder();
        
        for (CoDriverModel coDriverModel : mCoDriverModels)
        {
            String coDriverName = coDriverModel.getCoDriverName(includeName);
            DTDateTime beginTime = coDriverModel.getBeginTime();
            DTDateTime endTime = coDriverModel.getEndTime();
            
            // The duplicate check is a substring search of the text built so far, so a name
            // contained in an earlier appended name is also skipped.
            if (strB.indexOf(coDriverName) >= 0)
            {
                //if already contains this coDriver name, just continue;
                continue;
            }

            // testTime is timeStamp's getNextDay() computed in local time and converted back, so
            // the day boundary follows local time rather than UTC.
            DTDateTime testTime = DTUtils.fromLocal(DTUtils.toLocal(timeStamp).getNextDay());
            
            if (beginTime != null &&  endTime != null && timeStamp.isLessEq(endTime) && endTime.isLessEq(testTime))
            {
                if (strB.length() != 0)
                {
                    strB.append(DISPLAY_SEPARATOR);
                }
                
                strB.append(coDriverName);
            }
            
            if (beginTime != null &&  endTime != null && testTime.isLessEq(endTime) && beginTime.isLessEq(testTime))
            {
                if (strB.length() != 0)
                {
                    strB.append(DISPLAY_SEPARATOR);
                }
                
                strB.append(coDriverName);
            }
            else if (beginTime != null && endTime == null && beginTime.isLessEq(testTime))
            {
                if (strB.length() != 0)
                {
                    strB.append(DISPLAY_SEPARATOR);
                }

                strB.append(coDriverName);
            }
        }
        
        return strB.toString();
    }

    /**
     * Applies the same time filter and output rules as getCoDriverNames, but to co-driver IDs
     * instead of names.
     */
    public String getCoDriverIds(DTDateTime timeStamp)
    {
        StringBuilder strB = new StringBuilder();

        for (CoDriverModel coDriverModel : mCoDriverModels)
        {
            String coDriverId = coDriverModel.getCoDriverId();
            DTDateTime beginTime = coDriverModel.getBeginTime();
            DTDateTime endTime = coDriverModel.getEndTime();

            // if already contains this coDriverId, just continue;
            if (strB.indexOf(coDriverId) >= 0)
            {
                continue;
            }

            DTDateTime testTime = DTUtils.fromLocal(DTUtils.toLocal(timeStamp).getNextDay());

            if (beginTime != null && endTime != null && timeStamp.isLessEq(endTime) && endTime.isLessEq(testTime))
            {
                if (strB.length() != 0)
                {
                    strB.append(DISPLAY_SEPARATOR);
                }

                strB.append(coDriverId);
            }

            if (beginTime != null && endTime != null && testTime.isLessEq(endTime) && beginTime.isLessEq(testTime))
            {
                if (strB.length() != 0)
                {
                    strB.append(DISPLAY_SEPARATOR);
                }

                strB.append(coDriverId);
            }
            else if (beginTime != null && endTime == null && beginTime.isLessEq(testTime))
            {
                if (strB.length() != 0)
                {
                    strB.append(DISPLAY_SEPARATOR);
                }

                strB.append(coDriverId);
            }
        }

        return strB.toString();
    }

    /**
     * Saves the co-drivers to the database.
     *
     * @return true if the co-drivers were written, false if there is nothing to save or writing failed
     */
    public boolean save()
    {
        boolean successful = false;
        
        String coDriverStr = toString();
        // An empty list, or one whose entries all print empty, is not written, so any stored
        // record is left as it is and false is returned.
        if (!StringUtils.isEmpty(coDriverStr))
        {
            String recKey = RECORD_KEY_DRIVER_CO_DRIVERS + mDriverId;
            
            try
            {
                List<String> records = new ArrayList<String>();
                records.add(coDriverStr);
                
                RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());
                
                recStoreUtils.writeTextStorage(recKey, records);
                
                // Set to true once writeTextStorage returns without throwing; its own return value
                // is not checked.
                successful = true;
            } 
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "save(): EXCEPTION", e);
                successful = false;
            }
        }
        
        return successful;
    }
}
