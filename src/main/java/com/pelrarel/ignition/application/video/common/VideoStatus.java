/*
 * Lists the states a video can be in, each with a fixed integer code. Pending and retrieved are
 * positive, success is 1, and failed or unusable states are zero or negative.
 */
package com.pelrarel.ignition.application.video.common;

public enum VideoStatus {
    TO_BE_RETRIEVED(3),
    RETRIEVED(2),
    UPLOAD_SUCCESS(1),
    UPLOAD_FAILED(0),
    MISSING(-1),
    BROKEN(-2),
    EXPIRED(-3);

    private final int mValue;

    VideoStatus(int value) { mValue = value; }

    public int getValue() { return mValue; }
}
