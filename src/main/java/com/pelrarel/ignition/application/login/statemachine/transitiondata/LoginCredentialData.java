/*
 * Holds the values a login needs: username, password, the primary-driver flag and a vehicle name.
 * The constructor sets all four, and every field also has a setter. Because the object is mutable,
 * anyone holding the same instance sees changes made through those setters.
 */
package com.pelrarel.ignition.application.login.statemachine.transitiondata;

/**
 * An object that carries the username and password for login
 */
public class LoginCredentialData {

    /** Username. */
    private String mUsername;
    /** Password. */
    private String mPassword;
    /** Driver primary or secondary indicator. */
    private boolean mIsPrimaryDriver;
    /** Vehicle ID. */
    private String mVehicleName;

    /**
     * No argument is validated, so null or empty strings are stored exactly as passed, and so are
     * duplicate values.
     */
    public LoginCredentialData(String username, String password, boolean isPrimaryDriver, String vehicleName) {
        this.mUsername = username;
        this.mPassword = password;
        this.mIsPrimaryDriver = isPrimaryDriver;
        this.mVehicleName = vehicleName;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public boolean isPrimaryDriver() {
        return mIsPrimaryDriver;
    }

    public void setPrimaryDriver(boolean isPrimaryDriver) {
        this.mIsPrimaryDriver = isPrimaryDriver;
    }

    public String getVehicleName() {
        return mVehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.mVehicleName = vehicleName;
    }
}
