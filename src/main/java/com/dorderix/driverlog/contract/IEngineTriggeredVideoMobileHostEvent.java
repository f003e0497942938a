package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * Interface of Engine Triggered Video Mobile Host Event.
 */
public interface IEngineTriggeredVideoMobileHostEvent
{
   int getStateCode();
   DTDateTime getVideoStartDateTime();
   int getFlag();
   String getCameraSsid();
   long getVideoSerialNumber();
   long getSegmentNumber();
}
