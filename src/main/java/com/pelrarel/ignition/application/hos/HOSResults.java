/*
 * Keeps one shared timestamp holder, created on the first getInstance call and stamped with the
 * current time; setTimes restamps it with the current time, and getSeconds returns that
 * timestamp's seconds field as decimal text.
 */
package com.pelrarel.ignition.application.hos;

import com.dorderix.utility.datetime.DTDateTime;

public class HOSResults
{
    private static HOSResults mHOSResults = null;
    
    private DTDateTime mDTDateTime;
    
    private HOSResults()
    {
        mDTDateTime = DTDateTime.now();
    }
    
    /**
     * Synchronized so that two threads making the first call together cannot both create an
     * instance.
     */
    public static synchronized HOSResults getInstance()
    {
        if (mHOSResults == null)
        {
            mHOSResults = new HOSResults();
        }
        
        return mHOSResults;
    }
    
    public void setTimes()
    {
        mDTDateTime = DTDateTime.now();
    }
    
    public String getTimes()
    {
        String times = "";
        
        return times;
    }
    
    public String getSeconds()
    {
        int seconds = mDTDateTime.getSecond();
        
        return String.valueOf(seconds);
    }
}
