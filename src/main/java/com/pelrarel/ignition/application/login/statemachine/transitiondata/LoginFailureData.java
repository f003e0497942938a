package com.pelrarel.ignition.application.login.statemachine.transitiondata;

/**
 * The failure of a login attempt: the message shown to the driver and whether the application
 * should exit afterwards.
 */
public class LoginFailureData {

    /** Message describing the failure. */
    private final String mMessage;
    /** True when the failure must also exit the application. */
    private boolean mShouldExitApplication;

    public LoginFailureData(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean shouldExitApplication() {
        return mShouldExitApplication;
    }

    public void setShouldExitApplication(boolean shouldExitApplication) {
        mShouldExitApplication = shouldExitApplication;
    }
}
