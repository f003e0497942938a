/*
 * Callback the thread monitor invokes when a service thread stops updating.
 */
package com.pelrarel.ignition.service.thread;

public interface UnresponsiveThreadDetectedListener {
    public void onUnresponsiveThreadDetected();
}
