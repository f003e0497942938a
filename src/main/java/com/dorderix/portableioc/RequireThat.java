package com.dorderix.portableioc;

/**
 * Helper class for performing additional checks.
 */
public class RequireThat
{
    /**
     * Validates that the given value is not null.
     *
     * @param testValue The value being tested.
     * @param name The name of the variable being tested.
     * @param <T> The type of object being tested.
     *
     * @throws IllegalArgumentException If the testValue is equal to null.
     */
    public static<T> void isNotNull(T testValue, String name)
    {
        // The exception message is only the argument name, for example "label" or "creation".
        if (testValue == null)
        {
            throw new IllegalArgumentException(name);
        }
    }
}
