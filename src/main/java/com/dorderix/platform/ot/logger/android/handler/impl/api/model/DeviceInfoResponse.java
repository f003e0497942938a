/*
 * Gson model of a device info response, holding a latest sequence id and a list of Appcat entries
 * behind plain accessors.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceInfoResponse {
    @SerializedName("latestSeqId")
    @Expose
    private Integer latestSeqId;

    @SerializedName("apcats")
    @Expose
    private List<Appcat> apcats;

    public Integer getLatestSeqId() {
        return latestSeqId;
    }

    public void setLatestSeqId(Integer latestSeqId) {
        this.latestSeqId = latestSeqId;
    }

    public List<Appcat> getApcats() {
        return apcats;
    }

    public void setApcats(List<Appcat> apcats) {
        this.apcats = apcats;
    }
}
