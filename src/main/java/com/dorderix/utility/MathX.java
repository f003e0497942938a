package com.dorderix.utility;

/**
 * Provides greats functions lib
 *
 */

public class MathX {

    private static final double LOGdiv2 = -0.6931471805599453;
    private static final double SQRT3 = 1.7320508075688772;

    /**
     * Returns inverse tangent
     *
     * @param y 2D coord
     * @param x 2D coord
     * @return atan2
     */
    public static double atan2(double y, double x) {
        // Both zero has no defined angle, so 0 is returned instead of NaN.
        if (y == 0 && x == 0)
            return 0;
        // Quadrants are handled one by one because atan only covers [-pi/2, pi/2]; results for x <
        // 0 are shifted by pi to land in (-pi, -pi/2) or (pi/2, pi].
        if (x > 0)
            return atan(y / x);
        else if (x < 0)
            if (y < 0)
                return -(Math.PI - atan(y / x));
            else
                return Math.PI - atan(-y / x);
        else {
            // x == 0
            if (y < 0)
                return -Math.PI / 2;
            else
                return Math.PI / 2;
        }
    }

    /**
     * Returns ln(x), or NaN for x <= 0 and for NaN. Arguments above 1 use ln(x) = -ln(1/x) so that
     * _log only sees (0, 1].
     */
    public static double log(double x) {
        if (x > 0) {
            if (x == 1)
                return 0;
            if (x > 1)
                return -_log(1 / x);
            else
                return _log(x);
        } else
            return Double.NaN;
    }

    /**
     * ln(x)
     * <p>
     * Returns natural logarithm ln(x)
     *
     * @param x
     * @return ln(x) for x>0, NaN for x<=0
     */
    private static double _log(double x) {
        if (!(x > 0))
            return Double.NaN;
        int k = 0;
        // Doubles x until it passes 1, then halves it once, leaving x in (0.5, 1] and x_original =
        // x / 2^k. Example: 0.25 doubles to 2.0 with k = 3, then becomes 1.0 with k = 2.
        while (x > 0 && x <= 1) {
            x *= 2;
            k++;
        }
        x = x / 2;
        k--;
        // Maps x to z = (x-1)/(x+1), where ln(x) = 2 * (z + z^3/3 + z^5/5 + ...); for x in (0.5,
        // 1] this gives |z| <= 1/3, so 25 odd terms converge quickly.
        x = (x - 1) / (x + 1);
        // Series 2 * sum(x^n / n) over odd n
        double x2 = x * x;
        double sum = 0;
        for (long member = 1; member < 50; member += 2) {
            sum += x / member;
            x *= x2;
        }
        sum = sum * 2;
        // Adds k * (-ln 2) to undo the doublings. For 0.25: 2 * 0 + 2 * (-ln 2) = ln 0.25.
        for (int i = 0; i < k; i++)
            sum += LOGdiv2;
        return sum;
    }

    /**
     * Inverse tangent arctan(x)
     *
     * @param x
     * @return tangens interval [-pi/2, +pi/2] radians
     */
    private static double atan(double X) {
        double x = X;
        boolean neg = false;
        if (x < 0) {
            // Reflect x across the y-axis
            x = -x;
            neg = true;
        }
        boolean recip = false;
        if (x > 1) {
            // Take the reciprocal of x
            x = (double) 1 / x;
            recip = true;
        }
        int comps = 0;
        while (x > Math.PI / 12) {
            // Use a sumcomponent
            x = (x * SQRT3 - 1) * (1 / (x + SQRT3));
            comps++;
        }
        x = (0.55913709 / (1.4087812 + x * x) + 0.60310579 - (x * x * 0.05160454))
                * x;
        for (int i = 0; i < comps; i++)
            // Add 30 degrees back for each component
            x += Math.PI / 6;
        if (recip)
            // If the reciprocal of x was used then subtract the result from
            // 90 degrees
            x = Math.PI / 2 - x;
        if (neg)
            // If x was negative then negate the result
            x = -x;
        return x;
    }
}
