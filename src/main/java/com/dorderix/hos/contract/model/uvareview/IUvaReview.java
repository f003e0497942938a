package com.dorderix.hos.contract.model.uvareview;

/**
 * An interface that defines the methods to be used with a universal vehicle activity review type
 */
public interface IUvaReview
{
    /**
     * The types of reviews that can be performed on a Uva
     */
    public enum UvaType
    {
        /**
         * DRIVING is the one positive Uva type; YARD_MOVE and PERSONAL_CONVEYANCE are the negative
         * ones, as the getter and setter docs below state. Code that splits on sign must keep that
         * split if a value is added.
         */
        DRIVING, YARD_MOVE, PERSONAL_CONVEYANCE
    }

    /**
     * The category of reviews to be performed the a Uva
     */
    public enum UvaReviewType
    {
        /**
         * START_STOP reviews implement both the start and stop views, so code that checks the
         * review type should test START_STOP before falling back to START or STOP.
         */
        DATE, START, STOP, START_STOP
    }

    /**
     * Gets the Uva Type
     *
     * @return Returns the Uva Type corresponding to a positive (DRIVING) or negative (YARD_MOVE, PERSONAL_CONVEYANCE) Uva.
     */
    UvaType getUvaType();

    /**
     * Sets the Uva Type
     *
     * @param value The Uva Type corresponding to a positive (DRIVING) or negative (YARD_MOVE, PERSONAL_CONVEYANCE) Uva.
     */
    void setUvaType( UvaType value );

    /**
     * Returns the Uva review type
     *
     * @return Returns the type of Uva review this is, this type can be one of the following: {@link UvaReviewType}
     */
    UvaReviewType getType();

    /**
     * Gets a boolean stating whether the movement was within the bounds of a client defined geozone.
     */
    boolean isMovementWithinGeoFenceSite();

    /**
     * Sets whether the movement was within the bounds of a client defined geozone.
     *
     * @param value True if the movement was within a geozone, otherwise false.
     */
    void setMovementWithinGeoFenceSite( boolean value );
    
    /**
     * Gets whether this Uva was automatically rejected from appearing in the Prompt for UVA Edit queue.
     */
    boolean isAutomaticallyRejected();

    /**
     * Sets whether this UVA was automatically rejected based off of office rules.
     *
     * @param value True if this Uva was automatically rejected. Otherwise, False.
     */
    void setAutomaticallyRejected( boolean value );
    
    /**
     * Sets the user location to be used at prompt for Uva Review
     * 
     * @param location location to be used for prompt
     */
    void setUserLocation( String location );
    
    /**
     * Gets the user location to be used at prompt for Uva Review
     */
    String getUserLocation();
}
