/*
 * Supplies the token endpoint's base URL, its path with query string, and a token id, each chosen
 * between a development and a production constant by the same isDevEnv check.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.env;

public class Endpoints {
    private static final String prodTokenBaseURL = "https://gateway.example/";
    private static final String prodTokenExtURL = "devices/devices/authenticate?api_key=YOUR_PROD_API_KEY";
    private static final String devTokenBaseURL = "https://gateway-int.example/";
    private static final String devTokenExtURL = "devices/devices/authenticate?api_key=YOUR_DEV_API_KEY";

    private static final String prodTokenId = "YOUR_PROD_TOKEN_ID";
    private static final String devTokenId = "YOUR_DEV_TOKEN_ID";

    /**
     * Returns the constant false, so every getter below returns its production value; changing
     * only this method switches all three values together.
     */
    public static boolean isDevEnv() {
        return false;
    }

    public static String getTokenBaseURL(){
        if (isDevEnv()){
            return devTokenBaseURL;
        } else {
            return prodTokenBaseURL;
        }
    }

    /**
     * The returned path already carries its api_key query and is used after getTokenBaseURL's
     * value from the same branch.
     */
    public static String getTokenExtURL(){
        if (isDevEnv()){
            return devTokenExtURL;
        } else {
            return prodTokenExtURL;
        }
    }

    public static String getTokenId(){
        if (isDevEnv()){
            return devTokenId;
        } else {
            return prodTokenId;
        }
    }
}
