package com.pridatra.providers;

/**
 * Stand-in for the Drive SDK's property observer (com.pridatra, an outside SDK that is not
 * available).
 */
public interface PropertyChangedObserver {
    void PropertyChanged(String propertyName, String oldValue, String newValue);
}
