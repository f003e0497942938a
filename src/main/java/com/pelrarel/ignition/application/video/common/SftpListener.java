/*
 * Tracks the progress of a JSch SFTP transfer, logs each step of at least 5%, and aborts the
 * transfer by throwing when progress stalls. init stamps the start time. Each count call adds the
 * chunk size to a running total, turns that total into a percentage of the expected length, and
 * restarts the stall timer only when the percentage changes. end clears the start time. One
 * instance keeps its totals across calls, so it serves a single transfer.
 */
package com.pelrarel.ignition.application.video.common;

import com.jcraft.jsch.SftpProgressMonitor;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.video.util.CommonUtils;

public class SftpListener implements SftpProgressMonitor
{
    private static final String LOG_TAG = "SftpListener";
    
    /**
     * This is the total size the transfer is expected to reach. count raises it from 0 to 1 before
     * it divides.
     */
    private long mExpectTransferLength = 0;
    private long mTransferCompleteLength = 0;
    /**
     * Holds the percentage most recently printed, so that progress is printed in steps of at least
     * 5 points.
     */
    private int  mLastPrint = 0;
    private long mStartUploadTime = 0;
    /**
     * Holds the percentage seen on the previous count call. The stall check and the timer reset
     * compare against it.
     */
    private int  mLastUploadPercent = 0;

    private SftpListener()
    {
        mExpectTransferLength = 0;
        mLastPrint = 0;
        mStartUploadTime = 0;
        mLastUploadPercent = 0;
    }

    public SftpListener(long expectTransferLength)
    {
        mLastPrint = 0;
        mStartUploadTime = 0;
        mLastUploadPercent = 0;
        mExpectTransferLength = expectTransferLength;
    }
    
    /**
     * Returns the sum of every chunk passed to count so far, including the chunk that triggered an
     * exception.
     */
    public long getTransferredLength()
    {
    	return mTransferCompleteLength;
    }

    @Override
    public void init(int op, String src, String dest, long max)
    {
        CommonUtils.printLog("init(): Data transfer started.");
        Logger.get().d(LOG_TAG, "init(): Data transfer started.");
        // The stall check in count measures elapsed time from this stamp. The stamp moves forward
        // each time the percentage changes.
        mStartUploadTime = System.currentTimeMillis();
    }

    @Override
    public void end()
    {
        CommonUtils.printLog("end(): Data transfer completed.");
        Logger.get().d(LOG_TAG, "end(): Data transfer completed.");
        mStartUploadTime = 0;
    }

    @Override
    public boolean count(long transferredLength)
    {
        mTransferCompleteLength += transferredLength;

        // Guards the division below against a zero divisor.
        if (mExpectTransferLength == 0)
        {
            mExpectTransferLength = 1;
        }

        // The result is truncated toward zero. For example, 512 of 2048 bytes gives 25, and 2047
        // of 2048 gives 99.
        int percent = (int) (((double) mTransferCompleteLength / (double) mExpectTransferLength) * 100);
        // The total is added before this check runs, so getTransferredLength reports the overshoot
        // even when the check throws.
        if (mTransferCompleteLength > mExpectTransferLength)
        {
            throw new IllegalStateException("ActualTransferredLength > ExpectTransferLength");
        }

        if (percent == 100)
        {
            CommonUtils.printLog("100% Completed.");
            CommonUtils.printLog("Transferred: " + mTransferCompleteLength + " bytes.");
            Logger.get().d(LOG_TAG, "count(): 100% Completed. Transferred: " + mTransferCompleteLength + " bytes.");
        }

        // For example, starting from 0, a jump to 7% prints and stores 7, and the next print waits
        // until 12% or more.
        if (percent - mLastPrint >= 5)
        {
            CommonUtils.printLog(percent + "%, ");
            mLastPrint = percent;
        }

        // The check fails once more than 300000 ms have passed since the last percentage change
        // and the gain over the previous call is 1 point or less. Returning normally lets the
        // transfer go on; throwing stops it.
        if (System.currentTimeMillis() - mStartUploadTime > 5*60*1000 && percent - mLastUploadPercent <= 1)  // 5*60*1000 = 5 minutes, 1 = 1%
        {
            CommonUtils.printLog(percent + "%, ");
            CommonUtils.printLog("Throw exception");
            CommonUtils.printLog("count(): Timeout and stop uploading the video. Failed to upload one percent in five minutes.");
            Logger.get().w(LOG_TAG, "count(): Timeout and stop uploading the video. Failed to upload one percent in five minutes.");
            throw new IllegalStateException(Constants.TIMEOUT_STOP_UPLOAD);
        }

        // The timer restarts only when the percentage moves. Chunks too small to change the
        // truncated percentage keep the old stamp, so the stall window keeps running.
        if (percent != mLastUploadPercent)
        {
            mStartUploadTime = System.currentTimeMillis();
        }
        mLastUploadPercent = percent;
        
        return true;
    }
}
