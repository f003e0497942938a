package com.pelrarel.ignition.common.http;

import com.pelrarel.ignition.lib.http.HttpNetResults;

import java.util.List;

/**
 * HttpIgnition Transaction results interface.
 */
public interface IHttpIgnitionResults
{
    /**
     * Clear results fields, prepare for new call.
     */
    void clear();

    /**
     * Copies the values from the source results object to this
     * one.
     */
    void copyFrom(IHttpIgnitionResults src);

    /**
     * Return results diagnostics strings.
     *
     * @return List.
     *
     */
    List<String> getDiagStrings();

    /**
     * Parse response to our request.
     *
     * @param response
     *            Data response for our request.
     */
    void parseResponse(String response);

    /**
     * Get response code.
     *
     * @return Response code.
     */
    int getResponseCode();

    /**
     * Set response code.
     *
     * @param responseCode
     *            Response code.
     */
    void setResponseCode(int responseCode);

    /**
     * Get raw response string.
     *
     * @return Raw response string.
     */
    String getRawResponse();

    /**
     * Get response messages.
     *
     * @return Response messages list.
     */
    List<? extends Object> getRespMessages();

    /**
     * Get response body.
     *
     * @return Response body string.
     */
    String getRespBody();

    /**
     * Get the extra network error message.
     *
     * @return Network error message, or an empty string.
     */
    String getExtraErrorMessage();

    /**
     * Get HTTP network operation error code and message.
     *
     * @return HttpNetResults object.
     */
    HttpNetResults getNetResults();


    /**
     * Passing null is allowed; getNetResults then returns an empty object and getExtraErrorMessage
     * returns an empty string.
     */
    void setNetResults(HttpNetResults netResults);

    /**
     * Returns if the network operation is successful.
     *
     * @return Network operation success.
     */
    boolean isNetworkSuccess();

    /**
     * Returns if the driver server response is successful.
     *
     * @return Driver server success.
     */
    boolean isServerSuccess();

    /**
     * Returns if the request was successful. It takes into
     * account network success as well as driver server success.
     *
     * @return Request success.
     */
    boolean isSuccess();
}
