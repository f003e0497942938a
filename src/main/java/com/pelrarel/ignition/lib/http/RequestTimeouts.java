package com.pelrarel.ignition.lib.http;

/**
 * Immutable configuration for HTTP connection and read timeouts.
 *
 * <p>Timeouts are specified in milliseconds and must be positive values.
 * Use the static factory methods for common configurations.
 */
public final class RequestTimeouts {

    /**
     * Shared instances are safe to hand out because the fields are final and nothing changes them
     * after construction.
     */
    private static final RequestTimeouts DEFAULTS = new RequestTimeouts(20_000, 60_000);
    private static final RequestTimeouts MODERATE = new RequestTimeouts(10_000, 45_000);
    /**
     * Read is cut from 60 s to 10 s, so large or slow responses fail sooner than with defaults.
     */
    private static final RequestTimeouts AGGRESSIVE = new RequestTimeouts(10_000, 10_000);

    private final int mConnectTimeoutMs;
    private final int mReadTimeoutMs;

    /**
     * Creates a new RequestTimeouts with the specified values.
     *
     * @param connectTimeoutMs Connection establishment timeout in milliseconds (must be > 0)
     * @param readTimeoutMs Socket read timeout in milliseconds (must be > 0)
     * @throws IllegalArgumentException if either timeout is not positive
     */
    public RequestTimeouts(int connectTimeoutMs, int readTimeoutMs) {
        // Zero is rejected as well, so a caller cannot get an "unlimited" timeout through this
        // class; 0 means no limit in the standard socket API.
        if (connectTimeoutMs <= 0) {
            throw new IllegalArgumentException("connectTimeoutMs must be > 0 (was " + connectTimeoutMs + ")");
        }
        if (readTimeoutMs <= 0) {
            throw new IllegalArgumentException("readTimeoutMs must be > 0 (was " + readTimeoutMs + ")");
        }
        mConnectTimeoutMs = connectTimeoutMs;
        mReadTimeoutMs = readTimeoutMs;
    }

    /**
     * @return Connection timeout in milliseconds
     */
    public int getConnectTimeoutMs() {
        return mConnectTimeoutMs;
    }

    /**
     * @return Read timeout in milliseconds
     */
    public int getReadTimeoutMs() {
        return mReadTimeoutMs;
    }

    /**
     * Default timeouts: 20s connect, 60s read.
     */
    public static RequestTimeouts defaults() {
        return DEFAULTS;
    }

    /**
     * Moderate timeouts: 10s connect, 45s read.
     */
    public static RequestTimeouts moderate() {
        return MODERATE;
    }

    /**
     * Aggressive timeouts: 10s connect, 10s read.
     */
    public static RequestTimeouts aggressive() {
        return AGGRESSIVE;
    }

    /**
     * Gives "RequestTimeouts{connect=20000ms, read=60000ms}" for defaults().
     */
    @Override
    public String toString() {
        return "RequestTimeouts{" +
                "connect=" + mConnectTimeoutMs + "ms" +
                ", read=" + mReadTimeoutMs + "ms" +
                '}';
    }
}
