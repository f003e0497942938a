package com.pelrarel.ignition.common.inspect;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds a local Fleet's vehicle Bluetooth device names and IDs. Each entry is
 * a Tractor object.
 */
@SuppressWarnings("JavadocReference")
public class Fleet implements IFleet {

	private static final String LOG_TAG = Fleet.class.getSimpleName();
	private static String mLastFoundVehicleName = "";
	private static String mLastFoundVehiclePlate = "";
	private static String mLastFoundVehicleVin = "";

    /** Singleton instance */
    private static Fleet mInstance = null;
	
    private static final String COLUMN_SERIAL_NUMBER = "serial_number";
    private static final String COLUMN_BLUETOOTH_ADDRESS = "bluetooth_address";
    private static final String COLUMN_SID = "sid";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_PLATE = "plate";
    private static final String COLUMN_ORGANIZATION = "organization";
    private static final String COLUMN_VIN = "vin";
    private static final String COLUMN_MANUFACTURER = "manufacturer";
    private static final String COLUMN_MANUFACTURED_DATE = "manufactured_date";
    private static final String COLUMN_ORGANIZATION_STATE = "organization_state";
    private static final String COLUMN_VEHICLE_STATE = "vehicle_state";
    private static final String COLUMN_VEHICLE_TYPE_ID = "vehicle_type_id";
    private static final String COLUMN_HAS_BERTH = "has_berth";
    private static final String COLUMN_HOS_EXEMPT = "hos_exempt";
    private static final String COLUMN_IS_ELD_VEHICLE = "is_eld_vehicle";
    private static final String COLUMN_ALLOW_TRAILER_INSPECTION = "allow_trailer_inspection";
    private static final String COLUMN_AVAILABLE_TO_DRIVER = "available_to_driver";
    private static final String COLUMN_TELEMATICS_DEVICE_TYPE = "telematics_device_type";
	
    private static final String COLUMN_ID = "id";
    
    public static final int VEHICLE_NOT_FOUND = 0;

    private static final String SFN_FLEET = "Fleet";
    private static final String FLEET_TABLE = "fleet";
        
	private final SQLiteOpenHelper mDbHelper;
	
    /** Private constructor prevents instantiation */
	private Fleet() {
		mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
	}

	/** Used to get singleton instance */
	public static synchronized Fleet getInstance() {
		if (mInstance == null) {
			mInstance = new Fleet();
		}
		return mInstance;
	}
	
	/** Call (once) to create empty Fleet when the database layer is constructed */
	public void onCreate(SQLiteDatabase db) {
        createFleet(db);
        createIndexes(db);
	}
	
	/** Called during upgrade/downgrade to handle table layout changes */
	public void onUpgrade(SQLiteDatabase db, int oldVersion) {
	    // Before version 70 fleet data lived in text storage. The table is recreated, then each
	    // stored line is migrated as a row in one transaction. A parse or insert failure rolls
	    // back the whole migration, but the upgrade continues.
	    if (oldVersion < 70) {
           createFleet(db);

           // Copy over any existing data from old text file storage
           db.beginTransaction();
           try {
               List<String> tractorTexts = ((RecStoreUtils)mDbHelper).readTextStorage(db, SFN_FLEET);
               Tractor scrap;
               for (String tractorText : tractorTexts) {
                   scrap = new Tractor(tractorText);
                   insert(db, scrap);
               }
               db.setTransactionSuccessful();
           } catch (Exception e) {
               Logger.get().e(LOG_TAG, "onUpgrade(): Exception", e);
           } finally {
               db.endTransaction();
           }
           // Indexes are built after the bulk copy so the inserts do not pay index maintenance.
           createIndexes(db);
	    }
	    
	    // The old text store is cleared for any version before 73, including those just migrated
	    // above, so it must run after the copy.
	    if (oldVersion < 73) {
	        ((RecStoreUtils)mDbHelper).clearStore(db, SFN_FLEET);
	    }
	}	

	/** Get the size of the Fleet, i.e., the number of vehicles in it */
    public long getFleetSize() {
        long numEntries = 0;
        try {
            numEntries = DatabaseUtils.queryNumEntries(mDbHelper.getReadableDatabase(), FLEET_TABLE);
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getFleetSize(): SQLiteException", e);
        }
        return numEntries;
    }
	
	/**
	 * Add one vehicle to the Fleet. The vehicle must not already exist in the Fleet.
	 * 
	 * @param tractor object, unable to be null
	 * @return True if the vehicle was added to the fleet
	 */
    synchronized public boolean add(Tractor tractor) {
    	ContentValues args = new ContentValues();
    	args.put(COLUMN_SERIAL_NUMBER, tractor.getSerialNumber());
    	args.put(COLUMN_BLUETOOTH_ADDRESS, tractor.getAddress());
    	args.put(COLUMN_SID, tractor.getVehicleSID());
    	args.put(COLUMN_NAME, tractor.getName());
    	args.put(COLUMN_PLATE, tractor.getPlate());
    	args.put(COLUMN_ORGANIZATION, tractor.getOrganizationName());
    	args.put(COLUMN_VIN, tractor.getVin());
    	args.put(COLUMN_MANUFACTURER, tractor.getManufacturer());
        args.put(COLUMN_MANUFACTURED_DATE, tractor.getManufacturedDate());
        args.put(COLUMN_ORGANIZATION_STATE, tractor.getOrgStateCode());
        args.put(COLUMN_VEHICLE_STATE, tractor.getVehicleStateCode());
        args.put(COLUMN_VEHICLE_TYPE_ID, tractor.getVehicleTypeId());
        args.put(COLUMN_HAS_BERTH, tractor.hasBerth());
        args.put(COLUMN_HOS_EXEMPT, tractor.isHosExempt());
        args.put(COLUMN_IS_ELD_VEHICLE, tractor.isEldVehicle());
        args.put(COLUMN_ALLOW_TRAILER_INSPECTION, tractor.isAllowTrailerInspection());
        args.put(COLUMN_AVAILABLE_TO_DRIVER, tractor.isAvailableToDriver());
        // getTelematicsDeviceType() must not be null, or toString throws before any database work
        // begins.
        args.put(COLUMN_TELEMATICS_DEVICE_TYPE, tractor.getTelematicsDeviceType().toString());

    	// SQLiteDatabase.insert returns -1 on failure. The transaction is committed only when a
    	// row was written.
    	long rowId = -1;	// Row ID after insertion will be greater than 0
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.beginTransaction();
    	try {
			rowId = db.insert(FLEET_TABLE, null, args);
			if (rowId != -1) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
		    Logger.get().e(LOG_TAG, "add(): Exception", e);
		} finally {
			db.endTransaction();
		}
		
        return (rowId != -1);
    }
    
	/**
     * Check if the vehicle exists in the fleet that has the specified Serial Number.
     * 
     * @param serialNumber The Serial Number key to check for
     * @return True if the vehicle found
     */
    public boolean exists(long serialNumber) {
    	// Existence means a non-empty name is stored. A row whose name is null or empty counts as
    	// absent.
    	String vehicleName = getTractorName(serialNumber);
    	return StringUtils.hasContent(vehicleName);    			
    }
    
    /**
	 * Remove the vehicle from the Fleet with the specified serial number.
	 *  
	 * @param serialNumber to remove vehicle
	 * @return True if removed, false if didn't exist
	 */
    synchronized public boolean remove(long serialNumber) {
    	boolean result = false;
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	db.beginTransaction();
    	// Deletes every row with this serial number, and reports true if at least one row was
    	// removed.
    	try {
	    	int rowsAffected = db.delete(
    				FLEET_TABLE,
    				COLUMN_SERIAL_NUMBER + " = ?",
    				new String[]{String.valueOf(serialNumber)});
	    	if (rowsAffected != 0) {
	    		result = true;
		    	db.setTransactionSuccessful();
	    	}
    	} catch (Exception e) {
    	    Logger.get().e(LOG_TAG, "remove(): Exception, serialNumber: " + serialNumber, e);
    	} finally {
    		db.endTransaction();
    	}
    	return result;
    }

    /**
     * Remove the vehicle from the Fleet with the specified vehicle ID.
     *  
     * @param vehicleId to remove vehicle
     * @return True if removed, false if didn't exist
     */
    synchronized public boolean remove(String vehicleId) {
        boolean result = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The name column is NOCASE, so the vehicle ID matches regardless of case, and every
            // matching row is deleted.
            int rowsAffected = db.delete(
                    FLEET_TABLE,
                    COLUMN_NAME + " = ?",
                    new String[]{vehicleId});
            if (rowsAffected != 0) {
                result = true;
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "remove(): Exception, vehicleId: " + vehicleId, e);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    @Override
	public Tractor getTractor(long serialNumber) {
		return getTractor(COLUMN_SERIAL_NUMBER + " = ?", new String[]{String.valueOf(serialNumber)});
	}
    
    @Override
    public Tractor getTractorByAddress(String btAddress) {
    	// Addresses are normalized from '.' to ':' separators before matching. The column is
    	// NOCASE, so letter case of the hex digits does not matter.
    	return getTractor(COLUMN_BLUETOOTH_ADDRESS + " = ?", new String[]{normalizeBtAddress(btAddress)});
    }

    /**
     * Get the vehicle with the specified vehicle ID (name).
     * Each call looks up the vehicle from a table in the database.
     * 
     * @param vehicleId
     * @return Tractor object that contains the vehicle information if found,
     * 			otherwise null
     */
    public Tractor getTractorByVehicleId(String vehicleId) {
        return getTractor(COLUMN_NAME + " = ?", new String[]{vehicleId});
    }

    	
    /**
     * Get a Tractor object from the fleet using the specified where clauses
	 * @param whereClause value to identify the store records to query
	 * @param whereArgs list of arguments to replace in the whereClause
	 * @return Tractor or null if not found
	 * @see IFleet#getTractor(long) getTractor
	 * @see IFleet#getTractorByAddress(String) getTractorByAddress
	 */
    private Tractor getTractor(String whereClause, String[] whereArgs) {
 		Tractor tractor = null;
 		Cursor cursor = null;
    	try {
	    	String[] columns = {COLUMN_SERIAL_NUMBER, COLUMN_BLUETOOTH_ADDRESS, COLUMN_SID,
	                COLUMN_NAME, COLUMN_PLATE, COLUMN_ORGANIZATION, COLUMN_VIN, COLUMN_MANUFACTURER,
                    COLUMN_MANUFACTURED_DATE, COLUMN_ORGANIZATION_STATE, COLUMN_VEHICLE_STATE,
                    COLUMN_VEHICLE_TYPE_ID, COLUMN_HAS_BERTH, COLUMN_HOS_EXEMPT,
                    COLUMN_IS_ELD_VEHICLE, COLUMN_ALLOW_TRAILER_INSPECTION,
                    COLUMN_AVAILABLE_TO_DRIVER, COLUMN_TELEMATICS_DEVICE_TYPE};
	    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
			cursor = db.query(FLEET_TABLE, columns, whereClause, whereArgs,
	    			null, null, null, null);
			
			// Only the first matching row is used. Duplicates of a key are possible, since no
			// column is declared unique.
			tractor = getTractorFromCursor(cursor);
		} catch (Exception e) {
		    Logger.get().e(LOG_TAG, "getTractorByAddress(): Exception, selection: " + whereClause, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}	
    	return tractor;    	
    }

	/**
	 * Returns the vehicle with the selected name from the fleet. Otherwise,
	 * resolves the vehicle from the driver's vehicle selection history for
	 * the day of the message time.
	 * 
	 * @param selectedVehicleId - this is name/ID in the vehicle list in the "fleet" table
	 * @param serialNumber of the possible tractor
	 * @param msgTime - message time will help us pick out one of many events
	 * @return Tractor
	 */
	public Tractor getUsedTractor(String selectedVehicleId, long serialNumber, DTDateTime msgTime) {
		// The fleet table is checked first. The history lookup below runs only when the selected
		// ID is not a fleet vehicle and a driver is logged in.
		Tractor tractor = getTractor(COLUMN_NAME+" = ?", new String[]{selectedVehicleId});
		if (tractor == null && LoginApplication.getInstance().getDriver() != null) {
			String driverName = LoginApplication.getInstance().getDriver().getName();
		    SharedPreferences prefs 
		    	= IgnitionApp.getContext().getSharedPreferences(driverName+"vehicleList", Context.MODE_PRIVATE);
		    String used = prefs.getString("UsedVehicles", "");
	    	Gson gson = new Gson();
			@SuppressWarnings("unchecked")
	    	Map<String, String> map = gson.fromJson(used, HashMap.class);
			String[] strArr = new String[1];
			DTDateTime localTime = DTUtils.fromLocal(msgTime);
			// The most recent history entry strictly before the local message time, used below as
			// a second way to pick the event when no entry matches the selected ID.
			String mapValue = findPreviousValueInMap(map, localTime);
			DTDateTime mapKey = findPreviousDateTimeInMap(map, localTime);
			if(map != null){
				Iterator<?> it = map.keySet().iterator();
				//Iterate through the map & look for the one valid for this RODS day
		        while(it.hasNext()){
		            String vehicleEventTimeToday = (String) it.next();
		            DTDateTime count = new DTDateTime(vehicleEventTimeToday);
	        		// Only history entries within the calendar day of msgTime are considered, with
	        		// both ends inclusive.
	        		if (DTDateTime.getCalendarDayEnd(msgTime).isGreaterEq(count) &&
		            	DTDateTime.getCalendarDayStart(msgTime).isLessEq(count)) {
		            	// Validate that the vehicle event is within the requested RODS day
		            	String vehEvent = map.get(vehicleEventTimeToday);    
		            	if(vehEvent == null){
		            		continue;
		            	}
		            	String[] eventFields = vehEvent.split("/");
		            	// eventFields is "name/plate". Matching the selected ID by name is exact
		            	// and case-sensitive here, unlike the NOCASE fleet lookup.
		            	if (!selectedVehicleId.isEmpty() && eventFields[0].equals(selectedVehicleId)) {
		            		strArr = eventFields;
		            	}

		            	// Overrides the name match when this entry is the latest one before
		            	// msgTime. Because map order decides which assignment runs last, the
		            	// result can vary when both conditions hold for different entries.
		            	if(vehEvent.equals(mapValue) && count.equals(mapKey)){
		            		strArr = vehEvent.split("/");
		            	}
		            }
		        }
			}
	        Map<String, String> selMap = SessionCacheManager.getInstance().
					getVehiclesUsed(LoginApplication.getInstance().getDriverId());
	        // strArr starts as a one-element array of null, so this is always true. An unmatched
	        // day compares session keys against null and finds nothing.
	        if(strArr.length > 0){
				for (Map.Entry<String, String> entry : selMap.entrySet()) {
				    String shortName = entry.getKey();
				    // Session keys may carry extra text after the vehicle ID, such as a
				    // description. Only the first whitespace-delimited token is compared, for
				    // example "T123 Blue Kenworth" becomes "T123".
				    shortName = shortName.replaceAll("\\s.*", "");
				    if(shortName.equals(strArr[0])){
				    	// The fleet row is looked up by serial number rather than name. The
				    	// session name, VIN and history plate are then laid over it.
				    	Tractor usedTractor = getInstance().getTractor(serialNumber);
				    	if (usedTractor != null && strArr.length > 1) {
				    		usedTractor.setName(entry.getKey());
				    		usedTractor.setVin(entry.getValue());
				    		usedTractor.setPlate(strArr[1]);
				    		tractor = usedTractor;
				    	} else if (usedTractor == null && strArr.length > 1) {
				    		mLastFoundVehicleName = entry.getKey();
				    		mLastFoundVehicleVin = entry.getValue();
				    		mLastFoundVehiclePlate = strArr[1];
				    	}
				    }
				}
	        }
		}
		
		return tractor;
	}
	
	/**
	 * Returns the stored vehicle history only for the currently logged-in driver. Any other ID, or
	 * no driver, yields null.
	 */
	public Map<String, String> getSelectionHistory(String id) {
    	LoginApplication app = LoginApplication.getInstance();
		if (StringUtils.hasContent(id)
				&& app.getDriver() != null 
				&& id.equals(app.getDriverId())) {
		    try {
		    	String driverName = app.getDriverName();
			    SharedPreferences prefs 
			    		= IgnitionApp.getContext().getSharedPreferences(driverName+"vehicleList", Context.MODE_PRIVATE);
			    String used = prefs.getString("UsedVehicles", "");
		    	Gson gson = new Gson();
	    		@SuppressWarnings("unchecked")
		    	Map<String, Object> map = gson.fromJson(used, HashMap.class);
		    	
	        	if( map == null ){
	        		return null;
	        	}
	        	
	        	Map<String, String> returnMap = new HashMap<>();
	            for ( Map.Entry<String, Object> entry : map.entrySet()) {
	    			// Non-string values from the loosely typed Gson parse are dropped instead of
	    			// failing the cast.
	    			if ( (entry.getKey() instanceof String) && (entry.getValue() instanceof String) ) {
	    		  		returnMap.put(entry.getKey(), (String)entry.getValue());        		  	
	    			}
	        	}	            
	            return returnMap;		    	
		    	
		    } catch (Exception e) {
		        Logger.get().e(LOG_TAG, "getSelectionHistory(): Exception", e);
		    }
		}
		return null;
	}

	/**
	 * Resolves which vehicle a driver used within one RODS window [rodsStartTime, rodsEndTime)
	 * from the history map (timestamp key to "name/plate" value). With a saved name, the latest
	 * history entry matching it case-insensitively wins. Without one, the latest entry strictly
	 * before msgTime wins. Returns null when no name can be resolved.
	 */
	public static UsedVehicleMetadata findUsedVehicleMetadata(
			final String savedName,
			final DTDateTime msgTime,
			final DTDateTime rodsStartTime,
			final DTDateTime rodsEndTime,
			final Map<String, String> usedVehicles,
			final Map<String, String> vinMap) {
		boolean hasSavedName = StringUtils.hasContent(savedName);
		String resolvedName = hasSavedName ? savedName : null;
		String resolvedPlate = "";
		String resolvedVin = "";
		boolean foundInFleetOrHistory = false;
		DTDateTime previousTimestamp = null;

		if (usedVehicles != null) {
			for (Map.Entry<String, String> entry : usedVehicles.entrySet()) {
				String rawValue = entry.getValue();
				String key = entry.getKey();
				if (key == null || rawValue == null) {
					continue;
				}
				DTDateTime timestamp = new DTDateTime(key);
				// The window is half-open: an entry stamped exactly at rodsEndTime belongs to the
				// next day and is excluded.
				if (timestamp.isLess(rodsStartTime) || timestamp.isGreaterEq(rodsEndTime)) {
					continue;
				}
				String[] strArr = rawValue.split("/");
				String candidate = strArr[0];
				if (!StringUtils.hasContent(candidate)) {
					continue;
				}
				boolean matchesSaved = hasSavedName
						? candidate.equalsIgnoreCase(savedName)
						: (msgTime != null && timestamp.isLess(msgTime));
				if (!matchesSaved) {
					continue;
				}
				// Keeps only the newest qualifying entry, because map iteration order is not
				// chronological. An entry with a timestamp equal to the current best is skipped,
				// so the first one seen is kept among ties.
				if (previousTimestamp != null && !timestamp.isGreater(previousTimestamp)) {
					continue;
				}
				resolvedName = candidate;
				resolvedPlate = (strArr.length > 1) ? strArr[1] : "";
				previousTimestamp = timestamp;
			}
		}

		if (!StringUtils.hasContent(resolvedName)) {
			return null;
		}

		// Replaces the name with the vinMap key's own casing so callers get the canonical
		// spelling. vinMap must not be null, since it is iterated without a check.
		for (Map.Entry<String, String> entry : vinMap.entrySet()) {
			String key = entry.getKey();
			if (key != null && key.equalsIgnoreCase(resolvedName)) {
				resolvedName = key;
				resolvedVin = entry.getValue();
				foundInFleetOrHistory = true;
				break;
			}
		}

		// A saved name that appears in neither the history nor vinMap is rejected. A history match
		// alone is still accepted, with an empty VIN.
		if (!foundInFleetOrHistory && previousTimestamp == null) {
			return null;
		}
		return new UsedVehicleMetadata(resolvedName, resolvedPlate, resolvedVin);
	}

    /**
     * Gets the first Tractor object from the specified cursor
     * 
     * @param cursor Points to the results to extract the Tractor from
     * @return Tractor or null if not found
     */
    private Tractor getTractorFromCursor(Cursor cursor) {
    	Tractor tractor = null;
		if (cursor != null && cursor.moveToFirst()) {
        	int serialNumberIndex = cursor.getColumnIndex(COLUMN_SERIAL_NUMBER);
        	int addressIndex = cursor.getColumnIndex(COLUMN_BLUETOOTH_ADDRESS);
        	int sidIndex = cursor.getColumnIndex(COLUMN_SID);
        	int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
        	int plateIndex = cursor.getColumnIndex(COLUMN_PLATE);
        	int organizationIndex = cursor.getColumnIndex(COLUMN_ORGANIZATION);
        	int vinIndex = cursor.getColumnIndex(COLUMN_VIN);
			int availableToDriverIndex = cursor.getColumnIndex(COLUMN_AVAILABLE_TO_DRIVER);
			int telematicsDeviceTypeIndex = cursor.getColumnIndex(COLUMN_TELEMATICS_DEVICE_TYPE);
        	int manufacturerIndex = cursor.getColumnIndex(COLUMN_MANUFACTURER);
            int manufacturedDateIndex = cursor.getColumnIndex(COLUMN_MANUFACTURED_DATE);
            int organizationStateIndex = cursor.getColumnIndex(COLUMN_ORGANIZATION_STATE);
            int vehicleStateIndex = cursor.getColumnIndex(COLUMN_VEHICLE_STATE);
            int vehicleTypeIdIndex = cursor.getColumnIndex(COLUMN_VEHICLE_TYPE_ID);
            int hasBerthIndex = cursor.getColumnIndex(COLUMN_HAS_BERTH);
            int hosExemptIndex = cursor.getColumnIndex(COLUMN_HOS_EXEMPT);
            int isEldVehicleIndex = cursor.getColumnIndex(COLUMN_IS_ELD_VEHICLE);
            int allowTrailerInspectionIndex = cursor.getColumnIndex(COLUMN_ALLOW_TRAILER_INSPECTION);

        	// Every column must be present in the projection. A missing one yields null instead of
        	// a partly filled Tractor.
        	if (serialNumberIndex != -1 && addressIndex != -1 && sidIndex != -1
        			&& nameIndex != -1 && plateIndex != -1
        			&& organizationIndex != -1 && vinIndex != -1
        			&& manufacturerIndex != -1
        			&& manufacturedDateIndex != -1 && organizationStateIndex != -1
        			&& vehicleStateIndex != -1 && vehicleTypeIdIndex != -1 && hasBerthIndex != -1
        			&& hosExemptIndex != -1 && isEldVehicleIndex != -1
        			&& allowTrailerInspectionIndex != -1
        			&& availableToDriverIndex != -1 && telematicsDeviceTypeIndex != -1) {
        		try {
		        	tractor = new Tractor(cursor.getLong(serialNumberIndex), cursor.getString(addressIndex),
		        			cursor.getLong(sidIndex), cursor.getString(nameIndex), cursor.getString(plateIndex), 
		        			cursor.getString(organizationIndex), cursor.getString(vinIndex),
		        			cursor.getString(manufacturerIndex),
		        			cursor.getString(manufacturedDateIndex),
		        			cursor.getString(organizationStateIndex),
		        			cursor.getString(vehicleStateIndex),	cursor.getString(vehicleTypeIdIndex),
		        			(cursor.getInt(hasBerthIndex) == 1),
		        			(cursor.getInt(hosExemptIndex) == 1),
		        			(cursor.getInt(isEldVehicleIndex) == 1), 
		        			(cursor.getInt(allowTrailerInspectionIndex) == 1),
		        			(cursor.getInt(availableToDriverIndex) == 1),
		        			cursor.getString(telematicsDeviceTypeIndex));
        		} catch (Exception e) {
        		    Logger.get().e(LOG_TAG, "getTractorFromCursor(): Exception", e);
        		}
        	}
		}
		return tractor;
    }
    
	/**
	 * Get the Name for the specified serial number
	 * 
	 * @param serialNumber
	 * @return Vehicle name or empty string if not found
	 */
	public String getTractorName(long serialNumber) {
		return getTractorName(COLUMN_SERIAL_NUMBER + " = ?", new String[]{String.valueOf(serialNumber)});
	}
    
	/**
	 * Get the Name of the vehicle for the specified BT address.
	 * 
	 * @param btAddress
	 * @return Vehicle name if called with a valid BT address and it is in the
	 * fleet, otherwise an empty string is returned if called with an invalid BT
	 * address or the BT address is not in the fleet
	 */
	public String getTractorName(String btAddress) {
		return getTractorName(COLUMN_BLUETOOTH_ADDRESS + " = ?", new String[]{normalizeBtAddress(btAddress)});
	}
	
	/**
	 * Get the Name for specified where clauses. If it doesn't exist
	 * in the Fleet, an empty string is returned.
     * 
     * @param whereClause value to identify the store record to query
     * @param whereArgs list of arguments to replace in the whereClause
	 * @return Vehicle name or empty string if not found
	 */
	private String getTractorName(String whereClause, String[] whereArgs) {
		Cursor cursor = null;
		String vehicleName = "";
		String query = "SELECT " + COLUMN_NAME + " FROM " + FLEET_TABLE 
    		+ " WHERE " + whereClause;
		try {
			cursor = mDbHelper.getReadableDatabase().rawQuery(query, whereArgs);
            if (cursor != null && cursor.moveToFirst()) {
            	vehicleName = cursor.getString(0);
            }
		} catch (SQLiteException e) {
		    Logger.get().e(LOG_TAG, "getTractorName(): SQLiteException", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return vehicleName;
	}
	
	/**
	 * Get the serial number for the specified BT address
	 * 
	 * @param btAddress
	 * @return Vehicle serial number or 0 if the serial number is not found
	 * or was called with an invalid BT address
	 */
	@Override
	public long getSerialNumber(String btAddress) {
		Cursor cursor = null;
		// A value of 0 means not found, which matches VEHICLE_NOT_FOUND.
		long serialNumber = 0;
        String query = "SELECT " + COLUMN_SERIAL_NUMBER + " FROM " + FLEET_TABLE 
        		+ " WHERE " + COLUMN_BLUETOOTH_ADDRESS + " = ?";
		try {
			cursor = mDbHelper.getReadableDatabase().rawQuery(query, 
					new String[]{normalizeBtAddress(btAddress)});	         
			if (cursor != null && cursor.moveToFirst()) {
				serialNumber = cursor.getLong(0);
			}
		} catch (SQLiteException e) {
		    Logger.get().e(LOG_TAG, "getSerialNumber(): SQLiteException", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return serialNumber;
	}
	
	/**
	 * Get the name and number for the specified BT address.
	 * 
	 * @param btAddress
	 * @return A combined name and number for the vehicle in the Fleet, or empty
	 * string if the BT address is not in the Fleet
	 */
	public String getTractorFullName(String btAddress) {
		Tractor t = getTractorByAddress(btAddress);
		return (t != null) ? t.getFullName() : "";
	}
	
	/**
     * Check if the vehicle exists in the fleet that has the specified Bluetooth Address
     * 
     * @param btAddress The BT address key to check for
     * @return True if found
     */
    public boolean isBtAddressInFleet(String btAddress) {
        long numEntries = 0;
        try {
            String selection = COLUMN_BLUETOOTH_ADDRESS + " = ?";
            numEntries = DatabaseUtils.queryNumEntries(mDbHelper.getReadableDatabase(),
                    FLEET_TABLE, selection, new String[] { normalizeBtAddress(btAddress) });
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "isBtAddressInFleet(): SQLiteException", e);
        }
        return (numEntries != 0);
    }
	
	/**
	 * Recreate the local storage and add each vehicle in the specified
	 * VehicleGroup list to it.
	 * 
	 * @param vehicleGroups list of vehicle groups from a driver's login session to
	 * add to the fleet
	 */
    public synchronized void addVehicleGroups(List<VehicleGroup> vehicleGroups) {
        addVehicleGroups(vehicleGroups, null);
    }

    /**
     * Replaces the whole fleet: createFleet drops the table first. An empty or null list returns
     * early and leaves the existing fleet untouched instead of wiping it.
     */
    public synchronized void addVehicleGroups(List<VehicleGroup> vehicleGroups, RefreshContext context) {
		if (vehicleGroups == null || vehicleGroups.size() <= 0) {
			VehicleMetadataDiagnostics.logCacheUpdate(
					"fleet",
					context == null ? null : context.mDriverId,
					0,
					0,
					VehicleMetadataDiagnostics.UpdateOutcome.NO_CHANGE,
					VehicleMetadataDiagnostics.fleetReference(),
					getRefreshDetail(
							context,
							"vehicleGroups=" + (vehicleGroups == null ? "null" : "empty")));
			return;
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		VehicleMetadataDiagnostics.fleetRefreshStarted();
		try {
			// The drop and create run in their own transaction, separate from the inserts. If the
			// insert transaction fails, the table stays empty rather than restoring the old rows.
			boolean tableCreated = createFleet(db);
			boolean committed = false;
			int totalInsertAttempts = 0;
			int successfulInserts = 0;
			db.beginTransaction();
			try {
				for (VehicleGroup vehicleGroup : vehicleGroups) {
					String organizationName = vehicleGroup.getOrganizationName();
					for (String vehicleInfo : vehicleGroup.getVehicleInfoList()) {
						Tractor tractor = new Tractor(vehicleInfo,
								Boolean.valueOf(true), organizationName);
						totalInsertAttempts++;
						// A single failed insert does not abort the batch. The attempt and success
						// counts go to the diagnostics outcome.
						if (insert(db, tractor)) {
							successfulInserts++;
						}
					}
				}
				db.setTransactionSuccessful();
				committed = true;
			} catch (Exception e) {
			    Logger.get().e(LOG_TAG, "addVehicleGroups(): Exception", e);
			} finally {
				db.endTransaction();
			}
			boolean indexesCreated = createIndexes(db);
			VehicleMetadataDiagnostics.UpdateOutcome outcome
					= VehicleMetadataDiagnostics.fleetRefreshOutcome(
					tableCreated,
					committed,
					totalInsertAttempts,
					successfulInserts,
					indexesCreated);
			String fleetDiagnostics = VehicleMetadataDiagnostics.fleetRefreshFinished(outcome);
			VehicleMetadataDiagnostics.logCacheUpdate(
					"fleet",
					context == null ? null : context.mDriverId,
					totalInsertAttempts,
					successfulInserts,
					outcome,
					fleetDiagnostics,
					getRefreshDetail(
							context,
							"vehicleGroups=%1$d tableCreated=%2$b committed=%3$b indexesCreated=%4$b",
							vehicleGroups.size(),
							tableCreated,
							committed,
							indexesCreated));
		} catch (Throwable e) {
			String fleetDiagnostics = VehicleMetadataDiagnostics.fleetRefreshFinished(
					VehicleMetadataDiagnostics.UpdateOutcome.FAILED);
			VehicleMetadataDiagnostics.logCacheUpdate(
					"fleet",
					context == null ? null : context.mDriverId,
					-1,
					-1,
					VehicleMetadataDiagnostics.UpdateOutcome.FAILED,
					fleetDiagnostics,
					getRefreshDetail(context, "refreshAborted=true"));
			throw e;
		}
	}

	/**
	 * args are applied with Locale.US so diagnostic numbers format the same on every device
	 * locale. With no args, detailFormat is used as-is, so a literal '%' in it is not parsed.
	 */
	private static String getRefreshDetail(RefreshContext context, String detailFormat, Object... args) {
		String detail = args.length == 0
				? detailFormat
				: String.format(Locale.US, detailFormat, args);
		if (context == null) {
			return detail;
		}
		return context.getDiagnosticDetail() + " " + detail;
	}

	public static final class RefreshContext {
		private final String mRequestId;
		private final String mDriverId;
		private final String mVehicleId;
		private final int mResponseCode;
		private final long mResponseElapsedMilliseconds;

		public RefreshContext(String requestId, String driverId, String vehicleId,
				int responseCode, long responseElapsedMilliseconds) {
			mRequestId = requestId;
			mDriverId = driverId;
			mVehicleId = vehicleId;
			mResponseCode = responseCode;
			mResponseElapsedMilliseconds = responseElapsedMilliseconds;
		}

		String getDiagnosticDetail() {
			return "requestId=" + VehicleMetadataDiagnostics.text(mRequestId)
					+ " responseDriver=" + VehicleMetadataDiagnostics.text(mDriverId)
					+ " responseVehicle=" + VehicleMetadataDiagnostics.text(mVehicleId)
					+ " responseCode=" + mResponseCode
					+ " responseElapsedMs=" + mResponseElapsedMilliseconds;
		}
	}
	
	private boolean insert(SQLiteDatabase db, Tractor tractor) {
    	ContentValues args = new ContentValues();
    	args.put(COLUMN_SERIAL_NUMBER, tractor.getSerialNumber());
    	args.put(COLUMN_BLUETOOTH_ADDRESS, tractor.getAddress());
    	args.put(COLUMN_SID, tractor.getVehicleSID());
    	args.put(COLUMN_NAME, tractor.getName());
    	args.put(COLUMN_PLATE, tractor.getPlate());
    	args.put(COLUMN_ORGANIZATION, tractor.getOrganizationName());
    	args.put(COLUMN_VIN, tractor.getVin());
        args.put(COLUMN_MANUFACTURER, tractor.getManufacturer());
        args.put(COLUMN_MANUFACTURED_DATE, tractor.getManufacturedDate());
        args.put(COLUMN_ORGANIZATION_STATE, tractor.getOrgStateCode());
        args.put(COLUMN_VEHICLE_STATE, tractor.getVehicleStateCode());
        args.put(COLUMN_VEHICLE_TYPE_ID, tractor.getVehicleTypeId());
        args.put(COLUMN_HAS_BERTH, tractor.hasBerth());
        args.put(COLUMN_HOS_EXEMPT, tractor.isHosExempt());
        args.put(COLUMN_IS_ELD_VEHICLE, tractor.isEldVehicle());
        args.put(COLUMN_ALLOW_TRAILER_INSPECTION, tractor.isAllowTrailerInspection());
        args.put(COLUMN_AVAILABLE_TO_DRIVER, tractor.isAvailableToDriver());
        args.put(COLUMN_TELEMATICS_DEVICE_TYPE, tractor.getTelematicsDeviceType().toString());
    	long rowId = db.insert(FLEET_TABLE, null, args);    	
        return (rowId != -1);
	}    
	
	/**
	 * Create the empty Fleet table. Any existing table is dropped. This must be 
	 * called within a database open to ensure that the database variable is good.
	 * 
	 * Note: All column names should be in lowercase characters, refer to this in the code as
	 * <COLUMN_NAME> constants defined above to ensure case correctness.
	 */
	private boolean createFleet(SQLiteDatabase db) {
		boolean result = false;
		db.beginTransaction();
		try {	
	    	// The table is dropped unconditionally, so calling this destroys all fleet rows. IF
	    	// NOT EXISTS below therefore never matters after the drop.
	    	db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", FLEET_TABLE)); 
	        db.execSQL("CREATE TABLE IF NOT EXISTS " + FLEET_TABLE + " ( "
	                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + COLUMN_SERIAL_NUMBER + " INTEGER DEFAULT (0), "
	                + COLUMN_BLUETOOTH_ADDRESS + " TEXT COLLATE NOCASE, "
	                + COLUMN_SID + " INTEGER, "
	                + COLUMN_NAME + " TEXT COLLATE NOCASE, "
	                + COLUMN_PLATE + " TEXT, "
	                + COLUMN_ORGANIZATION + " TEXT, "
	                + COLUMN_VIN + " TEXT, "
	                + COLUMN_MANUFACTURER + " TEXT, "
	                + COLUMN_MANUFACTURED_DATE + " TEXT, "
	                + COLUMN_ORGANIZATION_STATE + " TEXT, "
	                + COLUMN_VEHICLE_STATE + " TEXT, "
	                + COLUMN_VEHICLE_TYPE_ID + " TEXT, "
	                + COLUMN_HAS_BERTH + " INTEGER, "
	                + COLUMN_HOS_EXEMPT + " INTEGER, "
	                + COLUMN_IS_ELD_VEHICLE + " INTEGER, "
	                + COLUMN_ALLOW_TRAILER_INSPECTION + " INTEGER, "
	                + COLUMN_AVAILABLE_TO_DRIVER + " INTEGER, "
	                + COLUMN_TELEMATICS_DEVICE_TYPE + " TEXT "
	                + ");");
	        
	        db.setTransactionSuccessful();
	        
	        result = true;
	    } catch (SQLiteException e) {
	        Logger.get().e(LOG_TAG, "createFleet(): SQLiteException", e);
	    } finally {
	        db.endTransaction();
	    }
		
	    return result;
	}

	/** Create indices on the table to help performance. This must be called within a database open */
    private boolean createIndexes(SQLiteDatabase db) {
        boolean result = false;
        db.beginTransaction();
        try {            
            // This composite index leads with serial_number, so it serves serial-number lookups.
            // Name lookups use idx_fleet_name.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_fleet_serial_number ON " + FLEET_TABLE + " ("
                    + COLUMN_SERIAL_NUMBER + ", "
                    + COLUMN_NAME + ");");

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_fleet_bluetooth_address ON " + FLEET_TABLE + " ("
                    + COLUMN_BLUETOOTH_ADDRESS + ");");
            
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_fleet_name ON " + FLEET_TABLE + " ("
                    + COLUMN_NAME + ");");

            db.setTransactionSuccessful();

            result = true;
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "createIndexes(): SQLiteException", e);
        } finally {
            db.endTransaction();
        }
        return result;
    }
    
	/**
	 * Get the list of Bluetooth device addresses (MAC addresses)
	 * in the Fleet. The list is stored in human-readable alphabetical order.
	 * 
	 * @return The list of Bluetooth devices as an ArrayList type, empty
	 * if there are no devices
	 */
	public List<String> getBtAddresses() {
		Cursor cursor = null;
		String query = "SELECT " + COLUMN_BLUETOOTH_ADDRESS + " FROM " + FLEET_TABLE + " ORDER BY " 
				+ COLUMN_BLUETOOTH_ADDRESS;
    	List<String> addressList = new ArrayList<String>();
		try {
			cursor = mDbHelper.getReadableDatabase().rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					addressList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
		    Logger.get().e(LOG_TAG, "getBtAddresses(): SQLiteException", e);
        } finally {			
			if (cursor != null) {
				cursor.close();
			}
		}
		return addressList;
	}

	/**
	 * Gets a list of all vehicle info, which includes name and serial number. Order is by vehicle name ascending.
	 * 
	 * @return List of IVehicleInfo, empty if none exist in the Fleet table (never null)
	 */
	public List<IVehicleInfo> getAllVehicleInfoList() {
		Cursor cursor = null;
		List<IVehicleInfo> vehicleInfoList = new ArrayList<IVehicleInfo>();
		try {
			String[] columns = {COLUMN_NAME, COLUMN_SERIAL_NUMBER};
			cursor = mDbHelper.getReadableDatabase().query(FLEET_TABLE, columns, null, null, null, null, COLUMN_NAME
					+ " ASC", null);
			vehicleInfoList = getVehicleInfoListFromCursor(cursor);
		} catch (Exception e) {
		    Logger.get().e(LOG_TAG, "getAllVehicleInfoList(): Exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return vehicleInfoList;
	}

	/**
     * Gets the IVehicleInfo objects from the specified cursor
     * 
     * @param cursor Points to the results to extract the vehicle info from
     * @return IVehicleInfo list or empty list if not found (never null)
     */
	private List<IVehicleInfo> getVehicleInfoListFromCursor(Cursor cursor) {
		List<IVehicleInfo> vehicleInfoList = new ArrayList<IVehicleInfo>();
		if (cursor != null && cursor.moveToFirst()) {
			int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
			int serialNumberIndex = cursor.getColumnIndex(COLUMN_SERIAL_NUMBER);
			if (nameIndex != -1 && serialNumberIndex != -1) {
				do {
					vehicleInfoList.add(new VehicleInfo(cursor.getString(nameIndex), 
							cursor.getLong(serialNumberIndex)));
				} while (cursor.moveToNext());
			}
		}
		return vehicleInfoList;
	}
	
	private String normalizeBtAddress(String address) {
		// A null address becomes an empty string, which matches no row instead of throwing. Dots
		// are converted, so "00.11.22" becomes "00:11:22".
		return StringUtils.notNullStr(address).replaceAll("\\.", ":");
	}

	/** Clear all records from the Fleet table. */
	public void clear() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM " + FLEET_TABLE);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		    Logger.get().e(LOG_TAG, "clear(): Exception", e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Returns the value of the latest entry strictly before selVeh, or null. It uses the same
	 * selection as findPreviousDateTimeInMap, so the two results describe the same entry. Keys
	 * must parse as DTDateTime.
	 */
	private String findPreviousValueInMap(Map<String, String> map, DTDateTime selVeh) {
		String prevVeh = null;
		if ( map != null && !map.isEmpty()) {
			DTDateTime leastDate = null;
			Set<?> set = map.entrySet();
			Iterator<?> iterator = set.iterator();
			Map.Entry<?, ?> mentry = null;
			while(iterator.hasNext()) {				
				mentry = (Map.Entry<?, ?>)iterator.next();
				DTDateTime vehDate = new DTDateTime((String)mentry.getKey());
				if(vehDate.isLess(selVeh)) {
					if(leastDate == null || vehDate.isGreater(leastDate)) {
						leastDate = vehDate;
						prevVeh = (String) mentry.getValue();
					}
				}
			}
		}
		return prevVeh;
	}
	
	private DTDateTime findPreviousDateTimeInMap(Map<String, String> map, DTDateTime selVeh) {
		DTDateTime key = null;
		if ( map != null && !map.isEmpty()) {
			DTDateTime leastDate = null;
			Set<?> set = map.entrySet();
			Iterator<?> iterator = set.iterator();
			Map.Entry<?, ?> mentry = null;
			while(iterator.hasNext()) {				
				mentry = (Map.Entry<?, ?>)iterator.next();
				DTDateTime vehDate = new DTDateTime((String)mentry.getKey());
				if(vehDate.isLess(selVeh)) {
					if(leastDate == null || vehDate.isGreater(leastDate)) {
						leastDate = vehDate;
						key = leastDate;
					}
				}
			}
		}
		return key;
	}
	
	public static String getLastFoundVehicleName() {
		return mLastFoundVehicleName;
	}
	
	public static String getLastFoundVehiclePlate() {
		return mLastFoundVehiclePlate;
	}
	
	public static String getLastFoundVehicleVin() {
		return mLastFoundVehicleVin;
	}

	public static final class UsedVehicleMetadata {
		private final String mName;
		private final String mPlate;
		private final String mVin;

		/**
		 * Null fields are stored as empty strings, so the getters never return null.
		 */
		public UsedVehicleMetadata(String name, String plate, String vin) {
			mName = StringUtils.notNullStr(name);
			mPlate = StringUtils.notNullStr(plate);
			mVin = StringUtils.notNullStr(vin);
		}

		public String getName() {
			return mName;
		}

		public String getPlate() {
			return mPlate;
		}

		public String getVin() {
			return mVin;
		}
	}
}
