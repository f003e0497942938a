/*
 * Extends LogConfiguration without adding or overriding anything, so it behaves exactly like its
 * parent.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.timber;

import com.dorderix.platform.ot.logger.core.impl.LogConfiguration;

public class TimberLogConfiguration extends LogConfiguration {

}
