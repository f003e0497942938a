package com.pridatra.model;

/**
 * Stand-in for the Drive SDK's kinds of alert visuals (com.pridatra, an outside SDK that is not
 * available).
 */
public enum VisualContentType {
    NONE,
    HTML,
    URL
}
