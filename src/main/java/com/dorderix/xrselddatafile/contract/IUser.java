/*
 * User record with SID, user name, first and last names and an account type.
 */
package com.dorderix.xrselddatafile.contract;

public interface IUser
{
    long getUserSid();

    String getUsername();

    AccountType getAccountType();

    String getFirstName();

    String getLastName();

    /**
     * Separates users who are drivers from those who are not.
     */
    enum AccountType
    {
        DRIVER,
        NON_DRIVER
    }

}
