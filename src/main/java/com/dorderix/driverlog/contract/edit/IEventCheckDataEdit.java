/*
 * Single-method contract asking an entry to recompute its event check data.
 */
package com.dorderix.driverlog.contract.edit;

public interface IEventCheckDataEdit {
    void calculateEventCheckData();
}
