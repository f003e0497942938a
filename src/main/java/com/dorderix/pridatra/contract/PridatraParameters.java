/*
 * Mutable holder of identifiers, a user token and layout paddings for an IPridatra
 * implementation's start call. Each setter stores its argument unchecked, null included, and
 * returns this so calls can be chained.
 */
package com.dorderix.pridatra.contract;

/**
 * Pridatra parameters for an Insight implementation.
 */
public class PridatraParameters
{
    private String mResellerId = "";
    private String mFleetId = "";
    /**
     * Unlike the other string fields these two have no initializer, so they stay null until set
     * and toString prints null for them.
     */
    private String mDriverId;
    private String mVehicleId;
    private String mUserId = "";

    /**
     * Left out of toString, while every other field is included.
     */
    private String mUserToken = "";

    private String mVehicleSid = "";
    private String mCompanyLoginId = "";

    // Layout
    private int mTopPadding = 0;
    /**
     * Both paddings default to 0; their unit is not defined here.
     */
    private int mBottomPadding = 0;

    /**
     * Every field keeps its initializer value until a setter runs.
     */
    public PridatraParameters()
    {
    }

    public String getResellerId()
    {
        return mResellerId;
    }

    public PridatraParameters setResellerId(String resellerId)
    {
        mResellerId = resellerId;
        return this;
    }

    public String getFleetId()
    {
        return mFleetId;
    }

    public PridatraParameters setFleetId(String fleetId)
    {
        mFleetId = fleetId;
        return this;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    /**
     * Stores the value as given; passing null restores the unset default.
     */
    public PridatraParameters setDriverId(String driverId)
    {
        mDriverId = driverId;
        return this;
    }

    public String getVehicleId()
    {
        return mVehicleId;
    }

    public PridatraParameters setVehicleId(String vehicleId)
    {
        mVehicleId = vehicleId;
        return this;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public PridatraParameters setUserId(String userId)
    {
        mUserId = userId;
        return this;
    }

    public String getUserToken()
    {
        return mUserToken;
    }

    /**
     * The token is kept only in this object; nothing here copies or encodes it.
     */
    public PridatraParameters setUserToken(String userToken)
    {
        mUserToken = userToken;
        return this;
    }

    public int getTopPadding()
    {
        return mTopPadding;
    }

    /**
     * Any int, negative included, is accepted without range checks.
     */
    public PridatraParameters setTopPadding(int topPadding)
    {
        mTopPadding = topPadding;
        return this;
    }

    public int getBottomPadding()
    {
        return mBottomPadding;
    }

    public PridatraParameters setBottomPadding(int bottomPadding)
    {
        mBottomPadding = bottomPadding;
        return this;
    }

    public String getVehicleSid()
    {
        return mVehicleSid;
    }

    public PridatraParameters setVehicleSid(String vehicleSid)
    {
        mVehicleSid = vehicleSid;
        return this;
    }

    public String getCompanyLoginId()
    {
        return mCompanyLoginId;
    }

    public PridatraParameters setCompanyLoginId(String companyLoginId)
    {
        mCompanyLoginId = companyLoginId;
        return this;
    }

    /**
     * Field order here differs from declaration order: user id comes right after reseller id, and
     * the user token is omitted.
     */
    @Override
    public String toString()
    {
        // The leading ", " follows the opening brace directly, so the output starts
        // "PridatraParameters{, mResellerId=...". Paddings are quoted like strings.
        return "PridatraParameters{" +
                ", mResellerId='" + mResellerId + '\'' +
                ", mUserId='" + mUserId + '\'' +
                ", mFleetId='" + mFleetId + '\'' +
                ", mDriverId='" + mDriverId + '\'' +
                ", mVehicleId='" + mVehicleId + '\'' +
                ", mVehicleSid='" + mVehicleSid + '\'' +
                ", mCompanyLoginId='" + mCompanyLoginId + '\'' +
                ", mTopPadding='" + mTopPadding + '\'' +
                ", mBottomPadding='" + mBottomPadding + '\'' +
                '}';
    }
}
