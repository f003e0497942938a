package com.pelrarel.ignition.application.video.camera.wifi;

/**
 * Enum that is used to determine whether the password in use is the default or a new password.
 */
public enum PasswordChangeStatus
{
    /**
     * The password has not changed or needs to be changed
     */
    NORMAL((byte)0),

    /**
     * The password has changed from default
     */
    NEW_PASSWORD((byte)1),

    /**
     * Is using a new password, but the default password is also available
     */
    DEFAULT_NEW_PASSWORD_AVAILABLE((byte)2),

    /**
     * the default password is in use and the new password is wrong
     */
    DEFAULT_NEW_PASSWORD_UNAVAILABLE((byte)3),

    /**
     * is a failure and cannot be recovered from
     */
    FAIL((byte)4),

    /**
     * A network connection is not available at this time.
     * No conclusion can be made at this time as to the state of the password
     */
    NETWORK_UNAVAILABLE((byte)-1);

    /**
     * Internal byte value used by the status
     */
    private final byte mStatus;

    /**
     * Constructor that takes in the byte value of the status
     *
     * @param status is the byte representation of the status constant
     */
    PasswordChangeStatus(byte status)
    {
        // The byte values are fixed per constant and do not follow declaration order, so code
        // using getValue() must not rely on ordinal().
        mStatus = status;
    }

    /**
     * Returns the byte value representing the status
     *
     * @return the byte status value
     */
    public byte getValue()
    {
        return mStatus;
    }
}
