/*
 * Collects running statistics over double samples: count, minimum, maximum, an incrementally
 * updated mean and per-bucket counts for buckets defined by upper bounds. Buckets stay sorted by
 * bound so addValue can stop at the first bound that holds the value; toString prints the summary,
 * then one line per bucket.
 */
package com.dorderix.utility.performance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Histogram {
    private static final String LOG_TAG = "Histogram";

    private class HistogramElement implements Comparable<HistogramElement> {
        private double mUpperRange;
        private long mCount;

        public HistogramElement(double upperRange) {
            mUpperRange = upperRange;
            mCount = 0;
        }

        public double getUpperRange() {
            return mUpperRange;
        }

        public void incrementCount() {
            mCount++;
        }

        public long getCount() {
            return mCount;
        }

        @Override
        public int compareTo(HistogramElement other) {
            // Orders buckets by ascending upper bound for the sort in addHistogramElement.
            return Double.compare(mUpperRange, other.getUpperRange());
        }
    }

    private double mMean;
    private double mMinimum;
    private double mMaximum;
    private long mCount;
    private List<HistogramElement> mHistogramElements;

    public Histogram() {
        mMean = 0;
        // Minimum starts at the largest double and maximum at the most negative, so the first
        // sample replaces both; before any sample they keep these values.
        mMinimum = Double.MAX_VALUE;
        mMaximum = -Double.MAX_VALUE;
        mCount = 0;
        mHistogramElements = new ArrayList<HistogramElement>();
    }

    public void addHistogramElement(double upperRange) {
        mHistogramElements.add(new HistogramElement(upperRange));
        // Sorting after each insert keeps the ascending order the search in addValue needs,
        // whatever order bounds are added in. A bound added twice yields two buckets, and only the
        // first receives counts.
        Collections.sort(mHistogramElements);
    }

    public synchronized void addValue(double value) {
        HistogramElement histogramElementToIncrement = null;

        // The chosen bucket is the first one whose upper range is at or above the value. For
        // bounds 1, 5 and 10, the value 7 goes to 10 and 5 goes to 5. Values above the last
        // bound are not counted in any bucket.
        for (HistogramElement histogramElement : mHistogramElements) {

            if (value <= histogramElement.getUpperRange()) {
                histogramElementToIncrement = histogramElement;
                break;
            }
        }

        if (histogramElementToIncrement != null) {
            histogramElementToIncrement.incrementCount();
        }

        if (value > mMaximum) {
            mMaximum = value;
        }

        if (value < mMinimum) {
            mMinimum = value;
        }

        // The mean is updated without storing samples: with mean 4 over 2 values, adding 10 gives
        // (4*2+10)/3 = 6.
        mMean = (mMean * mCount + value) / (mCount + 1);
        mCount++;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("Histogram:%ncount = %1$d%nminimum = %2$e%nmaximum = %3$e%nmean = %4$e%nData:%n",
                mCount,
                mMinimum,
                mMaximum,
                mMean));

        for (HistogramElement histogramElement : mHistogramElements) {
            // %e prints scientific notation, so a bound of 5 appears as 5.000000e+00.
            stringBuilder.append(String.format(Locale.US, "%1$e -> %2$d%n",
                    histogramElement.getUpperRange(),
                    histogramElement.getCount()));
        }

        return stringBuilder.toString();
    }

    public double getMinimum() {
        return mMinimum;
    }

    public double getMaximum() {
        return mMaximum;
    }

    public double getMean() {
        return mMean;
    }
}
