package com.dorderix.platform.ot.logger.android.handler.impl.api.model.GuidResponse;

/**
 * An alias of a device in the GUID reply; no field of it is read.
 */
public class Alias {
}
