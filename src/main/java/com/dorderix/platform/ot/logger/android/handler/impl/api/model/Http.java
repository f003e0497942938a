/*
 * Package-private holder of a user agent string and a UseragentDetails object; useragent_details
 * has no SerializedName, so any mapping uses that exact key.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

class Http {

    private UseragentDetails useragent_details;

    private String useragent;

    public UseragentDetails getUseragent_details() {
        return useragent_details;
    }

    public void setUseragent_details(UseragentDetails useragent_details) {
        this.useragent_details = useragent_details;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

}
