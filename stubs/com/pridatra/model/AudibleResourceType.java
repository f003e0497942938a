package com.pridatra.model;

/**
 * Stand-in for the Drive SDK's kinds of alert sound (com.pridatra, an outside SDK that is not
 * available).
 */
public enum AudibleResourceType {
    NONE,
    RESOURCE,
    FILE,
    B64DATA
}
