package com.dorderix.platform.ot.logger.core;

/**
 * Contract for retrieving logs based or interval.
 */
public interface ILogRetriever {
    /**
     * Pulls collected logs and hands them to the added exporters.
     */
    void retrieve();

    void startService(Long interval);

    void stopService();

    void addExporter(IExporter exporter);
}
