package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripModule implements IModuleConfig
{
	//Whether allow driver accept multiple trip.
	public static final String KWD_AMTR = "amtr";
	public static final boolean DEF_ALLOW_MULTIPLE_TRIPS                = false;
	
	//Whether allow reject trips.
	public static final String KWD_ARJT = "arjt";
	public static final boolean DEF_ALLOW_REJECT_TRIPS                  = false;

	//Config of mobile generates unique id for Route.
	public static final String KWD_URTI = "urti";
    public static final int TRIP_CONFIG_ROUTE_ID_ONLY    = 1; // Generate unique id with route id only
    public static final int TRIP_CONFIG_TRIP_ID_ONLY     = 2; // Generate unique id with trip id only
    public static final int TRIP_CONFIG_ROUTE_AND_TRIP_ID = 3; // Generate unique id with route id and trip id
    public static final int DEF_UNIQUE_ROUTE_TRIP_ID_STRATEGY           = TRIP_CONFIG_ROUTE_AND_TRIP_ID;

	//Prompt dialog to driver to complete current route when all stops are completed on mobile.
	public static final String KWD_PDCR = "pdcr";
	public static final boolean DEF_PROMPT_DIALOG_TO_COMPLETE_ROUTE     = false;

	//Prompt dialog to add unplanned stop or choose schedule stop when driver been stopped xxx minutes or longer.
	public static final String KWD_AUSS = "auss";
	/**
	 * Minutes the vehicle must be stopped before the dialog is offered.
	 */
	public static final int DEF_PROMPT_DIALOG_ADD_UNPLANNED_STOP_MINMUTES   = 5;

	//Malls Stops Arrival Strategy configuration.
	public static final String KWD_MSAS = "msas";
    public static final int TRIP_CONFIG_STOPS_OVERLAP_ARRIVAL_NEXT_STOP = 0;
    public static final int TRIP_CONFIG_STOPS_OVERLAP_ARRIVAL_SELECTED_BY_DRIVER = 1;
    public static final int TRIP_CONFIG_STOPS_OVERLAP_ARRIVAL_MULTIPLE_STOP = 2;
	public static final int DEF_MALL_STOPS_ARRIVAL_STRATEGY     = TRIP_CONFIG_STOPS_OVERLAP_ARRIVAL_NEXT_STOP;

	//Whether allow upload unplanned activity or not. - default value "false".
	public static final String KWD_AUUA = "auua";
	public static final boolean DEF_ALLOW_UPLOAD_UNPLANNED_STOP_ACTIVITY= false;

	//Which form will hook up with Hook activity.
	public static final String KWD_HFFT = "hfft";
	
	//Which form will hook up with Drop activity.
	public static final String KWD_DRFT = "drft";			

	//Which form will hook up with Pickup activity.
	public static final String KWD_PFFT = "pfft";

	//Which form will hook up with Delivery activity.
	public static final String KWD_DEFT = "deft";
	
	//Which form will hook up with BackHaul activity.
	public static final String KWD_BFFT = "bfft";
	
	//Which form will hook up with Break activity.
	public static final String KWD_BRFT = "brft";	

	//Which form will hook up with Begin activity.
	public static final String KWD_BEFT = "beft";
	
	//Which form will hook up with End activity.
	public static final String KWD_EFFT = "efft";
	
	//Cargo option
	public static final String KWD_CAOP = "caop";
    /**
     * Unit of cargo measurement. Any byte value is stored by setCargoOption without a check.
     */
    public static final byte TRIP_CONFIG_CARGO_OPTION_UNIT = 0;
    public static final byte TRIP_CONFIG_CARGO_OPTION_POUNDS = 1;
    public static final byte TRIP_CONFIG_CARGO_OPTION_KILOGRAMS = 2;
	public static final byte DEF_CARGO_OPTION = TRIP_CONFIG_CARGO_OPTION_UNIT;

    //Hide warning when auto departure cannot process because the driver does not respond forms on mobile
	public static final String KWD_HWSF = "hwsf";
	public static final boolean DEF_HIDE_WARNING_WHEN_DRIVER_DOES_NOT_UPDATE_STOP_FORMS = true;
	//Key to allow mapping
	public static final String KWD_AMAP = "amfr";
	public static final boolean DEF_ALLOW_MAPPING = true;
	//Mobile will raise alert when vehicle XX minutes late for schedule arrival XX to Destination stop
	public static final String KWD_DLYT = "dlyt";
    /**
     * A default of 0 minutes applies to both delay alert settings.
     */
    public static final int DEF_DELAY_ALERT_TIME = 0;

    //Mobile will raise alert every XX minutes if Driver does not response the delay alert
	public static final String KWD_DLYR = "dlyr";
    public static final int DEF_DELAY_ALERT_REPEAT_TIME = 0;

    //This flag specifies whether will use operational profile ID as Schedule Arrive and Departure Time. 
    //Add Stop Window from Schedule Arrive. Auto Load Duration when Arrival. Automatically Depart after Duration when Departure.
	public static final String KWD_OPAD = "opad";
	public static final boolean DEF_USE_OPERATIONAL_PROFILE_AS_STOP_ARRIVAL_DEPARTURE_TIME = false;
	
	//Form template used on route stop arrival
	private static final String KWD_SAFT = "saft";
	
	//Form template used on route stop departure
	private static final String KWD_SDFT = "sdft";
	
    //Allow Driver initiate Begin Stop
    public static final String KWD_ADBS = "adbs";
	private static final boolean DEF_ALLOW_DRIVER_BEGIN_STOP = true;
    
    //Allow Driver initiate Complete Stop
    public static final String KWD_ADCS = "adcs";
	private static final boolean DEF_ALLOW_DRIVER_COMPLETE_STOP = true;
    
    //Allow Driver add unplanned activity on each stop
    public static final String KWD_ADUA = "adua";
	private static final boolean DEF_ALLOW_DRIVER_ADD_UNPLANNED_ACTIVITY = true;

	//Allow Driver edit activity on each stop
    public static final String KWD_ADEA = "adea";
	private static final boolean DEF_ALLOW_DRIVER_EDIT_ACTIVITY = true;

    //Default values
	public static final long INVALID_FORM_ID = -1;
	
	//Whether module is enabled
	private boolean mActive;
	
	//Whether driver accept multiple trips.
	private boolean mAllowMultipleTrips;
	
	//Whether driver can reject trips.
	private boolean mAllowRejectTrips;
	
	//GenuniqueID strategy.
	private int mUniqueRouteTripIDStrategy;	

	//Show message dialog to remind driver to complete route if driver finish all stops!
	private boolean mPromptDialogToCompleteRoute;

	//Allow add unplanned stop or choose schedule stop when driver been stopped xxx minutes
	private int mPromptDialogToAddUnplannedStopMinutes;
	
	//Mall stops strategy.
	private int mMallStopsArrivalStrategy;
	
	//Whether upload unplanned stop activities.
	private boolean  mAllowUploadUnplannedStopActivity;

	//Forms FormSid list which use on activity.
	private ArrayList<Long> mHookFormFormat;
	private ArrayList<Long> mDropFormFormat;
	private ArrayList<Long> mPickupFormFormat;
	private ArrayList<Long> mDeliveryFormFormat;
	private ArrayList<Long> mBackhaulFormFormat;
	private ArrayList<Long> mBreakFormFormat;
	private ArrayList<Long> mBeginFormFormat;
	private ArrayList<Long> mEndFormFormat;
	
	//Cargo measurement option
	private byte mCargoOption;
	
	private boolean mHideWarningWhenDriverDoesNotUpdateStopForms;

	//Whether mapping is allowed
	private boolean mAllowMapping;
	/**
	 * Delay alert settings, in minutes.
	 */
	private int mDelayAlertTime;
	private int mDelayAlertRepeatTime;
	//Form number and version by FormSid
	private Map<Long, String> mFormSIdNumberDictionary;
	private Map<Long, String> mFormSIdVersionDictionary;
	private boolean mUseOperationalProfileAsStopArrivalDepartureTime;
	private long mStopArrivalFormId;
	private long mStopDepartureFormId;
	private boolean mAllowDriverBeginStop;
	private boolean mAllowDriverCompleteStop;
	private boolean mAllowDriverAddUnplannedActivity;
	
	private boolean mAllowDriverEditActivity;
	
    /**********************************************************************************/
    //IModuleConfig Members
	/**********************************************************************************/
	@Override
	public void setDefaults() 
	{
		// mActive has no init string key. Only setActive changes it after this point.
		mActive = false;
		mAllowMultipleTrips = DEF_ALLOW_MULTIPLE_TRIPS;
		mAllowRejectTrips = DEF_ALLOW_REJECT_TRIPS;
		mUniqueRouteTripIDStrategy = DEF_UNIQUE_ROUTE_TRIP_ID_STRATEGY;
		mPromptDialogToCompleteRoute = DEF_PROMPT_DIALOG_TO_COMPLETE_ROUTE;
		mPromptDialogToAddUnplannedStopMinutes = DEF_PROMPT_DIALOG_ADD_UNPLANNED_STOP_MINMUTES;
		mMallStopsArrivalStrategy = DEF_MALL_STOPS_ARRIVAL_STRATEGY;
		mAllowUploadUnplannedStopActivity = DEF_ALLOW_UPLOAD_UNPLANNED_STOP_ACTIVITY;
		// Each list starts empty, never null, so getters and toInitString can call toString on
		// them without a null check.
		mHookFormFormat  = new ArrayList<Long>();
		mDropFormFormat = new ArrayList<Long>();
		mPickupFormFormat = new ArrayList<Long>();
		mDeliveryFormFormat = new ArrayList<Long>();
		mBackhaulFormFormat = new ArrayList<Long>();
		mBreakFormFormat = new ArrayList<Long>();
		mBeginFormFormat = new ArrayList<Long>();
		mEndFormFormat = new ArrayList<Long>();
		mCargoOption = DEF_CARGO_OPTION;
		mHideWarningWhenDriverDoesNotUpdateStopForms = DEF_HIDE_WARNING_WHEN_DRIVER_DOES_NOT_UPDATE_STOP_FORMS;		
		mAllowMapping = DEF_ALLOW_MAPPING;
		mDelayAlertTime = DEF_DELAY_ALERT_TIME;
		mDelayAlertRepeatTime = DEF_DELAY_ALERT_REPEAT_TIME;
		// Keyed by form id. These maps are filled only while activity form lists are parsed in
		// initialize.
		mFormSIdNumberDictionary = new HashMap<Long, String>();
		mFormSIdVersionDictionary = new HashMap<Long, String>();
		
		mUseOperationalProfileAsStopArrivalDepartureTime = DEF_USE_OPERATIONAL_PROFILE_AS_STOP_ARRIVAL_DEPARTURE_TIME;

		// The stop forms start as "none" until a saft or sdft key supplies an id.
		mStopArrivalFormId = INVALID_FORM_ID;
		
		mStopDepartureFormId = INVALID_FORM_ID;
		
		mAllowDriverBeginStop = DEF_ALLOW_DRIVER_BEGIN_STOP;
		
		mAllowDriverCompleteStop = DEF_ALLOW_DRIVER_COMPLETE_STOP;
		
		mAllowDriverAddUnplannedActivity = DEF_ALLOW_DRIVER_ADD_UNPLANNED_ACTIVITY;
		
		mAllowDriverEditActivity = DEF_ALLOW_DRIVER_EDIT_ACTIVITY;		
	}
	
	@Override
	public void initialize(String initString)
	{
		// Defaults are applied first, so any key missing from initString keeps its default value.
		// This also replaces the form number and version dictionaries, so entries from an earlier
		// init string do not survive a re-parse. It also resets mActive to false, and no key here
		// turns it back on, so callers must call setActive after initialize.
		setDefaults();
				
		// With a null or empty init string, the module keeps every default: empty form lists,
		// INVALID_FORM_ID for the stop forms, and inactive.
		if (!StringUtils.isEmpty(initString)) 
		{
	       	// Each value is read with its DEF_ constant as the fallback. The fallback keeps the
	       	// default for a key that is not present.
	       	setAllowMultipleTrips(StringUtils.getParseValue(initString, KWD_AMTR, DEF_ALLOW_MULTIPLE_TRIPS));	
	       	setAllowRejectTrips(StringUtils.getParseValue(initString, KWD_ARJT, DEF_ALLOW_REJECT_TRIPS));	
	       	// Any int is accepted here with no range check. The named strategies are 1 to 3, with
	       	// 3 as the default.
	       	setUniqueRouteTripIDStrategy(StringUtils.getParseValue(initString, KWD_URTI, DEF_UNIQUE_ROUTE_TRIP_ID_STRATEGY));	
	       	setPromptDialogToCompleteRoute(StringUtils.getParseValue(initString, KWD_PDCR, DEF_PROMPT_DIALOG_TO_COMPLETE_ROUTE));
	       	setPromptDialogToAddUnplannedStopMinutes(StringUtils.getParseValue(initString, KWD_AUSS, DEF_PROMPT_DIALOG_ADD_UNPLANNED_STOP_MINMUTES));
	       	// Any int is accepted here with no range check. The named strategies are 0 to 2.
	       	setMallStopsArrivalStrategy(StringUtils.getParseValue(initString, KWD_MSAS, DEF_MALL_STOPS_ARRIVAL_STRATEGY));
	       	setAllowUploadUnplannedStopActivity(StringUtils.getParseValue(initString, KWD_AUUA, DEF_ALLOW_UPLOAD_UNPLANNED_STOP_ACTIVITY));
	       	
	       	//Form templates of each activity type.
	       	setHookFormFormat(getActivityFormTemplateIds(initString, KWD_HFFT));
	       	setDropFormFormat(getActivityFormTemplateIds(initString, KWD_DRFT));
	    	setPickupFormFormat(getActivityFormTemplateIds(initString, KWD_PFFT));
	    	setDeliveryFormFormat(getActivityFormTemplateIds(initString, KWD_DEFT));
	    	setBackhaulFormFormat(getActivityFormTemplateIds(initString, KWD_BFFT));
	    	setBreakFormFormat(getActivityFormTemplateIds(initString, KWD_BRFT));	    	
	    	setBeginFormFormat(getActivityFormTemplateIds(initString, KWD_BEFT));
	    	setEndFormFormat(getActivityFormTemplateIds(initString, KWD_EFFT));
	    	//Cargo option configuration.
	    	setCargoOption(StringUtils.getParseValue(initString, KWD_CAOP, DEF_CARGO_OPTION));
	    	//Hide warning when driver does not update stop forms
	    	setHideWarningWHenDriverDoesNotUpdatesStopForms(StringUtils.getParseValue(initString, KWD_HWSF, DEF_HIDE_WARNING_WHEN_DRIVER_DOES_NOT_UPDATE_STOP_FORMS));
	    	//Key to allow mapping
	    	setAllowMapping(StringUtils.getParseValue(initString, KWD_AMAP, DEF_ALLOW_MAPPING));
	    	setDelayAlertTime(StringUtils.getParseValue(initString, KWD_DLYT, DEF_DELAY_ALERT_TIME));
	    	setDelayAlertRepeatTime(StringUtils.getParseValue(initString, KWD_DLYR, DEF_DELAY_ALERT_REPEAT_TIME));
	    	setUseOperationalProfileAsStopArrivalDepartureTime(StringUtils.getParseValue(initString, KWD_OPAD, DEF_USE_OPERATIONAL_PROFILE_AS_STOP_ARRIVAL_DEPARTURE_TIME));
	    	setStopArrivalFormId(getFormTemplateId(initString, KWD_SAFT));
	    	setStopDepartureFormId(getFormTemplateId(initString, KWD_SDFT));
	    	setAllowDriverBeginStop(StringUtils.getParseValue(initString, KWD_ADBS, DEF_ALLOW_DRIVER_BEGIN_STOP));
	    	setAllowDriverCompleteStop(StringUtils.getParseValue(initString, KWD_ADCS, DEF_ALLOW_DRIVER_COMPLETE_STOP));
	    	setAllowDriverAddUnplannedActivity(StringUtils.getParseValue(initString, KWD_ADUA, DEF_ALLOW_DRIVER_ADD_UNPLANNED_ACTIVITY));
	    	setAllowDriverEditActivity(StringUtils.getParseValue(initString, KWD_ADEA, DEF_ALLOW_DRIVER_EDIT_ACTIVITY));

		}
	}
	
	@Override
	public String toInitString()
	{
		// Output begins with "module=TRIP", followed by each key in the order written here.
		StringBuilder sb = new StringBuilder();
		sb.append("module=TRIP");
		StringUtils.appendParameter(sb, KWD_AMTR, isAllowMultipleTrips());
		StringUtils.appendParameter(sb, KWD_ARJT, isAllowRejectTrips());
		StringUtils.appendParameter(sb, KWD_URTI, getUniqueRouteTripIDStrategy());
		StringUtils.appendParameter(sb, KWD_PDCR, isPromptDialogToCompleteRoute());
		StringUtils.appendParameter(sb, KWD_AUSS, getPromptDialogToAddUnplannedStopMinutes());
		StringUtils.appendParameter(sb, KWD_MSAS, getMallStopsArrivalStrategy());
		StringUtils.appendParameter(sb, KWD_AUUA, isAllowUploadUnplannedStopActivity());
		// Form lists are written with ArrayList.toString, for example "[12, 34]". Numbers and
		// versions held in the dictionaries are not written.
		StringUtils.appendParameter(sb, KWD_HFFT, getHookFormFormat().toString());
		StringUtils.appendParameter(sb, KWD_DRFT, getDropFormFormat().toString());
		StringUtils.appendParameter(sb, KWD_PFFT, getPickupFormFormat().toString());
		StringUtils.appendParameter(sb, KWD_DEFT, getDeliveryFormFormat().toString());		
		StringUtils.appendParameter(sb, KWD_BFFT, getBackhaulFormFormat().toString());
		StringUtils.appendParameter(sb, KWD_BRFT, getBreakFormFormat().toString());
		StringUtils.appendParameter(sb, KWD_BEFT, getBeginFormFormat().toString());
		StringUtils.appendParameter(sb, KWD_EFFT, getEndFormFormat().toString());
		StringUtils.appendParameter(sb, KWD_CAOP, getCargoOption());
		StringUtils.appendParameter(sb, KWD_HWSF, isHideWarningWhenDriverDoesNotUpdateStopForms());
		//Key to allow mapping
		StringUtils.appendParameter(sb, KWD_AMAP, isAllowMapping());
		StringUtils.appendParameter(sb, KWD_DLYT, getDelayAlertTime());
		StringUtils.appendParameter(sb, KWD_DLYR, getDelayAlertRepeatTime());
		StringUtils.appendParameter(sb, KWD_OPAD, getUseOperationalProfileAsStopArrivalDepartureTime());
		// A stop form id that was never set is written as -1 (INVALID_FORM_ID).
		StringUtils.appendParameter(sb, KWD_SAFT, getStopArrivalFormId());
		StringUtils.appendParameter(sb, KWD_SDFT, getStopDepartureFormId());
		StringUtils.appendParameter(sb, KWD_ADBS, getAllowDriverBeginStop());
		StringUtils.appendParameter(sb, KWD_ADCS, getAllowDriverCompleteStop());
		StringUtils.appendParameter(sb, KWD_ADEA, getAllowDriverEditActivity());
		StringUtils.appendParameter(sb, KWD_ADUA, getAllowDriverAddUnplannedActivity());
	
		return sb.toString();
	}

	@Override
	public List<String> getDiagStrings() 
	{
        // A new list is built on each call, and it follows the same key order as toInitString.
        List<String> diagStr = new ArrayList<String>();
        
        ConfigManager.AddDiagString(diagStr, KWD_AMTR, "Allow multiple trips",isAllowMultipleTrips());
        ConfigManager.AddDiagString(diagStr, KWD_ARJT, "Allow reject trips",isAllowRejectTrips());
        ConfigManager.AddDiagString(diagStr, KWD_URTI, "Unique route trip ID strategy",getUniqueRouteTripIDStrategy());
        ConfigManager.AddDiagString(diagStr, KWD_PDCR, "Prompt dialog to complete route when all stops completed on mobile device", isPromptDialogToCompleteRoute());
        ConfigManager.AddDiagString(diagStr, KWD_AUSS, "Allow add unplanned stop or choose a scheduled stop when vehicle is STOPPED more than XXX minutes", getPromptDialogToAddUnplannedStopMinutes());
        ConfigManager.AddDiagString(diagStr, KWD_MSAS, "Mall stops arrival strategy", getMallStopsArrivalStrategy());
        ConfigManager.AddDiagString(diagStr, KWD_AUUA, "Whether Driver upload unplanned activity information", isAllowUploadUnplannedStopActivity()); 
        ConfigManager.AddDiagString(diagStr, KWD_HFFT, "Hook Form Format", getHookFormFormat().toString());
        ConfigManager.AddDiagString(diagStr, KWD_DRFT, "Drop Form Format", getDropFormFormat().toString());
        ConfigManager.AddDiagString(diagStr, KWD_PFFT, "Pickup Form Format", getPickupFormFormat().toString());
        ConfigManager.AddDiagString(diagStr, KWD_DEFT, "Delivery Form Format", getDeliveryFormFormat().toString());       
        ConfigManager.AddDiagString(diagStr, KWD_BFFT, "Backhaul Form Format", getBackhaulFormFormat().toString());
        ConfigManager.AddDiagString(diagStr, KWD_BRFT, "Break Form Format", getBreakFormFormat().toString());
        ConfigManager.AddDiagString(diagStr, KWD_BEFT, "Begin Form Format", getBeginFormFormat().toString());
        ConfigManager.AddDiagString(diagStr, KWD_EFFT, "End Form Format", getEndFormFormat().toString());
        ConfigManager.AddDiagString(diagStr, KWD_CAOP, "Cargo Option", getCargoOption());
        ConfigManager.AddDiagString(diagStr, KWD_HWSF, "Hide warning when driver does not update stop forms", isHideWarningWhenDriverDoesNotUpdateStopForms());
        //Key to allow mapping
        ConfigManager.AddDiagString(diagStr, KWD_AMAP, "Allow Mapping", isAllowMapping());
        ConfigManager.AddDiagString(diagStr, KWD_DLYT, "Delay Alert Time", getDelayAlertTime());
        ConfigManager.AddDiagString(diagStr, KWD_DLYR, "Delay Alert Repeat Time", getDelayAlertRepeatTime());
        ConfigManager.AddDiagString(diagStr, KWD_OPAD, "Use Operational Profile As Stop Arrival Departure Time", getUseOperationalProfileAsStopArrivalDepartureTime());
        ConfigManager.AddDiagString(diagStr, KWD_SAFT, "Route Stop Arrival Form ID", getStopArrivalFormId());
        ConfigManager.AddDiagString(diagStr, KWD_SDFT, "Route Stop Departure Form ID", getStopDepartureFormId());
        ConfigManager.AddDiagString(diagStr, KWD_ADBS, "Allow Driver Begin Stop", getAllowDriverBeginStop());
        ConfigManager.AddDiagString(diagStr, KWD_ADCS, "Allow Driver Complete Stop", getAllowDriverCompleteStop());
        ConfigManager.AddDiagString(diagStr, KWD_ADEA, "Allow Driver Edit Activity", getAllowDriverEditActivity());
        ConfigManager.AddDiagString(diagStr, KWD_ADUA, "Allow Driver Add Unplanned Activity", getAllowDriverAddUnplannedActivity());
        
        return diagStr;
	}

	@Override
	public boolean isActive()
	{
		return mActive;
	}

	@Override
	public void setActive(boolean value) 
	{
		mActive = value;	
	}
	
	// Accessors
	//------------------------------------------------------------------------------------------
	
	/**
	 * @return the allowMultipleTrips
	 */
	public boolean isAllowMultipleTrips() 
	{
		return mAllowMultipleTrips;
	}

	/**
	 * @param allowMultipleTrip the allowMultipleTrips to set
	 */
	public void setAllowMultipleTrips(boolean allowMultipleTrip)
	{
		mAllowMultipleTrips = allowMultipleTrip;
	}
	
	/**
	 * @return the rejectTrips
	 */
	public boolean isAllowRejectTrips() 
	{
		return mAllowRejectTrips;
	}

	/**
	 * @param rejectTrips the rejectTrips to set
	 */
	private void setAllowRejectTrips(boolean rejectTrips) 
	{
		mAllowRejectTrips = rejectTrips;
	}
	
	/**
	 * @return the uniqueRouteTripIDStrategy
	 */
	public int getUniqueRouteTripIDStrategy()
	{
		return mUniqueRouteTripIDStrategy;
	}

	/**
	 * @param uniqueRouteTripIDStrategy the uniqueRouteTripIDStrategy to set
	 */
	public void setUniqueRouteTripIDStrategy(int uniqueRouteTripIDStrategy)
	{
		mUniqueRouteTripIDStrategy = uniqueRouteTripIDStrategy;
	}
	
	/**
	 * @return the promptDialogToCompleteRoute
	 */
	public boolean isPromptDialogToCompleteRoute() 
	{
		return mPromptDialogToCompleteRoute;
	}

	/**
	 * @param value the promptDialogToCompleteRoute to set
	 */
	private void setPromptDialogToCompleteRoute(boolean value) 
	{
		mPromptDialogToCompleteRoute = value;
	}

	/**
	 * @return the promptDialogToAddUnplannedStopMinutes
	 */
	public int getPromptDialogToAddUnplannedStopMinutes()
	{
		return mPromptDialogToAddUnplannedStopMinutes;
	}

	/**
	 * @param miutes the promptDialogToAddUnplannedStopMinutes to set
	 */
	private void setPromptDialogToAddUnplannedStopMinutes(int miutes) 
	{
		mPromptDialogToAddUnplannedStopMinutes = miutes;
	}

	/**
	 * @return the allowUploadUnplannedStopActivity
	 */
	public boolean isAllowUploadUnplannedStopActivity()
	{
		return mAllowUploadUnplannedStopActivity;
	}

	/**
	 * @param allowUploadUnplannedStopActivity the allowUploadUnplannedStopActivity to set
	 */
	private void setAllowUploadUnplannedStopActivity(boolean allowUploadUnplannedStopActivity) 
	{
		mAllowUploadUnplannedStopActivity = allowUploadUnplannedStopActivity;
	}

	/**
	 * @return the hook format FormSid list.
	 */
	public ArrayList<Long> getHookFormFormat() 
	{
		// Returns the live list, not a copy. Changes to it alter this configuration and the next
		// toInitString output. The same holds for the other form format getters.
		return mHookFormFormat;
	}

	/**
	 * @param hookFormFormat the hook format FormSid list for set.
	 */
	private void setHookFormFormat(ArrayList<Long> hookFormFormat) 
	{
		mHookFormFormat = hookFormFormat;
	}

	/**
	 * @return the drop format FormSid list.
	 */
	public ArrayList<Long> getDropFormFormat()
	{
		return mDropFormFormat;
	}

	/**
	 * @param dropFormFormat the drop format FormSid list for set.
	 */
	private void setDropFormFormat(ArrayList<Long> dropFormFormat) 
	{
		mDropFormFormat = dropFormFormat;
	}

	/**
	 * @return the pickup format FormSid list.
	 */
	public ArrayList<Long> getPickupFormFormat()
	{
		return mPickupFormFormat;
	}

	/**
	 * @param pickupFormFormat the pickup format FormSid list for set.
	 */
	private void setPickupFormFormat(ArrayList<Long> pickupFormFormat)
	{
		mPickupFormFormat = pickupFormFormat;
	}

	/**
	 * @return the delivery format FormSid list.
	 */
	public ArrayList<Long> getDeliveryFormFormat()
	{
		return mDeliveryFormFormat;
	}

	/**
	 * @param deliveryFormFormat the delivery format FormSid list for set.
	 */
	private void setDeliveryFormFormat(ArrayList<Long> deliveryFormFormat)
	{
		mDeliveryFormFormat = deliveryFormFormat;
	}

	/**
	 * @return the backhaul format FormSid list.
	 */
	public ArrayList<Long> getBackhaulFormFormat()
	{
		return mBackhaulFormFormat;
	}

	/**
	 * @param backhaulFormFormat the backhaul format FormSid list for set.
	 */
	private void setBackhaulFormFormat(ArrayList<Long> backhaulFormFormat)
	{
		mBackhaulFormFormat = backhaulFormFormat;
	}

	/**
	 * @return the break format FormSid list.
	 */
	public ArrayList<Long> getBreakFormFormat()
	{
		return mBreakFormFormat;
	}

	/**
	 * @param breakFormFormat the break format FormSid list for set.
	 */
	public void setBreakFormFormat(ArrayList<Long> breakFormFormat)
	{
		mBreakFormFormat = breakFormFormat;
	}

	/**
	 * @return the begin format FormSid list.
	 */
	public ArrayList<Long> getBeginFormFormat()
	{
		return mBeginFormFormat;
	}

	/**
	 * @param beginFormFormat the begin format FormSid list for set.
	 */
	public void setBeginFormFormat(ArrayList<Long> beginFormFormat)
	{
		mBeginFormFormat = beginFormFormat;
	}

	/**
	 * @return the end format FormSid list.
	 */
	public ArrayList<Long> getEndFormFormat()
	{
		return mEndFormFormat;
	}

	/**
	 * @param endFormFormat the end format FormSid list for set.
	 */
	public void setEndFormFormat(ArrayList<Long> endFormFormat)
	{
		mEndFormFormat = endFormFormat;
	}

	/**
	 * @return the cargoOption
	 */
	public byte getCargoOption()
	{
		return mCargoOption;
	}

	/**
	 * @param cargoOption the cargoOption to set
	 */
	public void setCargoOption(byte cargoOption) 
	{
		mCargoOption = cargoOption;
	}
	
	/**
	 * @return the hideWarningWhenDriverDoesNotUpdatesStopForms
	 */
	public boolean isHideWarningWhenDriverDoesNotUpdateStopForms() 
	{
		return mHideWarningWhenDriverDoesNotUpdateStopForms;
	}

	/**
	 * @param hideWarningWhenDriverDoesNotUpdatesStopForms the hideWarningWhenDriverDoesNotUpdatesStopForms to set
	 */
	public void setHideWarningWHenDriverDoesNotUpdatesStopForms(boolean hideWarningWhenDriverDoesNotUpdatesStopForms)
	{
		mHideWarningWhenDriverDoesNotUpdateStopForms = hideWarningWhenDriverDoesNotUpdatesStopForms;
	}

	/**
	 * @return the allowMapping
	 */
	public boolean isAllowMapping()
	{
		return mAllowMapping;
	}

	/**
	 * @param allowMapping the allowMapping to set
	 */
	public void setAllowMapping(boolean allowMapping) 
	{
		mAllowMapping = allowMapping;
	}

	/**
	 * @return the delayAlertTime
	 */
	public int getDelayAlertTime() 
	{
		return mDelayAlertTime;
	}

	/**
	 * @param delayAlertTime the delayAlertTime to set
	 */
	public void setDelayAlertTime(int delayAlertTime) 
	{
		mDelayAlertTime = delayAlertTime;
	}

	/**
	 * @return the delayAlertRepeatTime
	 */
	public int getDelayAlertRepeatTime() 
	{
		return mDelayAlertRepeatTime;
	}

	/**
	 * @param delayAlertRepeatTime the delayAlertRepeatTime to set
	 */
	public void setDelayAlertRepeatTime(int delayAlertRepeatTime) 
	{
		mDelayAlertRepeatTime = delayAlertRepeatTime;
	}

	/**
	 * @return the mallStopsArrivalStrategy
	 */
	public int getMallStopsArrivalStrategy()
	{
		return mMallStopsArrivalStrategy;
	}

	/**
	 * @param mallStopsArrivalStrategy the mallStopsArrivalStrategy to set
	 */
	public void setMallStopsArrivalStrategy(int mallStopsArrivalStrategy) 
	{
		mMallStopsArrivalStrategy = mallStopsArrivalStrategy;
	}

	/**
	 * Get Activity Form Formats ID cohered with FormSids from keys.
	 * Entries are comma separated as "id" or "id-number-version".
	 * @param keys to parse.
	 * @return to result formats.
	 */
	private ArrayList<Long> getActivityFormTemplateIds(String initString,
			String keys) 
	{
		// A fresh list is built on every call, so re-parsing never appends to a list left over
		// from an earlier initialize.
		ArrayList<Long> formats = new ArrayList<Long>();
	     // On an empty init string the result stays an empty list. This matches what setDefaults
	     // leaves in place.
	     if(!StringUtils.isEmpty(initString))
	    {
	    	 // An absent key yields "", which splits into nothing usable. That gives an empty list
	    	 // rather than null.
	    	 String strFormats = StringUtils.getParseValue(initString, keys, "");
	    	 String[] strFormatStrings = StringUtils.split(strFormats, ',');
	    	 for(String formatString : strFormatStrings)
	    	 {
	    		 // Brackets and spaces, as written by toInitString from ArrayList.toString, are removed.
	    		 formatString = formatString.replace("[", "").replace("]", "").trim();
	    		 // Empty entries, such as those left by a trailing or doubled comma or by "[]", are
	    		 // skipped. They would otherwise make Long.parseLong throw.
	    		 if(!StringUtils.isEmpty(formatString))
	    		 {
	    			 // Each entry is either "id" or "id-number-version". For example, "12,34-F7-2"
	    			 // gives the ids [12, 34] and records 34 -> number "F7" and 34 -> version "2".
	    			 String[] strFormatsSub =StringUtils.split(formatString, '-');
	    			 if(strFormatsSub != null && strFormatsSub.length > 0)
	    			 {
	    				 // The id is always added, whatever the part count. A two-part entry like
	    				 // "34-F7" adds 34 but records no number or version. A non-numeric id
	    				 // throws NumberFormatException out of initialize, leaving the settings
	    				 // parsed so far applied and the rest at defaults.
	    				 formats.add(Long.parseLong(strFormatsSub[0]));
	    				 // Only exactly three parts fill the dictionaries. Four or more parts add
	    				 // the id alone.
	    				 if(strFormatsSub.length == 3)
	    				 {
	    					 // Both dictionaries are shared by all eight activity keys. An id
	    					 // listed under two keys keeps the number and version from the key
	    					 // parsed later in initialize. A duplicate id within one key appears
	    					 // twice in the list, and its last entry wins in the maps.
	    					 mFormSIdNumberDictionary.put(Long.parseLong(strFormatsSub[0]), strFormatsSub[1]);
	    					 mFormSIdVersionDictionary.put(Long.parseLong(strFormatsSub[0]), strFormatsSub[2]);
	    				 }
	    			 }
	    		 }
	    		 
	    	 }	 	    		    		    		    	 
	     }
		return formats;
	}

	/**
	 * Get the form template id (the part before the first '-') for the given key.
	 * @return the id, or INVALID_FORM_ID if none
	 */
	private long getFormTemplateId(String initString, String keys)
	{
		// Returns INVALID_FORM_ID when the init string is empty or the key is absent or empty.
		if(!StringUtils.isEmpty(initString))
	    {
			String strFormats = StringUtils.getParseValue(initString, keys, "");
			if(!StringUtils.isEmpty(strFormats))
			{
				// Only the leading id is kept, so "56-F1-3" gives 56. Unlike activity form
				// entries, no number or version is recorded for these ids. A non-numeric id throws
				// NumberFormatException.
				String[] strFormatsSub = StringUtils.split(strFormats,'-');
				if(strFormatsSub != null && strFormatsSub.length > 0 )
				{
					return Long.parseLong(strFormatsSub[0]);
				}
			}
	    }
		return INVALID_FORM_ID;
	}

	/**
	 * Returns null for an id that had no three-part "id-number-version" entry in any activity key.
	 */
	public String getFormNumber(Long formFormatId) 
	{
		return mFormSIdNumberDictionary.get(formFormatId);
	}
	
	/**
	 * Returns null under the same conditions as getFormNumber.
	 */
	public String getFormVersion(Long formFormatId) 
	{
		return mFormSIdVersionDictionary.get(formFormatId);
	}

	public boolean getUseOperationalProfileAsStopArrivalDepartureTime()
	{
		return mUseOperationalProfileAsStopArrivalDepartureTime;
	}
	
	public void setUseOperationalProfileAsStopArrivalDepartureTime(boolean value)
	{
		mUseOperationalProfileAsStopArrivalDepartureTime = value;
	}
	
	private void setStopArrivalFormId(long stopArrivalFormId)
	{
		mStopArrivalFormId = stopArrivalFormId;
	}
	
	public long getStopArrivalFormId()
	{
		return mStopArrivalFormId;
	}

	private void setStopDepartureFormId(long stopDepartureFormId)
	{
		mStopDepartureFormId = stopDepartureFormId;
	}

	public long getStopDepartureFormId()
	{
		return mStopDepartureFormId;
	}
	
	public boolean getAllowDriverBeginStop()
	{
		return mAllowDriverBeginStop;
	}
	
	private void setAllowDriverBeginStop(boolean value)
	{
		mAllowDriverBeginStop = value;
	}
	
	public boolean getAllowDriverCompleteStop()
	{		
		return mAllowDriverCompleteStop;
	}
	
	private void setAllowDriverCompleteStop(boolean value)
	{
		mAllowDriverCompleteStop = value;
	}
	
	public boolean getAllowDriverAddUnplannedActivity()
	{
		return mAllowDriverAddUnplannedActivity;
	}
	
	private void setAllowDriverAddUnplannedActivity(boolean value)
	{
		mAllowDriverAddUnplannedActivity = value;
	}

	public boolean getAllowDriverEditActivity()
	{
		return mAllowDriverEditActivity;
	}
	
	private void setAllowDriverEditActivity(boolean value)
	{
		mAllowDriverEditActivity = value;
	}
}
