/*
 * Holds one diagnostic malfunction record (status, event time, sub code, system id and accumulated
 * units) and converts it to and from a keyed init string. toInitString writes all five values
 * under the INIT_STR_* keys. The String constructor zeroes the fields through the no-argument
 * constructor and then reads them back with fromInitString. A round trip keeps sub code, system id
 * and units, turns a null event time into an empty value that reads back as null, and turns any
 * status other than 1 into 0.
 */
package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionState;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class DiagnosticMalfunctionState implements IDiagnosticMalfunctionState
{
   private static final String LOG_TAG = DiagnosticMalfunctionState.class.getSimpleName();
   private static final String INIT_STR_STATUS = "status";
   private static final String INIT_STR_EVENT_TIME = "eventTime";
   private static final String INIT_STR_SUB_CODE = "subCode";
   private static final String INIT_STR_SYSTEM_ID = "systemId";
   private static final String INIT_STR_ACCUMULATED_UNITS = "accumulatedUnits";

   private int mStatus;
   private DTDateTime mEventTime;
   private int mSubCode;
   private int mSystemId;
   private float mAccumulatedUnits;

   /**
    * Leaves mEventTime null; the numeric fields are already zero by Java default, so these
    * assignments only make the starting values explicit.
    */
   DiagnosticMalfunctionState()
   {
      mSubCode = 0;
      mSystemId = 0;
      mStatus = 0;
      mAccumulatedUnits = 0;
   }

   /**
    * mAccumulatedUnits is not assigned here and so stays at 0.0f.
    */
   DiagnosticMalfunctionState(int status, DTDateTime eventTime, int subCode, int systemId)
   {
      mStatus = status;
      mEventTime = eventTime;
      mSubCode = subCode;
      mSystemId = systemId;
   }

   DiagnosticMalfunctionState(int status, DTDateTime eventTime, int subCode, int systemId, float accumulatedUnits)
   {
      this(status, eventTime, subCode, systemId);
      mAccumulatedUnits = accumulatedUnits;
   }

   /**
    * If initString is null, every field keeps the value set by the no-argument constructor.
    */
   DiagnosticMalfunctionState(String initString)
   {
      this();
      fromInitString(initString);
   }

   @Override
   public int getStatus()
   {
      return mStatus;
   }

   public void setStatus(int status)
   {
      mStatus = status;
   }

   @Override
   public DTDateTime getEventTime()
   {
      return mEventTime;
   }

   @Override
   public void setAccumulatedUnits(float accumulatedUnits)
   {
      mAccumulatedUnits = accumulatedUnits;
   }

   @Override
   public float getAccumulatedUnits()
   {
      return mAccumulatedUnits;
   }

   public void setEventTime(DTDateTime eventTime)
   {
      mEventTime = eventTime;
   }

   @Override
   public int getSubCode()
   {
      return mSubCode;
   }

   @Override
   public int getSystemId()
   {
      return mSystemId;
   }

   void setSystemId(int systemId)
   {
      mSystemId = systemId;
   }

   @Override
   public String toInitString()
   {
      StringBuilder sb = new StringBuilder();
      StringUtils.appendParameter(sb, INIT_STR_STATUS, mStatus);
      // A null time is written as an empty value, which fromInitString skips, so the time stays
      // null after a round trip.
      StringUtils.appendParameter(sb, INIT_STR_EVENT_TIME, mEventTime == null ? "" :
              mEventTime.toString());
      StringUtils.appendParameter(sb, INIT_STR_SUB_CODE, mSubCode);
      StringUtils.appendParameter(sb, INIT_STR_SYSTEM_ID, mSystemId);
      StringUtils.appendParameter(sb, INIT_STR_ACCUMULATED_UNITS, mAccumulatedUnits);
      return sb.toString();
   }

   private void fromInitString(String initString)
   {
      //ignore null string
      if (initString == null)
         return;

      // Parsing stops at the first exception: fields assigned before it keep their parsed values
      // and later ones keep their defaults, so an unparsable event time leaves sub code, system id
      // and units at 0.
      try
      {
         int status = StringUtils.getParseValue(initString, INIT_STR_STATUS, 0);
         // Only 1 is kept; a stored status of 2 or -1, for example, is read back as 0.
         if (status == 1)
            mStatus = 1;
         else
            mStatus = 0;

         String timeValue = StringUtils.getParseValue(initString, INIT_STR_EVENT_TIME, "");
         if (!StringUtils.isEmpty(timeValue))
            mEventTime = new DTDateTime(timeValue);

         mSubCode = StringUtils.getParseValue(initString, INIT_STR_SUB_CODE, 0);
         mSystemId = StringUtils.getParseValue(initString, INIT_STR_SYSTEM_ID, 0);
         mAccumulatedUnits = StringUtils.getParseValue(initString, INIT_STR_ACCUMULATED_UNITS,
                 0.0f);
      }
      catch (Exception e)
      {
         Logger.get().e(LOG_TAG, "fromInitString(): Exception", e);
      }
   }
}
