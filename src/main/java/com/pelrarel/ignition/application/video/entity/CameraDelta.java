package com.pelrarel.ignition.application.video.entity;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * This class represents the difference or delta between the current time on the camera and time on the on-board computer (OBC).
 */
public class CameraDelta
{
    private final String mCameraSsid;
    private final DTDateTime mObcTime;
    private final DTDateTime mCameraTime;

    public CameraDelta(String cameraSsid, DTDateTime obcTime, DTDateTime cameraTime)
    {
        super();

        mCameraSsid = cameraSsid;
        mObcTime = obcTime;
        mCameraTime = cameraTime;
    }


    /**
     * Gets the camera SSID.
     *
     * @return Camera SSID
     */
    public String getCameraSsid()
    {
        return mCameraSsid;
    }


    /**
     * Gets the time on the OBC.
     *
     * @return OBC time
     */
    public DTDateTime getObcTime()
    {
        return mObcTime;
    }


    /**
     * Gets the camera time.
     *
     * @return Camera time
     */
    public DTDateTime getCameraTime()
    {
        return mCameraTime;
    }


    /**
     * Computes the difference between the OBC time and the camera time in seconds.
     *
     * @return Time difference
     */
    public int getDeltaInSeconds()
    {
        // Positive or negative depending on how DTDateTime orders the two times; e.g. OBC 12:00:10
        // against camera 12:00:00 differs by 10 seconds.
        return getObcTime().getDiffInSeconds(getCameraTime());
    }

    @Override
    public String toString()
    {
        // getDeltaInSeconds is called here, so a null time makes toString throw.
        return "Camera Delta: Camera SSID: [" + getCameraSsid() + "] Delta: [" + getDeltaInSeconds() +
                "s] OBC time: [" + getObcTime() + "] Camera time: [" + getCameraTime() + "]";
    }
}
