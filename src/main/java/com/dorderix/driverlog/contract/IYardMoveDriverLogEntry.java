package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import com.dorderix.xrselddatafile.contract.IEldAttributes;

import java.lang.annotation.Retention;
import java.util.UUID;

import static java.lang.annotation.RetentionPolicy.SOURCE;

/**
 * ELD log entry for marking the beginning and end of a qualifying yard move operation.
 *
 */
public interface IYardMoveDriverLogEntry extends IDriverLogEntry {

    /**
     * Event Code:
     * END =  the end of the yard move
     * START = the beginning of the yard move
     */
    int EVENT_CODE_YM_END = 0;
    /**
     * Start is 2, not 1; the codes are not consecutive, so a range check from END to START would
     * let 1 through.
     */
    int EVENT_CODE_YM_START = 2;

    /**
     * Returns the first comment field for a yard move.
     *
     * @return comment
     */
    String getYardMoveCommentOne();

    /**
     * Returns the second comment field for a yard move.
     *
     * @return comment
     */
    String getYardMoveCommentTwo();

    /**
     * Sets the first comment field for a yard move.
     *
     * @param str comment
     */
    void setYardMoveCommentOne(String str);

    /**
     * Sets the second comment field for a yard move.
     *
     * @param str comment
     */
    void setYardMoveCommentTwo(String str);

    /**
     * Sets the UUID of the log entry referenced by this entry.
     */
    void setRelatedUuid(UUID relatedUuid);

    /**
     * Gets the UUID of the log entry referenced by this entry.
     */
    UUID getRelatedUuid();

    /**
     * Returns the odometer snapshot.
     *
     * @return odometer
     */
    float getOdometer();

    /**
     * Gets the ELD Attributes for this log entry.
     */
    IEldAttributes getEldAttributes();

    /**
     * Lint restricts event code arguments to exactly these two values.
     */
    @IntDef({EVENT_CODE_YM_END, EVENT_CODE_YM_START})
    @Retention(SOURCE)
    @interface EventCode {
    }

}
