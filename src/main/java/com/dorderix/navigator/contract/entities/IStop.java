package com.dorderix.navigator.contract.entities;

/**
 * A stop on a route, tied to a ServiceLocation.
 */
public interface IStop {
    /**
     * Declares the value of -1 to mean the internal stop ID has not been set or does not have an assigned value.
     */
    static final int NULL_INTERNAL_STOP_ID = -1;

    /**
     * Declares the value of -1 to mean the dispatch sequence ID has not been set or is unknown.
     */
    static final int UNKNOWN_SEQUENCE_ID = -1;

    /**
     * Declares the internal stop ID used for the route.
     */
    static final long ROUTE_INTERNAL_STOP_ID = 0;

    /**
     * <p>Method to retrieve the primary key of the object.</p>
     *
     * @return Returns the primary key of the object.
     */
    IPrimaryKey getKey();

    /**
     * <p>Method to set the primary key of the object.</p>
     *
     * @param key The primary key of the object.
     */
    void setKey(IPrimaryKey key);

    /**
     * <p>Method to retrieve the location of the object.</p>
     *
     * @return Returns the location of the object.
     */
    ServiceLocation getLocation();

    /**
     * <p>Method to set the location of the object.</p>
     *
     * @param location The location of the object.
     */
    void setLocation(ServiceLocation location);

}
