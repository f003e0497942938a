/*
 * Immutable value object for an ELD registration: the constructor sets seven strings once and the
 * getters only return them. The SerializedName annotations give Gson the lowercase JSON keys, so
 * the JSON names stay fixed even if the Java fields are renamed.
 */
package com.pelrarel.ignition.common.module.model;

import com.google.gson.annotations.SerializedName;

public class EldRegistration {
    @SerializedName("eldid") private final String mEldId;
    @SerializedName("apptype") private final String mAppType;
    @SerializedName("mobiletype") private final String mMobileType;
    @SerializedName("obctype") private final String mObcType;
    @SerializedName("eldregid") private final String mEldRegId;
    @SerializedName("eldprovider") private final String mEldProvider;
    @SerializedName("eldcertid") private final String mEldCertId;

    /**
     * Arguments are stored in declaration order, with the first, id, going to the "eldid" key. No
     * argument is checked for null or empty.
     */
    public EldRegistration(String id, String applicationType, String mobileType, String obcType, String eldRegId, String eldProvider, String eldCertId) {
        this.mEldId = id;
        this.mAppType = applicationType;
        this.mMobileType = mobileType;
        this.mObcType = obcType;
        this.mEldRegId = eldRegId;
        this.mEldProvider = eldProvider;
        this.mEldCertId = eldCertId;
    }

    public String getEldId() {
        return mEldId;
    }

    public String getAppType() {
        return mAppType;
    }

    public String getMobileType() {
        return mMobileType;
    }

    public String getObcType() {
        return mObcType;
    }

    public String getEldRegId() {
        return mEldRegId;
    }

    public String getEldProvider() {
        return mEldProvider;
    }

    public String getEldCertId() {
        return mEldCertId;
    }
}
