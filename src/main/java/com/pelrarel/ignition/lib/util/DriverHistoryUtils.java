/*
 * Picks driver settings, preferring the value stored on the history record over driver or log
 * defaults.
 */
package com.pelrarel.ignition.lib.util;

import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.pelrarel.ignition.session.Driver;

public class DriverHistoryUtils
{
  public static boolean getExemptStatus(IDriverHistory record, Driver driver)
  {
    if (record != null && record.getExemptStatus() != null)
    {
      return record.getExemptStatus();
    }
    else if (driver != null)
    {
      return driver.isEldExempt();
    }
    else
    {
      // With neither a record value nor a driver, exempt status defaults to false.
      return false;
    }
  }
  
  public static int getStartOfDay(IDriverHistory record, IDriverLog driverLog)
  {
    if (record != null && record.getStartOfDay() != null)
    {
      return record.getStartOfDay();
    }
    else
    {
      // driverLog must be non-null here, since it is used without a check.
      return  driverLog.getDayStartHour();
    }
  }
}
