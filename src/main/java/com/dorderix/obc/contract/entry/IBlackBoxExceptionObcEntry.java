/*
 * Contract for entries that give a reason code, or -1 when unknown.
 */
package com.dorderix.obc.contract.entry;

public interface IBlackBoxExceptionObcEntry {
    int UNKNOWN_SPECIFIC_REASON_TO_TRIGGER_EVENT = -1;

    int getSpecificReasonForBlackBoxEvent();
}
