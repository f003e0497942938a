/*
 * Carries one string, the registered phone number, which is set once in the constructor and then
 * only read back through its getter; nothing checks or formats it.
 */
package com.pelrarel.ignition.application.login.statemachine.transitiondata;

public class ConfirmPhoneNumberMismatchData {

    private String mRegisteredPhoneNumber;

    public ConfirmPhoneNumberMismatchData(String registeredPhoneNumber) {
        mRegisteredPhoneNumber = registeredPhoneNumber;
    }

    public String getRegisteredPhoneNumber() {
        return mRegisteredPhoneNumber;
    }
}
