/*
 * Declares a single callback, wakeUpThread(), for implementers to provide.
 */
package com.pelrarel.ignition.service.task;

public interface IWakeUpThread
{
    public void wakeUpThread();
}
