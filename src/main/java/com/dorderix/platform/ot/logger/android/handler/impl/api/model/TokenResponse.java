/*
 * Response of getTokenAPI; the JSON key ut_user maps onto utUser, which stays null when the key is
 * absent.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    @SerializedName("ut_user")
    @Expose
    private String utUser;

    public String getUtUser() {
        return utUser;
    }

    public void setUtUser(String utUser) {
        this.utUser = utUser;
    }

}
