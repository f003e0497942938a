package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "logger" part of a log sent to the intake API.
 */
public class Logger {
    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("thread_name")
    @Expose
    private String thread_name;

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setThread_name(String thread_name) {
        this.thread_name = thread_name;
    }
}
