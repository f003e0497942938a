/*
 * Keeps a map of "Automatic..." field keys to string values and hands them back for auto field
 * replacement, computing some of them at read time. setLastAvlData, setDriverSessionData,
 * setLastHosRule, setCurrentDutyStatus and copy all store their values through setAutoFieldValue.
 * getAutoFieldValue builds the date and time, the inspected trailer list and a fallback geocode
 * when asked, returns null for AVL keys while recent AVL data is not valid, and rebuilds empty HOS
 * values through getHosData. A static part loads the xml/state.xml asset when the class is
 * initialized and fills three maps keyed by state code (abbreviation, country and name), which the
 * jurisdiction lookups read.
 */
package com.pelrarel.ignition.common.messaging;

import android.content.Context;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collects data nuggets about vehicle, log, driver and current status to be used for auto field replacement.
 */
public class AutoFieldData
{
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String                     LOG_TAG                             = AutoFieldData.class.getSimpleName();
    /**
     * Attribute and element names read from the state XML. Country is capitalised while the other
     * attributes are lower case, so the XML has to use that exact spelling.
     */
    private static final String STATE_TAG_ABBREVIATION    = "abbreviation";
    private static final String STATE_TAG_COUNTRY         = "Country";
    private static final String STATE_TAG_INDEX           = "index";
    private static final String STATE_TAG_NAME            = "name";
    private static final String STATE_TAG_STATES          = "states";
	/**
	 * Placeholder jurisdiction returned whenever no state abbreviation or country can be found.
	 */
	private static final String   UNKNOWN_JURISDICTION         = "??";

    public static final String                      COUNTRY_CANADA                      = "Canada";
    public static final String                      COUNTRY_MEXICO                      = "Mexico";
    public static final String                      COUNTRY_USA                         = "USA";

	/**
	 * State codes matched by isStateCodeNorthOf60. They are compared only against the index
	 * attribute values loaded from the state XML.
	 */
	private static final int    NORTHWEST_TERRITORIES = 58;
	private static final int    NUNAVUT               = 96;

	private           static final int               YUKON                             = 62;

	/**
	 * Returned by getStateCodeByStateName when no loaded state name matches.
	 */
	private static final int UNKNOWN_STATE = 0xff;

	// Private storage
    private final Map<String,String>                mAutoFieldMap                       = new HashMap<String, String>();
    /**
     * Only the driverId constructor assigns this. getHosData dereferences it, so an instance made
     * with the no-argument constructor must not reach the HOS refresh path.
     */
    private IDriverLogManager mDriverLogManager;

    /**
     * Constructor.
     */
    public AutoFieldData()
    {
		// Don't do anything here.
    }

    /**
     * Stores the driver id under AutomaticDriver. getHosData compares that value with the
     * logged-in driver and co-driver ids to decide whose log to read.
     */
    public AutoFieldData( String driverId )
    {
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        setAutoFieldValue( "AutomaticDriver", driverId );
    }

    /**
     * Add the information from the most recent AvlData instance.
     *
     * @param avlData The data to be used to populate the data set for field replacement.
     */
    public void setLastAvlData( AvlData avlData)
    {
        // A null AvlData clears every AVL-derived key to null, so stale vehicle values are not
        // kept.
        if (avlData != null)
        {
            float         latitude   = avlData.getLatitude();
            float         longitude  = avlData.getLongitude();
			int           stateCode  = avlData.getStateCode();
			setAutoFieldValue( "AutomaticGeoCode", latitude + ", " + longitude );
            // The raw direction is scaled by 0.1. For example, 1800 becomes "180.0".
            setAutoFieldValue( "AutomaticHeading", String.valueOf(avlData.getDirection() * 0.1) );
            setAutoFieldValue( "AutomaticSpeed", String.valueOf(avlData.getEcmSpeed()) );
            setAutoFieldValue( "AutomaticMotionState", getMotionState(avlData.getMotionState()));
            setAutoFieldValue( "AutomaticOdometer", String.valueOf(avlData.getOdometer()) );
            setAutoFieldValue( "AutomaticIgnitionStatus", getIgnitionState(avlData.getIgnitionState()) );

            // A negative fuel total is stored as null, so the field reads as empty instead of
            // showing a negative number.
            if( avlData.getTotalFuelUsed() < 0.0f)
            {
                setAutoFieldValue( "AutomaticFuel", null );
            }
            else
            {
                setAutoFieldValue( "AutomaticFuel", String.valueOf( avlData.getTotalFuelUsed()) );
            }
            if(avlData.getTotalIdleFuelUsed() < 0.0f)
            {
                setAutoFieldValue( "AutomaticIdleFuel", null );
            }
            else
            {
                setAutoFieldValue( "AutomaticIdleFuel", String.valueOf(avlData.getTotalIdleFuelUsed()) );
            }

			// The state comes from the geo tag lookup when it is initialized and the AVL fix has
			// valid GPS. Otherwise it comes from the state code through the static abbreviation
			// map. Both paths fall back to "??".
			IGeoTag geoTag = Container.getInstance().resolve(IGeoTag.class);
			String stateName;

			if(geoTag.isInitialized() && avlData.hasValidGps())
			{
				stateName = geoTag.getNearestCityAndDistanceByLocation(latitude, longitude, stateCode).getStateAbbreviation();
				if(StringUtils.isEmpty(stateName))
				{
					stateName = UNKNOWN_JURISDICTION;
				}
			}
			else
			{
				// getStateAbbreviation relies on mStateAbbreviationsMap, which was filled from the
				// state XML during class initialization.
				stateName = getStateAbbreviation(stateCode);
			}
			setAutoFieldValue("AutomaticState", stateName);
        }
        else
        {
            // Clears the same keys that the non-null branch sets. Keep the two lists in step when
            // adding a field.
            setAutoFieldValue( "AutomaticGeoCode", null );
            setAutoFieldValue( "AutomaticHeading", null );
            setAutoFieldValue( "AutomaticSpeed", null );
            setAutoFieldValue( "AutomaticMotionState", null );
            setAutoFieldValue( "AutomaticOdometer", null );
            setAutoFieldValue( "AutomaticIgnitionStatus", null );
            setAutoFieldValue( "AutomaticFuel", null );
            setAutoFieldValue( "AutomaticIdleFuel", null );
            setAutoFieldValue("AutomaticState", null);
        }
    }

    /**
     * Add the information from the DriverSession.
     *
     * @param session The driver session to pull the data from.
     */
    public void setDriverSessionData(DriverSession session)
    {
        // A null session leaves all HOS fields untouched. A session with no HOS results clears
        // them instead.
        if( session != null )
        {
            HOSRulesResults hosResults = session.getLastHOSResults();
            if( hosResults != null )
            {
                int driveRemain = hosResults.getDriveSecondsLeft();
                int shiftRemain = hosResults.getEffectiveShortOnDutySecondsLeft();
                int cycleRemain = hosResults.getTotalLongOnDutySecondsLeft();

				// Daily hours are the lower of the shift and cycle remainders, and drive time is
				// capped by that. For example, drive 3600, shift 7200 and cycle 1800 seconds give
				// daily 1800 and drive time min(3600, 1800) = 1800.
				int dailyHours = Math.min(shiftRemain, cycleRemain);
                setAutoFieldValue( "AutomaticRemainingDriveTime", StringUtils.secondsToTruncatedMinutesPretty(Math.min(driveRemain, dailyHours)));
                setAutoFieldValue( "AutomaticRemainingDailyHours", StringUtils.secondsToTruncatedMinutesPretty(dailyHours));
				setAutoFieldValue("AutomaticRemainingWeeklyHours", StringUtils.secondsToTruncatedMinutesPretty(cycleRemain));
                // An empty string, rather than null, is stored when there is no last big reset.
                // getAutoFieldValue treats both as empty, so either triggers a recalculation.
                setAutoFieldValue( "Automatic34HourReset", hosResults.getLastBigResetDateTime() == null ? "" : DTUtils.toLocal(hosResults.getLastBigResetDateTime()).toUniversalString() );
            }
            else
            {
                Logger.get().v(LOG_TAG, "setDriverSessionData(): hosResults is null");
                setAutoFieldValue( "AutomaticRemainingDriveTime", null );
                setAutoFieldValue( "AutomaticRemainingDailyHours", null );
                setAutoFieldValue( "AutomaticRemainingWeeklyHours", null );
                setAutoFieldValue( "Automatic34HourReset", null );
            }
        }
    }

    /**
     * Add the information from the most recent HOS Rule.
     *
     * @param hosRuleId The id of the current HOS rule
     * @param session The driver session to pull the data from.
     */
    public void setLastHosRule (int hosRuleId, DriverSession session)
    {
        setAutoFieldValue( "AutomaticHOSRuleSet", getCurrentRuleName(hosRuleId, session) );
    }

	/**
     * Set the current duty status.
     *
     * @param dutyStatus the current duty status
     */
    public void setCurrentDutyStatus (int dutyStatus)
    {
        setAutoFieldValue( "AutomaticDutyStatus", DutyStatus.getSymbol(dutyStatus) );
    }

    /**
     * Copy the vehicle related values of another instance into this one.
     *
     * @param copy the instance to copy the data from.
     */
    public void copy(AutoFieldData copy)
    {
        // Only the vehicle keys are copied; driver and HOS keys keep their current values.
        // AutomaticVehicle has no setter in this class, so it arrives only through
        // setAutoFieldValue or this copy.
        setAutoFieldValue( "AutomaticGeoCode",           copy.getAutoFieldValue("AutomaticGeoCode") );
        setAutoFieldValue( "AutomaticHeading",           copy.getAutoFieldValue("AutomaticHeading") );
        setAutoFieldValue( "AutomaticSpeed",             copy.getAutoFieldValue("AutomaticSpeed") );
        setAutoFieldValue( "AutomaticMotionState",       copy.getAutoFieldValue("AutomaticMotionState") );
        setAutoFieldValue( "AutomaticOdometer",          copy.getAutoFieldValue("AutomaticOdometer") );
        setAutoFieldValue( "AutomaticIgnitionStatus",    copy.getAutoFieldValue("AutomaticIgnitionStatus") );
        setAutoFieldValue( "AutomaticFuel",              copy.getAutoFieldValue("AutomaticFuel") );
        setAutoFieldValue( "AutomaticIdleFuel",          copy.getAutoFieldValue("AutomaticIdleFuel") );
        setAutoFieldValue( "AutomaticVehicle",           copy.getAutoFieldValue("AutomaticVehicle") );
    }

    /**
     * Add an auto field value to be used getting replacement values.
     *
     * @param key The caption key of the value.
     * @param value The value associated with the key.
     */
    public void setAutoFieldValue(String key, String value)
    {
        // Keys that are null or empty are silently ignored. A null value is stored, which makes
        // the key read back as null.
        if (StringUtils.hasContent(key))
        {
            mAutoFieldMap.put(key, value);
        }
    }

    /**
     * Get a value from the stored values.
     *
     * @param key The key of the auto field value to get.
     * @return The Auto field value or null.
     */
    public String getAutoFieldValue(String key)
    {
        if (StringUtils.hasContent(key))
        {
            // The three date and time keys are never read from the map. They are formatted from
            // the current clock on each call, and AutomaticDateTime uses the unconverted time
            // instead of DTUtils.toLocal.
            if ("AutomaticDate".equals(key))
            {
                return DTUtils.toLocal(DTDateTime.now()).toString("MM/dd/yyyy hh:mm:ss ap");
            }
            else if ("AutomaticTime".equals(key))
            {
                return DTUtils.toLocal(DTDateTime.now()).toString("MM/dd/yyyy hh:mm:ss ap");
            }
            else if ("AutomaticDateTime".equals(key))
            {
                return DTDateTime.now().toString("MM/dd/yyyy hh:mm:ss ap");
            }
            else if( isAvlData(key) )
            {
                // For AVL keys this returns null while the recent AVL data is not valid, even if a
                // value is stored. A valid key falls through to the plain map read at the end.
                if( !IgnitionGlobals.isRecentAVLDataValid())
                {
                    return null;
                }
            }

            // HOS keys are filled on demand. An empty stored value triggers getHosData, which
            // recalculates HOS and writes these keys back before the map is read again.
            if( "AutomaticDutyStatus".equals(key) ||
                "AutomaticRemainingDriveTime".equals(key) ||
                "AutomaticRemainingDailyHours".equals(key) ||
                "AutomaticRemainingWeeklyHours".equals(key) ||
                "Automatic34HourReset".equals(key) ||
                "AutomaticHOSRuleSet".equals(key))
            {
                if(StringUtils.isEmpty(mAutoFieldMap.get(key)))
                {
                    getHosData();
                }
                return mAutoFieldMap.get(key);
            }

			// AutomaticGeoCode is not treated as an AVL key, so it is not hidden by the AVL
			// validity check. When it is empty, the cached phone GPS position is used, but only if
			// that position is valid now.
			if("AutomaticGeoCode".equals(key))
			{
				String geocode = mAutoFieldMap.get(key);
				if ( StringUtils.isEmpty( geocode ) &&
						MobileGPSRequestManager.getInstance().isGpsLocationValid( DTDateTime.now() ) )
				{
					GpsLocation lastGpsLocation = MobileGPSRequestManager.getInstance().getCachedGpsLocation();
					geocode = lastGpsLocation.getLatitude() + ", " + lastGpsLocation.getLongitude();
				}
				return geocode;
			}

			// Joins the names of the trailers currently in the inspection state with commas and no
			// spaces. With no trailers the result is an empty string, not null.
			if("AutomaticInspectedTrailers".equals(key))
			{
				StringBuilder builder = new StringBuilder();
				List<InspectTrailer> addedTrailers = InspectionState.getInstance().getInspectTrailers();
				for( InspectTrailer trailer : addedTrailers)
				{
					ITrailer inspectionTaskTrailer = trailer.getTrailer();
					if (builder.length()>0)
					{
						builder.append(",");
					}
					builder.append(inspectionTaskTrailer.getName());
				}
				return builder.toString();
			}
			return mAutoFieldMap.get(key);
        }
        return null;
    }

    /**
     * Recalculates HOS for the driver stored under AutomaticDriver and refreshes the duty status,
     * rule set and remaining time keys through the public setters.
     */
    private void getHosData()
    {
        LoginApplication login = LoginApplication.getInstance();
        String updatedDriverId = login.getDriverId();
        String desiredDriverId = mAutoFieldMap.get( "AutomaticDriver" );

        IDriverLog updatedLog = null;
        DriverSession updatedSession = null;
        // Picks the primary driver's log and session when the logged-in driver id matches the
        // stored one.
        if(StringUtils.hasContent( updatedDriverId ) && updatedDriverId.equals( desiredDriverId ))
        {
            updatedLog = mDriverLogManager.getDriverLog();
            updatedSession = login.getDriverSession();
        }

        // The co-driver check runs second, so if both ids match the stored driver, the co-driver
        // log and session win. This call assumes getCoDriverId is non-null whenever isCoLogin is
        // true.
        if(login.isCoLogin() && login.getCoDriverId().equals( desiredDriverId ))
        {
            updatedLog = mDriverLogManager.getCoDriverLog();
            updatedSession = login.getCoDriverSession();
        }

        // With no matching driver, updatedLog stays null and nothing is refreshed, so the HOS keys
        // stay empty.
        if( updatedLog != null )
        {
            setCurrentDutyStatus( updatedLog.getCurrentDutyStatus() );

            int ruleId = updatedLog.getLastHosRuleIdByTime( DTDateTime.now() );
            Config yes = Config.getInstance();
            IHosRule hosRule = yes.getHosRules().getRule(ruleId);
            setLastHosRule( ruleId, updatedSession );

            // updatedSession comes from the same branch as updatedLog and is used here without a
            // null check.
            int activeStartOfDay = updatedSession.getActiveStartOfDay();
            Driver driver = updatedSession.getDriver();
            boolean permitPairing = driver != null && driver.getSBWillPair();
            HOSCalc hosCalc = new HOSCalc( hosRule );

            DTDateTime now = DTDateTime.now();
            // The calculation window starts at the earliest of the entries fetched for now. That
            // start bounds which unique HOS rules are passed to the calculator.
            List<IDriverLogEntry> entries = updatedLog.getHosEngineCalcEntries(now, 2);
            DTDateTime startDT = IDriverLog.getEarliestDt( entries );

            HOSRulesResults results = hosCalc.calculate(
                    updatedLog.getUniqueHosRules( startDT, now ),
                    entries,
                    now,
                    DTUtils.getTimeOffsets(),
                    activeStartOfDay,
                    permitPairing,
                    false
            );

            // The session's results are updated, and the auto-field values are refreshed from
            // these new results.
            updatedSession.setLastHOSResults(results);
            setDriverSessionData(updatedSession);
        }
    }

    public void clear()
    {
        mAutoFieldMap.clear();
    }

    /**
     * Maps the AVL motion code to a label: 0 Unknown, 1 Road, 2 Yard, 3 Stopped, 4 Delay. Any
     * other code gives an empty string.
     */
    private String getMotionState(int avlMotionState)
    {
        String motionState = "";
        switch (avlMotionState)
        {
            case 4:
                motionState = "Delay";
                break;
            case 1:
                motionState = "Road";
                break;
            case 3:
                motionState = "Stopped";
                break;
            case 0:
                motionState = "Unknown";
                break;
            case 2:
                motionState = "Yard";
                break;
        }
        return motionState;
    }

    /**
     * Maps the AVL ignition code to a label: 0 Unknown, 1 Off, 2 Accessory, 3 On. Any other code
     * gives an empty string.
     */
    private String getIgnitionState(int avlIgnitionState)
    {
        String ignitionState = "";
        switch (avlIgnitionState)
        {
            case 2:
                ignitionState = "Accessory";
                break;
            case 1:
                ignitionState = "Off";
                break;
            case 3:
                ignitionState = "On";
                break;
            case 0:
                ignitionState = "Unknown";
                break;
        }
        return ignitionState;
    }

    /**
     * Returns the abbreviation of the configured rule with this id. If checkRule finds none, it
     * uses the rule attached to the session's last HOS results, and returns null when neither is
     * available.
     */
    private static String getCurrentRuleName(int ruleId, DriverSession session)
    {
        Config yes = Config.getInstance();

        IHosRule checkRule = yes.getHosRules().checkRule(ruleId);
        if ( checkRule == null )
        {
            // The session is dereferenced only in this fallback, so a null session is tolerated
            // when the rule id resolves.
            HOSRulesResults hosResults = session.getLastHOSResults();
            if(hosResults != null)
            {
                checkRule = hosResults.getHosRules();
            }
        }

        String ruleName = null;
        if ( checkRule != null )
        {
            ruleName = checkRule.getRuleAbbreviation();
        }

        return ruleName;
    }

    /**
     * Keys whose values come from AVL data and are gated by IgnitionGlobals.isRecentAVLDataValid.
     * AutomaticGeoCode is deliberately absent and has its own GPS fallback.
     */
    private static boolean isAvlData(String key)
    {
        return ("AutomaticHeading".equals(key)) ||
                ("AutomaticSpeed".equals(key)) ||
                ("AutomaticMotionState".equals(key)) ||
                ("AutomaticOdometer".equals(key)) ||
                ("AutomaticIgnitionStatus".equals(key)) ||
                ("AutomaticFuel".equals(key)) ||
                ("AutomaticIdleFuel".equals(key)) ||
                ("AutomaticState".equals(key));
    }

    /**
     * AVL keys plus AutomaticVehicle, which together are the vehicle keys that copy transfers,
     * apart from the geocode.
     */
    public static boolean isRelayData(String key)
    {
        return(isAvlData(key) || "AutomaticVehicle".equals(key));
    }

	/**
	 * Returns null for state codes that were not in the loaded XML.
	 */
	public static String getCountryNameByStateCode(int stateCode)
	{
		return mStateCountryMap.get(stateCode);
	}

	public static String getStateNameByStateCode(int stateCode)
	{
		return mStateNameMap.get(stateCode);
	}

	/**
	 * The country argument must be non-null, because equals is called on it. An unknown state code
	 * returns false.
	 */
	public static boolean isStateCodeForCountry(int stateCode, String country)
	{
		return country.equals(getCountryNameByStateCode(stateCode));
	}

	/**
	 * Confirm stateCode is for a Canada state AND south of 60th parallel
	 *
	 * @param stateCode the state code
	 * @return TRUE - state one of the possible PROVINCE OF CANADA values and south of 60th parallel
	 */
	public static boolean isStateCodeSouthOf60(int stateCode)
	{
		return (isStateCodeForCountry( stateCode, COUNTRY_CANADA ) &&
				!isStateCodeNorthOf60( stateCode ));
	}

    /**
     * Codes not present in the loaded table map to "??".
     */
    private String getStateAbbreviation( int stateCode )
    {
        String abbreviation = mStateAbbreviationsMap.get( stateCode );
        return abbreviation != null ? abbreviation : UNKNOWN_JURISDICTION;
    }

	/**
	 * Initialized by reading the state asset when the class is loaded, so a Context must be
	 * resolvable from the Container before this class is first touched. That same call also
	 * assigns mStateCountryMap and mStateNameMap.
	 */
	private static final Map<Integer, String> mStateAbbreviationsMap = parseStateMap();
	// Filled by parseStateXml()
	private static Map<Integer, String> mStateCountryMap;
	/**
	 * Both maps are created and filled inside parseStateXml, so they stay null until it has run.
	 */
	private static Map<Integer, String> mStateNameMap;

	/**
	 * Searches the abbreviations case-insensitively and returns the country of the first matching
	 * code. With a HashMap, which one is first is unspecified if an abbreviation repeats. Empty
	 * input or no match gives "??".
	 */
	public static String getCountryNameByStateAbbreviation( String jurisdiction )
	{
		if(StringUtils.isEmpty(jurisdiction))
		{
			return UNKNOWN_JURISDICTION;
		}
		for ( Map.Entry<Integer, String> element : mStateAbbreviationsMap.entrySet() )
		{
			if ( jurisdiction.equalsIgnoreCase( element.getValue() ) )
			{
				return getCountryNameByStateCode( element.getKey() );
			}
		}
		return UNKNOWN_JURISDICTION;
	}

	/**
	 * Opens xml/state.xml from the app assets. If opening fails, it logs and returns an empty map,
	 * so every abbreviation lookup then yields "??".
	 */
	private static HashMap<Integer, String> parseStateMap()
    {
        try
        {
            return parseStateXml( Container.getInstance().resolve( Context.class)
                                                          .getResources().getAssets().open( "xml/state.xml" ) );
        }
        catch( IOException exception )
        {
            Logger.get().e( LOG_TAG, "parseStateMap(): IOException", exception );
        }

        return new HashMap<Integer, String>();
    }

    /**
     * Parses the state XML into an abbreviation map keyed by index and returns it. As a side
     * effect it replaces the static country and name maps, so calling it again overwrites the data
     * used by every static lookup.
     */
    public static HashMap<Integer, String> parseStateXml(InputStream stream)
    {
        PerformanceTimer elapsedTime = new PerformanceTimer();
        elapsedTime.start();

        HashMap<Integer, String> stateMap = new HashMap<Integer, String>();
        mStateCountryMap = new HashMap<Integer, String>();
        mStateNameMap = new HashMap<Integer, String>();

        int processedNodes = 0;
        try
        {
            Document dom           = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( stream );
            Element  docElement  = dom.getDocumentElement();
            // Only the children of the first "states" element are read. If there is none, item(0)
            // is null and the resulting exception is caught and logged, which leaves all three
            // maps empty.
            NodeList stateNodes = docElement.getElementsByTagName( STATE_TAG_STATES ).item( 0 ).getChildNodes();

            for (int nodeIndex = 0; nodeIndex < stateNodes.getLength(); nodeIndex++)
            {
                // Non-element children such as whitespace text have no attributes and are skipped,
                // so processedNodes counts only element nodes.
                NamedNodeMap namedNodeMap = stateNodes.item( nodeIndex ).getAttributes();
                if (namedNodeMap != null)
                {
					++processedNodes;
                    // Get node attributes
                    Node indexNode = namedNodeMap.getNamedItem( STATE_TAG_INDEX );
                    // A missing index or one that does not parse as an integer becomes -1. Any
                    // index of zero or below skips the node entirely, so it lands in none of the
                    // three maps.
                    int    index   = -1;

                    if (indexNode != null)
                    {
                        index = StringUtils.toInt(namedNodeMap.getNamedItem( STATE_TAG_INDEX ).getNodeValue(), -1);
                    }

                    if (index > 0)
                    {
                        Node  abbreviationNode = namedNodeMap.getNamedItem( STATE_TAG_ABBREVIATION );
                        String abbreviation     = "";

                        if (abbreviationNode != null)
                        {
                            abbreviation = namedNodeMap.getNamedItem( STATE_TAG_ABBREVIATION ).getNodeValue();
                        }

                        stateMap.put( index, abbreviation );
                        // The country defaults to USA when the attribute is absent. A missing
                        // abbreviation or name is stored as an empty string, not left out.
                        String countryName = COUNTRY_USA;
                        if ( namedNodeMap.getNamedItem( STATE_TAG_COUNTRY ) !=null)
                        {
                            countryName = namedNodeMap.getNamedItem( STATE_TAG_COUNTRY ).getNodeValue();
                        }
                        mStateCountryMap.put( index, countryName );

                        String stateName = "";
						if ( namedNodeMap.getNamedItem( STATE_TAG_NAME ) !=null )
						{
							stateName = namedNodeMap.getNamedItem( STATE_TAG_NAME ).getNodeValue();
						}
						mStateNameMap.put( index, stateName );
                    }
                }
            }
        }
        catch (Exception exception)
        {
            Logger.get().e( LOG_TAG, "parseStateXml(): Exception", exception );
        }
        finally
        {
			// The stream is closed here whether parsing succeeded or failed. This method owns the
			// stream once it is passed in.
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch( IOException e )
				{
					Logger.get().e( LOG_TAG, "parseStateXml(): IOException", e );
				}
			}

            // Logs the element count and elapsed seconds on every run, including failed ones.
            String elapsedTimeAsString = String.format( Locale.US, "parseStateXml(): Processed %1$d nodes in %2$.6f seconds", processedNodes, elapsedTime.getElapsedTimeAtThisPointFromStart() );
            Logger.get().v( LOG_TAG, elapsedTimeAsString );
		}

        return stateMap;
    }

	/**
	 * Collects the names of all loaded states whose country equals the argument, skipping empty
	 * names and the literal "UNKNOWN". The order follows HashMap iteration and is not sorted.
	 */
	public static ArrayList<String> getStateNamesByCountry(String country)
	{
		ArrayList<String> stateNames = new ArrayList<String>();

		for ( int stateCode : mStateCountryMap.keySet() )
		{
			if ( isStateCodeForCountry(stateCode,  country ) )
			{
				String stateName = getStateNameByStateCode( stateCode );
				if ( StringUtils.hasContent( stateName ) && !stateName.equals( "UNKNOWN" ) )
				{
					stateNames.add(stateName);
				}
			}
		}
		return stateNames;
	}

	/**
	 * Exact, case-sensitive match on the full state name. With no match it returns UNKNOWN_STATE.
	 */
	public static int getStateCodeByStateName(String stateName)
	{
		for ( Map.Entry<Integer, String> element : mStateNameMap.entrySet() )
		{
			if ( stateName.equals( element.getValue() ) )
			{
				return element.getKey();
			}
		}
		return UNKNOWN_STATE;
	}

	/**
	 * True only for the three constant codes defined above. The country is not checked here;
	 * isStateCodeSouthOf60 adds the Canada test.
	 */
	public static boolean isStateCodeNorthOf60(int stateCode)
	{
		return ((stateCode == YUKON) ||
				(stateCode == NORTHWEST_TERRITORIES) ||
				(stateCode == NUNAVUT));
	}
}
