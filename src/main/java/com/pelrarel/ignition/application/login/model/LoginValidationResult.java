/*
 * Carries the outcome of a login check: the server LoginResponse plus two flags for network
 * availability and offline state. It can travel between Android components as a Parcelable. The
 * nested exception builds its message from the result's toString. setOffline keeps the two flags
 * consistent, and the Parcel constructor reads fields back in the order writeToParcel writes them.
 */
package com.pelrarel.ignition.application.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.common.contract.exception.IgnitionException;
import com.pelrarel.ignition.http.response.LoginResponse;

public class LoginValidationResult implements Parcelable {

    public static class InvalidLoginValidationResultException extends IgnitionException {

        private static final long serialVersionUID = 1L;

        // Constructor
        public InvalidLoginValidationResultException(LoginValidationResult loginValidationResultParam)  {
            super("InvalidLoginValidationResult: " + loginValidationResultParam);
        }
    }


    private LoginResponse mLoginResponse;
    private boolean mIsNetAvailable;
    private boolean mIsOffline;

    /**
     * Both flags start true and the response starts as an empty LoginResponse, so getLoginResponse
     * does not return null for objects built here.
     */
    public LoginValidationResult() {
        mIsNetAvailable = true;
        mIsOffline = true;
        mLoginResponse = new LoginResponse();
    }

    public LoginResponse getLoginResponse() {
        return mLoginResponse; //by now it will not be null, but can be empty
    }

    public boolean isNetAvailable() {
        return mIsNetAvailable;
    }

    public void setNetAvailable(boolean isNetAvailable) {
        this.mIsNetAvailable = isNetAvailable;
    }

    public boolean isOffline() {
        return mIsOffline;
    }

    public void setOffline(boolean isOffline) {
        this.mIsOffline = isOffline;
        // Setting offline to true forces net availability to false; setting it to false leaves net
        // availability unchanged.
        if (isOffline) {
			//try really hard to prevent any cases of false positive
			//if it's isOffline, it cannot be anything else
			//it's NOT possible to be only offline and net being available
            this.mIsNetAvailable = false;
        }
    }

	@Override
	public int describeContents() {
		// no special content
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The two flags are written as one array, then the response; the Parcel constructor must
		// read them in this same order.
		dest.writeBooleanArray(new boolean[] {mIsNetAvailable, mIsOffline});
		dest.writeParcelable(mLoginResponse, 0);
	}

    @Override
    public String toString() {
        // There are no separators, so flags true and false print as
        // "isNetAvailabletrueisOfflinefalse".
        return "" + "isNetAvailable" + mIsNetAvailable + "isOffline" + mIsOffline;
    }

    public static final Parcelable.Creator<LoginValidationResult> CREATOR =
            new Parcelable.Creator<LoginValidationResult>() {
        @Override
        public LoginValidationResult createFromParcel(Parcel source) {
            return new LoginValidationResult(source);
        }

        @Override
        public LoginValidationResult[] newArray(int size) {
            return new LoginValidationResult[size];
        }
    };

    private LoginValidationResult(Parcel source) {
		boolean[] booleans = new boolean[2];
		source.readBooleanArray(booleans);
		mIsNetAvailable = booleans[0];
		mIsOffline = booleans[1];
		mLoginResponse = source.readParcelable(LoginResponse.class.getClassLoader());
    }
}
