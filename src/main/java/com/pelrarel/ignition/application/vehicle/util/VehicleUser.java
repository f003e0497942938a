package com.pelrarel.ignition.application.vehicle.util;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IUser;

/**
 * User object carrying the start time of its drive segment in {@link #mDriveSegmentStart}.
 */
public class VehicleUser implements IUser, Comparable<VehicleUser>
{
  private String mFirstName;              // First name from user
  private String mLastName;               // Last name from user
  private String mUsername;               // Username from user
  private long mUserSid;                  // User sid from user
  private IUser.AccountType mAccountType; // DRIVER, ENFORCEMENT, etc from user
  private DTDateTime mDriveSegmentStart;  // Start time of the drive segment


  /**
   * Basic constructor; fields should be set using setters afterwards.
   */
  public VehicleUser()
  {

  }

  /**
   * This constructor should be used when creating a VehicleUser to use for a segment date time.
   * @param user user to copy
   * @param driveSegmentStart time the segment started
   */
  public VehicleUser(IUser user, DTDateTime driveSegmentStart)
  {
    mFirstName = user.getFirstName();
    mLastName = user.getLastName();
    mUsername = user.getUsername();
    mUserSid = user.getUserSid();
    mAccountType = IUser.AccountType.DRIVER;
    mDriveSegmentStart = driveSegmentStart;
  }

  @Override
  public String getLastName()
  {
    return mLastName;
  }

  @Override
  public String getFirstName()
  {
    return mFirstName;
  }

  @Override
  public String getUsername()
  {
    return mUsername;
  }

  @Override
  public IUser.AccountType getAccountType()
  {
    return mAccountType;
  }

  @Override
  public long getUserSid()
  {
    return mUserSid;
  }

  public DTDateTime getDriveSegmentStart()
  {
    return mDriveSegmentStart;
  }

  public void setFirstName(String firstName)
  {
    mFirstName = firstName;
  }

  public void setLastName(String lastName)
  {
    mLastName = lastName;
  }

  public void setUsername(String username)
  {
    mUsername = username;
  }

  public void setUserSid(long userSid)
  {
    mUserSid = userSid;
  }

  public void setAccountType(IUser.AccountType accountType)
  {
    mAccountType = accountType;
  }

  public void setDriveSegmentStart(DTDateTime driveSegmentStart)
  {
    mDriveSegmentStart = driveSegmentStart;
  }

  /**
   * Sorts in descending order of drive segment start. Both users must have a non-null start,
   * otherwise this throws a NullPointerException.
   */
  @Override
  public int compareTo(VehicleUser compareObject)
  {
    // Reversed so that later drive segment starts sort first
    return compareObject.mDriveSegmentStart.compareTo(this.mDriveSegmentStart);
  }


}
