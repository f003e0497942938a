/*
 * Receives the string read from preferences once a background read finishes.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.configuration.callback;

public interface ISPCallback {

    void readConfigCompleted(String result);
}
