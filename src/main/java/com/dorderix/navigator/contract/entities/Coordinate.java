package com.dorderix.navigator.contract.entities;

/**
 * Stores latitude and longitude as ints in millionths of a degree, so 45.5 degrees is held as
 * 45500000.
 */
public class Coordinate {
	/**
	 * An exact 0,0 point counts as no value, which cannot be told apart from a real point at 0,0.
	 */
	private static final int NULL_VALUE = 0;
	
    private int mLatitude;

    private int mLongitude;

    public Coordinate() {
        setLatitude(NULL_VALUE);
        setLongitude(NULL_VALUE);
    }

    public Coordinate(Coordinate coordinate) {
        this.setLatitude(coordinate.getLatitude());
        this.setLongitude(coordinate.getLongitude());
    }

    /// Create a coordinate from values in millionths of an ArcDegree
    public Coordinate(int latitude, int longitude) {
        this.setLatitude(latitude);
        this.setLongitude(longitude);
    }

    /// Create a coordinate from values in decimal degrees
    public Coordinate(float latitude, float longitude) {
        // Rounds to the nearest millionth; for example 12.3456789f becomes 12345679.
        this.setLatitude((int) Math.round(1000000.0 * latitude));
        this.setLongitude((int) Math.round(1000000.0 * longitude));
    }

    public int getLatitude() {
        return mLatitude;
    }

    // Latitude in decimal degrees
    public double getLatitudeRadians() {
        // The name says radians, but dividing by one million gives decimal degrees, for example
        // 45500000 becomes 45.5.
        return ((double) this.mLatitude / SpatialConstants.MILLIONTHS_TO_DECIMAL_DEGREES_FACTOR);
    }

    private void setLatitude(int value) {
        mLatitude = value;
    }

    public int getLongitude() {
        return mLongitude;
    }

    // Longitude in decimal degrees
    public double getLongitudeRadians() {
        return ((double) this.mLongitude / SpatialConstants.MILLIONTHS_TO_DECIMAL_DEGREES_FACTOR);
    }

    private void setLongitude(int value) {
        mLongitude = value;
    }

    /**
     * <p>Method to determine if a Coordinate has a value.</p>
     *
     * @return Returns true if the coordinate has a value and returns false otherwise.
     */
    public boolean hasValue() {
        return !(this.getLatitude() == NULL_VALUE && this.getLongitude() == NULL_VALUE);
    }

    @Override
    public String toString() {
        return Double.valueOf((double) this.getLatitude() / SpatialConstants.MILLIONTHS_TO_DECIMAL_DEGREES_FACTOR).toString() + ", " +
                Double.valueOf((double) this.getLongitude() / SpatialConstants.MILLIONTHS_TO_DECIMAL_DEGREES_FACTOR).toString();
    }

    @Override
    public boolean equals(Object o) {
        // Casting a non-Coordinate here throws ClassCastException instead of returning false.
        // hashCode is not overridden, so this class must not be used as a hash key.
        Coordinate c = (Coordinate) o;
        return (c != null && this.getLatitude() == c.getLatitude() && this.getLongitude() == c.getLongitude());
    }

}
