package com.pelrarel.ignition.application.spatial.util;

import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * JTS geo-spatial operations helper class. Use this class for misc. JTS
 * operations so that calling code is easier to read.
 */
public class GeoSpatialUtils {

    private static final byte UNIT_FEET = 1;
    private static final byte UNIT_KM = 2;
    private static final byte UNIT_METERS = 3;
    private static final byte UNIT_MILES = 4;


    private static double calculateDistanceInKilometers(final IPolygonPoint p1, final IPolygonPoint p2) {
        final double lat1 = p1.getLatitude();
        final double lon1 = p1.getLongitude();

        final double lat2 = p2.getLatitude();
        final double lon2 = p2.getLongitude();

        // Per the method name, distance2P is taken to return kilometers; calculateDistanceInMiles
        // divides by 1.60934 on that basis.
        return GeoUtils.distance2P(lat1, lon1, lat2, lon2);
    }

    /**
     * @return distance in miles
     */
    public static double calculateDistanceInMiles(final IPolygonPoint p1, final IPolygonPoint p2) {
        final double dist = calculateDistanceInKilometers(p1, p2);
        return dist / GeoSpatialConstants.KM_PER_MILE.getDoubleValue();
    }

    /**
     * Represents conversion constants between different units
     */
    public enum GeoSpatialConstants {
        /** Kilometers per mile */
        KM_PER_MILE(1.60934),
        /** Miles per degree */
        MILES_PER_DEGREE(69.172),
        /** Feet per degree */
        FEET_PER_DEGREE(365228.16),
        /** Miles per meter */
        MILES_PER_METER(0.000621371192);

        private final double doubleValue;

        GeoSpatialConstants(double doubleValue) {
            this.doubleValue = doubleValue;
        }

        public double getDoubleValue() {
            return doubleValue;
        }
    }

    /**
     * Creates a JTS (polygon) circle with the specified center point and radius.
     * @param point defines center of the circle
     * @param radius in degrees defines size of the circle
     * @return JTS circle
     */
    public Geometry createCircleWithRadiusInDegrees(final IPolygonPoint point, final double radius) {
        GeometryFactory factory = new GeometryFactory();
        // Coordinates are built as (latitude, longitude), so x is latitude. Every geometry in this
        // class uses the same order, so containment tests still agree with each other.
        Point p = factory.createPoint(new Coordinate(point.getLatitude(), point.getLongitude()));
        // Buffering a point gives a polygon that approximates a circle, not a true circle. The
        // same degree radius is used on both axes with no correction for latitude.
        return p.buffer(radius);
    }

    /**
     * @return distance between two points in degrees
     */
    public double calculateDistanceBetweenTwoPoints(final IPolygonPoint start, final IPolygonPoint end) {
        Coordinate startCoordinate = new Coordinate(start.getLatitude(), start.getLongitude());
        Coordinate endCoordinate = new Coordinate(end.getLatitude(), end.getLongitude());
        // This is plain Euclidean distance in degrees, not a distance on the ground.
        return startCoordinate.distance(endCoordinate);
    }

    public Polygon createPolygon(final List<IPolygonPoint> points){
        GeometryFactory geometryFactory = new GeometryFactory();
        // JTS needs a closed ring, so the first point must also be the last. It also needs at
        // least four points, or createPolygon throws.
        Coordinate[] coordinates = new Coordinate[points.size()];

        int i = 0;
        for(IPolygonPoint point : points){
            coordinates[i] = new Coordinate(point.getLatitude(), point.getLongitude());
            i++;
        }
        return geometryFactory.createPolygon(coordinates);
    }

    /**
     * Creates a JTS (polygon) circle with the specified center point and radius.
     * @param point defines center of the circle
     * @param radius defines size of the circle
     * @param unitMiles the primary unit of measure; kilometers are treated as miles
     * @param unit the unit of measure used otherwise
     * @return JTS circle
     */
    public Geometry createCircleWithRadius(final IPolygonPoint point, final double radius,
                                           final byte unitMiles, final byte unit) {
        // Only UNIT_KM in unitMiles changes the result, and it draws the circle as if the radius
        // were in miles. Any other value falls back to unit.
        switch(unitMiles) {
            case UNIT_KM:
                return createCircleWithRadius(point, radius, UNIT_MILES);
            default:
                return createCircleWithRadius(point, radius, unit);
        }
    }

    /**
     * Creates a JTS (polygon) circle with the specified center point and radius.
     * @param point defines center of the circle
     * @param radius defines size of the circle
     * @param unit the unit of measure: feet, kilometers, meters or miles
     * @return JTS circle
     * @throws IllegalArgumentException if the unit is not supported
     */
    public Geometry createCircleWithRadius(final IPolygonPoint point, final double radius, final byte unit) {
        double distance;
        double measurement = radius;
        switch(unit) {
            case UNIT_FEET:
                distance = GeoSpatialConstants.FEET_PER_DEGREE.getDoubleValue();
                break;
            case UNIT_MILES:
                distance = GeoSpatialConstants.MILES_PER_DEGREE.getDoubleValue();
                break;
            case UNIT_KM:
                // Kilometers per degree: 69.172 × 1.60934 ≈ 111.32.
                distance  = GeoSpatialConstants.MILES_PER_DEGREE.getDoubleValue() *
                    GeoSpatialConstants.KM_PER_MILE.getDoubleValue();
                break;
            case UNIT_METERS:
                // Convert meters to kilometers
                distance  = GeoSpatialConstants.MILES_PER_DEGREE.getDoubleValue() *
                        GeoSpatialConstants.KM_PER_MILE.getDoubleValue();
                // A radius of 500 m becomes 0.5 km, then 0.5 / 111.32 ≈ 0.00449 degrees.
                measurement = radius / 1000.0;
                break;
            default:
                throw new IllegalArgumentException("Unsupported unit: " + (int) unit);
        }
        // The radius in degrees is the measurement divided by units per degree. For example, 1
        // mile / 69.172 ≈ 0.01446 degrees.
        return createCircleWithRadiusInDegrees(point, measurement / distance);
    }

    /**
     * @return true if the specified geometry contains the point, false otherwise.
     */
    public boolean isPointWithinPolygon(final IPolygonPoint point, final Polygon polygon) {
        GeometryFactory factory = new GeometryFactory();
        org.locationtech.jts.geom.Point geoPoint = factory.createPoint(new Coordinate(point.getLatitude(),
                point.getLongitude()));
        // contains is false for a point exactly on the boundary.
        return polygon.contains(geoPoint);
    }

    /**
     * @return true if the specified geometry contains the point, false otherwise.
     */
    public boolean isPointWithinGeometry(final IPolygonPoint point, final Geometry geometry) {
        GeometryFactory factory = new GeometryFactory();
        org.locationtech.jts.geom.Point geoPoint = factory.createPoint(new Coordinate(point.getLatitude(),
                point.getLongitude()));
        return geometry.contains(geoPoint);
    }

    /**
     * @return true if the specified geometry contains a line created from
     *          the specified lat/lon, false otherwise.
     */
    public boolean isLineSegmentWithinGeometry(final IPolygonPoint start, final IPolygonPoint end,
                                               final Geometry geometry) {
        GeometryFactory factory = new GeometryFactory();
        LineString lineString = factory.createLineString(new Coordinate[]{
                new Coordinate(start.getLatitude(), start.getLongitude()),
                new Coordinate(end.getLatitude(), end.getLongitude())});
        // The whole segment must lie inside; a segment that crosses the edge returns false.
        return geometry.contains(lineString);
    }

    /**
     * @return true if the specified geometry contains a line created from
     *          the specified lat/lon, false otherwise.
     */
    public boolean isLineSegmentWithinPolygon(final IPolygonPoint start, final IPolygonPoint end,
                                               final Polygon polygon) {
        GeometryFactory factory = new GeometryFactory();
        LineString lineString = factory.createLineString(new Coordinate[]{
                new Coordinate(start.getLatitude(), start.getLongitude()),
                new Coordinate(end.getLatitude(), end.getLongitude())});
        return polygon.contains(lineString);
    }
}
