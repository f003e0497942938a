/*
 * Plain data holder for an engine-triggered video event: serial number, segment number, event
 * number, event timestamp and trigger type, each behind a getter/setter pair. Segment number,
 * event number and trigger type start at -1, and the timestamp starts at null, until they are set.
 * The no-argument constructor uses EventName and version 2. toString formats the timestamp as
 * "yyyy-MM-dd HH:mm:ss" and reads the version through getEventVersion.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.datetime.DTDateTime;

public class EngineTriggeredEventData extends VideoEventData
{
  public static final String EventName = "EngineTriggeredEventData";
  public static final int EVENT_TYPE_ID = 19;

  private static final long serialVersionUID = -1326216020856282181L;

  private long mSerialNumber = 0;
  private long mSegmentNumber = -1;
  private long mEventNumber = -1;

  private DTDateTime mEventTimestamp = null;
  private int mEventTriggerType = -1;

  /**
   * Public, so callers can supply another name or version.
   */
  public EngineTriggeredEventData(final String eventName, final int eventVersion)
  {
    super(eventName, eventVersion);
  }

  public EngineTriggeredEventData()
  {
    this(EventName, 2);
  }

  public int getEventTriggerType()
  {
    return mEventTriggerType;
  }

  public void setEventTriggerType(int eventTriggerType)
  {
    mEventTriggerType = eventTriggerType;
  }

  public long getEventNumber()
  {
    return mEventNumber;
  }

  public void setEventNumber(long eventNumber)
  {
    mEventNumber = eventNumber;
  }

  public long getSegmentNumber()
  {
    return mSegmentNumber;
  }

  public void setSegmentNumber(long segmentNumber)
  {
    mSegmentNumber = segmentNumber;
  }

  public long getSerialNumber()
  {
    return mSerialNumber;
  }

  public void setSerialNumber(long serialNumber)
  {
    mSerialNumber = serialNumber;
  }

  public DTDateTime getEventTimestamp()
  {
    return mEventTimestamp;
  }

  public void setEventTimestamp(DTDateTime eventTimestamp)
  {
    mEventTimestamp = eventTimestamp;
  }

  @Override
  public String toString()
  {
    // The DTDateTime timestamp is copied into a new DTDateTime before formatting.
    String strTrigger = new DTDateTime(mEventTimestamp).toString("yyyy-MM-dd HH:mm:ss");
    return "EngineTrigger[mSerialNumber=" + mSerialNumber + ", mSegmentNumber=" + mSegmentNumber + ", mEventTimestamp=" + strTrigger +
            ", mEventNumber=" + mEventNumber + ", mEventTriggerType=" + mEventTriggerType + ", eventTypeVersion=" + getEventVersion() +
            "]";
  }
}
