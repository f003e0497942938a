/*
 * Holds one tractor's identity and settings and converts them to and from an eighteen-field
 * slash-separated text record. toString writes the fields in a fixed order and fromString reads
 * them back by position, so the two must change together. Every constructor sets fields through
 * setters. The no-argument constructor fills defaults through the eighteen-argument one, and the
 * string constructors then overlay values parsed by fromString. The private text setters parse
 * flags and numbers, falling back to the class's default constants.
 */
package com.pelrarel.ignition.common.inspect;

import com.dorderix.container.Logger;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.StringUtils;

public class Tractor 
{
	/**
	 * Public default used by the no-argument constructor and as the fallback when availability
	 * text is parsed.
	 */
	public final static boolean IS_AVAILABLE_TO_DRIVER_DEF_VALUE = true;
	
	private final static String LOG_TAG                                 = Tractor.class.getSimpleName();
	private final static boolean HOS_EXEMPT_DEF_VALUE			        = false;
	private final static boolean HAS_BERTH_DEF_VALUE			        = false;
	/**
	 * Serial number stored when the serial text cannot be parsed as a long.
	 */
	private final static long    SERIAL_NUMBER_DEF_VALUE		        = 0;
	/**
	 * Fallback passed to StringUtils.toLong when the vehicle SID field is parsed.
	 */
	private final static long    VEHICLE_SID_DEF_VALUE		            = 0;
	private final static boolean IS_ELD_VEHICLE_DEF_VALUE	            = false;
	private final static boolean ALLOW_TRAILER_INSPECTION_DEF_VALUE     = true;

	private String                    mAddress;
	private String                    mName;
	private String                    mPlate;
	private String                    mOrganizationName;
	private String                    mVin;
	private String                    mManufacturer;
	private String                    mManufacturedDate;
	private String                    mVehicleTypeId;
	private long		              mVehicleSID;
	private long		              mSerialNumber;
	private String                    mOrgStateCode;
	private String                    mVehicleStateCode;
	private boolean		              mIsHosExempt;
	private boolean		              mIsEldVehicle;
	private boolean		              mHasBerth;
	private boolean		              mAllowTrailerInspection;
	/**
	 * Set only from text, through IObc's converter in setTelematicsDeviceType.
	 */
	private IObc.TelematicsDeviceType mTelematicsDeviceType;
	private boolean                   mIsAvailableToDriver;
	
	public Tractor() {
		// Arguments map by position onto the eighteen-argument constructor: serial 0, address "",
		// SID 0, nine empty strings ending with the vehicle type id, berth, HOS-exempt and ELD all
		// false, the trailer-inspection and available-to-driver defaults, then an empty telematics
		// type.
		this(0,"",0,"","","","","","","","","",false,false,false, ALLOW_TRAILER_INSPECTION_DEF_VALUE, IS_AVAILABLE_TO_DRIVER_DEF_VALUE, "");
	}
	
	/**
	 * The result of fromString is ignored, so a record without serial, address or name leaves the
	 * no-argument defaults in place.
	 */
	public Tractor(String pAddress){
		this();
		fromString(pAddress);
	}
	
	/**
	 * availableToDriver is unboxed into the boolean overload, so it must not be null. It and the
	 * organization name replace whatever the record held.
	 */
	public Tractor(String pAddress, Boolean availableToDriver, String tractorOrganizationName)
	{
	    this();

	    fromString(pAddress);
	    setAvailableToDriver(availableToDriver);
	    setOrganizationName(tractorOrganizationName);
	}
	
	/**
	 * Vehicle SID, vehicle type id, ELD and trailer-inspection are not set here. When this
	 * constructor is called directly they keep Java defaults: 0, null, false, false.
	 */
	public Tractor(String pAddress, String pName, String pPlate, String pOrganizationName, long serialNumber, boolean hasBerth, 
			String pVin, String pMfg, String pDate, String pOrgDotState, String pVehDotState, boolean pIsHosExempt,
			boolean isAvailableToDriver, String pTelematicsDeviceType)
	{
		setAddress(pAddress);
		setName(pName);
		setPlate(pPlate);
		setOrganizationName(pOrganizationName);
		setSerialNumber(serialNumber);
		setHasBerth(hasBerth);
		setVin(pVin);
		setManufacturer(pMfg);
		setManufacturedDate(pDate);
		setOrgStateCode(pOrgDotState);
		setVehicleStateCode(pVehDotState);
		setIsHosExempt(pIsHosExempt);
		setAvailableToDriver(isAvailableToDriver);
		setTelematicsDeviceType(pTelematicsDeviceType);
	}

	public Tractor(long pSerialNumber, String pAddress, long pVehicleSID, String pName, String pPlate, String pOrganizationName, 
				   String pVin, String pMfg, String pDate, String pOrgDotState, String pVehDotState, String pVehicleTypeId, boolean pHasBerth, 
				   boolean pIsHosExempt, boolean isEldVehicle, boolean isAllowTrailerInspection, boolean isAvailableToDriver, String pTelematicsDeviceType){
		
		this(pAddress, pName, pPlate, pOrganizationName, pSerialNumber, pHasBerth, pVin, pMfg, pDate, pOrgDotState, pVehDotState, pIsHosExempt, isAvailableToDriver, pTelematicsDeviceType);
		setVehicleSID(pVehicleSID);
		setVehicleTypeId(pVehicleTypeId);
		// Assigned directly because the setters for these two flags take text.
		mIsEldVehicle = isEldVehicle;
		mAllowTrailerInspection = isAllowTrailerInspection;
	}
	
	/**
	 * Berth, ELD and availability go through StringUtils.bTo01Str, while HOS-exempt and
	 * trailer-inspection are appended as Java's true/false text. A value containing "/" would
	 * shift every later field when read back.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(20);
		sb.append(mAddress).append("/");
		sb.append(mName).append("/");
		sb.append(mPlate).append("/");
		sb.append(mSerialNumber).append("/");
		sb.append(StringUtils.bTo01Str(mHasBerth)).append("/");
		sb.append(mVin).append("/");
		sb.append(mManufacturer).append("/");
		sb.append(mManufacturedDate).append("/");
		sb.append(mVehicleStateCode).append("/");
		sb.append(mOrgStateCode).append("/");
		sb.append(mIsHosExempt).append("/");
		sb.append(mVehicleTypeId).append("/");
		sb.append(mAllowTrailerInspection).append("/");
		sb.append(mVehicleSID).append("/");
		sb.append(StringUtils.bTo01Str(mIsEldVehicle)).append("/");
		sb.append(mTelematicsDeviceType).append("/");
		sb.append(StringUtils.bTo01Str(mIsAvailableToDriver)).append("/");
		sb.append(mOrganizationName);
		return sb.toString();
	}
	
	/**
	 * Fills local defaults, copies tokens by index, then applies them only if serial, address and
	 * name all have content. Fields missing from a short record are reset to the local defaults,
	 * not kept. For example, "A1/Truck 7/XYZ/42" gives address A1, name Truck 7, plate XYZ, serial
	 * 42, and leaves the driver available.
	 */
	public boolean fromString(String pData){
		String[] splitted = StringUtils.split(pData, '/');
		String address="";
		String name="";
		String plate="";
		String orgName="";
		String serialNumber="";
		String hasBerth="";
		String vin="";
		String mfg="";
		String date="";
		String orgDotState="";
		String vehDotState="";
		String hosExempt="";
		String vehicleTypeId="";
		String allowTrailerInspection = "";
		String vehicleSID="";
		String isEldVehicle="";
		String telematicsDeviceType="";
		// Starts as "1" so records shorter than seventeen fields keep the tractor available to
		// drivers.
		String isAvailableToDriver = "1";
		
		for(int index = 0; index < splitted.length; ++index) { 
			switch(index)
			{
				case 0: address=splitted[index]; break;
				case 1: name=splitted[index]; break;
				case 2: plate=splitted[index]; break;
				
				case 3: serialNumber = splitted[index]; break;
				
				case 4: hasBerth = splitted[index]; break;
				case 5: vin = splitted[index]; break;
				case 6: mfg = splitted[index]; break;//Manufacturer
				case 7: date = splitted[index]; break;//Manufactured_Date
				case 8: vehDotState = splitted[index]; break;
				case 9: orgDotState = splitted[index]; break;
				case 10: hosExempt = splitted[index]; break;
				case 11: vehicleTypeId = splitted[index]; break;
				case 12: allowTrailerInspection = splitted[index]; break;
				case 13: vehicleSID = splitted[index]; break;
				case 14: isEldVehicle = splitted[index]; break;
				case 15: telematicsDeviceType = splitted[index]; break;
				case 16: isAvailableToDriver = splitted[index]; break;
				// Organization name is the eighteenth field. Tokens after it reach the default
				// branch and are dropped.
				case 17: orgName = splitted[index];
				
				default: break;
			}
		}
		
        // On this early return no field of the object is changed.
        if(!StringUtils.hasContent(serialNumber) || !StringUtils.hasContent(address) || !StringUtils.hasContent(name))
		{
			return false;
		} else {

		    setAddress(address);
            setName(name);
            setPlate(plate);
            setOrganizationName(orgName);

            // Calls the private text overload: text such as "12a" stores 0 and logs a warning.
            setSerialNumber(serialNumber);
            setHasBerth(hasBerth);
            setVin(vin);
            setManufacturer(mfg);
            setManufacturedDate(date);

            setVehicleStateCode(vehDotState);
            setOrgStateCode(orgDotState);
            setIsHosExempt(hosExempt);
            setVehicleTypeId(vehicleTypeId);
            setAllowTrailerInspection(allowTrailerInspection);
            // The SID is parsed here rather than in a setter, and falls back to 0.
            setVehicleSID(StringUtils.toLong(vehicleSID, VEHICLE_SID_DEF_VALUE));
            setIsEldVehicle(isEldVehicle);
            setAvailableToDriver(isAvailableToDriver);
            setTelematicsDeviceType(telematicsDeviceType);
		}
		
		return true;
	}
	
	/**
	 * @return name (and) plate if present
	 */
	public String getNameWithPlate()
	{
		// For example, name "Truck 7" with plate "XYZ" gives "Truck 7 (XYZ)". With no plate it
		// gives just "Truck 7".
		StringBuilder sb = new StringBuilder();
		sb.append(mName);
		if (StringUtils.hasContent(mPlate))
		{
			sb.append(" (");
			sb.append(mPlate);
			sb.append(")");
		}
		return sb.toString();
	}

    public String getFullName()
    {
        // For example "Truck 7 (XYZ)/Org1". A null organization name is appended as the text
        // "null".
        return getNameWithPlate() + "/" + mOrganizationName;
    }
	
	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String pAddress) {
		mAddress = StringUtils.notNullStr(pAddress);
	}

	public String getName() {
		return mName;
	}

	public void setName(String pTractor) {
		mName = StringUtils.notNullStr(pTractor);
	}

	public String getPlate() {
		return mPlate;
	}

	public void setPlate(String pPlate) {
		mPlate = StringUtils.notNullStr(pPlate);
	}

	public String getOrganizationName() {
		return mOrganizationName;
	}

	public void setOrganizationName(String pTractorOrginizationName) {
		// Unlike the other name-like setters this one does not go through notNullStr, so null is
		// stored as given.
		mOrganizationName = pTractorOrginizationName;
	}

	public long getSerialNumber() {
		return mSerialNumber;
	}
	public void setSerialNumber(long sn) {
		mSerialNumber = sn;
	}
	/**
	 * Private text overload used by fromString. Long.parseLong failures become
	 * SERIAL_NUMBER_DEF_VALUE rather than propagating.
	 */
	private void setSerialNumber(String pSerialNumberStr) {
		try {
			mSerialNumber = Long.parseLong(pSerialNumberStr);
		}
		catch(NumberFormatException nfe)
		{
			mSerialNumber  = (Tractor.SERIAL_NUMBER_DEF_VALUE);//default to 0
			Logger.get().w(LOG_TAG, "setSerialNumber(): EXCEPTION: serialNumber: " + pSerialNumberStr, nfe);
		}
	}
	
	public boolean hasBerth() {
		return mHasBerth;
	}
	
	/**
	 * Parses berth text, falling back to false.
	 */
	private void setHasBerth(String pHasBerth) {
		setHasBerth(StringUtils.toBoolean(pHasBerth, HAS_BERTH_DEF_VALUE));
	}
	
	private void setHasBerth(boolean pHasBerth) {
		this.mHasBerth = pHasBerth;
	}
	
	public String getVin() {
		return mVin;
	}

	/**
	 * Stored as given. getVin has no null guard, unlike the manufacturer, date and state-code
	 * getters.
	 */
	public void setVin(String pProperty) {
		mVin = pProperty;
	}
	
	public String getManufacturer() {
		// The getters for manufacturer, manufactured date and both state codes pass the value
		// through StringUtils.notNullStr.
		return StringUtils.notNullStr(mManufacturer);
	}
	
	public void setManufacturer(String pProperty) {
		mManufacturer = pProperty;
	}
	
	public String getManufacturedDate() {
		return StringUtils.notNullStr(mManufacturedDate);
	}
	
	private void setManufacturedDate(String pProperty) {
		mManufacturedDate = pProperty;
	}
	
	public String getOrgStateCode() {
		return StringUtils.notNullStr(mOrgStateCode);
	}
	
	private void setOrgStateCode(String pProperty) {
		mOrgStateCode = pProperty;
	}
	
	public String getVehicleStateCode() {
		return StringUtils.notNullStr(mVehicleStateCode);
	}
	
	private void setVehicleStateCode(String pProperty) {
		mVehicleStateCode = pProperty;
	}

	public boolean isHosExempt() {
		return mIsHosExempt;
	}
	
	public void setIsHosExempt(boolean pIsHosExempt) {
		mIsHosExempt = pIsHosExempt;
	}
	
	/**
	 * Text overload used by fromString, falling back to false.
	 */
	private void setIsHosExempt(String pHosExemptStr) {
		mIsHosExempt = StringUtils.toBoolean(pHosExemptStr, HOS_EXEMPT_DEF_VALUE);
	}
	
	public String getVehicleTypeId() {
		return mVehicleTypeId;
	}
	
	private void setVehicleTypeId(String pVehicleTypeId) {
		mVehicleTypeId = pVehicleTypeId;
	}

	public boolean isAllowTrailerInspection() {
		return mAllowTrailerInspection;
	}

	/**
	 * Public text setter. Unparseable text falls back to allowing trailer inspection.
	 */
	public void setAllowTrailerInspection(String pAllowTrailerInspection){
		mAllowTrailerInspection = StringUtils.toBoolean(pAllowTrailerInspection, ALLOW_TRAILER_INSPECTION_DEF_VALUE);
	}
	
	public long getVehicleSID()
	{
		return mVehicleSID;
	}

	private void setVehicleSID(long pVehicleSID) {
		mVehicleSID = pVehicleSID;
	}

	public boolean isEldVehicle() {
		return mIsEldVehicle;
	}

	private void setIsEldVehicle(String pIsEld) {
		mIsEldVehicle = StringUtils.toBoolean(pIsEld, IS_ELD_VEHICLE_DEF_VALUE);
	}

	public boolean isAvailableToDriver()
    {
        return mIsAvailableToDriver;
    }

    private void setAvailableToDriver(boolean availableToDriver)
    {
        mIsAvailableToDriver = availableToDriver;
    }

    private void setAvailableToDriver(String availableToDriverStr)
    {
        // Falls back to available when the text cannot be parsed.
        setAvailableToDriver(StringUtils.toBoolean(availableToDriverStr, IS_AVAILABLE_TO_DRIVER_DEF_VALUE));
    }

    private void setTelematicsDeviceType(String pTelematicsDeviceType)
    {
        mTelematicsDeviceType = IObc.TelematicsDeviceType.convertTelematicsDeviceTypeToEnum(pTelematicsDeviceType);
    }

    public IObc.TelematicsDeviceType getTelematicsDeviceType()
    {
        return mTelematicsDeviceType;
    }
}
