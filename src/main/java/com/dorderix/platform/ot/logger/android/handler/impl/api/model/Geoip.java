package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

/**
 * Location details of a client address; no field of it is read.
 */
class Geoip {
}
