package com.pelrarel.ignition.application.hos;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the singleton class for ShippingList records, which it can be both Bill-of-Lading and Manifest records,
 * kept separately for the main driver and the co-driver.
 */
public class ShippingList implements Iterable<Shipping> {
    private static final String ELEMENT_SEPARATOR = ",";

    private static ShippingList mInstance;

    private List<Shipping> mList = new ArrayList<Shipping>();

    private List<Shipping> mListCoDriver = new ArrayList<Shipping>();

    private final IDriverLogManager mDriverLogManager;

    private final IDriverLogUtils mDriverLogUtils;

    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;

    private ShippingList() {
        IPortableIoC container = Container.getInstance();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);
        mDriverLogDatabaseManager = container.resolve(IDriverLogDatabaseManager.class);
    }

    /**
     * Get the singleton instance of the ShippingList class.
     *
     * @return The singleton instance of the ShippingList class.
     */
    public static ShippingList getInstance() {
        if (mInstance == null) {
            mInstance = new ShippingList();
        }

        return mInstance;
    }

    /**
     * Add the specified Shipping record to the existing Shipping list.
     *
     * @param shipping  The specified Shipping record.
     * @param isDriver  True, if the record is for main driver. False, if the record is for co-driver.
     */
    public void add(Shipping shipping, boolean isDriver) {
        if (shipping == null) {
            return;
        }

        if (isDriver) {
            mList.add(shipping);
            
            // Add the shipper info record immediately.
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            // The event id returned for the new shipper info log entry is stored so remove and
            // edit can later find that entry by raw id.
            shipping.setEventId(mDriverLogUtils.createShipperInfoDriverLogEntry(driverLog, shipping));
        } else if (LoginApplication.getInstance().isCoLogin()) {
            IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
            shipping.setEventId(mDriverLogUtils.createShipperInfoDriverLogEntry(driverLog, shipping));
            
            mListCoDriver.add(shipping);
        }
    }
    
    /**
     * Remove all entries from Shipping list.
     *
     */
    public void removeAll(){
    	// Only the main driver's list is emptied; the co-driver list and the driver log entries
    	// are left untouched and nothing is saved.
    	mList.removeAll(mList);
    }

    /**
     * Remove the specified Shipping record from the existing Shipping list.
     *
     * @param shipping  The specified Shipping record.
     * @param isDriver  True, if the record is for main driver. False, if the record is for co-driver.
     */
    public void remove(Shipping shipping, boolean isDriver) {
        int clientId = shipping.getClientId();
        Shipping originalShipping;

        if (isDriver) {
            originalShipping = this.removeShippingByClientId(clientId, true);

            if (originalShipping != null) {
                // Remove the shipper info record by raw event id immediately.
                IDriverLog driverLog = mDriverLogManager.getDriverLog();
                driverLog.removeDriverLogEntryByDbRawId(originalShipping.getEventId());
            }
        } else if (LoginApplication.getInstance().isCoLogin()) {
            originalShipping = this.removeShippingByClientId(clientId, false);

            if (originalShipping != null) {
                // Remove the shipper info record by raw event id immediately.
                IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
                driverLog.removeDriverLogEntryByDbRawId(originalShipping.getEventId());
            }
        }
    }

    /**
     * Edit the shipper info of the existing Shipping record.
     *
     * @param shipping      The specified Shipping record.
     * @param shipperInfo   The new shipper info
     * @param commodity     The new commodity
     * @param isDriver      True, if the record is for main driver. False, if the record is for co-driver.
     */
    public void edit(Shipping shipping, String shipperInfo, String commodity, boolean isDriver) {
        IDriverLog driverLog = isDriver ? mDriverLogManager.getDriverLog() : mDriverLogManager.getCoDriverLog();
        editShipping(shipping, shipperInfo, commodity, driverLog, isDriver);
    }

    /**
     * Determine whether the Shipping with shipperInfo exists in the existing Shipping list for today.
     *
     * @param shippingType  The Shipping type (Bill-of-Lading or Manifest).
     * @param shipperInfo   The shipper info.
     * @return True, if the specified Shipping exists. False, if not.
     */
    public boolean doesShippingInfoExistForToday(int shippingType, String shipperInfo, boolean isDriver) {
        for (Shipping shipping : getShippingList(isDriver)) {
            int type = shipping.getType();
            if (type == shippingType && shipperInfo.equalsIgnoreCase(shipping.getShipperInfo())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Integration with driver log manager. Used to make the co-driver shipping list consistent with driver.
     *
     */
    public void cloneDriverShippingForCoDriver(boolean isDriver) {
        // The co-driver list is rebuilt from scratch, so any co-driver-only records are dropped.
        this.clearForCodriver();

        for (Shipping shipping : mList) {
            IShipperInfoDriverLogEntry shipperInfoDriverLogEntry = null;
            // 42 is the shipper info driver log entry type
            Iterator<IDriverLogEntry> iterator = mDriverLogManager.getCoDriverLog().
                    getDriverLogEntriesBetweenTimesInclusive(42, shipping.getTime(), shipping.getTime()).
                    iterator();

            while (iterator.hasNext()) {
                shipperInfoDriverLogEntry = (IShipperInfoDriverLogEntry) iterator.next();
                if (shipperInfoDriverLogEntry.getShippingInfoOrManifest().equalsIgnoreCase(shipping.getShipperInfo())) {
                    String comDriverCommodity = shipperInfoDriverLogEntry.getCommodity();
                    String driverCommodity = shipping.getCommodity();
                    if (comDriverCommodity.equalsIgnoreCase(driverCommodity)) {
                        break;
                    }
                }

                // Cleared on every mismatch so a non-null value after the loop always means a
                // matching entry was found.
                shipperInfoDriverLogEntry = null;
            }

            // Reusing a matching co-driver log entry avoids writing a duplicate shipper info
            // entry; only unmatched records create a new one via add.
            if (shipperInfoDriverLogEntry != null) {
                Shipping newShipping = shipping.clone();
                newShipping.setEventId(shipperInfoDriverLogEntry.getDbRawId());
                mListCoDriver.add(newShipping);
            } else {
                this.add(shipping.clone(), false);
            }
        }
    }

    private void editShipping(Shipping shipping, String shipperInfo, String commodity, IDriverLog driverLog, boolean isDriver) {
        // A record not found in the list is edited as a time-stamped copy of the given shipping,
        // and that copy is never added to either list.
        Shipping oldShipping = getShippingByClientId(shipping.getClientId(), isDriver);
        if (oldShipping == null) {
            oldShipping = shipping.clone();
            oldShipping.setTime(DTDateTime.now());
        }

        oldShipping.setShipperInfo(shipperInfo);
        oldShipping.setCommodity(commodity);

        // find the log entry from database according the event id. Update the quick add log entry
        IDriverLogEntry entry =
                mDriverLogDatabaseManager.getDriverLogEntryById(oldShipping.getEventId());
        if (entry instanceof IShipperInfoDriverLogEntry) {

            IShipperInfoDriverLogEntry shipperInfoLogEntry = (IShipperInfoDriverLogEntry) entry;
            shipperInfoLogEntry.setShippingInfoOrManifest(shipperInfo);
            shipperInfoLogEntry.setCommodity(commodity);

            driverLog.updateDriverLogEntryGeoTag(entry, false);

            // Restricting the update to the raw event column keeps the rest of the stored entry
            // unchanged.
            String[] updateRestrictions = {"raw_event"};
            mDriverLogDatabaseManager.updateDriverLogEntry(entry, entry.getDbRawId(), updateRestrictions);
        } else if (entry == null) {
            oldShipping.setEventId(mDriverLogUtils.createShipperInfoDriverLogEntry(driverLog, oldShipping));
        }
    }

    private Shipping removeShippingByClientId(int clientId, boolean isDriver) {
        List<Shipping> shippingList = isDriver ? mList : mListCoDriver;
        for (Shipping shipping : shippingList) {
            if (shipping.getClientId() == clientId) {
                // Removing inside the for-each is only sound because the method returns at once,
                // before the iterator advances again.
                shippingList.remove(shipping);
                return shipping;
            }
        }

        return null;
    }

    public Shipping getShippingByClientId(int clientId, boolean isDriver) {
        List<Shipping> shippingList = isDriver ? mList : mListCoDriver;
        for (Shipping shipping : shippingList) {
            if (shipping.getClientId() == clientId) {
                return shipping;
            }
        }

        return null;
    }

    /**
     * Clear Shipping list.
     *
     */
    public void clear() {
        mList.clear();
        mListCoDriver.clear();

        // Dropping the singleton makes the next getInstance build a fresh object; save still runs
        // on this instance and writes empty lists for the logged-in drivers.
        mInstance = null;

        save();
    }

    /**
     * Clear Co-Shipping list.
     */
    public void clearForCodriver(){
        mListCoDriver.clear();

        save();
    }

    /**
     * checkpoint all the shipping info records to the shared preferences for the driver and co-driver.
     *
     */
    public void save() {
        // Save the data related to the main driver
        saveShippingListForDriverId(LoginApplication.getInstance().getDriverId(), true);

        // Save the data related to the coDriver
        if (LoginApplication.getInstance().isCoLogin()) {
            saveShippingListForDriverId(LoginApplication.getInstance().getCoDriverId(), false);
        }
    }

    // Serialize shipping to byte array
    private void saveShippingListForDriverId(String driverId, boolean isDriver) {
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);

        List<Shipping> shippingList = isDriver ? mList : mListCoDriver;
        // The count is written first so restoreForDriver knows how many record/event-id pairs to
        // read back.
        transactionStream.appendInt(shippingList.size());
        for (Shipping shipping : shippingList ) {
            transactionStream.appendClass(shipping);
            transactionStream.appendLong(shipping.getEventId());
        }

        SharedPreferences prefs = IgnitionApp.getContext().getSharedPreferences("com.pelrarel.ignition.hos.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String shippingData = Base64.encodeToString(transactionStream.toByteArray(), Base64.DEFAULT);

        // The preference key is the driver id appended to a fixed prefix, so each driver's list is
        // stored separately and survives a driver swap.
        editor.putString("shipping_list"+driverId, shippingData);

        editor.apply();
    }

    /**
     * Restore the persistent shipping info for the main driver and co-driver.
     * And update the clientId for both of them.
     * Note that we use shipping-related data to update the common clientId, which is
     * shared by Shipping, Inspection and Dvir, in the Shipping restore phase.
     */
    public void restore() {
        // Restore for main driver
        String driverId = LoginApplication.getInstance().getDriverId();
        // The co-driver's maximum is folded in so the next client id is above every restored
        // record of both drivers; with driver ids up to 7 and co-driver ids up to 12, the counter
        // resumes at 13.
        int maxClientId = restoreForDriver(driverId, true);

        if (LoginApplication.getInstance().isCoLogin()) {
            driverId = LoginApplication.getInstance().getCoDriverId();
            int codriverMaxClientId = restoreForDriver(driverId, false);
            maxClientId = Math.max(maxClientId, codriverMaxClientId);
        }

        // The shared client id counter is set here, so restore must run before any new Shipping is
        // created or ids can collide with restored records.
        Shipping.updateClientId(maxClientId + 1);
    }

    // Deserialized shipping from byte array
    private int restoreForDriver(String driverId, boolean isDriver) {
        Context context = IgnitionApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences("com.pelrarel.ignition.hos.preferences", Context.MODE_PRIVATE);
        String shippingString = prefs.getString("shipping_list"+driverId, "");

        // No saved entry for this driver yields 0, which leaves the counter at 1 when no driver
        // has data.
        if (TextUtils.isEmpty(shippingString)) {
            return 0;
        }

        byte[] bytes = Base64.decode(shippingString, Base64.DEFAULT);
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        transactionStream.appendBytes(bytes);

        int maxClientId = 0;
        // The stream layout must mirror saveShippingListForDriverId: a count, then for each record
        // the class data followed by its event id as a long.
        int size = transactionStream.readInt();
        List<Shipping> shippingList = isDriver ? mList : mListCoDriver;
        for (int i = 0; i < size; i++) {
            Shipping shipping = transactionStream.readClass(Shipping.class);
            shipping.setEventId(transactionStream.readLong());
            // Restored records are appended, not replacing the current list, so calling restore
            // twice without a clear duplicates every record.
            shippingList.add(shipping);

            int id = shipping.getClientId();
            if (id > maxClientId) {
                maxClientId = id;
            }
        }

        return maxClientId;
    }

    /**
     * Iterator Interface of the ShippingList class. This override method enables the ShippingList class to be iterable.
     */
    @Override
    public Iterator<Shipping> iterator() {
        return mList.iterator();
    }

    /**
     * Get the Shipping list for the main driver or co-driver.
     *
     * @param isDriver True, if it's for the main driver. False, if it's for co-driver.
     * @return The Shipping list
     */
    public List<Shipping> getShippingList(boolean isDriver) {
        return isDriver ? mList : mListCoDriver;
    }

    /**
     * Check whether or not there are any shipping info records
     */
    public boolean hasShippingInfoRecords() {
        if (mList.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Switch the main driver and co-driver shipping info records
     */
    public void switchShippingsWhenChangeDriver() {
        // Swapping the references moves each list to the other role without copying; saved
        // preference data is not touched until save is called.
        List<Shipping> temp = mList;
        mList = mListCoDriver;
        mListCoDriver = temp;
    }

    /**
     * Returns shipping info string composed of the latest all of the Bill of Lading/Manifest records.
     */
    public String getLatestShippingInfo(boolean isDriver) {
        List<Shipping> shippingList = (isDriver) ? mList : mListCoDriver;
        if (shippingList.isEmpty()) {
            return "";
        }

        Shipping currentShipping = null;
        String shipperInfo = "";
        for (Shipping shipping : shippingList) {

            // Skip deleted shipping log.
            if (Shipping.OPT.valueOf(shipping.getOpt()).equals(Shipping.OPT.DEL)) {
                continue;
            }

            // A record is appended only when its time is not earlier than the last one appended,
            // so out-of-order older records are skipped; times t1, t3, t2 produce only t1 and t3.
            if (null == currentShipping || currentShipping.getTime().isLessEq(shipping.getTime())) {
                if (shipperInfo.equals("")) {
                    shipperInfo = shipping.toString();
                } else {
                    shipperInfo += ELEMENT_SEPARATOR + shipping.toString();
                }

                currentShipping = shipping;
            }
        }

        return shipperInfo;
    }

    /**
     * Remove a shipping info record
     * @param isDriver True if this is the driver's bill-of-lading/manifest, false otherwise
     * @param shippingType Whether this is a bill-of-lading or a manifest
     * @param shipperInfo The bill-of-lading/manifest number
     * @param commodity The commodity description from the Shipping object to be removed
     * @return True if the bill-of-lading/manifest record was removed, false otherwise
     */
    public boolean remove(boolean isDriver, int shippingType, String shipperInfo, String commodity) {
        Shipping shipping = find(isDriver, shippingType, shipperInfo, commodity);
        if (null != shipping) {
            remove(shipping, isDriver);
            return true;
        }
        return false;
    }

    /**
     * Find a shipping info record
     * @param isDriver True if this is the driver's bill-of-lading/manifest, false otherwise
     * @param shippingType Whether this is a bill-of-lading or a manifest
     * @param shipperInfo The bill-of-lading/manifest number
     * @param commodity The commodity description of the Shipping object
     * @return The Shipping object or NULL if not found
     */
    public Shipping find(boolean isDriver, int shippingType, String shipperInfo, String commodity) {
        for (Shipping shipping : getShippingList(isDriver)) {
            // Unlike doesShippingInfoExistForToday, this match is case sensitive and also requires
            // the commodity to be equal.
            if (shipping.getType() == shippingType && shipping.getShipperInfo().equals(shipperInfo) &&
                    shipping.getCommodity().equals(commodity)) {
                return shipping;
            }
        }
        return null;
    }
}
