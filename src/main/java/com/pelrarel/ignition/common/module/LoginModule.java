/*
 * Stores the login settings of a module configuration: whether unfinished driver sessions resume
 * automatically, a driver exit code, a cached login time limit and two timeouts. initialize resets
 * all five to their DFT_ values and then, for a non-empty string, reads each keyword with its
 * default as fallback through private setters. toInitString writes them back under the same
 * keywords after a "module=LOGIN" prefix, and getDiagStrings turns them into labelled lines
 * through ConfigManager. The enabled flag is kept apart and changes only through setActive.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginModule implements IModuleConfig
{
    /**
     * Each key is what initialize looks up in the module string and what toInitString and
     * getDiagStrings emit. Renaming one changes the stored format, and a string that still uses
     * the old key is then read with that setting's DFT_ fallback.
     */
    private static final String KWD_ARSM = "arsm";  ///< Auto Resume Session
    private static final String KWD_EXIT = "exit";  ///< Driver Exit Code
    private static final String KWD_DFNL = "dfnl";  ///< Default Cached Login Time Limit
    private static final String KWD_OLTM = "oltm";  ///< Off-line Logout Timeout
    private static final String KWD_TDAT = "tdat";  ///< Team Driving Authentication Timeout

    /**
     * Each DFT_ value is used twice, by setDefaults and as the fallback in initialize, so a reset
     * and an absent key give the same setting.
     */
    private static final boolean DFT_AUTO_RESUME_SESSION = true;    ///< Default: Auto Resume Session
    private static final String  DFT_EXIT_CODE = "";                ///< Default: Driver Exit Code
    /**
     * getDiagStrings labels this limit in hours and the two timeouts below in seconds, so the
     * defaults are 0 h, 5 s and 3600 s, the last being one hour.
     */
    private static final int     DFT_CACHED_LOGIN_TIME_LIMIT = 0;   ///< Default: Cached Login Time Limit
    private static final int     DFT_OFFLINE_LOGOUT_TIMEOUT = 5;    ///< Default: Off-line Logout Timeout
    private static final int     DFT_TEAM_DRIVING_AUTHENTICATION_TIMEOUT = 3600;///< Default: Team Driving Authentication Timeout
    /**
     * Neither setDefaults nor initialize touches this flag, so re-initializing a disabled module
     * leaves it disabled.
     */
    private boolean mActive = true;                     ///< Indicates whether the module is enabled

    /***************************************************************************
     * Auto Resume Session:
     **************************************************************************/
    private boolean mAutoResumeSessions = DFT_AUTO_RESUME_SESSION;

    /***************************************************************************
     * Driver Exit Code:
     **************************************************************************/
    private String mExitCode = DFT_EXIT_CODE;

    /***************************************************************************
     * Default Cached Login Time Limit:
     **************************************************************************/
    private int mCachedLoginTimeLimit = DFT_CACHED_LOGIN_TIME_LIMIT;

    /***************************************************************************
     * Driver Off-line Logout Timeout:
     **************************************************************************/
    private int mOfflineLogoutTimeout = DFT_OFFLINE_LOGOUT_TIMEOUT;
    /***************************************************************************
     * Team Driving Authentication Timeout:
     **************************************************************************/
    private int mTeamDrivingAuthenticationTimeout = DFT_TEAM_DRIVING_AUTHENTICATION_TIMEOUT;

    /**
     * Package-private, so only code in this package creates the module. Applying the defaults here
     * gives usable values before any initialize call.
     */
    LoginModule()
    {
        setDefaults();
    }

    /**
     * Resets the five settings only; mActive keeps its value.
     */
    public void setDefaults()
    {
        mAutoResumeSessions = DFT_AUTO_RESUME_SESSION;
        mExitCode = DFT_EXIT_CODE;
        mCachedLoginTimeLimit = DFT_CACHED_LOGIN_TIME_LIMIT;
        mOfflineLogoutTimeout = DFT_OFFLINE_LOGOUT_TIMEOUT;
        mTeamDrivingAuthenticationTimeout = DFT_TEAM_DRIVING_AUTHENTICATION_TIMEOUT;
    }

    /**
     * Read values from module string. Values not found get set to DEFAULT values.
     * 
     * @param moduleString Comma delimited name=value pairs
     */
    public void initialize(String moduleString)
    {
        // Resetting first means that a key missing from the string, or an empty string, yields the
        // default rather than a value left from an earlier call.
        setDefaults();

        if(!StringUtils.isEmpty(moduleString))
        {
            // For example, a string holding only tdat=600 gives a team driving timeout of 600 and
            // leaves the other four settings at their defaults.
            setAutoResumeSessions(StringUtils.getParseValue(moduleString, KWD_ARSM, DFT_AUTO_RESUME_SESSION));
            setExitCode(StringUtils.getParseValue(moduleString, KWD_EXIT, DFT_EXIT_CODE));
            setCachedLoginTimeLimit(StringUtils.getParseValue(moduleString, KWD_DFNL, DFT_CACHED_LOGIN_TIME_LIMIT));
            setOfflineLogoutTimeout(StringUtils.getParseValue(moduleString, KWD_OLTM, DFT_OFFLINE_LOGOUT_TIMEOUT));
            setTeamDrivingAuthenticationTimeout(StringUtils.getParseValue(moduleString, KWD_TDAT, DFT_TEAM_DRIVING_AUTHENTICATION_TIMEOUT));
        }
    }

    public String toInitString()
    {
        StringBuilder sbInit = new StringBuilder();

        // The prefix names the module. Each following line passes one keyword and its current
        // value to appendParameter, using the same keywords that initialize reads.
        sbInit.append("module=LOGIN");
        StringUtils.appendParameter(sbInit, KWD_ARSM, isAutoResumeSessions());
        StringUtils.appendParameter(sbInit, KWD_EXIT, getExitCode());
        StringUtils.appendParameter(sbInit, KWD_DFNL, getCachedLoginTimeLimit());
        StringUtils.appendParameter(sbInit, KWD_OLTM, getOfflineLogoutTimeout());
        StringUtils.appendParameter(sbInit, KWD_TDAT, getTeamDrivingAuthenticationTimeout());

        return sbInit.toString();
    }

    public List<String> getDiagStrings()
    {
        /********************
         * MUST be in FUNCTION ROW Order!
         ********************/
        ArrayList<String> lstStrings = new ArrayList<String>();

        // Each call hands ConfigManager the key, a display label that carries the unit where one
        // applies, and the current value to add to the list.
        ConfigManager.AddDiagString(lstStrings, KWD_ARSM, "Automatically Resume unfinished driver sessions", isAutoResumeSessions());
        ConfigManager.AddDiagString(lstStrings, KWD_EXIT, "Driver Exit Code", getExitCode());
        ConfigManager.AddDiagString(lstStrings, KWD_DFNL, "Cached Login Time Limit (h)", getCachedLoginTimeLimit());
        ConfigManager.AddDiagString(lstStrings, KWD_OLTM, "Off-line logout timeout (s)", getOfflineLogoutTimeout());
        ConfigManager.AddDiagString(lstStrings, KWD_TDAT, "Team driving authentication timeout (s)", getTeamDrivingAuthenticationTimeout());
        return lstStrings;
    }

    public boolean isActive()
    {
        return mActive;
    }

    public void setActive(boolean active)
    {
        mActive = active;
    }

    public boolean isAutoResumeSessions()
    {
        return mAutoResumeSessions;
    }

    /**
     * The setters are private, so outside code changes these settings only through initialize or
     * setDefaults.
     */
    private void setAutoResumeSessions(boolean autoResumeSessions)
    {
        mAutoResumeSessions = autoResumeSessions;
    }

    public String getExitCode()
    {
        return mExitCode;
    }

    private void setExitCode(String exitCode)
    {
        mExitCode = exitCode;
    }

    public int getCachedLoginTimeLimit()
    {
        return mCachedLoginTimeLimit;
    }

    private void setCachedLoginTimeLimit(int cachedLoginTimeLimit)
    {
        mCachedLoginTimeLimit = cachedLoginTimeLimit;
    }

    public int getOfflineLogoutTimeout()
    {
        return mOfflineLogoutTimeout;
    }

    private void setOfflineLogoutTimeout(int offlineLogoutTimeout)
    {
        mOfflineLogoutTimeout = offlineLogoutTimeout;
    }

    public int getTeamDrivingAuthenticationTimeout()
    {
        return mTeamDrivingAuthenticationTimeout;
    }

    private void setTeamDrivingAuthenticationTimeout(int teamDrivingAuthenticationTimeout)
    {
        mTeamDrivingAuthenticationTimeout = teamDrivingAuthenticationTimeout;
    }
}
