package com.pridatra.model;

/**
 * Stand-in for the Drive SDK's event builder (com.pridatra, an outside SDK that is not available).
 */
public final class EventBuilder {
    private EventBuilder() {
    }

    /**
     * Sets a top-level property of the event.
     */
    public static void setProperty(UiEvent event, String key, Object value) {
        event.setProperty("", key, value);
    }
}
