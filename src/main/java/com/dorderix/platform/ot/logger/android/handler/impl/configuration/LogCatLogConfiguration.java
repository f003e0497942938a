/*
 * Adds no settings; it inherits every option from LogConfiguration unchanged.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.configuration;

import com.dorderix.platform.ot.logger.core.impl.LogConfiguration;

public class LogCatLogConfiguration extends LogConfiguration {
}
