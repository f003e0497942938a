/*
 * Database log configuration whose constructors can preset the default level and the hours logs
 * are held, both through LogConfiguration setters.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.configuration;

import com.dorderix.platform.ot.logger.core.impl.LogConfiguration;

public class RoomLogConfiguration extends LogConfiguration{
    /**
     * Fixed name returned by getDatabaseName; no setter changes it.
     */
    private final String DB_NAME = "CLF_DB";


    public RoomLogConfiguration() {}

    public RoomLogConfiguration(Integer level) {
        this.setDefaultLogLevel(level);
    }

    public RoomLogConfiguration(Integer level, int holdingHours) {
        this.setDefaultLogLevel(level);
        this.setHoursHoldingLogs(holdingHours);
    }

    public String getDatabaseName(){
        return DB_NAME;
    }
}
