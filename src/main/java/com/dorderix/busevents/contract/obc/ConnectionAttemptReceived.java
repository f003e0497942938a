package com.dorderix.busevents.contract.obc;

/**
 * An event sent by abstract OBC layer provider to the vehicle-association service/OBC in the vehicle services layer.
 */
public class ConnectionAttemptReceived
{
    /**
     * This is the only trigger id defined here. The constructor accepts any int, so senders are
     * responsible for passing a known value.
     */
    public static final int ALLOW_SUGGESTED_WIFI_NETWORKS_PROMPT_MISSING = 1;

    private final String LOG_TAG = "ConnectionAttemptReceived";

    /**
     * Holds whatever int was passed. It is compared against constants such as
     * ALLOW_SUGGESTED_WIFI_NETWORKS_PROMPT_MISSING.
     */
    private final int mConnectionAttemptTriggerId;
    
    /**
     * Constructor.
     *
     * @param triggerId one of the constant ints listed above
     */
    public ConnectionAttemptReceived(int triggerId)
    {
        mConnectionAttemptTriggerId = triggerId;
    }
    
    /**
     * @return A fully-decoded, trigger type recipient.
     */
    public int getConnectionAttemptTriggerId()
    {
        return mConnectionAttemptTriggerId;
    }
}
