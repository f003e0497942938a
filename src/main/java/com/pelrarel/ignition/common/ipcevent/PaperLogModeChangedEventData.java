package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

/**
 * EventData of PaperLogMode
 */
public class PaperLogModeChangedEventData extends IPCEventData
{
    public static final int EVENT_TYPE_ID = 13;
    public static final String EventName = "paperlogmodechanged";
    public static final int DefaultEventVersion = 1;

    /**
     * Body keys sent to subscribers; changing them changes the wire format.
     */
    private static final String KEY_CHANGED_TIME = "changedtime";
    private static final String KEY_DRIVER_ID = "driverid";
    private static final String KEY_PAPER_LOG_MODE_ACTIVE = "paperlogmodeactive";

    private static final long serialVersionUID = -17049825114878780L;

    private String driverId;
    private PaperLogStatus status;
    private DTDateTime occurrentTime;
    /**
     * Defaults to the after-association source unless a setter changes it.
     */
    private EventSourceType sourceType = EventSourceType.PLMEventCreatedAfterVehicleAssociated;

    public PaperLogModeChangedEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    /**
     * Gets driver id.
     *
     * @return the driver id.
     */
    public String getDriverId()
    {
        return driverId;
    }

    /**
     * Sets driver id.
     *
     * @param driverId the driver id.
     */
    public void setDriverId(String driverId)
    {
        this.driverId = driverId;
    }

    /**
     * Gets status.
     *
     * @return the status.
     */
    public PaperLogStatus getStatus()
    {
        return status;
    }

    /**
     * Sets status.
     *
     * @param status the status.
     */
    public void setStatus(PaperLogStatus status)
    {
        this.status = status;
    }

    /**
     * Gets occurrent time.
     *
     * @return the occurrent time.
     */
    public DTDateTime getOccurrentTime()
    {
        return occurrentTime;
    }

    /**
     * Sets occurrent time.
     *
     * @param occurrentTime the occurrent time.
     */
    public void setOccurrentTime(DTDateTime occurrentTime)
    {
        this.occurrentTime = occurrentTime;
    }

    /**
     * Gets source type.
     *
     * @return the source type.
     */
    public EventSourceType getSourceType()
    {
        return sourceType;
    }

    /**
     * Sets source type.
     *
     * @param sourceType the source type.
     */
    public void setSourceType(EventSourceType sourceType)
    {
        this.sourceType = sourceType;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_CHANGED_TIME, getOccurrentTime().toString("yyyy-MM-dd HH:mm:ss"));
        StringUtils.appendParameter(bodyString, KEY_DRIVER_ID, getDriverId());
        // Sends true only for PLMBegin; PLMEnd or a null status both send false.
        StringUtils.appendParameter(bodyString, KEY_PAPER_LOG_MODE_ACTIVE, getStatus() == PaperLogStatus.PLMBegin);

        return bodyString.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent)
    {
        return true;
    }

    /**
     * Each constant carries a numeric code (PLMBegin 0, PLMEnd 1). The setter changes that code on
     * the shared enum constant for every user.
     */
    public enum PaperLogStatus
    {
        PLMBegin(0), PLMEnd(1);

        private int status;

        PaperLogStatus(int aStatus)
        {
            setStatus(aStatus);
        }

        public int getStatus()
        {
            return status;
        }

        public void setStatus(int status)
        {
            this.status = status;
        }
    }

    /**
     * The different event types possible.
     */
    public enum EventSourceType
    {
        InitializePLMState, /*Initiate paper mode state*/
        PLMEventCreatedAfterVehicleAssociated,
        ConnectFailedAtVehicleAssociated, /*Connect failed after vehicle is associated.*/
    }
}
