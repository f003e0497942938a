/*
 * Holds one file-upload entry: local path, remote path, name, integer status and retry count, all
 * set by the constructor. Only status and retry count have setters. The other fields can change
 * only from subclasses or this package, since every field is protected.
 */
package com.pelrarel.ignition.application.logfile.entity;

public class UploadFile
{
    protected String mLocalPath;
    protected String mRemotePath;
    public String getLocalPath()
    {
        return mLocalPath;
    }
    public String getName()
    {
        return mName;
    }
    public String getRemotePath()
    {
        return mRemotePath;
    }
    protected String mName;
    protected int mStatus;
    public int getStatus()
    {
        return mStatus;
    }
    public void setStatus(int mStatus)
    {
        this.mStatus = mStatus;
    }
    protected int mRetryCount;

    public void setRetryCount(int retryCount)
    {
        mRetryCount = retryCount;
    }

    /**
     * Adds one with no upper bound, so a count of 2 becomes 3.
     */
    public void incrementRetryCount()
    {
        mRetryCount++;
    }

    public int getRetryCount()
    {
        return mRetryCount;
    }

    public UploadFile(String mLocalPath, int mStatus, String mName, String mRemotePath, int mRetryCount)
    {
        this.mLocalPath = mLocalPath;
        this.mStatus = mStatus;
        this.mName = mName;
        this.mRemotePath = mRemotePath;
        this.mRetryCount = mRetryCount;
    }
}
