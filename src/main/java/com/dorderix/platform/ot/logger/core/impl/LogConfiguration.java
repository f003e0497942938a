/*
 * Default in-memory settings for the logger: a level, identity and environment strings, a service
 * interval, encoding and retention values, and a map of typed arguments. addArgument parses a
 * dotted key into a type and a name and stores the result under the argument's own key. The three
 * typed adders only prefix the key before delegating. The environment selects the endpoint and key
 * that getDevicesBaseURL and getDevicesAPK return, and Logger reads and mutates the map returned
 * by getArguments directly.
 */
package com.dorderix.platform.ot.logger.core.impl;

import com.dorderix.platform.ot.logger.core.ILogConfiguration;
import com.dorderix.platform.ot.logger.core.enums.ArgumentType;
import com.dorderix.platform.ot.logger.core.enums.Level;
import com.dorderix.platform.ot.logger.core.exceptions.ArgumentException;
import com.dorderix.platform.ot.logger.core.model.Argument;

import java.util.HashMap;
import java.util.Map;

public class LogConfiguration implements ILogConfiguration {

    //region vars
    public static final String NOT_CONFIGURED_STRING = "not_configured";

    /**
     * WARN unless changed through setDefaultLogLevel.
     */
    private Integer defaultLogLevel = Level.WARN.getValue();
    /**
     * Keyed by Argument.getKey(), not by the raw key passed to addArgument.
     */
    private Map<String, Argument> definedArguments = new HashMap<>();

    private String appId;
    private String deviceId;
    private String devicesAPK;
    private String devicesBaseURL;
    private String environment;

    private boolean enableService = true;
    /**
     * 1000 * 60 * 60 = 3,600,000; the int product 60,000 is formed before the long factor, which
     * cannot overflow.
     */
    private Long serviceInterval =  1000 * 60 * 60L;

    private boolean isEncodingEnabled = true;

    /**
     * Zero until setHoursHoldingLogs is called.
     */
    private int hoursHoldingLogs = 0;
    //endregion

    //region getters/setters
    @Override
    public String getDevicesBaseURL() {
        String baseURL;
        // Calling equals on the literal keeps a null environment from throwing; null or any
        // unlisted value falls through to the test endpoint.
        if("te-dev".equals(this.environment) || "te-prod".equals(this.environment)) {
            baseURL = "https://logs-test.example/";
        } else if("prod".equals(this.environment)){
            baseURL = "https://logs-live.example/";
        } else {
            baseURL = "https://logs-test.example/";
        }
        return baseURL;
    }

    @Override
    public Integer getDefaultLogLevel() {
        return defaultLogLevel;
    }

    @Override
    public void setDefaultLogLevel(Integer defaultLogLevel) {
        this.defaultLogLevel = defaultLogLevel;
    }
    //endregion

    //region methods

    @Override
    public void addCustomTag(String key, String value) throws ArgumentException {
        // The key becomes the type value, a dot and the key, so addArgument finds the prefix. An
        // empty key leaves a trailing dot that split discards, giving one segment, so the argument
        // is stored as a custom attribute and ArgumentException is thrown.
        addArgument(ArgumentType.CUSTOM_TAG.getValue() + "." + key, value);
    }

    @Override
    public void addCustomAttribute(String key, String value) throws ArgumentException {
        addArgument(ArgumentType.CUSTOM_ATTRIBUTE.getValue() + "." + key, value);
    }

    @Override
    public void addSystemData(String key, String value) throws ArgumentException {
        addArgument(ArgumentType.SYSTEM_DATA.getValue() + "." + key, value);
    }

    @Override
    public Map<String, Argument> getArguments() {
        // Returns the live map, not a copy.
        return definedArguments;
    }

    @Override
    public void addArgument(String key, String value) throws ArgumentException {
        Argument arg = new Argument();
        arg.setValue(value);

        // A null or blank key keeps this one-element array, which leads to the no-dot branch below
        // and so to ArgumentException. For a null key, StringBuilder appends the text "null" as
        // the name.
        String[] splittedKey = {""};
        StringBuilder name = new StringBuilder("");

        if (key != null && key.trim().length() > 0) {

            splittedKey = key.split("\\.");
        }

        // Used when the first segment is none of the three type values; firstElement then stays 0,
        // which triggers the exception at the end.
        String type = ArgumentType.CUSTOM_ATTRIBUTE.getValue();
        int firstElement = 0;

        if (splittedKey[0].equals(ArgumentType.CUSTOM_ATTRIBUTE.getValue())) {
            type = ArgumentType.CUSTOM_ATTRIBUTE.getValue();
            firstElement = 1;
        } else if (splittedKey[0].equals(ArgumentType.CUSTOM_TAG.getValue())) {
            type = ArgumentType.CUSTOM_TAG.getValue();
            firstElement = 1;
        } else if (splittedKey[0].equals(ArgumentType.SYSTEM_DATA.getValue())) {
            type = ArgumentType.SYSTEM_DATA.getValue();
            firstElement = 1;
        }

        // are there name parts more than the key or it is just like "size" (no dot)
        if (splittedKey.length > 1) {
            // Rejoins every segment after the first with dots. For X.a.b, where X is a type value,
            // the name becomes "a.b"; an unrecognised first segment is skipped the same way.
            for (int i = 1; i < splittedKey.length; i++) {
                if (i == splittedKey.length - 1) {
                    name.append(splittedKey[i]);
                } else {
                    name.append(splittedKey[i] + ".");
                }
            }
        } else {
            // A single segment is a plain custom attribute named by the whole key, and
            // firstElement 0 marks it for the exception.
            type = ArgumentType.CUSTOM_ATTRIBUTE.getValue();
            firstElement = 0;
            name.append(key);
        }

        arg.setArgumentType(type);
        arg.setName(name.toString());

        // remove the one with same key, so we are able to overwrite
        if (this.definedArguments.containsKey(arg.getKey())) {
            this.definedArguments.remove(arg.getKey());
        }
        // Stored before any exception, so a rejected key still ends up in the map.
        this.definedArguments.put(arg.getKey(), arg);

        if (firstElement == 0) {
            // Logger catches this and adds a marker argument alongside the one already stored.
            throw new ArgumentException();
        }

    }

    @Override
    public void removeArgument(String key) {
        // Expects the key as stored, that is Argument.getKey(), which may differ from the key
        // given to addArgument.
        this.definedArguments.remove(key);
    }

    @Override
    public void setHoursHoldingLogs(int hours) {
        this.hoursHoldingLogs = hours;
    }

    @Override
    public int getHoursHoldingLogs() {
        return this.hoursHoldingLogs;
    }

    @Override
    public Long getServiceInterval() {
        return serviceInterval;
    }

    @Override
    public void setServiceInterval(Long interval) {
        this.serviceInterval = interval;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String getEnvironment() {
        return environment;
    }

    @Override
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    @Override
    public String getDevicesAPK() {
        String apk;
        // Same environment mapping as getDevicesBaseURL: the test key is returned unless the
        // environment is exactly "prod".
        if("te-dev".equals(this.environment) || "te-prod".equals(this.environment)) {
            apk = "YOUR_TEST_API_KEY";
        } else if("prod".equals(this.environment)) {
            apk = "YOUR_PROD_API_KEY";
        } else {
            apk = "YOUR_TEST_API_KEY";
        }
        return apk;
    }

    @Override
    public boolean getEncodingEnabled() {
        return isEncodingEnabled; 
    }

    @Override
    public void setEncodingEnabled(boolean isEncodingEnabled) {
        this.isEncodingEnabled = isEncodingEnabled; 
    }

    //endregion
}
