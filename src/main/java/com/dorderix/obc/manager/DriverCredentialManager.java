/*
 * Holds a driver's ID, password and company ID in plain fields that set replaces together and the
 * getters read back; each getter returns null until set has been called.
 */
package com.dorderix.obc.manager;

import com.dorderix.obc.contract.manager.IDriverCredentialManager;

public class DriverCredentialManager implements IDriverCredentialManager
{
    private String mDriverId;
    private String mPassword;
    private String mCompanyId;

    public void set(String driverId, String password, String companyId)
    {
        mDriverId = driverId;
        mPassword = password;
        mCompanyId = companyId;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public String getCompanyId()
    {
        return mCompanyId;
    }
}
