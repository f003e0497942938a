package com.dorderix.platform.ot.logger.android.retriever;

import android.content.Context;

import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.DBResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.IDatabaseCallback;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.RepositoryDataBase;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.Ingestion;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;

/**
 * Retrieves the logs stored in the log database: marks the last seven days' logs as pending
 * ingestion, which the Alarm's ingestion then sends.
 */
public class DBRetriever {

    private final Context context;
    private final ILogConfiguration configuration;

    public DBRetriever(Context context, ILogConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public void retrieve() {
        new RepositoryDataBase(context, configuration).updateRetrieveValueFor7DayOldLogs(Ingestion.PENDING_T0_INGEST, new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse result) {
            }
        });
    }
}
