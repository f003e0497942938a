/*
 * Holds the settings shared by the logger: a default level, a map of named arguments attached to
 * every printed entry, a service interval, identity and environment values, encoding and log
 * retention settings. The argument adders may throw ArgumentException, and LogConfiguration stores
 * the argument before throwing.
 */
package com.dorderix.platform.ot.logger.core;

import com.dorderix.platform.ot.logger.core.exceptions.ArgumentException;
import com.dorderix.platform.ot.logger.core.model.Argument;

import java.util.Map;

public interface ILogConfiguration {

    //region vars
    Integer getDefaultLogLevel();

    void setDefaultLogLevel(Integer level);

    void addCustomTag(String key, String value) throws ArgumentException;

    void addCustomAttribute(String key, String value) throws ArgumentException;

    void addSystemData(String key, String value) throws ArgumentException;

    void addArgument(String key, String value) throws ArgumentException;

    void removeArgument(String key);

    /**
     * Logger adds, removes and retains keys through the returned map, so an implementation must
     * return its live map.
     */
    Map<String, Argument> getArguments();

    Long getServiceInterval();

    void setServiceInterval(Long interval);

    void setAppId(String value);

    String getAppId();

    void setDeviceId(String value);

    String getDeviceId();

    void setEnvironment(String value);

    String getEnvironment();

    String getDevicesBaseURL();

    String getDevicesAPK();

    void setHoursHoldingLogs(int hoursHoldingLogs);

    int getHoursHoldingLogs();

    boolean getEncodingEnabled();

    void setEncodingEnabled(boolean isEncodingEnabled);
    //endregion
}
