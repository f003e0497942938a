/*
 * Outcome of navigateToLocation: Success or one specific failure reason.
 */
package com.dorderix.navigator.contract;

public enum NavigatorResultCodes {
    Success,
    FailureUnknown,
    FailureNotInstalled,
    FailureNotLicensed,
    FailureNotRunning,
    FailureNoPathAvailable,
    FailureInvalidLocation
}
