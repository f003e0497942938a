package com.dorderix.platform.ot.logger.core.enums;

/**
 * Kinds of log arguments. The value is the prefix of an argument key, e.g. "sys.device" is system
 * data named "device".
 */
public enum ArgumentType {
    CUSTOM_ATTRIBUTE("attr"),
    CUSTOM_TAG("tag"),
    SYSTEM_DATA("sys");

    private final String value;

    ArgumentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
