package com.pelrarel.ignition.common.module;

import com.dorderix.utility.GenUtils;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines all of the special configuration items specific to the 
 * Trip Schedule face.
 */
public class ModTripSchedule implements IModuleConfig {

	/** log tag */
	private final static String LOG_TAG = "ModTripSchedule";


	//general trip flow
	private static final String KWD_TITL = "name";
	private static final String DFT_TITL = "Trip Schedule";
	
	//how should records be sorted in the trip schedule
	private static final String KWD_SORT = "ord";	//0=planned(default)  1=actual scheduled  2=last saved index
	private static final int DFT_SORT = 0; // SORT_PLANNED

	public static final int SORT_PLANNED = 0;
	public static final int SORT_ACTUAL = 1;
	public static final int SORT_LASTINDEX = 2;
	/**
	 * This has the same value as SORT_LASTINDEX, so a comparison against either constant matches
	 * the same stored sort setting.
	 */
	public static final int SORT_SEQUENCE = 2;
	
	/**
	 * Should a full AVL burst be required before the trip can be saved?
	 */
	private static final String KWD_CFAB = "cfab";
	private static final int DFT_CFAB = 0; // CFAB_LAST

	public static final int CFAB_LAST = 0;					// confirm last position only
	public static final int CFAB_FULL = 1;					// confirm complete AVL burst before saving any stops
	public static final int CFAB_FIRST_LAST = 2;	// confirm first and last position
	
	/**
	 * Value 3 is outside the range documented on m_checkFullAVLBurst. setCheckFullAVLBurst applies
	 * no bounds, so any integer from the config string can be stored.
	 */
	public static final int CFAB_3 = 3;

	
	/* The actual speed required by the positions together to save a trip. */
	private static final String KWD_ESPD = "espd";
	private static final float DFT_ESPD = 1.0f;
	
	/* The speed required to get a gps position required to save a trip. */
	private static final String KWD_GSPD = "gspd";
	private static final float DFT_GSPD = 3.0f;
	
	/** The number of minutes to add to the leg length when estimating the remaining time which the driver 
	 * has until they will be late (0-disabled) */
	private static final String KWD_MATB = "matb";
	private static final int DFT_MATB = 10; // 10 minutes
	
	/** The number of minutes after the post-trip inspection is started when the field can no longer be edited */
	private static final String KWD_TAPI = "tapi";
	private static final int DFT_TAPI = 15; // 15 minutes
	/** if checked, the Edit Details button only will be enabled after an Inspection */
	private static final String KWD_IRED = "ired";
	private static final boolean DFT_IRED = true; 
	
	/** the number of minutes an upcoming arrival that should be protected from automatic editability (0-disabled) */
	private static final String KWD_ARPT = "arpt";
	private static final int DFT_ARPT = 1; // 1 minute

	/** Should the arrival,departure be editable when the trip is created?*/
	private static final String KWD_ESTP = "estp";
	/**
	 * Bit mask read by isArrivalEditable, isDepartureEditable and isOnlyCurrentStopEditable. The
	 * default 3 (binary 011) sets bits 0 and 1, so arrivals and departures are editable and
	 * editing is not limited to the current stop. A value of 5 (binary 101) would make arrivals
	 * editable, departures not, and only the current stop editable.
	 */
	private static final int DFT_ESTP = 3; // arrivals and departures, bit0 and bit1
	/**
	 * Bit positions, not masks. Each is the index passed to NumberUtils.isBitSet, so position 2
	 * corresponds to the value 4.
	 */
	private static final int EDITABLE_ARRIVAL_BIT = 0;
	private static final int EDITABLE_DEPARTURE_BIT = 1;
	private static final int EDITABLE_ONLY_CURRENT_STOP_BIT = 2;

	/** Trip fields to automatically populate with trailer ID.*/
	private static final String KWD_PTRL = "ptrl";
	private static final int DFT_PTRL = 0;
	
	/** Trip fields to automatically generate manifest.*/
	private static final String KWD_GMNF = "gmnf";
	private static final int DFT_GMNF = 0;
	
	/* controls whether this module is active, an inactive module cannot be
	 * configured by the host or client */
	private boolean m_active;

	/** this stores the title of the trip schedule */
	private String m_title;

	/** 0=planned, 1=actual, 2=last undone arrival/departure */
	private int m_sort;
	
	/** should the ign do a  full avl burst to save each location
	 * 0=disallow trip save until last position received
	 * 1=disallow trip save until complete AVL burst received 
	 * 2=disallow trip save until first and last position received */
	private int m_checkFullAVLBurst;
	
	/** the speed to be used by the ECM with the sequence=till required to 
	 * save a position with the fullavl command */
	private float m_ecmSpeedRequired;

	/** the speed to be used by the GPS with the sequence=till required to
	 * save a position with the fullavl command */
	private float m_gpsSpeedRequired;
	
	/** The number of minutes to add to the leg length when estimating the remaining time which the driver 
	 *  has until they are late - (0-disabled) */
	private int m_multistopArrivalTimeBuffer;

	/** The number of minutes after the post-trip inspection is started when the field can no longer be edited */
	private int m_timeAfterPostInspection;

	/** if checked, the Edit Details button only will be enabled after an Inspection */
	private boolean m_inspRequiredForEditingDetails;

	/** the number of minutes an upcoming arrival that should be protected from automatic editability or 0-disabled */
	private int m_arrivalProtectionTimeMins;

	/** setting bits in this variable, enables showing the arrival, departure, and how to show it */
	private int m_editableStopParts;

	/** Trip fields to automatically populate with trailer ID. */
	private int m_fieldToPopulateWithTrailer;

	/** Trip fields to automatically generate manifest. */
	private int m_fieldToGenerateManifest;

	/** class constructor */
	public ModTripSchedule() {
		// the m_active field is treated as a special case and will be
		// sent by the host if it is active so default it to active;
		m_active = true;
		// setDefaults does not touch m_active, so the constructor sets it separately; initialize
		// likewise leaves the active flag unchanged.
		setDefaults();
	}

	/** 
	 * this method initializes the variables within this module to a default
	 * state
	 */
	public void setDefaults() {
		// Resets every configurable field except m_active. initialize calls this first so that
		// keys missing from a config string fall back to these defaults rather than to values from
		// an earlier configuration.
		m_title = DFT_TITL;
		m_sort = DFT_SORT;
		m_checkFullAVLBurst = DFT_CFAB;
		m_ecmSpeedRequired = DFT_ESPD;
		m_gpsSpeedRequired = DFT_GSPD;
		m_multistopArrivalTimeBuffer = DFT_MATB;
		m_timeAfterPostInspection = DFT_TAPI;
		m_inspRequiredForEditingDetails = DFT_IRED;
		m_arrivalProtectionTimeMins = DFT_ARPT;
		m_editableStopParts = DFT_ESTP;
		m_fieldToPopulateWithTrailer = DFT_PTRL;
		m_fieldToGenerateManifest = DFT_GMNF;
	}

	/** 
	 * this method retrieves parameters according to the given init string 
	 * and parses them
	 * 
	 * @param moduleCfg - the init string or null if defaults
	 */
	public void initialize(String moduleCfg) {
		// initialize the module to its default state
		setDefaults();

		// get setting for various field and module level access parameters 
		// and set those appropriate fields
		if (!StringUtils.isEmpty(moduleCfg)) {
			setTitle((StringUtils.getParseValue(moduleCfg, KWD_TITL, DFT_TITL)));
			// The sort setter passes the value through GenUtils.boundInt with limits 0 and 2, the
			// SORT_ constant range.
			setSortMethod(StringUtils.getParseValue(moduleCfg, KWD_SORT, DFT_SORT));
			// Stored as given, with no range check, unlike the sort and minute settings.
			setCheckFullAVLBurst(StringUtils.getParseValue(moduleCfg, KWD_CFAB, DFT_CFAB));
			setEcmSpeedRequired(StringUtils.getParseValue(moduleCfg, KWD_ESPD, DFT_ESPD));
			setGpsSpeedRequired(StringUtils.getParseValue(moduleCfg, KWD_GSPD, DFT_GSPD));
			// The three minute-based setters below turn negative input into 0, which the field
			// comments define as disabled.
			setMultistopArrivalTimeBuffer(StringUtils.getParseValue(moduleCfg, KWD_MATB, DFT_MATB));
			setTimeAfterPostInspection(StringUtils.getParseValue(moduleCfg, KWD_TAPI, DFT_TAPI));
			setInspRequiredForEditingDetails(StringUtils.getParseValue(moduleCfg, KWD_IRED, DFT_IRED));
			setArrivalProtectionTimeMins(StringUtils.getParseValue(moduleCfg, KWD_ARPT, DFT_ARPT));
			// Stored as a raw bit mask, so bits above EDITABLE_ONLY_CURRENT_STOP_BIT are kept and
			// round-trip through toInitString even though no accessor reads them.
			setEditableStopParts(StringUtils.getParseValue(moduleCfg, KWD_ESTP, DFT_ESTP));
			setFieldToPopulateWithTrailer(StringUtils.getParseValue(moduleCfg, KWD_PTRL, DFT_PTRL));
			setFieldToGenerateManifest(StringUtils.getParseValue(moduleCfg, KWD_GMNF, DFT_GMNF));
		}
	}

	/** 
	 * this method retrieves the individual configuration items of the module
	 * and creates the initialization string 
	 * 
	 * @return String - the configuration string for this modules
	 */
	public String toInitString() {
		// Writes the same keys that initialize reads, so passing this string back to initialize
		// reproduces the current settings. The active flag is not written.
		StringBuilder strbldr = new StringBuilder();

		// start with the standard header
		strbldr.append("module=TRIP");

		// append values for various parameters
		StringUtils.appendParameter(strbldr, KWD_TITL, getTitle());
		StringUtils.appendParameter(strbldr, KWD_SORT, getSortMethod());
		// checkFullAVLBurst() is the getter for the CFAB value, despite its name.
		StringUtils.appendParameter(strbldr, KWD_CFAB, checkFullAVLBurst());
		StringUtils.appendParameter(strbldr, KWD_ESPD, getEcmSpeedRequired());
		StringUtils.appendParameter(strbldr, KWD_GSPD, getGpsSpeedRequired());
		StringUtils.appendParameter(strbldr, KWD_MATB, getMultistopArrivalTimeBuffer());
		StringUtils.appendParameter(strbldr, KWD_TAPI, getTimeAfterPostInspection());
		StringUtils.appendParameter(strbldr, KWD_IRED, isInspRequiredForEditingDetails());
		StringUtils.appendParameter(strbldr, KWD_ARPT, getArrivalProtectionTimeMins());
		StringUtils.appendParameter(strbldr, KWD_ESTP, getEditableStopParts());
		StringUtils.appendParameter(strbldr, KWD_PTRL, getFieldToPopulateWithTrailer());
		StringUtils.appendParameter(strbldr, KWD_GMNF, getFieldToGenerateManifest());
		
		return strbldr.toString();
	}

	/** 
	 * this method retrieves a generic list of diagnostic strings to send back
	 * to the host which report this modules configuration.
	 * 
	 * @return List - the list of strings that will be contained by the
	 * 		AppUtilTypes LIST_ITEM_HEADER and a LIST_ITEM_DATA
	 */
	public List<String> getDiagStrings() {
		List<String> list = new ArrayList<String>();

		try
		{
			// Active has no config key, so null is passed; it is reported but is never read from
			// or written to the init string.
			ConfigManager.AddDiagString(list, null, "Active", isActive());

			ConfigManager.AddDiagString(list, KWD_TITL, "Title", getTitle());
			ConfigManager.AddDiagString(list, KWD_SORT, "Sort method", getSortMethod());
			ConfigManager.AddDiagString(list, KWD_CFAB, "Check full AVL burst", checkFullAVLBurst());
			ConfigManager.AddDiagString(list, KWD_ESPD, "Req. ECM speed", getEcmSpeedRequired());
			ConfigManager.AddDiagString(list, KWD_GSPD, "Req. GPS speed", getGpsSpeedRequired());
			ConfigManager.AddDiagString(list, KWD_MATB, "M-stop time buffer", getMultistopArrivalTimeBuffer());
			ConfigManager.AddDiagString(list, KWD_TAPI, "Time after POST insp", getTimeAfterPostInspection());
			ConfigManager.AddDiagString(list, KWD_IRED, "Insp. req. for editing", isInspRequiredForEditingDetails());
			ConfigManager.AddDiagString(list, KWD_ARPT, "Arrival protect. time", getArrivalProtectionTimeMins());
			ConfigManager.AddDiagString(list, KWD_ESTP, "Editable stops parts", getEditableStopParts());
			// These indented lines break the ESTP bit mask into its three flags, each with its own
			// line.
			list.add("  * editable arrivals: " + isArrivalEditable());
			list.add("  * editable departures: " + isDepartureEditable());
			list.add("  * only current stops: " + isOnlyCurrentStopEditable());
			ConfigManager.AddDiagString(list, KWD_PTRL, "'Populate trailer' detail", getFieldToPopulateWithTrailer());
			ConfigManager.AddDiagString(list, KWD_GMNF, "'Generate manifest' detail", getFieldToGenerateManifest());
		}
		catch (Exception e)
		{
			// Any exception while building the list is logged. The list gathered so far is
			// returned with the exception message added, so the caller still gets a partial
			// report.
			SysLog.warn(268439569, LOG_TAG, "ModTripSchedule.getDiagStrings", e);
			list.add(e.getMessage());
		}
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isActive() {
		return m_active;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setActive(boolean active) {
		m_active = active;
	}

	/** 
	 * this method retrieves the title of the trip schedule
	 * @return The title
	 */
	public String getTitle() {
		return m_title;
	}

	/** 
	 * this method sets the title of the trip schedule
	 * @param title - the title
	 */
	private void setTitle(String title) {
		m_title = title;
	}
	
	/** 
	 * this method retrieves the method for sorting trip schedule
	 * @return The Sort method
	 */
	public int getSortMethod() {
		return m_sort;
	}

	/** 
	 * this method sets the method of sorting trip schedule
	 * @param sortMethod - the method
	 */
	private void setSortMethod(int sortMethod) {
		// Keeps m_sort within 0..2, the span of SORT_PLANNED through SORT_LASTINDEX.
		m_sort = GenUtils.boundInt(sortMethod, 0, 2);
	}

	/** 
	 * this method retrieves whether a full AVL burst is required before saving the trip
	 * @return required complete AVL burst
	 */
	public int checkFullAVLBurst() {
		return m_checkFullAVLBurst;
	}

	/**
	 * this method sets whether a full AVL burst is required before saving the trip
	 * @param required if a full AVL burst is required before saving the trip
	 */
	private void setCheckFullAVLBurst(int required) {
		m_checkFullAVLBurst = required;
	}

	/**
	 * this method retrieves the speed the ECM should require before a complete trip can be used
	 * @return desired ECM speed
	 */
	public float getEcmSpeedRequired() {
		return m_ecmSpeedRequired;
	}
	
	/**
	 * this method sets the speed the ECM should require before a complete trip can be used
	 * @param requiredSpeed desired ECM speed
	 */
	private void setEcmSpeedRequired(float requiredSpeed) {
		m_ecmSpeedRequired = requiredSpeed;
	}

	/**
	 * this method retrieves the speed the GPS should require before a complete trip can be used
	 * @return desired GPS speed
	 */
	public float getGpsSpeedRequired() {
		return m_gpsSpeedRequired;
	}

	/**
	 * this method sets the speed the GPS should require before a complete trip can be used
	 * @param requiredSpeed desired GPS speed
	 */
	private void setGpsSpeedRequired(float requiredSpeed) {
		m_gpsSpeedRequired = requiredSpeed;
	}

	/**
	 * This method set the number of minutes to add to leg length, when estimating the remaining time which the driver 
	 *   has until they are late. 0 = disabled 
	 * @param minutesOfBuffer The number of minutes of buffer
	 */
	private void setMultistopArrivalTimeBuffer(int minutesOfBuffer) {
		m_multistopArrivalTimeBuffer = minutesOfBuffer;
		// A negative buffer is stored as 0 (disabled), so the buffer is never negative.
		if (minutesOfBuffer < 0) {
			m_multistopArrivalTimeBuffer = 0;
		}
	}

	/**
	 * This method returns the number of minutes to add to leg length, when estimating the remaining time 
	 *   which the driver has until they are late. 0 = disabled 
	 * @return the number of minutes to add to leg length 
	 */
	public int getMultistopArrivalTimeBuffer() {
		return m_multistopArrivalTimeBuffer;
	}

	/**
	 * This method sets the number of minutes after the post trip inspection has been started when 
	 *   the field can no longer be edited 
	 * @param minutesAfterPostInspection The number of minutes after the post trip inspection has been started when 
	 *   the field cannot be edited
	 */
	private void setTimeAfterPostInspection(int minutesAfterPostInspection) {
		// require at least zero minutes after the post trip inspection (0 = disabled)
		m_timeAfterPostInspection = minutesAfterPostInspection;
		// A negative value is stored as 0, which is the disabled state.
		if (minutesAfterPostInspection < 0) {
			m_timeAfterPostInspection = 0;
		}
	}

	/**
	 * This method returns the number of minutes after the post trip inspection has been started when 
	 *   the field can no longer be edited 
	 * @return the number of minutes after the post trip inspection has been started when the field cannot be edited 
	 */
	public int getTimeAfterPostInspection() {
		return m_timeAfterPostInspection;
	}
	
	/** 
	 * this method retrieves whether or not an inspection is required to edit the details of this trip
	 * @return if a post trip inspection must be completed to edit the details on the trip
	 */
	public boolean isInspRequiredForEditingDetails() {
		return m_inspRequiredForEditingDetails;
	}

	/** 
	 * this method sets whether or not an inspection will be required to edit details of this trip
	 * @param required if an inspection should be required to edit the details of this trip
	 */
	private void setInspRequiredForEditingDetails(boolean required) {
		m_inspRequiredForEditingDetails = required;
	}

	/** 
	 * this method retrieves the number of minutes an upcoming arrival should be
	 *   protected from automatic editability 
	 * @return the number of minutes before the arrival to protect the arrival
	 */
	public int getArrivalProtectionTimeMins() {
		return m_arrivalProtectionTimeMins;
	}

	/** 
	 * this method sets the number of minutes an upcoming arrival should be
	 *   protected from automatic editability, negative values become 0 
	 * @param mins the number of minutes before the arrival to protect the arrival
	 */
	private void setArrivalProtectionTimeMins(int mins) {
		m_arrivalProtectionTimeMins = mins;
		// Negative minutes become 0, so arrival protection is disabled rather than given a
		// negative window.
		if (mins < 0) {
			m_arrivalProtectionTimeMins = 0;
		}
	}

	/**
	 * This method gets the bit mask for the editable stop parts (arrivals, departures, current stop).
	 * @return the bit mask for the editable stop parts 
	 */
	private int getEditableStopParts() {
		// Private; callers outside this class read the mask only through the three is...Editable
		// methods.
		return m_editableStopParts;
	}

	/**
	 * This method sets the bit mask for the editable stop parts (arrivals, departures, current stop).
	 * @param parts the bit mask for the editable stop parts (arrivals, departures, current stop)
	 */
	private void setEditableStopParts(int parts) {
		m_editableStopParts = parts;
	}

	/**
	 * This method returns whether or not arrivals are editable.
	 * @return whether or not arrivals are editable.
	 */
	public boolean isArrivalEditable() {
		return NumberUtils.isBitSet(m_editableStopParts, EDITABLE_ARRIVAL_BIT);
	}

	/**
	 * This method returns whether or not departures are editable.
	 * @return whether or not departures are editable.
	 */
	public boolean isDepartureEditable() {
		return NumberUtils.isBitSet(m_editableStopParts, EDITABLE_DEPARTURE_BIT);
	}

	/**
	 * This method returns whether or not only the current stop is editable.
	 * @return whether or not only the current stop is editable.
	 */
	public boolean isOnlyCurrentStopEditable() {
		return NumberUtils.isBitSet(m_editableStopParts, EDITABLE_ONLY_CURRENT_STOP_BIT);
	}

	/**
	 * This method returns the field where trailer id will be populated with.
	 * @return the field to populate with trailer ID.
	 */
	public int getFieldToPopulateWithTrailer() {
		return m_fieldToPopulateWithTrailer;
	}

	/**
	 * This method sets the field to populate with trailer ID.
	 * @param choice the field to populate with trailer ID.
	 */
	private void setFieldToPopulateWithTrailer(int choice) {
		m_fieldToPopulateWithTrailer = choice;
	}

	/**
	 * This method returns the field where the manifest will be generated.
	 * @return the field to generate the manifest.
	 */
	public int getFieldToGenerateManifest() {
		return m_fieldToGenerateManifest;
	}

	/**
	 * This method sets the field to generate the manifest.
	 * @param choice the field to generate the manifest.
	 */
	private void setFieldToGenerateManifest(int choice) {
		m_fieldToGenerateManifest = choice;
	}
}
