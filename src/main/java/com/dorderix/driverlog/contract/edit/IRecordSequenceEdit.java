/*
 * Lets an editable entry move its record sequence to the next value.
 */
package com.dorderix.driverlog.contract.edit;

public interface IRecordSequenceEdit {
    void nextRecordSequence();
}
