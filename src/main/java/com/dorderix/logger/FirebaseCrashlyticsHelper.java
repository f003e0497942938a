/*
 * Holds one shared Crashlytics instance behind static helpers. One helper tags reports with a user
 * id and an organisation key. The others add breadcrumb text, or add text and also record a
 * handled exception.
 */
package com.dorderix.logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseCrashlyticsHelper {

    final static FirebaseCrashlytics mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
    final static String NO_ORG_NAME = "noOrgName";
    final static String ORG_NAME_KEY = "orgName";

    public static void setupFirebaseCrashlytics(String userId, String orgName) {
        mFirebaseCrashlytics.setUserId(userId);
        // A null organisation name is stored as a fixed marker, so the key always holds some
        // value.
        mFirebaseCrashlytics.setCustomKey(ORG_NAME_KEY, orgName == null ? NO_ORG_NAME : orgName);
    }

    public static void addLog(String text) {
        mFirebaseCrashlytics.log(text);
    }

    public static void addLogFromHandledException(String text, Throwable tr) {
        mFirebaseCrashlytics.log(text);
        mFirebaseCrashlytics.recordException(tr);
    }
}
