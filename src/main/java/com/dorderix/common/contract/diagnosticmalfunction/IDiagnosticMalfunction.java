/*
 * Base contract for diagnostic and malfunction entries, which report whether they came from the
 * OBC (0) or the mobile side (1).
 */
package com.dorderix.common.contract.diagnosticmalfunction;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface for OBC Diagnostic/Malfunction entries
 */
public interface IDiagnosticMalfunction
{
    @IntDef(value = {OBC, MOBILE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SystemId {};
    public static final int OBC = 0x00;
    public static final int MOBILE = 0x01;

    int getSystemId();
}
