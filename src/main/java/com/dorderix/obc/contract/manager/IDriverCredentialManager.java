package com.dorderix.obc.contract.manager;

/**
 * Interface for DriverCredentialManager class to retrieve and store user profile parameters or credentials
 */

public interface IDriverCredentialManager
{
	/**
	 * Store the driver id, password and company id in this final object
	 * @param driverId
	 * @param password
	 * @param companyId
	 */
	void set(String driverId, String password, String companyId);

    /**
     * Retrieve the current company id.
     *
     * @return companyId
     */
	String getCompanyId();

    /**
     * Retrieve the current driver id.
     *
     * @return driverId
     */
	String getDriverId();

    /**
     * Retrieve the current password.
     *
     * @return password
     */
	String getPassword();
}
