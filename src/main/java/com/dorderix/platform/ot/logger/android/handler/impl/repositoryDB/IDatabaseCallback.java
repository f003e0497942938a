/*
 * Single-method hook through which repository operations deliver their DBResponse.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB;

public interface IDatabaseCallback {

    public void dbOperationCompleted(DBResponse results);
}
