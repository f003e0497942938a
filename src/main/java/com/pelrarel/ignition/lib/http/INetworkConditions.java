package com.pelrarel.ignition.lib.http;

/**
 * Interface for querying network conditions.
 *
 * <p>This interface abstracts network state detection. The host application
 * must provide an implementation of this interface.
 */
public interface INetworkConditions {

    /**
     * Whether network usage is allowed by application policy.
     *
     * @return true if network usage is allowed
     */
    boolean isNetworkAllowed();

    /**
     * Whether radio signal strength is acceptable for transmission.
     *
     * @return true if radio signal is acceptable
     */
    boolean isRadioSignalAcceptable();

    /**
     * Whether internet connectivity is available.
     *
     * @return true if internet is reachable, false otherwise
     */
    boolean isInternetConnected();

    /**
     * The current radio signal strength.
     */
    float getRadioSignalStrength();
}
