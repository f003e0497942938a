/*
 * Computes great-circle distances in miles, a compass label for the direction between two points,
 * and the n nearest items to an anchor in a latitude-sorted list. distance and angle take degrees
 * and convert them to radians before calling distanceBase, which returns a central angle. The
 * nearest-item search binary-searches the anchor latitude and walks outward on both sides.
 * NthLocationBox keeps the best candidates, ranked by squared chord distance from Point3D. The
 * walk stops once latitude bounds show no unvisited item can beat the worst kept one, and kept
 * items are then rescored as central angles scaled to miles.
 */
package com.dorderix.geo;

import com.dorderix.utility.Tuple;

import java.util.ArrayList;
import java.util.List;

public class GeoCalculator {
    private static GeoCalculator mInstance = null;
    /**
     * Labels are stored as pairs of opposite directions. Entry i*2 is chosen when the event lies
     * east of the report and i*2+1 when it lies west; entries 6 and 7 serve as north and south.
     */
    private static final String[] roseWindDirections = {"ENE", "WSW", "NE", "SW", "NNE", "SSW","N", "S", "SSE", "NNW", "SE", "NW", "ESE", "WNW", "E", "W"};
    /**
     * Tangent thresholds indexed 0 to 7. angle compares its signed slope against consecutive
     * pairs, wrapping from 7 back to 0. The pair at 3 and 4 is used only by the north/south tests.
     */
    private static final double[] angles = {Math.tan(0.19634954084936207d), Math.tan(0.5890486225480862d), Math.tan(0.9817477042468103d), Math.tan(1.3744467859455345d), Math.tan(1.7671458676442586d), Math.tan(2.159844949342983d), Math.tan(2.552544031041707d), Math.tan(2.9452431127404313d)};

    private GeoCalculator()
    {
    }

    /**
     * Creates the single instance lazily on first call; the neighbor searches are instance
     * methods, while the distance and direction helpers are static.
     */
    public static GeoCalculator getInstance()
    {
        if ( mInstance == null)
        {
            mInstance = new GeoCalculator();
        }

        return mInstance;
    }

    /**
     * Calculates the distance between two latitude and longitude points given in degrees.
     * The coordinates are converted to radians and the resulting angle is multiplied by
     * the earth radius of 3959 miles.
     *
     * @param  eventLatitude  - the latitude of the original point
     * @param  eventLongitude - the longitude of the original point
     * @param  reportLatitude - the latitude of the report point
     * @param  reportLongitude - the longitude of the report point
     *
     * @return - double - distance in miles between two gps points
     */
    public static double distance(double eventLatitude, double eventLongitude, double reportLatitude, double reportLongitude)
    {
        double distance = 0;
        // Degrees are turned into radians because distanceBase works only in radians.
        eventLatitude = eventLatitude * 0.017453292519943295D;
        eventLongitude = eventLongitude * 0.017453292519943295D;
        reportLatitude = reportLatitude * 0.017453292519943295D;
        reportLongitude = reportLongitude * 0.017453292519943295D;

        // distanceBase yields the central angle in radians, and scaling by the radius gives miles.
        // Example: one degree of latitude on a single meridian is about 0.01745 rad × 3959 ≈ 69.1
        // miles.
        distance = distanceBase(eventLatitude, eventLongitude, reportLatitude, reportLongitude) * 3959;

        return distance;
    }

    /**
     * Expects radians and returns the central angle between the points in radians, not miles;
     * callers do the scaling.
     */
    public static double distanceBase(double eventLatitude, double eventLongitude, double reportLatitude, double reportLongitude)
    {
        double distance = 0;
        double deltaLongitude = reportLongitude - eventLongitude;

        // Points on the same meridian need no trigonometry: the angle is just the absolute
        // latitude difference.
        if (deltaLongitude == 0) {
            distance = Math.abs(eventLatitude - reportLatitude);
        } else {
            // Spherical law of cosines; returns the central angle in radians, with the argument
            // clamped to [-1, 1] so rounding cannot push it out of acos range.
            distance = Math.acos(Math.min(1.0, Math.max(-1.0, (Math.sin(eventLatitude) * Math.sin(reportLatitude)) + Math.cos(eventLatitude) * Math.cos(reportLatitude) * Math.cos(deltaLongitude))));
        }

        return distance;
    }

    /**
     * Takes degrees and returns the compass label of the event point as seen from the report
     * point.
     */
    public static String angle(double eventLatitude, double eventLongitude, double reportLatitude, double reportLongitude)
    {
        String direction = "";

        eventLatitude = eventLatitude * 0.017453292519943295D;
        eventLongitude = eventLongitude * 0.017453292519943295D;
        reportLatitude = reportLatitude * 0.017453292519943295D;
        reportLongitude = reportLongitude * 0.017453292519943295D;

        // dX is the east-west separation measured along the report latitude, and dY the
        // north-south separation along the report meridian. Both are non-negative, so the
        // direction signs come from x and y.
        double dX = distanceBase(reportLatitude, eventLongitude, reportLatitude, reportLongitude);
        double dY = distanceBase(eventLatitude, reportLongitude, reportLatitude, reportLongitude);

        // x is +1 when the event lies east of the report and -1 otherwise, including equal
        // longitudes; y does the same for north.
        int x = eventLongitude - reportLongitude > 0 ? 1 : -1;
        int y = eventLatitude - reportLatitude > 0 ? 1 : -1;

        // Signed slope of the line from report to event. A dX of zero with a nonzero dY makes it
        // infinite, and y then decides north or south.
        double tangens = (x * y) * (dY / dX);

        // Example: identical points give dX = dY = 0, so 0/0 is NaN and the label is N.
        if ( Double.isNaN(tangens)
        || (Double.isInfinite(tangens) && y > 0) )
        {
            return roseWindDirections[6]; // north
        }

        if (Double.isInfinite(tangens) && y < 0)
        {
            return roseWindDirections[7]; // south
        }

        // These two tests use the thresholds at 3 and 4 together with the east/west sign to pick N
        // or S, which is why the loop below skips i == 3.
        if ( (tangens >= angles[3] && x > 0)
        || (tangens < angles[4] && x < 0) )
        {
            return roseWindDirections[6]; // north
        }

        if ( (tangens >= angles[3] && x < 0)
        || (tangens < angles[4] && x > 0))
        {
            return roseWindDirections[7]; // south
        }

        // Each remaining consecutive pair of thresholds bounds one sector, and j wraps index 7 to
        // 0. The first matching range [angles[i], angles[j]) picks the pair at i*2 and i*2+1.
        for (int i = 0; i < 8; i++)
        {
            int j = i == 7 ? 0: i+1;

            if (i == 3)
            {
                continue;
            }

            if (tangens >= angles[i] && tangens < angles[j])
            {
                return evaluateLongitudePrefix(roseWindDirections[i*2], roseWindDirections[i*2+1], x);
            }
        }

        // Reached only when no sector matched, in which case the empty string is returned.
        return direction;
    }

    /**
     * x is the east/west sign from angle; only its sign matters, and zero counts as positive.
     */
    private static String evaluateLongitudePrefix(String prefixPositive, String prefixNegative, double x)
    {
        String result = "";

        if (x < 0)
        {
            result = prefixNegative;
        }
        else
        {
            result = prefixPositive;
        }

        return result;
    }

    /**
     * Runs the n-nearest search with a subset of one. Returns null when the list is empty or the
     * anchor is out of range, otherwise the tuple of distance in miles and item.
     */
    public <T> Tuple<Double,ILocationItem<T>> getNearestItemRadian(List<ILocationItem<T>> locations, double inputLatitude, double inputLongitude) {
        List<Tuple<Double, ILocationItem<T>>> tp = getNthNearestItemRadianInNormalizedList(locations, inputLatitude, inputLongitude, 1);

        Tuple<Double, ILocationItem<T>> smallestTuple = null;
        if (tp != null && tp.size() > 0) {
            smallestTuple = tp.get(0);
        }

        return smallestTuple;
    }

    /**
     * Takes the anchor in degrees but expects items sorted ascending by latitude with latitudes in
     * radians, since a binary search on latitude seeds the walk. Returns null for an empty list or
     * an anchor outside ±90/±180. Otherwise it returns up to subset items with distances in miles,
     * farthest first, because NthLocationBox keeps its list in descending order. A subset of zero
     * or less throws from NthLocationBox.
     */
    public <T> List<Tuple<Double, ILocationItem<T>>> getNthNearestItemRadianInNormalizedList(List<ILocationItem<T>> locations, double anchorLatitude, double anchorLongitude, int subset) {
        if (locations.size() == 0) {
            return null;
        }

        if ((anchorLatitude < -90) || (anchorLatitude > 90) || (anchorLongitude < -180) || (anchorLongitude > 180)) {
            return null;
        }

        NthLocationBox<T> nthNearestLocationBox = new NthLocationBox<T>(subset);

        double inputLongitude = anchorLongitude * (Math.PI / 180.0); // radians
        double inputLatitude = anchorLatitude * (Math.PI / 180.0); // radians

        double inputLatitude2 = inputLatitude;

        // Normalized, so chord distances to normalized item coordinates reduce to a Cartesian
        // difference.
        Point3D inputPoint = new Point3D(inputLatitude, inputLongitude, true);

        // The search runs only when some items must be dropped; otherwise the else branch keeps
        // every item.
        if (locations.size() > subset) {

            // Example: latitudes [0.1, 0.2, 0.3, 0.4] with the anchor at 0.25 give a start of 1,
            // so the walk goes down from index 1 and up from index 2.
            int lowerLatitudeMapIndex = searchStartIndex(inputLatitude2, locations);
            int upperLatitudeMapIndex = lowerLatitudeMapIndex + 1;

            // The last latitude seen on each side is cached, so the bound is recomputed only when
            // the latitude changes.
            double upperDistance = Double.MAX_VALUE; //radian
            double lowerDistance = Double.MIN_VALUE; //radian

            // currentSubDistance1 (upper side) and currentSubDistance2 (lower side) are squared
            // chord distances from the anchor to the last visited latitude on the anchor
            // longitude. Because the list is sorted by latitude, this is the bound that unvisited
            // items on that side are compared against.
            double currentSubDistance1 = 0.0;
            double currentSubDistance2 = 0.0;

            // Walk outward from the anchor latitude until no unvisited item can be closer than the current worst match.
            while (nthNearestLocationBox.getCount() < subset
                    || (nthNearestLocationBox.getMaxDistance() > currentSubDistance2 && lowerLatitudeMapIndex >= 0)
                    || (nthNearestLocationBox.getMaxDistance() > currentSubDistance1 && upperLatitudeMapIndex < locations.size())) {

                if (lowerLatitudeMapIndex < 0 && upperLatitudeMapIndex >= locations.size()) {
                    break;
                }

                int currentIndex;
                if (lowerLatitudeMapIndex >= 0 && upperLatitudeMapIndex < locations.size()) {

                    // Advances the side with the smaller bound, so the nearer band is explored
                    // first. With both bounds at 0 at the start, the lower side goes first.
                    if (!(currentSubDistance2 <= currentSubDistance1)) {

                        currentIndex = upperLatitudeMapIndex++;
                        if (upperDistance != locations.get(currentIndex).getLatitude()) {
                            upperDistance = locations.get(currentIndex).getLatitude();
                            Point3D upperPoint = new Point3D(upperDistance, inputLongitude, false);
                            currentSubDistance1 = inputPoint.chordDistanceSquare(upperPoint);
                        }

                    } else {

                        currentIndex = lowerLatitudeMapIndex--;
                        if (lowerDistance != locations.get(currentIndex).getLatitude()) {
                            lowerDistance = locations.get(currentIndex).getLatitude();
                            Point3D lowerPoint = new Point3D(lowerDistance, inputLongitude, false);
                            currentSubDistance2 = inputPoint.chordDistanceSquare(lowerPoint);
                        }
                    }

                } else {

                    // Once one side is exhausted, only the other side advances.
                    if (lowerLatitudeMapIndex < 0) {
                        currentIndex = upperLatitudeMapIndex++;
                        if (upperDistance != locations.get(currentIndex).getLatitude()) {
                            upperDistance = locations.get(currentIndex).getLatitude();
                            Point3D upperPoint = new Point3D(upperDistance, inputLongitude, false);
                            currentSubDistance1 = inputPoint.chordDistanceSquare(upperPoint);
                        }
                    } else {
                        currentIndex = lowerLatitudeMapIndex--;

                        if (lowerDistance != locations.get(currentIndex).getLatitude()) {
                            lowerDistance = locations.get(currentIndex).getLatitude();
                            Point3D lowerPoint = new Point3D(lowerDistance, inputLongitude, false);
                            currentSubDistance2 = inputPoint.chordDistanceSquare(lowerPoint);
                        }
                    }

                }

                // Squared chord distance orders items the same way as great-circle distance,
                // without any trigonometry for normalized points.
                nthNearestLocationBox.add(inputPoint.chordDistanceSquare(locations.get(currentIndex).getCoordinate()), locations.get(currentIndex));
            }
        }
        else {
            for( ILocationItem<T> item: locations) {
                // Every item is kept, so the rank does not matter. Each item inserts at the front,
                // which leaves the list in reverse input order; real distances are computed below.
                nthNearestLocationBox.add(0.0, item);
            }
        }

        List<Tuple<Double, ILocationItem<T>>> returnList = new ArrayList<Tuple<Double, ILocationItem<T>>>();
        for (Tuple<Double, ILocationItem<T>> tp : nthNearestLocationBox.getList()) {
            // Rescores each kept item as a central angle and scales it by the same 3959 radius
            // that distance uses.
            returnList.add(new Tuple<Double, ILocationItem<T>>(3959.0 * inputPoint.sphericalDistance(tp.getSecond().getCoordinate()), tp.getSecond()));
        }

        return returnList;
    }

    /**
     * Binary search over ascending latitudes. Returns an index holding exactly upToLatitude, or
     * the lower index of the adjacent pair that brackets it. Returns -1 only for fewer than two
     * items, which the caller's size check rules out.
     */
    private static <T> int searchStartIndex(double upToLatitude, List<ILocationItem<T>> locations)
    {
        int lower = 0;
        int upper = locations.size() - 1;

        int half = (upper >> 1);

        while(lower < upper) {

            if (locations.get(half).getLatitude() < upToLatitude) {
                lower = half;
            } else if (locations.get(half).getLatitude() > upToLatitude) {
                upper = half;
            } else {
                return half;
            }

            half = (lower + upper) >> 1;
            if (half == lower) {
                return half;
            }
        } // end while
        return -1;
    } // end searchStartIndex
}
