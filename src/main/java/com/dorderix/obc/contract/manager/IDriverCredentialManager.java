package com.dorderix.obc.contract.manager;

/**
 * Interface for DriverCredentialManager class to retrieve and store user profile parameters or credentials
 */

public interface IDriverCredentialManager
{
	/**
	 * Store the company id, driver id and password in this final object
	 * @param companyId
	 * @param driverId
	 * @param password
	 */
	void set(String companyId, String driverId, String password);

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
