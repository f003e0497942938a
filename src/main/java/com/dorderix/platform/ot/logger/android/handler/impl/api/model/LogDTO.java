package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * One log as the intake API takes it in the JSON body.
 */
public class LogDTO {
    @SerializedName("date")
    @Expose
    private Date date;

    @SerializedName("error")
    @Expose
    private DDError error;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("service")
    @Expose
    private String service;

    @SerializedName("status")
    @Expose
    private String severity;

    @SerializedName("host")
    @Expose
    private String host;

    @SerializedName("logger")
    @Expose
    private Logger logger;

    @SerializedName("tags")
    @Expose
    private List<String> tags;

    public void setDate(Date date) {
        this.date = date;
    }

    public void setError(DDError error) {
        this.error = error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
