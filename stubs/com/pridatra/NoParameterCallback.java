package com.pridatra;

/**
 * Stand-in for the Drive SDK's callback without arguments (com.pridatra, an outside SDK that is
 * not available).
 */
public interface NoParameterCallback {
    void callback();
}
