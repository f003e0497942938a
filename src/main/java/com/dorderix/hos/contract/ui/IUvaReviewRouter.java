package com.dorderix.hos.contract.ui;

import android.app.Activity;

/**
 * Coordinates when the Uva review prompt may appear. shouldReprompt lets the router show it again
 * after the driver dismisses it, and reset clears this state on logout.
 */
public interface IUvaReviewRouter
{
    /**
     * Request presentation of notification.
     */
    boolean requestPresentation( Activity activity );
    
    /**
     * Notify router of notification dismissal.
     */
    void notifyPresentationFinished( boolean wasSuccessful );
    
    /**
     * Notifies router of driving state change.
     *
     * @param inMotion Set to true if driving, otherwise false.
     */
    void notifyMotionState( boolean inMotion );

    /**
     * Notifies router of logout.
     */
    void reset();
}
