package com.dorderix.driverlog.contract.ui.modify;

/**
 * Interface to require a validation check before saving.
 */
public interface ISavable {
    /**
     * Implementations validate first and save only when the check passes, so callers need not
     * validate separately.
     */
    void validateAndSave();
}
