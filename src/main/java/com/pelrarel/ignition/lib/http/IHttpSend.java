package com.pelrarel.ignition.lib.http;

/**
 * Interface for HTTP POST operations.
 *
 * <p>This interface abstracts the HTTP transport layer. The host application
 * must provide an implementation of this interface.
 *
 * <h3>Default Method Note:</h3>
 * The {@link #sendPostBytesRequest(String, byte[], INetworkConditions, boolean, String, RequestTimeouts)}
 * method has a default implementation that delegates to the no-timeout version. If your
 * HTTP implementation supports configurable timeouts, override the method to apply them.
 */
public interface IHttpSend {
    /**
     * Implementations make the actual network POST; the settings class only supplies the address
     * strings.
     */
    HttpNetResults sendPostBytesRequest(String address, byte[] outData, INetworkConditions netConditions, boolean useSSL, String messageType);

    /**
     * Sends a POST request with custom timeouts.
     *
     * <p>Default implementation delegates to {@link #sendPostBytesRequest(String, byte[], INetworkConditions, boolean, String)}
     * and ignores the timeout parameter.
     *
     * @param address The URL to POST to
     * @param outData The data to send
     * @param netConditions Network conditions evaluator
     * @param useSSL Whether to open an HTTPS connection
     * @param messageType Type of message
     * @param timeouts Timeout configuration (ignored by the default implementation)
     * @return HTTP response results
     */
    @SuppressWarnings("unused")
    default HttpNetResults sendPostBytesRequest(String address, byte[] outData, INetworkConditions netConditions, boolean useSSL, String messageType, RequestTimeouts timeouts) {
        // The timeouts are dropped here, so the call uses whatever timeouts the five-argument
        // implementation applies.
        return this.sendPostBytesRequest(address, outData, netConditions, useSSL, messageType);
    }

    /**
     * Debug mode is switched on each implementation; HttpSettings.setHttpDebuggingOn is a separate
     * switch that only changes the URL.
     */
    void setDebug(boolean debug);
}
