package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "error" part of a log sent to the intake API: the throwable as text.
 */
public class DDError {
    @SerializedName("stack")
    @Expose
    private String stack;

    public DDError(String stack) {
        this.stack = stack;
    }
}
