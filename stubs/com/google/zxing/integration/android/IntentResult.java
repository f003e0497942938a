/*
 * Stand-in for zxing's Android integration (IntentResult, zxing-android-integration), which no
 * registry here serves: what a barcode scanner app answered.
 */
package com.google.zxing.integration.android;

public final class IntentResult {
    private final String mContents;

    IntentResult(String contents) {
        mContents = contents;
    }

    /** The scanned text, or null when the scan was cancelled. */
    public String getContents() {
        return mContents;
    }
}
