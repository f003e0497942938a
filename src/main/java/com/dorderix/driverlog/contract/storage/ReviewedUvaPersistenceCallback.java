/*
 * Work passed to commitUvaPostAckWrites; throwing any exception makes the commit report failure.
 */
package com.dorderix.driverlog.contract.storage;

public interface ReviewedUvaPersistenceCallback {
    void execute() throws Exception;
}
