/*
 * Host mode constants defined as bit flags and grouped by a source-only IntDef annotation.
 */
package com.dorderix.common.contract.application.hos;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Enumeration of host modes.
 */
public interface IHostMode
{
    /**
     * Enumeration of host modes.
     */
    @IntDef(value = {HOST_MODE_INT_AOBRD, HOST_MODE_INT_ELD, HOST_MODE_INT_MIXED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HostMode {}

    public static final int HOST_MODE_INT_AOBRD = 0x1;
    public static final int HOST_MODE_INT_ELD = (0x1 << 1);
    /**
     * MIXED is 0x1 | 0x2 = 3, so it carries both the AOBRD and the ELD bit.
     */
    public static final int HOST_MODE_INT_MIXED = HOST_MODE_INT_AOBRD | HOST_MODE_INT_ELD;

}
