/*
 * Gathers every value needed for one ELD data file through chained setters, each of which returns
 * this same builder. build() then hands the builder to EldDataFile, which reads the values back
 * through the public getters. Users and carrier motor vehicles are numbered from 1 in the order
 * they are listed, skipping repeated keys, and kept in hash maps. Later lookups turn a record's
 * user or vehicle back into its order number. Setters may be called in any order before build, and
 * a field that is never set keeps Java's default value.
 */
package com.dorderix.xrselddatafile;

import android.content.Context;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.ICarrierMotorVehicle;
import com.dorderix.xrselddatafile.contract.IDriverAnnotationData;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDataFile;
import com.dorderix.xrselddatafile.contract.IEldDataFileBuilder;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.dorderix.xrselddatafile.contract.IUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only mutable state and does no checking. Calling a setter again overwrites the earlier
 * value, and every build() call creates a new EldDataFile from whatever the fields hold at that
 * moment.
 */
public class EldDataFileBuilder implements IEldDataFileBuilder
{

    /**
     * Keyed by vehicle name. Each tuple holds the 1-based order number given by
     * setCarrierMotorVehicles and the vehicle itself; a repeated name keeps its first entry.
     */
    private Map<String, Tuple<Integer,ICarrierMotorVehicle>> mCarrierMotorVehicleMap = new HashMap<>();
    private Map<String, Tuple<Integer,IUser>> mUserMap = new HashMap<>(); // username (or user sid) to order number and user
    private Map<String, Tuple<Integer, String>> mUsersMap = new HashMap<>(); // user sid to order number and username
    /**
     * Stays null when the no-argument constructor is used, and build forwards it to EldDataFile
     * either way.
     */
    private Context mContext;
    private String mDriverLastName;
    private String mDriverFirstName;
    /**
     * The driver's username, stored as passed. getUser also uses it as the lookup key when asked
     * for an empty username.
     */
    private String mDriverId;
    private long mDriverSid;
    private String mDriverLicenseState;
    private String mDriverLicenseNumber;
    private String mCoDriverLastName;
    private String mCoDriverFirstName;
    private String mCoDriverId;
    /**
     * The plural co-driver fields are each stored as one string built by the caller, without the
     * StringUtils.notNullStr call that the single co-driver names get.
     */
    private String mCoDriverLastNames;
    private String mCoDriverFirstNames;
    private String mCoDriverIds;
    private String mEldRegistrationId;
    private String mEldCertificationId;
    private String mEldId;
    private String mFileComment;
    private String mCarrierDotNumber;
    private String mCarrierName;
    private String mHomeTerminal;
    private String mPrincipalPlace;
    private int mCycleUsed;
    private int mOperatingZone;
    private int mTimeDeferredStatus;
    private int mOffDutyTimeDeferred;
    private int mRuleDays;
    private int mDayStartHour;
    private float mTimeZoneOffset;
    private List<String> mShippingDocumentNumbers;
    private boolean mEldExempt;
    private DTDateTime mCurrentDateTimeInUtc;
    /**
     * The numeric and string vehicle miles are set and read independently. Neither is derived from
     * the other, so a caller that needs both must set both.
     */
    private double mCurrentVehicleMiles;
    private String mCurrentVehicleMilesString;
    private double mCurrentTotalEngineHours;
    private float mCurrentLatitude;
    private float mCurrentLongitude;
    private byte mCurrentVehicleInfoAccuracy;
    private String mCarrierMotorVehicleName;
    private String mCarrierMotorVehicleVin;
    private String mTrailerNames;
    /**
     * As with vehicle miles, the numeric and string odometer values are separate fields. Setting
     * one leaves the other at its default, which is 0 for a double and null for a String.
     */
    private double mStartOdometer;
    private double mEndOdometer;
    private String mStartOdometerString;
    private String mEndOdometerString;

    /**
     * These minute totals are kept exactly as supplied. Nothing here computes them from the record
     * lists.
     */
    private int mTotalMinutesInCycle;
    private int mTotalMinutesInWorkShift;
    private int mRemainingMinutesInCycle;

    /**
     * The record lists are held by reference, as passed to their setters. Their getters swap a
     * null for an empty list and store it.
     */
    private List<IEldData> mEldData;
    private List<IEldData> mUdpData;
    private List<IDriverAnnotationData> mDriverAnnotationData;
    /**
     * Builders for the extended segment. Unlike the other lists, its getter does not swap in an
     * empty list, so it returns null when never set.
     */
    private List<IEldDataFileBuilder> mEldDataForExtendedSegment;

    /**
     * The context is only stored here and passed on by build.
     */
    public EldDataFileBuilder(Context context)
    {
        mContext = context;
    }

    /**
     * Leaves mContext null, so build passes a null context to EldDataFile.
     */
    public EldDataFileBuilder()
    {
    }

    @Override
    public IEldDataFileBuilder setDriver(String lastName, String firstName, String username, long driverSid,
                                         String licenseState, String licenseNumber)
    {
        // Last name, first name and both license fields go through StringUtils.notNullStr. The
        // username and sid are stored unchanged.
        mDriverLastName = StringUtils.notNullStr(lastName);
        mDriverFirstName = StringUtils.notNullStr(firstName);
        mDriverId = username;
        mDriverSid = driverSid;
        mDriverLicenseState = StringUtils.notNullStr(licenseState);
        mDriverLicenseNumber = StringUtils.notNullStr(licenseNumber);
        return this;
    }

    @Override
    public IEldDataFileBuilder setCoDriver(String lastName, String firstName, String coDriverId)
    {
        // Handled like setDriver: both names go through StringUtils.notNullStr, and the co-driver
        // id is stored unchanged.
        mCoDriverLastName = StringUtils.notNullStr(lastName);
        mCoDriverFirstName = StringUtils.notNullStr(firstName);
        mCoDriverId = coDriverId;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCoDriverLastNamesForExtendedSegment(String lastNames)
    {
        mCoDriverLastNames = lastNames;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCoDriverFirstNamesForExtendedSegment(String firstNames)
    {
        mCoDriverFirstNames = firstNames;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCoDriverIdsForExtendedSegment(String coDriverIds)
    {
        mCoDriverIds = coDriverIds;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCanadianCarrier(String carrierDotNumber, String carrierName, String homeTerminal,
                                                  String principalPlace, int cycleUsed)
    {

        // Writes the same DOT number and name fields as setCarrier, so whichever of the two runs
        // last decides them. Only this method also sets home terminal, principal place and cycle
        // used.
        mCarrierDotNumber = carrierDotNumber;
        mCarrierName = carrierName;
        mHomeTerminal = homeTerminal;
        mPrincipalPlace = principalPlace;
        mCycleUsed = cycleUsed;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCarrierMotorVehicle(String carrierMotorVehicleName, String carrierMotorVehicleVin)
    {
        mCarrierMotorVehicleName = carrierMotorVehicleName;
        mCarrierMotorVehicleVin = carrierMotorVehicleVin;
        return this;
    }

    @Override
    public IEldDataFileBuilder setTrailers(String trailerNames)
    {
        mTrailerNames = trailerNames;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCurrentDateTimeInUtc(DTDateTime currentDateTimeInUtc)
    {
        mCurrentDateTimeInUtc = currentDateTimeInUtc;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCurrentLocation(float currentLatitude, float currentLongitude,
                                                  byte currentVehicleInfoAccuracy)
    {
        mCurrentLatitude = currentLatitude;
        mCurrentLongitude = currentLongitude;
        mCurrentVehicleInfoAccuracy = currentVehicleInfoAccuracy;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCurrentVehicleMiles(double currentVehicleMiles)
    {
        mCurrentVehicleMiles = currentVehicleMiles;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCurrentVehicleMilesString(String currentVehicleMiles)
    {
        mCurrentVehicleMilesString = currentVehicleMiles;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCurrentTotalEngineHours(double currentTotalEngineHours)
    {
        mCurrentTotalEngineHours = currentTotalEngineHours;
        return this;
    }

    @Override
    public IEldDataFileBuilder setCarrier(String carrierDotNumber, String carrierName)
    {
        // Leaves home terminal, principal place and cycle used untouched. Calling this after
        // setCanadianCarrier therefore keeps those three values but replaces the DOT number and
        // name.
        mCarrierDotNumber = carrierDotNumber;
        mCarrierName = carrierName;
        return this;
    }
    @Override
    public IEldDataFileBuilder setRuleDays(int ruleDays)
    {
        mRuleDays = ruleDays;
        return this;
    }

    @Override
    public IEldDataFileBuilder setDayStartHour(int dayStartHour)
    {
        mDayStartHour = dayStartHour;
        return this;
    }

    @Override
    public IEldDataFileBuilder setTimeZoneOffset(float timeZoneOffset)
    {
        mTimeZoneOffset = timeZoneOffset;
        return this;
    }

    @Override
    public IEldDataFileBuilder setShippingDocumentNumbers(List<String> shippingDocumentNumbers)
    {
        // The list reference is stored, not copied, so changes the caller makes to it later show
        // through getShippingDocumentNumbers.
        mShippingDocumentNumbers = shippingDocumentNumbers;
        return this;
    }

    @Override
    public IEldDataFileBuilder setEldExempt(boolean isEldExempt)
    {
        mEldExempt = isEldExempt;
        return this;
    }

    @Override
    public IEldDataFileBuilder setEldRegistrationId(String eldRegistrationId)
    {
        mEldRegistrationId = eldRegistrationId;
        return this;
    }

    @Override
    public IEldDataFileBuilder setEldId(String eldId)
    {
        mEldId = eldId;
        return this;
    }

    @Override
    public IEldDataFileBuilder setFileComment(String fileComment)
    {
        mFileComment = fileComment;
        return this;
    }

    @Override
    public IEldDataFileBuilder setUsers(List<IUser> users)
    {
        // Both user maps are rebuilt from scratch on each call, so users from an earlier call do
        // not carry over into the new numbering.
        mUserMap.clear();
        mUsersMap.clear();
        // Numbers follow list order and count only users whose key is new. For users listed as A,
        // A, B the numbers are A=1 and B=2, and the second A is dropped.
        int orderNumber = 1; // order numbers start at 1
        for(IUser user : users)
        {
            String key = user.getUsername();
            // non-driver users with a user sid are keyed by their user sid
            if(user.getUserSid() > 0 && user.getAccountType().equals(IUser.AccountType.NON_DRIVER))
            {
                key = String.valueOf(user.getUserSid());
            }
            // A key seen before keeps its first tuple and order number. orderNumber grows only
            // inside this branch, so the numbers have no gaps.
            if(!mUserMap.containsKey(key))
            {
                mUserMap.put(key, new Tuple<>(orderNumber, user));
                // Added under the sid even for users keyed by username in mUserMap. This lets
                // getUserInfo go from an edited-by sid to a username, and then to the mUserMap
                // entry.
                mUsersMap.put(String.valueOf(user.getUserSid()), new Tuple<>(orderNumber, user.getUsername()));
                orderNumber++;
            }
        }
        return this;
    }

    @Override
    public IEldDataFileBuilder setCarrierMotorVehicles(List<ICarrierMotorVehicle> motorVehicles)
    {
        // Same numbering as setUsers, keyed by vehicle name only. For vehicles T1, T1, T2 the
        // numbers are T1=1 and T2=2.
        mCarrierMotorVehicleMap.clear();
        int orderNumber = 1; // order numbers start at 1
        for(ICarrierMotorVehicle vehicle : motorVehicles)
        {
            String key = vehicle.getName();
            if(!mCarrierMotorVehicleMap.containsKey(key))
            {
                mCarrierMotorVehicleMap.put(key, new Tuple<>(orderNumber, vehicle));
                orderNumber++;
            }
        }
        return this;
    }

    @Override
    public IEldDataFileBuilder setEldData(List<IEldData> eldData)
    {
        // Stored as given. A null here becomes an empty list the first time getEldData is called.
        mEldData = eldData;
        return this;
    }

    @Override
    public IEldDataFileBuilder setUdpData(List<IEldData> udpData)
    {
        // Stored as given. getUdpData replaces a null with an empty list.
        mUdpData = udpData;
        return this;
    }

    @Override
    public IEldDataFileBuilder setOperatingZone(int operatingZone)
    {
        mOperatingZone = operatingZone;
        return this;
    }

    @Override
    public IEldDataFileBuilder setDeferralInfo(int timeDeferredStatus, int offDutyTimeDeferred)
    {
        mTimeDeferredStatus = timeDeferredStatus;
        mOffDutyTimeDeferred = offDutyTimeDeferred;
        return this;
    }

    @Override
    public IEldDataFileBuilder setEldCertificationId(String eldCertificationId)
    {
        mEldCertificationId = eldCertificationId;
        return this;
    }

    @Override
    public IEldDataFileBuilder setDriverAnnotationData(List<IDriverAnnotationData> driverAnnotationData)
    {
        // Stored as given. getDriverAnnotationData replaces a null with an empty list.
        mDriverAnnotationData = driverAnnotationData;
        return this;
    }

    @Override
    public IEldDataFileBuilder setEldDataForExtendedSegment(List<IEldDataFileBuilder> eldDataForExtendedSegment)
    {
        // Each element is another builder, so this builder can carry whole nested builders for the
        // extended segment.
        mEldDataForExtendedSegment = eldDataForExtendedSegment;
        return this;
    }

    @Override
    public IEldDataFileBuilder setStartOdometer(double startOdometer)
    {
        // Numeric only. The string form is set separately through setStartOdometerString.
        mStartOdometer = startOdometer;
        return this;
    }

    @Override
    public IEldDataFileBuilder setEndOdometer(double endOdometer)
    {
        mEndOdometer = endOdometer;
        return this;
    }

    @Override
    public IEldDataFileBuilder setStartOdometerString(String startOdometerString)
    {
        mStartOdometerString = startOdometerString;
        return this;
    }

    @Override
    public IEldDataFileBuilder setEndOdometerString(String endOdometerString)
    {
        mEndOdometerString = endOdometerString;
        return this;
    }

    @Override
    public IEldDataFileBuilder setTotalMinutesInWorkShift(int totalMinutesInWorkShift)
    {
        mTotalMinutesInWorkShift = totalMinutesInWorkShift;
        return this;
    }

    @Override
    public IEldDataFileBuilder setTotalMinutesInCycle(int totalMinutesInCycle)
    {
        mTotalMinutesInCycle = totalMinutesInCycle;
        return this;
    }

    @Override
    public IEldDataFileBuilder setRemainingMinutesInCycle(int remainingMinutesInCycle)
    {
        mRemainingMinutesInCycle = remainingMinutesInCycle;
        return this;
    }

    @Override
    public IEldDataFile build()
    {
        // Creates a new EldDataFile on every call, passing this builder and the stored context.
        // Nothing is checked first, so unset fields arrive as null, zero or false.
        return new EldDataFile(this, mContext);
    }

    public DTDateTime getCurrentDateTimeInUtc()
    {
        return mCurrentDateTimeInUtc;
    }

    public double getCurrentVehicleMiles()
    {
        return mCurrentVehicleMiles;
    }

    public String getCurrentVehicleMilesString()
    {
        return mCurrentVehicleMilesString;
    }

    public double getCurrentTotalEngineHours()
    {
        return mCurrentTotalEngineHours;
    }

    public float getCurrentLatitude()
    {
        return mCurrentLatitude;
    }

    public float getCurrentLongitude()
    {
        return mCurrentLongitude;
    }

    public byte getCurrentVehicleInfoAccuracy()
    {
        return mCurrentVehicleInfoAccuracy;
    }


    public String getDriverLastName()
    {
        return mDriverLastName;
    }

    public String getDriverFirstName()
    {
        return mDriverFirstName;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    public String getDriverLicenseNumber()
    {
        return mDriverLicenseNumber;
    }

    public String getDriverLicenseState()
    {
        return mDriverLicenseState;
    }

    public String getCoDriverLastName()
    {
        return mCoDriverLastName;
    }

    public String getCoDriverFirstName()
    {
        return mCoDriverFirstName;
    }

    public String getCoDriverId()
    {
        return mCoDriverId;
    }

    public String getCoDriverLastNames()
    {
        return mCoDriverLastNames;
    }

    public String getCoDriverFirstNames()
    {
        return mCoDriverFirstNames;
    }

    public String getCoDriverIds()
    {
        return mCoDriverIds;
    }

    /**
     * Values copied out of a HashMap come back in no defined order. Sorting ascending by order
     * number restores the sequence set in setUsers. Each call returns a new list.
     */
    public List<Tuple<Integer, IUser>> getOrderedUsers()
    {
        if(mUserMap == null)
        {
            mUserMap = new HashMap<>();
        }
        List<Tuple<Integer, IUser>> orderedUsers = new ArrayList<>(mUserMap.values());
        Collections.sort(orderedUsers, new Comparator<Tuple<Integer, IUser>>()
        {
            @Override
            public int compare(Tuple<Integer, IUser> o1, Tuple<Integer, IUser> o2)
            {
                // Compares the Integer order numbers. Because setUsers gives every key a distinct
                // number, no two tuples compare equal.
                return o1.getFirst().compareTo(o2.getFirst());
            }
        });
        return orderedUsers;
    }

    /**
     * Looks up by mUserMap key. That key is the username for most users but the sid string for
     * non-driver users with a positive sid, so those users are found here only by their sid
     * string. Returns null when nothing matches.
     */
    public IUser getUser(String username)
    {
        String key = username;

        // An empty name falls back to the driver's username set in setDriver.
        if(key.isEmpty())
        {
            key = mDriverId;
        }

        if(mUserMap == null)
        {
            mUserMap = new HashMap<>();
        }
        Tuple<Integer, IUser> user = mUserMap.get(key);
        if(user == null)
        {
            return null;
        }
        else
        {
            return user.getSecond();
        }
    }

    /**
     * Resolves the user from the edited-by sid together with the record's driver id, then returns
     * that user's username. It returns an empty string when no user matches, including an unknown
     * positive sid.
     */
    public String getUserName(IEldDutyStatusData elemDutyStatusData)
    {
        String userName = "";
        Tuple<Integer, IUser> user = getUserInfo(elemDutyStatusData.getEditedBySid(), elemDutyStatusData.getDriverId());
        if(user != null)
        {
            userName = user.getSecond().getUsername();
        }
        return userName;
    }

    /**
     * Returns the 1-based number from setUsers, or 0 when getUserInfo resolves nobody. No listed
     * user can have 0, because numbering starts at 1.
     */
    public int getUserOrderNumber(long userSid, String username)
    {
        int orderNumber = 0;
        Tuple<Integer, IUser> user = getUserInfo(userSid, username);
        if(user != null)
        {
            orderNumber = user.getFirst();
        }
        return orderNumber;
    }

    /**
     * Resolves a user by sid first, then by name. A positive sid is looked up in mUsersMap from
     * setUsers; an unknown sid returns null. A sid of zero or less skips the sid map and looks up
     * by name alone.
     */
    private Tuple<Integer, IUser> getUserInfo(long userSid, String userName)
    {
        if(userSid > 0)
        {
            // find username for this edited by sid
            Tuple<Integer, String> sidEntry = mUsersMap.get(String.valueOf(userSid));
            if(sidEntry == null)
            {
                return null;
            }
            // Worked case: sid 7 belongs to the non-driver ops, and the record's name is drv1.
            // mUsersMap gives ops, which differs from drv1 and is not a mUserMap key, because
            // setUsers stored that user under 7. The final branch therefore returns the entry for
            // 7.
            String usernameFromSid = sidEntry.getSecond();
            if(usernameFromSid.equals(userName))
            {
                // When the sid's username matches the given name, the given name itself is used as
                // the mUserMap key.
                return mUserMap.get(userName);
            }
            else
            {
                // find user info from username
                if(mUserMap.containsKey(usernameFromSid))
                {
                    // Taken when setUsers keyed the sid's user by username, as it does for users
                    // other than non-drivers with a positive sid.
                    return mUserMap.get(usernameFromSid);
                }
                else
                {
                    // get user info from user sid instead
                    return mUserMap.get(String.valueOf(userSid));
                }
            }
        }
        else
        {
            // With a sid of zero or less, the given name is the only key tried, so a non-driver
            // stored under its sid is not found on this path.
            return mUserMap.get(userName);
        }
    }

    /**
     * Same sorting as getOrderedUsers. It restores the 1-based order from setCarrierMotorVehicles,
     * which the HashMap does not keep, and returns a new list each call.
     */
    public List<Tuple<Integer, ICarrierMotorVehicle>> getOrderedCarrierMotorVehicles()
    {
        if(mCarrierMotorVehicleMap == null)
        {
            mCarrierMotorVehicleMap = new HashMap<>();
        }
        List<Tuple<Integer, ICarrierMotorVehicle>> orderedMotorVehicles = new ArrayList<>(mCarrierMotorVehicleMap.values());
        Collections.sort(orderedMotorVehicles, new Comparator<Tuple<Integer, ICarrierMotorVehicle>>()
        {
            @Override
            public int compare(Tuple<Integer, ICarrierMotorVehicle> o1, Tuple<Integer, ICarrierMotorVehicle> o2)
            {
                return o1.getFirst().compareTo(o2.getFirst());
            }
        });
        return orderedMotorVehicles;
    }

    public int getCarrierMotorVehicleOrderNumber(String name)
    {
        if(mCarrierMotorVehicleMap == null)
        {
            mCarrierMotorVehicleMap = new HashMap<>();
        }
        // Matches the exact name string used as the key in setCarrierMotorVehicles.
        Tuple<Integer, ICarrierMotorVehicle> motorVehicle = mCarrierMotorVehicleMap.get(name);
        if(motorVehicle == null)
        {
            return 99; // code to represent invalid motor vehicle name
        }
        else
        {
            return motorVehicle.getFirst();
        }
    }


    /**
     * Exact-name lookup into the same map as getCarrierMotorVehicleOrderNumber. Returns null for a
     * name that was not in the list given to setCarrierMotorVehicles.
     */
    public ICarrierMotorVehicle getCarrierMotorVehicle(String name)
    {
        if(mCarrierMotorVehicleMap == null)
        {
            mCarrierMotorVehicleMap = new HashMap<>();
        }
        Tuple<Integer, ICarrierMotorVehicle> motorVehicle = mCarrierMotorVehicleMap.get(name);
        if(motorVehicle == null)
        {
            return null;
        }
        else
        {
            return motorVehicle.getSecond();
        }
    }


    public String getEldRegistrationId()
    {
        return mEldRegistrationId;
    }

    public String getEldCertificationId()
    {
        return mEldCertificationId;
    }

    public String getEldId()
    {
        return mEldId;
    }

    public String getFileComment()
    {
        return mFileComment;
    }

    public String getCarrierDotNumber()
    {
        return mCarrierDotNumber;
    }

    public String getCarrierName()
    {
        return mCarrierName;
    }

    public String getHomeTerminal()
    {
        return mHomeTerminal;
    }

    public String getPrincipalPlace()
    {
        return mPrincipalPlace;
    }

    public int getCycleUsed()
    {
        return mCycleUsed;
    }

    public int getOperatingZone()
    {
        return mOperatingZone;
    }

    public int getTimeDeferredStatus()
    {
        return mTimeDeferredStatus;
    }

    public int getOffDutyTimeDeferred()
    {
        return mOffDutyTimeDeferred;
    }

    public int getRuleDays()
    {
        return mRuleDays;
    }

    public int getDayStartHour()
    {
        return mDayStartHour;
    }

    public float getTimeZoneOffset()
    {
        return mTimeZoneOffset;
    }

    public List<String> getShippingDocumentNumbers()
    {
        // On the first call with nothing set, an empty list is created and stored. Later calls
        // return that same list, and anything added to it stays in the builder.
        if(mShippingDocumentNumbers == null)
        {
            mShippingDocumentNumbers = new ArrayList<>();
        }
        return mShippingDocumentNumbers;
    }

    public boolean isEldExempt()
    {
        return mEldExempt;
    }

    public String getCarrierMotorVehicleName()
    {
        return mCarrierMotorVehicleName;
    }

    public String getCarrierMotorVehicleVin()
    {
        return mCarrierMotorVehicleVin;
    }

    public String getTrailerNames()
    {
        return mTrailerNames;
    }

    public List<IEldData> getEldData()
    {
        // Same lazy empty list as getShippingDocumentNumbers. The returned list is the builder's
        // own, so changes made through it are seen by every later reader.
        if(mEldData == null)
        {
            mEldData = new ArrayList<>();
        }
        return mEldData;
    }

    public List<IEldData> getUdpData()
    {
        // Lazily replaces a null with a stored empty list, as getEldData does.
        if(mUdpData == null)
        {
            mUdpData = new ArrayList<>();
        }
        return mUdpData;
    }

    public List<IDriverAnnotationData> getDriverAnnotationData()
    {
        // Lazily replaces a null with a stored empty list, as getEldData does.
        if(mDriverAnnotationData == null)
        {
            mDriverAnnotationData = new ArrayList<>();
        }
        return mDriverAnnotationData;
    }

    /**
     * Returns null when setEldDataForExtendedSegment was never called or was given null, unlike
     * the other list getters.
     */
    public List<IEldDataFileBuilder> getEldDataForExtendedSegment()
    {
        return mEldDataForExtendedSegment;
    }

    public int getTotalMinutesInWorkShift()
    {
        return mTotalMinutesInWorkShift;
    }

    public int getTotalMinutesInCycle()
    {
        return mTotalMinutesInCycle;
    }

    public int getRemainingMinutesInCycle()
    {
        return mRemainingMinutesInCycle;
    }

    public double getStartOdometer()
    {
        // The raw numeric value. getStartOdometerString returns the separately stored text, which
        // may be null even when this is set.
        return mStartOdometer;
    }

    public double getEndOdometer()
    {
        // The raw numeric value. getEndOdometerString returns the separately stored text and is
        // not derived from this value.
        return mEndOdometer;
    }

    public String getStartOdometerString()
    {
        return mStartOdometerString;
    }

    public String getEndOdometerString()
    {
        return mEndOdometerString;
    }
}
