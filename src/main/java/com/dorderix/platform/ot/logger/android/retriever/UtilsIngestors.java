package com.dorderix.platform.ot.logger.android.retriever;

/**
 * Settings of the ingestion of stored logs.
 */
public class UtilsIngestors {
    /**
     * Most logs sent to the intake API in one request.
     */
    public static final int NUMBER_OF_LOGS_IN_BLOCKS = 100;

    private UtilsIngestors() {
    }
}
