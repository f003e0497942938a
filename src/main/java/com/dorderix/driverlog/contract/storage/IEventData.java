/*
 * Serializable base for event payloads, exposing a version number and an optional, nullable name.
 */
package com.dorderix.driverlog.contract.storage;

import androidx.annotation.Nullable;

import java.io.Serializable;

public interface IEventData extends Serializable
{
    int getEventVersion();
    @Nullable
    String getEventName();
}
