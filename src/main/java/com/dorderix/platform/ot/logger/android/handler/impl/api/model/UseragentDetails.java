package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

/**
 * Parsed details of a user agent; no field of it is read.
 */
class UseragentDetails {
}
