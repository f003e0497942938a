/*
 * Enumerates the ingestion states a stored log can be in, each pairing its own name as a string
 * key with an integer code from 0 to 3.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db;

public enum Ingestion {
    CREATED ("CREATED", 0),
    INGESTED ("INGESTED", 1),
    PENDING_T0_INGEST ("PENDING_T0_INGEST", 2),
    FAILED_T0_INGEST ("FAILED_T0_INGEST", 3);

    private final String key;

    private final Integer value;

    Ingestion(String key, int value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Integer getValue() {
        return value;
    }
}
