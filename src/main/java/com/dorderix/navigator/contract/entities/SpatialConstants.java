package com.dorderix.navigator.contract.entities;

/**
 * <p>Class to declare various spatial conversion constants.</p>
 *
 *
 */
public class SpatialConstants {

    public static final double METERS_PER_MILE = 1609.344;
    public static final double FEET_PER_MILE = 5280;
    public static final double METERS_PER_KILOMETER = 1000;
    public static final double KILOMETERS_PER_MILE = 1.609344;
    /**
     * Converts stored millionths of a degree to decimal degrees by division.
     */
    public static final double MILLIONTHS_TO_DECIMAL_DEGREES_FACTOR = 1000000.0;


	
	public static final double MILES_PER_DEGREE_AT_EQUATOR = 68.965;
	public static final double DEGREES_PER_RADIAN = 57.29577951308232;

    /**
     * Miles per radian, roughly the Earth's radius in miles, used for distance calculations in
     * radians.
     */
    public static final double MILES_PER_RADIAN = 3956.1667;

    /// <summary> Cosine of one degree. </summary>
    public static final double COS_ONE_DEG_LONG = 0.999847695;
    
    /// <summary> Latitude conversion constant, degrees to Dec. minutes </summary>
    public static final double CON_LAT = 0.0068965;
    /// <summary> Longitude conversion constant, degrees to Dec. minutes </summary>
    public static final double CON_LNG = 0.0053829;    

}
