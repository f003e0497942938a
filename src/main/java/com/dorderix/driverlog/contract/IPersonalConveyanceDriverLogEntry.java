package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

/**
 * Event that represents a user starting or stopping a period of Personal Conveyance(PC)
 */
public interface IPersonalConveyanceDriverLogEntry extends IDriverLogEntry {

    /**
     * PC_START is 1 and PC_END is 0, the reverse of FLAG_BEGIN and FLAG_END.
     */
    @IntDef({
            EVENT_CODE_PC_START,
            EVENT_CODE_PC_END
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface EventCode {
    }

    /**
     * Used by getBeginEndFlag(); BEGIN is 0, so an unset int reads as a begin entry.
     */
    @IntDef({
            FLAG_BEGIN,
            FLAG_END
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface BeginEnd {
    }

    /**
     * Start and end codes are the reverse of the begin and end flags, so never swap one constant
     * set for the other.
     */
    public static final int EVENT_CODE_PC_START = 1;
    public static final int EVENT_CODE_PC_END = 0;
    /**
     * Begin and end entries of one PC period share the UUID from getRelatedUuid().
     */
    public static final int FLAG_BEGIN = 0;
    public static final int FLAG_END = 1;

    /**
     * The UUID that associates the start and end entries for the same pc event
     */
    public UUID getRelatedUuid();

    /**
     * The UUID that associates the start and end entries for the same pc event
     */
    public void setRelatedUuid(UUID relatedUuid);

    /**
     * If this marks the start or end of a specific event
     */
    @BeginEnd
    public int getBeginEndFlag();

    /**
     * Float odometer, while getTotalEngineHours() is a double.
     */
    public float getOdometer();

    public double getTotalEngineHours();

    void setTotalEngineHours(double totalEngineHours);

    /**
     * Two separate comment fields; each one has its own setter.
     */
    public String getPersonalConveyanceCommentOne();

    void setPersonalConveyanceCommentOne(String personalConveyanceCommentOne);

    public String getPersonalConveyanceCommentTwo();

    void setPersonalConveyanceCommentTwo(String personalConveyanceCommentTwo);
}
