/*
 * Holds the identity of the user who edited a log entry (last and first name, username, user SID
 * and account type) and exposes it through the IUser getters. No constructor is defined, so the
 * reference fields start null and the SID starts at 0. Each getter returns those defaults until
 * its matching setter has run, and setters store values as given without checks.
 */
package com.dorderix.driverlog.assist;

import com.dorderix.xrselddatafile.contract.IUser;

/**
 * Information about the user who edited a log entry.
 */
public class Editor implements IUser {
    
    private String mLastName;
    private String mFirstName;
    private String mUsername;
    /**
     * Primitive long, so an editor whose SID was never set reads 0 rather than null.
     */
    private long mUserSid;
    private AccountType mAccountType;

    /*
     * (non-Javadoc)
     *
     * @see com.dorderix.xrselddatafile.contract.IUser#getLastName()
     */
    @Override
	public String getLastName() {
		return mLastName;
	}

    /*
     * (non-Javadoc)
     *
     * @see com.dorderix.xrselddatafile.contract.IUser#getFirstName()
     */
    @Override
	public String getFirstName() {
		return mFirstName;
	}

    /*
     * (non-Javadoc)
     *
     * @see com.dorderix.xrselddatafile.contract.IUser#getUsername()
     */
    @Override
	public String getUsername() {
		return mUsername;
	}

    /*
     * (non-Javadoc)
     *
     * @see com.dorderix.xrselddatafile.contract.IUser#getAccountType()
     */
    @Override
	public AccountType getAccountType() {
		return mAccountType;
	}

    /*
     * (non-Javadoc)
     *
     * @see com.dorderix.xrselddatafile.contract.IUser#getUserSid()
     */
    @Override
	public long getUserSid() {
		return mUserSid;
	}
	
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setUsername(String username) {
		mUsername = username;
	}
	
	public void setUserSid(long value)
	{
		mUserSid = value;
	}
	
	public void setAccountType(AccountType value)
	{
		mAccountType = value;
	}
}
