/*
 * Contract for storing one string value and reading it back through a callback.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.configuration;

import com.dorderix.platform.ot.logger.android.handler.impl.configuration.callback.ISPCallback;

public interface IConfigRetriever {

    void setValueX(String value);
    void getValueX(ISPCallback callback);
}
