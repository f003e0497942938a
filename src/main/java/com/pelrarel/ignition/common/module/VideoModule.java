/*
 * Keeps the video upload settings of one module in private fields and turns them back into an init
 * string or a list of diagnostic lines. Only initialize can change these fields, except the active
 * flag, which setActive also changes. initialize first resets every field through setDefaults.
 * Then, for a non-empty init string, it reads each key, passing the matching default as the
 * fallback. The host and port come either from one URL value, split by the private parse helpers,
 * or from separate keys. toInitString and getDiagStrings walk the same ten settings in the same
 * order, so a new setting needs a key, a default and a line in setDefaults, initialize,
 * toInitString and getDiagStrings.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the video upload settings read from an init string. Host and port are both taken from the
 * single "usurl" value, but toInitString writes them back as separate "fssa" and "fssp" keys,
 * which initialize reads when "usurl" is absent.
 */
public class VideoModule implements IModuleConfig {
    public static final int DEF_MAX_RETRY_COUNT = 3; // default value for the max retry count

    /**
     * The same key is used for reading in initialize, writing in toInitString and labelling in
     * getDiagStrings, so renaming one changes the stored format. The URL key is the exception: it
     * is only ever read.
     */
    private static final String KWD_NGINX_URL = "nurl";
    private static final String KWD_FTP_URL = "usurl";
    private static final String KWD_FTP_HOST = "fssa";
    private static final String KWD_FTP_PORT = "fssp";
    private static final String KWD_FTP_USERNAME = "usun";
    private static final String KWD_FTP_PASSWORD = "uspwd";

    private static final String KWD_CAMS = "cams";
    private static final String KWD_CAMP = "camp";

    private static final String KWD_MAX_RETRY_COUNT = "vfmrc"; //maximum retry count
    private static final String KWD_FILE_TRANSFER_POLLING_INTERVAL = "ftpi"; //file transfer polling interval
    private static final String KWD_FTP_SERVER_CONNECT_RETRY_INTERVAL = "fscri";
    private static final String KWD_FTP_SERVER_CONNECTION_ATTEMPTS = "fsca";
    private static final String KWD_FILE_TRANSFER_ORDER = "vfto";

    private static final String DEF_NGINX_URL = "";
    private static final String DEF_FTP_URL = "";
    private static final String DEF_FTP_HOST = "";
    private static final String DEF_FTP_USERNAME = "";
    private static final String DEF_FTP_PASSWORD = "";

    /**
     * Port 22 is the fallback both when no port key is present and when a URL value carries no
     * ":port" part.
     */
    private static final int DEF_FTP_PORT = 22;
    private static final int DEF_FILE_TRANSFER_POLLING_INTERVAL = 10;
    private static final int DEF_FTP_SERVER_CONNECT_RETRY_INTERVAL = 30;
    private static final int DEF_FTP_SERVER_CONNECTION_ATTEMPTS = 3;
    private static final int DEF_FILE_TRANSFER_ORDER = 1;

    /**
     * False after every setDefaults, and initialize calls setDefaults, so any call to initialize
     * turns the module inactive until setActive is called again. toInitString does not write this
     * flag.
     */
    private boolean mActive;
    private String mNginxUrl;
    private String mFtpHost;
    private int mFtpPort;
    private String mFtpUserName;
    private String mFtpPassword;
    private int mFileTransferPollingInterval;
    private int mFtpServerConnectRetryInterval;
    private int mFtpServerConnectionAttempts;
    private int mFileTransferOrder;
    private int mMaxRetryCount;

    /**
     * resets all settings to their default values
     */
    @Override
    public void setDefaults() {
        mActive = false;
        mNginxUrl = DEF_NGINX_URL;
        mFtpHost = DEF_FTP_HOST;
        mFtpPort = DEF_FTP_PORT;
        mFtpUserName = DEF_FTP_USERNAME;
        mFtpPassword = DEF_FTP_PASSWORD;
        mFileTransferPollingInterval = DEF_FILE_TRANSFER_POLLING_INTERVAL;
        mFtpServerConnectRetryInterval = DEF_FTP_SERVER_CONNECT_RETRY_INTERVAL;
        mFtpServerConnectionAttempts = DEF_FTP_SERVER_CONNECTION_ATTEMPTS;
        mFileTransferOrder = DEF_FILE_TRANSFER_ORDER;
        mMaxRetryCount = DEF_MAX_RETRY_COUNT;
    }

    /**
     * Defaults are applied before parsing, so a key left out of the string keeps its default
     * rather than a value from an earlier call. An empty string likewise leaves every setting at
     * its default.
     */
    @Override
    public void initialize(String initString) {
        setDefaults();

        if (!StringUtils.isEmpty(initString)) {
            String ftpUrl = StringUtils.getParseValue(initString, KWD_FTP_URL, DEF_FTP_URL);
            if (!StringUtils.isEmpty(ftpUrl)) {
            	setFtpHost(parseFTPAddressFromURL(ftpUrl));
                setFtpPort(parseFTPPortFromURL(ftpUrl));
            } else {
                setFtpHost(StringUtils.getParseValue(initString, KWD_FTP_HOST, DEF_FTP_HOST));
                setFtpPort(StringUtils.getParseValue(initString, KWD_FTP_PORT, DEF_FTP_PORT));
            }
            setFtpUserName(StringUtils.getParseValue(initString, KWD_FTP_USERNAME, DEF_FTP_USERNAME));
            setFtpPassword(StringUtils.getParseValue(initString, KWD_FTP_PASSWORD, DEF_FTP_PASSWORD));
            setNginxUrl(StringUtils.getParseValue(initString, KWD_NGINX_URL, DEF_NGINX_URL));
            setFileTransferPollingInterval(StringUtils.getParseValue(initString, KWD_FILE_TRANSFER_POLLING_INTERVAL, DEF_FILE_TRANSFER_POLLING_INTERVAL));
            setFtpServerConnectRetryInterval(StringUtils.getParseValue(initString, KWD_FTP_SERVER_CONNECT_RETRY_INTERVAL, DEF_FTP_SERVER_CONNECT_RETRY_INTERVAL));
            setFtpServerConnectionAttempts(StringUtils.getParseValue(initString, KWD_FTP_SERVER_CONNECTION_ATTEMPTS, DEF_FTP_SERVER_CONNECTION_ATTEMPTS));
            setFileTransferOrder(StringUtils.getParseValue(initString, KWD_FILE_TRANSFER_ORDER, DEF_FILE_TRANSFER_ORDER));
            setMaxRetryCount(StringUtils.getParseValue(initString, KWD_MAX_RETRY_COUNT, DEF_MAX_RETRY_COUNT));
        }
    }

    /**
     * The output starts with "module=VIDEO", followed by one appended parameter per setting. The
     * Nginx URL is written in its stripped form, without a scheme.
     */
    @Override
    public String toInitString() {
        StringBuilder buffer = new StringBuilder();
        
        buffer.append("module=VIDEO");
        StringUtils.appendParameter(buffer, KWD_FTP_HOST, getFtpHost());
        StringUtils.appendParameter(buffer, KWD_FTP_PORT, getFtpPort());
        StringUtils.appendParameter(buffer, KWD_FTP_USERNAME, getFtpUserName());
        StringUtils.appendParameter(buffer, KWD_FTP_PASSWORD, getFtpPassword());
        StringUtils.appendParameter(buffer, KWD_NGINX_URL, getNginxUrl());
        StringUtils.appendParameter(buffer, KWD_FILE_TRANSFER_POLLING_INTERVAL, getFileTransferPollingInterval());
        StringUtils.appendParameter(buffer, KWD_FTP_SERVER_CONNECT_RETRY_INTERVAL, getFtpServerConnectRetryInterval());
        StringUtils.appendParameter(buffer, KWD_FTP_SERVER_CONNECTION_ATTEMPTS, getFtpServerConnectionAttempts());
        StringUtils.appendParameter(buffer, KWD_FILE_TRANSFER_ORDER, getFileTransferOrder());
        StringUtils.appendParameter(buffer, KWD_MAX_RETRY_COUNT, getMaxRetryCount());

        return buffer.toString();
    }


    /**
     * builds the strings representing the module's settings
     * @return list of strings to display on the diagnostics screen
     */
    @Override
    public List<String> getDiagStrings() {
        // Each entry has its key, a readable label and the current value, in the same key order as
        // toInitString.
        List<String> strings = new ArrayList<>();
        ConfigManager.AddDiagString(strings, KWD_FTP_HOST, "FTP host address", getFtpHost());
        ConfigManager.AddDiagString(strings, KWD_FTP_PORT, "FTP port", getFtpPort());
        ConfigManager.AddDiagString(strings, KWD_FTP_USERNAME, "FTP user name", getFtpUserName());
        ConfigManager.AddDiagString(strings, KWD_FTP_PASSWORD, "FTP password", getFtpPassword());
        ConfigManager.AddDiagString(strings, KWD_NGINX_URL, "Nginx url", getNginxUrl());
        ConfigManager.AddDiagString(strings, KWD_FILE_TRANSFER_POLLING_INTERVAL, "file transfer polling interval", getFileTransferPollingInterval());
        ConfigManager.AddDiagString(strings, KWD_FTP_SERVER_CONNECT_RETRY_INTERVAL, "server connect retry interval", getFtpServerConnectRetryInterval());
        ConfigManager.AddDiagString(strings, KWD_FTP_SERVER_CONNECTION_ATTEMPTS, "server connection attemps", getFtpServerConnectionAttempts());
        ConfigManager.AddDiagString(strings, KWD_FILE_TRANSFER_ORDER, "File transfer order", getFileTransferOrder());
        ConfigManager.AddDiagString(strings, KWD_MAX_RETRY_COUNT, "Maximum Retry Count", getMaxRetryCount());
        return strings;
    }

    @Override
    public boolean isActive() {
        return mActive;
    }
    
    @Override
    public void setActive(boolean active) {
        mActive = active;
    }

    public String getNginxUrl() {
        return mNginxUrl;
    }

    /**
     * Like the other private setters, this is reachable only from initialize. Unlike them, it
     * removes a scheme prefix through parseURL before storing.
     */
    private void setNginxUrl(String nginxUrl) {
        this.mNginxUrl = parseURL(nginxUrl);
    }

    public String getFtpHost() {
        return mFtpHost;
    }

    private void setFtpHost(String ftpHost) {
        this.mFtpHost = ftpHost;
    }

    public int getFtpPort() {
        return mFtpPort;
    }

    private void setFtpPort(int mFtpPort) {
        this.mFtpPort = mFtpPort;
    }

    public String getFtpUserName() {
        return mFtpUserName;
    }

    private void setFtpUserName(String ftpUserName) {
        this.mFtpUserName = ftpUserName;
    }

    public String getFtpPassword() {
        return mFtpPassword;
    }

    private void setFtpPassword(String ftpPassword) {
        this.mFtpPassword = ftpPassword;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    private void setMaxRetryCount(int retryCount) {
        this.mMaxRetryCount = retryCount;
    }

    public int getFileTransferPollingInterval() {
        return mFileTransferPollingInterval;
    }

    private void setFileTransferPollingInterval(int mFileTransferPollingInterval) {
        this.mFileTransferPollingInterval = mFileTransferPollingInterval;
    }

    public int getFtpServerConnectRetryInterval() {
        return mFtpServerConnectRetryInterval;
    }

    private void setFtpServerConnectRetryInterval(int mFtpServerConnectRetryInterval) {
        this.mFtpServerConnectRetryInterval = mFtpServerConnectRetryInterval;
    }

    public int getFtpServerConnectionAttempts() {
        return mFtpServerConnectionAttempts;
    }

    private void setFtpServerConnectionAttempts(int mFtpServerConnectionAttempts) {
        this.mFtpServerConnectionAttempts = mFtpServerConnectionAttempts;
    }

    public int getFileTransferOrder() {
        return mFileTransferOrder;
    }

    private void setFileTransferOrder(int fileTransferOrder) {
        this.mFileTransferOrder = fileTransferOrder;
    }

    private int parseFTPPortFromURL(String ftpUrl) {
    	int port = DEF_FTP_PORT;
    	String strippedFtpURL = parseURL(ftpUrl); // strip off the protocol part, if any
    	if (strippedFtpURL != null && strippedFtpURL.length() > 0) {
    		String[] parts = strippedFtpURL.split(":");
    		if (parts.length >= 2) { // we have port number
    			port = StringUtils.toInt(parts[1], DEF_FTP_PORT);
    		}
    	}
    	return port;
    }
    
    private String parseFTPAddressFromURL(String ftpUrl) {
    	String ftpAddress = DEF_FTP_HOST;
    	String strippedFtpURL = parseURL(ftpUrl); // strip off the protocol part, if any

    	if (strippedFtpURL != null && strippedFtpURL.length() > 0) {
    		String[] parts = strippedFtpURL.split(":");
    		if (parts.length >= 1) {
    			ftpAddress = parts[0];
    		}
    	}
    	return ftpAddress;
    }

    private String parseURL(String url) {
    	String strippedURL = url;

    	// just in case. strip out the protocol part before storing url
    	if (!StringUtils.isEmpty(url) && url.contains("://")) { // strip of the protocol part, if any
    		int startOfRestofURL = url.indexOf("://") + "://".length();
    		strippedURL = url.substring(startOfRestofURL);
    	}
    	return strippedURL;
    }
}
