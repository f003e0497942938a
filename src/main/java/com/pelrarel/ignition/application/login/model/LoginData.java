/*
 * Keeps the login session details and persists them as one text record of "key=value" lines
 * through RecStoreUtils. The details are the login date, phone id, customer, driver id and name,
 * and a list of module configuration strings. save writes one line per field and one per module
 * entry. load clears the object, then rebuilds it from those lines by prefix. The static remove
 * deletes the record. Values are written as the raw text after each prefix.
 */
package com.pelrarel.ignition.application.login.model;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * LoginData stores login data to record store/file
 */
public class LoginData {
    public final static String LOG_TAG = "LoginData";

    public final static String LOGIN_FILE = "Ignition.login";

    private DTDateTime m_loginDate;
    private String m_customer;
    private String m_phoneID;
    private List<String> m_modulesConfig;
    private String m_driverId;
    private String m_driverName;

    private final static String KWD_DATE = "date=";
    private final static String KWD_PHONEID = "pid=";
    private final static String KWD_CUSTOMER ="customer=";

    private final static String KWD_DID = "did=";
    private final static String KWD_DNAME = "dname=";

    private final static String KWD_MODCFG = "modcfg=";

    public LoginData() {

        clear();
    }

    /**
     * Starts from clear() so the list exists before the given module entries are copied into it; a
     * null list leaves it empty.
     */
    public LoginData(DTDateTime loginDate, String phoneId, String customer, String driverId, String driverName, List<String> moduleConfig) {

        clear();

        this.m_customer = customer;
        this.m_phoneID = phoneId;
        this.m_loginDate = loginDate;
        this.m_driverId = driverId;
        this.m_driverName = driverName;

        if (moduleConfig != null) {
            m_modulesConfig.addAll(moduleConfig);
        }
    }

    /**
     * Strings reset to empty rather than null, and the date resets to null. The existing list is
     * emptied in place, so a list obtained earlier from getModulesConfig sees the change.
     */
    public void clear() {
        m_loginDate = null;
        m_customer = "";
        m_phoneID = "";
        m_driverId = "";
        m_driverName = "";

        if (m_modulesConfig != null) {
            m_modulesConfig.clear();
        }
        else {
            m_modulesConfig = new ArrayList<String>();
        }
    }

    public DTDateTime getLoginDate() {
        return m_loginDate;
    }

    public String getCustomer() {
        return m_customer;
    }

    public void setCustomer(String customer) {
        m_customer = customer;
    }

    public String getPhoneID() {
        return m_phoneID;
    }

    public void setPhoneID(String phoneId) {
        m_phoneID = phoneId;
    }

    private void setLoginDate(DTDateTime loginDate) {
        m_loginDate = loginDate;
    }

    public String getDriverId() {
        return m_driverId;
    }

    /**
     * Trims surrounding whitespace, so " D12 " is stored as "D12".
     */
    private void setDriverId(String driverId) {
        m_driverId = driverId.trim();
    }

    public String getDriverName() {
        return m_driverName;
    }

    private void setDriverName(String driverName) {
        m_driverName = driverName.trim();
    }

    /**
     * Returns the live list; entries added or removed through it are written by the next save.
     */
    public List<String> getModulesConfig() {
        return m_modulesConfig;
    }

    public void load() {
        clear();

        RecStoreUtils utils = RecStoreUtils.getInstance(IgnitionApp.getContext());
        List<String> list = utils.readTextStorage(LOGIN_FILE);
        // Each line is matched by its prefix and the text after it is kept, so "did=D12" gives
        // "D12". Unknown lines are skipped and a repeated key keeps its last value. Every
        // "modcfg=" line is appended in file order.
        for (String string : list) {
            if (string.startsWith(KWD_DATE)) {
                setLoginDate(new DTDateTime(StringUtils.right(string, string.length() - KWD_DATE.length())));
            }
            else if (string.startsWith(KWD_PHONEID)) {
                setPhoneID(StringUtils.right(string, string.length() - KWD_PHONEID.length()));
            }
            else if (string.startsWith(KWD_CUSTOMER)) {
                setCustomer(StringUtils.right(string, string.length() - KWD_CUSTOMER.length()));
            }
            else if (string.startsWith(KWD_DID)) {
                setDriverId(StringUtils.right(string, string.length() - KWD_DID.length()));
            }
            else if (string.startsWith(KWD_DNAME)) {
                setDriverName(StringUtils.right(string, string.length() - KWD_DNAME.length()));
            }
            else if (string.startsWith(KWD_MODCFG)) {
                m_modulesConfig.add(StringUtils.right(string, string.length() - KWD_MODCFG.length()));
            }
        }
    }

    public void save() {
        List<String> list = new ArrayList<String>();
        try {
            // The date line is left out when no date is set, so load then leaves the date null.
            // The other fields are always written, even when empty.
            if (getLoginDate() != null) {
                list.add(KWD_DATE + getLoginDate().toUniversalString());
            }

            list.add(KWD_PHONEID + getPhoneID());
            list.add(KWD_CUSTOMER + getCustomer());
            list.add(KWD_DID + getDriverId());
            list.add(KWD_DNAME + getDriverName());

            for (String cfgString : m_modulesConfig) {
                list.add(KWD_MODCFG + cfgString);
            }
        }
        catch (Exception e) {
            SysLog.error(SysLog.SL_MODULE_LOGIN, LOG_TAG, "LoginData.save", e);
        }

        // Writing happens even after a caught exception, storing whatever lines were built up to
        // that point.
        RecStoreUtils utils = RecStoreUtils.getInstance(IgnitionApp.getContext());
        utils.writeTextStorage(LOGIN_FILE, list);
    }

    public static void remove() {
        RecStoreUtils utils = RecStoreUtils.getInstance(IgnitionApp.getContext());
        utils.deleteRecordStore(LOGIN_FILE);
    }
}
