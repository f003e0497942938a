package com.dorderix.platform.ot.logger.android.retriever;

import android.content.Context;

import com.dorderix.platform.ot.logger.android.handler.impl.ServiceHandler;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.DBResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.IDatabaseCallback;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.RepositoryDataBase;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.Ingestion;
import com.dorderix.platform.ot.logger.android.handler.impl.utils.Utils;
import com.dorderix.platform.ot.logger.core.IExporter;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;
import com.dorderix.platform.ot.logger.core.ILogRetriever;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves the logs stored in the log database: marks the last seven days' logs as pending
 * ingestion, which the Alarm's ingestion then sends, and hands them to the added exporters.
 */
public class DBRetriever implements ILogRetriever {

    private final Context context;
    private final ILogConfiguration configuration;
    private final List<IExporter> exporters = new ArrayList<>();

    public DBRetriever(Context context, ILogConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    public void retrieve() {
        final RepositoryDataBase repository = new RepositoryDataBase(context, configuration);
        repository.updateRetrieveValueFor7DayOldLogs(Ingestion.PENDING_T0_INGEST, new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse result) {
                if (exporters.isEmpty()) {
                    return;
                }
                repository.getLogsByStatus(new IDatabaseCallback() {
                    @Override
                    public void dbOperationCompleted(DBResponse logs) {
                        List<LogEntry> entries = Utils.getListOfLogsEntryFromLogEntityList(logs.getLogs());
                        for (IExporter exporter : exporters) {
                            exporter.export(entries);
                        }
                    }
                }, Ingestion.PENDING_T0_INGEST.getValue());
            }
        });
    }

    @Override
    public void startService(Long interval) {
        new ServiceHandler(context, configuration).startService(context, 0, interval);
    }

    @Override
    public void stopService() {
        new ServiceHandler(context, configuration).stopService(context);
    }

    @Override
    public void addExporter(IExporter exporter) {
        exporters.add(exporter);
    }
}
