package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * Video clip requested by the driver: trigger window, video timing, upload status and path.
 */
public interface IDriverTriggeredVideoDriverLogEntry extends IDriverLogEntry
{
    int getFlag();
    int getStateCode();
    DTDateTime getVideoStartDateTime();
    float getVideoDuration();
    /**
     * The event time is the start time of the footage, not the trigger time.
     */
    DTDateTime getVideoEventDateTime(); //Video Event Time is video footage's start date time
    String getVideoName();
    DTDateTime getTriggerStartTime();
    DTDateTime getTriggerEndTime();
    String getComment();
    String getFileStoreServerAddress(); //Address of file store server where video file is initially uploaded
    int getVideoStatus();
    DTDateTime getTriggerDateTime();
    long getRequestTime();
    String getRequestDriverID();
    String getVideoPath();
    String getCameraSsid();
}
