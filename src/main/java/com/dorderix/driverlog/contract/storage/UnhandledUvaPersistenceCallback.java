/*
 * Work passed to commitUnhandledUvaPostAckWrites; throwing any exception makes the commit report
 * failure.
 */
package com.dorderix.driverlog.contract.storage;

public interface UnhandledUvaPersistenceCallback {
    void execute() throws Exception;
}
