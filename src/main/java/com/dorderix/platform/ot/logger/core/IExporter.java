package com.dorderix.platform.ot.logger.core;

import com.dorderix.platform.ot.logger.core.model.LogEntry;

import java.util.List;

/**
 * Contract for exporting log entries.
 */
public interface IExporter {
    /**
     * Takes an array of logs and exports to wherever is needed (local, file, database)
     *
     * @param entries log entries
     */
    void export(List<LogEntry> entries);
}
