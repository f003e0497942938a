/*
 * Declares LoggingFrameworkService as a public class with no fields, constructors or methods of
 * its own.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.service;

public class LoggingFrameworkService {
}
