/*
 * Stand-in for zxing's Android integration (IntentIntegrator, zxing-android-integration), which no
 * registry here serves. Written from its callers: it asks a barcode scanner app for a scan with an
 * Intent and reads the scanner's answer back from onActivityResult.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class IntentIntegrator {

    /** Request code of the scan; parseActivityResult answers only for it. */
    public static final int REQUEST_CODE = 0x0000c0de;

    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    static final String EXTRA_ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED";
    static final String EXTRA_RESULT = "SCAN_RESULT";

    private final Activity mActivity;
    private boolean mOrientationLocked;

    public IntentIntegrator(Activity activity) {
        mActivity = activity;
    }

    public void setOrientationLocked(boolean locked) {
        mOrientationLocked = locked;
    }

    /** Starts the scanner app; returns false when no app on the device can scan. */
    public boolean initiateScan() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ORIENTATION_LOCKED, mOrientationLocked);
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The scan's result, or null when the activity result isn't the answer to a scan. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra(EXTRA_RESULT));
        }
        return new IntentResult(null);
    }
}
