/*
 * Holds one stored log row as public mutable fields: an event id, date, message, integer level,
 * tags, attributes, ingestion and status codes, and throwable text.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db;

import com.dorderix.platform.ot.logger.core.enums.Level;

public class LogEntity {

    public int event_id;
    public String date;
    public String message;
    public Integer logLevel;
    public String tags;
    public String attributes;
    public Integer ingestion;
    public Integer status;
    public String throwable;

    /**
     * Constructor for a row that already has its id; a null event_id throws a NullPointerException
     * when it is unboxed into the int field.
     */
    public LogEntity(Integer event_id, String date, String message, Integer logLevel, String tags, String attributes,
                     Integer ingestion, Integer status, String throwable) {
        this.event_id = event_id;
        this.date = date;
        this.message = message;
        this.logLevel = logLevel;
        this.tags = tags;
        this.attributes = attributes;
        this.ingestion = ingestion;
        this.status = status;
        this.throwable = throwable;
    }

    /**
     * Leaves event_id at the int default of 0, for a row whose id has not been assigned yet.
     */
    public LogEntity(String date, String message, Integer logLevel, String tags, String attributes,
                     Integer ingestion, Integer status, String throwable) {
        this.date = date;
        this.message = message;
        this.logLevel = logLevel;
        this.tags = tags;
        this.attributes = attributes;
        this.ingestion = ingestion;
        this.status = status;
        this.throwable = throwable;
    }

    /**
     * Stores the level as the integer from Level.getValue(), so logLevel must not be null.
     */
    public LogEntity(String date, String message, Level logLevel, String tags, String attributes,
                     Integer ingestion, Integer status, String throwable) {
        this.date = date;
        this.message = message;
        this.logLevel = logLevel.getValue();
        this.tags = tags;
        this.attributes = attributes;
        this.ingestion = ingestion;
        this.status = status;
        this.throwable = throwable;
    }
}
