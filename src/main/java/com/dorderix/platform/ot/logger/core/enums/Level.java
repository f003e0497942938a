package com.dorderix.platform.ot.logger.core.enums;

/**
 * Log severities. The values are the android.util.Log priorities, which the handlers pass on to
 * Logcat, Timber and the Datadog SDK unchanged.
 */
public enum Level {
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    WTF(7);

    private final int value;

    Level(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
