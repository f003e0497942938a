package com.dorderix.hos.contract.model.uvareview;

/**
 * An interface that defines the data type used in the Uva start-stop case
 */
public interface IUvaReviewStartStop extends IUvaReviewStart, IUvaReviewStop
{
    /**
     * This is the minutes between Uva start and stop events.
     *
     * @return Returns the total minutes between two Uva events. It specifies the time difference between a start and a
     * stop event.
     */
    int getUvaDrivingSegmentTime();

    /**
     * This is a check to see if the provided IUvaReviewStop is outside the range of acceptable time corresponding to the value
     * set in the driving correction window.  The number of minutes in the driving correction window is the number of
     * minutes between a Uva start and stop event that can be automatically handled via Uva correction
     *
     * @param uvaRejectionMinutes  The maximum number of minutes between the starting time of an UvaReviewStart and the
     * ending time of an UvaReviewStop that can be automatically handled via driving time correction.
     * Specifying a value of 10 will cause an automatic driving time correction if the time difference between the two
     * is less than or equal to 10 minutes. Otherwise, the automatic correction won't occur.
     *
     * @return Returns true if the time difference between the two IUvaReview objects exceeds this amount, otherwise,
     * this returns false.
     */
    boolean isDrivingSegmentTimeOverUvaRejectionTime( int uvaRejectionMinutes );
}
