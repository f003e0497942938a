/*
 * Event data for a driver logout. It holds a primary-driver flag, a logout time and a driver ID,
 * each set through setters after construction. getBodyString writes them as isprimarydriver,
 * logoutcompletetime and driverid parameters, and canBeTriggered accepts every callback. It
 * mirrors the login classes, but its time key and accessor names differ.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class LogoutEventData extends IPCEventData
{
  public static final String EventName = "LogoutEventData";
  public static final int EVENT_TYPE_ID = 17;
  /**
   * Not final; the no-argument constructor reads whatever value it holds then.
   */
  public static int DefaultEventVersion = 1;
  private static final String KEY_IS_PRIMARY_DRIVER = "isprimarydriver";
  private static final String KEY_LOGOUT_TIME = "logoutcompletetime";
  private static final String KEY_DRIVER_ID = "driverid";
  private static final long serialVersionUID = -4474102385966255923L;

  private boolean mIsPrimaryDriver;
  private DTDateTime mLogoutTime;
  private String mDriverId;

  public LogoutEventData(final String eventName, final int eventVersion)
  {
    super(eventName, eventVersion);
  }

  public LogoutEventData()
  {
    this(EventName, DefaultEventVersion);
  }

  public boolean isPrimaryDriver()
  {
    return mIsPrimaryDriver;
  }


  /**
   * Named setIsPrimaryDriver, unlike setPrimaryDriver in the login event classes.
   */
  public void setIsPrimaryDriver(boolean mIsPrimaryDriver)
  {
    this.mIsPrimaryDriver = mIsPrimaryDriver;
  }


  public DTDateTime getLogoutTime()
  {
    return mLogoutTime;
  }

  public void setLogoutTime(DTDateTime mLogoutTime)
  {
    this.mLogoutTime = mLogoutTime;
  }

  public String getDriverId()
  {
    return mDriverId;
  }

  public void setDriverId(String mDriverId)
  {
    this.mDriverId = mDriverId;
  }

  @Override
  public String getBodyString()
  {
    StringBuilder sb = new StringBuilder();
    StringUtils.appendParameter(sb, KEY_IS_PRIMARY_DRIVER, isPrimaryDriver());
    // setLogoutTime must be called before this, or this line throws NullPointerException; the time
    // is written as "yyyy-MM-dd HH:mm:ss".
    StringUtils.appendParameter(sb, KEY_LOGOUT_TIME, getLogoutTime().toString("yyyy-MM-dd HH:mm:ss"));
    StringUtils.appendParameter(sb, KEY_DRIVER_ID, getDriverId());
    return sb.toString();
  }

  @Override
  public boolean canBeTriggered(CallbackEvent callback)
  {
    return true;
  }

}
