/*
 * Event data for a driver login. It holds a primary-driver flag, a login time and a driver ID,
 * each filled in through setters after construction. getBodyString writes them as isprimarydriver,
 * logincompletetime and driverid parameters, the same keys LoginCompletedEventData uses, so the
 * two bodies can only be told apart by the event name. canBeTriggered accepts every callback.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class LoginEventData extends IPCEventData
{
  public static final String EventName = "LoginEventData";
  public static final int EVENT_TYPE_ID = 16;
  /**
   * Not final; the no-argument constructor reads its value at construction time.
   */
  public static int DefaultEventVersion = 1;

  private static final String KEY_IS_PRIMARY_DRIVER = "isprimarydriver";
  private static final String KEY_LOGIN_TIME = "logincompletetime";
  private static final String KEY_DRIVER_ID = "driverid";
  private static final long serialVersionUID = -8963594460376826530L;

  private boolean mIsPrimaryDriver;
  private DTDateTime mLoginTime;
  private String mDriverId;

  /**
   * Public, for callers that need a different name or version.
   */
  public LoginEventData(final String eventName, final int eventVersion)
  {
    super(eventName, eventVersion);
  }

  public LoginEventData()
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
    // The login time must be set first, or this line throws NullPointerException; it is written as
    // "yyyy-MM-dd HH:mm:ss".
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
