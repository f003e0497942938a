/*
 * Holds a time-ordered sliding window of AVL samples for one OBD device, keeping about 30 minutes'
 * worth for the current sampling rate. Appends reject samples that do not move forward in time and
 * trim the oldest entries to the window size. Appends also remember the latest sample overall,
 * with valid GPS and with a nonzero odometer. A dirty flag lets a consumer ask once per new data
 * whether processing is due. Changing the device id empties everything.
 */
package com.pelrarel.ignition.lib.routetracker;

import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;

import java.util.ArrayList;
import java.util.List;

public class AVLQueue
    {
    private static final String LOG_TAG = "AVLQueue";

        /**
         * Seconds between samples; with the 1800-second span the window holds 1800/2 = 900 samples
         * by default.
         */
        private int mSamplingRateInS = 2;
        private List<AvlData> mAvlList = new ArrayList<AvlData>(400);
        private String mObdDeviceId = "";
        private AvlData mLastElementWithValidGps = null;
        private AvlData mLastValidElement = null;
        private AvlData mLastElementWithValidOdometer = null;
        /**
         * Set false by each accepted sample and set back to true by shouldProcessData or clear.
         */
        private boolean mDataProcessed = true;

        public static final int DIFFERENCE_ODOMETER_MILES_RANGE = 2;

        public AVLQueue()
            {

            }

        private int getSamplingRate()
            {
            return mSamplingRateInS;
            }

        public void setSamplingRate(int samplingRate)
            {
            mSamplingRateInS = samplingRate;

            // Changing the rate resizes the window at once; raising it from 2 to 4 shrinks
            // capacity from 900 to 450 and drops the oldest samples.
            removeExcessAvlData();
            }

        public synchronized boolean shouldProcessData()
            {
            // Test-and-clear: returns true at most once after new data arrives, until another
            // sample is accepted.
            boolean result = !mDataProcessed;

            if (!mDataProcessed) {
                mDataProcessed = true;
            }

            return result;
            }

        private synchronized void clearDataProcessed()
            {
            mDataProcessed = false;
            }

        public String getObcDeviceId()
            {
            return mObdDeviceId;
            }

        public void setObcDeviceId(String obdDeviceId)
            {
            // A new device id discards the previous device's samples and cached elements.
            if(!mObdDeviceId.equals(obdDeviceId))
                {
                mObdDeviceId = obdDeviceId;
                this.clear();
                }
            }

        private void addAvlDataToList(AvlData avlData)
            {
            if (mAvlList.size() > 0) {
                // The AVL's datetime has to increment
                DTDateTime lastDate = mAvlList.get(mAvlList.size() - 1).getDateTime();
                // A sample whose span against the last one is not positive is dropped, so the list
                // stays in increasing time.
                DTTimeSpan timeDifference = new DTTimeSpan(avlData.getDateTime(), lastDate);

                if (timeDifference.getTime() <= 0) {
                    return;
                }
            }

            // Rejected samples never reach this point, so they do not mark data as pending.
            clearDataProcessed();

            mAvlList.add(avlData);
            mLastValidElement = avlData;
            if(avlData.hasValidGps())
                {
                mLastElementWithValidGps = avlData;
                }

            // Odometer readings of 0.1 or below are treated as missing.
            if(avlData.getOdometer() > .1) // Ignore exactly 0
                {
                mLastElementWithValidOdometer = avlData;
                }
            }

        public synchronized void appendAvl(AvlData avlData)
            {
            if (avlData != null) {
                addAvlDataToList(avlData);
                removeExcessAvlData();
            }
            }

        public synchronized AvlData lastElementWithValidGps()
            {
            return mLastElementWithValidGps;
            }

        public synchronized AvlData lastValidElement()
            {
            return mLastValidElement;
            }

        public synchronized AvlData lastElementWithValidOdometer()
            {
            return mLastElementWithValidOdometer;
             }

        private synchronized void removeExcessAvlData()
            {

            // need to keep the list the same size of queue span...
            while (mAvlList.size() > (getQueueSpan() / getSamplingRate())) {
                mAvlList.remove(0);
            }
            }

        public synchronized void clear()
            {
            mAvlList.clear();
            mLastValidElement = null;
            mLastElementWithValidOdometer = null;
            mLastElementWithValidGps = null;
            mDataProcessed = true;
            }

        public boolean isLastAvlOdometerWithinValidRange(float avlOdometerInMiles)
            {
            boolean result = false;

            if(mLastElementWithValidGps != null)
                {
                // Compares with the odometer of the last sample that had valid GPS. It is true
                // only when the difference is under 2 miles, and false if no such sample exists
                // yet.
                result = Math.abs(avlOdometerInMiles - mLastElementWithValidGps.getOdometer()) < DIFFERENCE_ODOMETER_MILES_RANGE ;
                }

            return result;
            }

        private int getQueueSpan()
            {
            return 1800;
            }
    }
