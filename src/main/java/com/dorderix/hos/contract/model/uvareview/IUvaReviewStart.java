package com.dorderix.hos.contract.model.uvareview;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;

/**
 * An interface that defines the type used in a Uva Review Start case.
 */
public interface IUvaReviewStart extends IUvaReview
{
    /**
     * Gets the text for the Uva log entry that is parsed from the HOS graph.
     *
     * @return Returns a string that contains the text (label), that is parsed from the HOS graph.
     */
    String getStartLabel();

    /**
     * Gets this Uva start log entry
     *
     * @return Returns the log entry corresponding to a positive Uva event.
     */
    IDriverLogEntry getStartUvaLogEntry();
    
    /**
     * Gets this Uva start OBC entry
     *
     * @return Returns the obc entry associated with the positive Uva event
     */
    HosEldObcEntry getStartUvaObcEntry();

    /**
     * Gets the amount of time between the stop time of the provided IUvaReviewStop and the start time of this log entry.
     *
     * @param uvaReviewStop The second entry of two potential entries marking the beginning and the end of the Uva.
     * @return The number of minutes between the IUvaReviewStop provided as an argument and this IUvaReviewStart
     */
    int getUvaDrivingSegmentTime( IUvaReviewStop uvaReviewStop );

    /**
     * This is a check to see if the provided IUvaReviewStop is outside the range of acceptable, automatic driving
     * correction given by the correction window.  If the difference between this IUvaReviewStart object and the
     * provided IUvaReviewStop exceeds the correction window, this returns true.  Otherwise, it returns false.
     *
     * @param uvaReviewStop The second reference point for where the Uva entry occurs.
     * @param uvaRejectionMinutes The maximum number of minutes between the starting time of an UvaReviewStart and the
     * ending time of an UvaReviewStop that can be automatically handled via driving time correction.
     * Specifying a value of 10 will cause an automatic driving time correction if the time difference between the two
     * is less than or equal to 10 minutes. Otherwise, the automatic correction won't occur.
     * @return Returns true if the time difference between the two IUvaReview objects exceeds this amount, otherwise,
     * this returns false.
     */
    boolean isDrivingSegmentTimeOverUvaRejectionTime( IUvaReviewStop uvaReviewStop, int uvaRejectionMinutes );
}
