/*
 * Event data sent when a driver's login completes. It carries whether the driver is primary, the
 * completion time and the driver ID, all set through setters after construction. getBodyString
 * writes them as the isprimarydriver, logincompletetime and driverid parameters, and
 * canBeTriggered accepts every callback. Its fields and body format match LoginEventData; the
 * event name, type ID and serialVersionUID differ.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class LoginCompletedEventData extends IPCEventData
{
  public static final String EventName = "LoginCompletedEventData";
  public static final int EVENT_TYPE_ID = 41;
  /**
   * Not final, so the no-argument constructor uses whatever value this holds when it runs.
   */
  public static int DefaultEventVersion = 1;
  private static final String KEY_DRIVER_LOGIN_COMPLETED = "LoginCompletedEventData";

  private static final String KEY_IS_PRIMARY_DRIVER = "isprimarydriver";
  private static final String KEY_LOGIN_TIME = "logincompletetime";
  private static final String KEY_DRIVER_ID = "driverid";
  private static final long serialVersionUID = -8963594460376826532L;

  private boolean mIsPrimaryDriver;
  private DTDateTime mLoginTime;
  private String mDriverId;

  /**
   * Public, letting callers choose another name or version.
   */
  public LoginCompletedEventData(final String eventName, final int eventVersion)
  {
    super(eventName, eventVersion);
  }

  public LoginCompletedEventData()
  {
    this(EventName, DefaultEventVersion);
  }

  public boolean isPrimaryDriver()
  {
    return mIsPrimaryDriver;
  }


  public void setPrimaryDriver(boolean mIsPrimaryDriver)
  {
    this.mIsPrimaryDriver = mIsPrimaryDriver;
  }


  public DTDateTime getLoginCompleteTime()
  {
    return mLoginTime;
  }

  public void setLoginCompleteTime(DTDateTime mLoginTime)
  {
    this.mLoginTime = mLoginTime;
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
    // setLoginCompleteTime must be called before serializing, or this line throws
    // NullPointerException; the time is written as "yyyy-MM-dd HH:mm:ss".
    StringUtils.appendParameter(sb, KEY_LOGIN_TIME, getLoginCompleteTime().toString("yyyy-MM-dd HH:mm:ss"));
    StringUtils.appendParameter(sb, KEY_DRIVER_ID, getDriverId());
    return sb.toString();
  }

  @Override
  public boolean canBeTriggered(CallbackEvent callback)
  {
    return true;
  }

}
