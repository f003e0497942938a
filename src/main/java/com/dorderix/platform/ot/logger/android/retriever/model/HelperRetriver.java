package com.dorderix.platform.ot.logger.android.retriever.model;

import android.content.Context;

import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.DBResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.IDatabaseCallback;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.RepositoryDataBase;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.LogEntity;
import com.dorderix.platform.ot.logger.android.handler.impl.utils.Utils;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;

import java.util.List;

/**
 * Steps of the ingestion of stored logs: how many are pending, the next block of them with the
 * range of their ids, and the outcome written back for that range.
 */
public class HelperRetriver {

    private static HelperRetriver mInstance;
    private final ILogConfiguration configuration;

    private HelperRetriver(ILogConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized HelperRetriver getInstance(ILogConfiguration configuration) {
        if (mInstance == null || mInstance.configuration != configuration) {
            mInstance = new HelperRetriver(configuration);
        }
        return mInstance;
    }

    /**
     * Reports the count of logs pending or failed to ingest.
     */
    public void areLogsPendingToIngest(Context context, IDatabaseCallback callback) {
        new RepositoryDataBase(context, configuration).getPendingToIngestCount(callback);
    }

    /**
     * Reports the next block as log entries, with the lowest and highest event id of the block.
     */
    public void getLogsBlockToIngest(Context context, final IDatabaseCallback callback) {
        new RepositoryDataBase(context, configuration).getLogsToIngest(new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse result) {
                List<LogEntity> logs = result.getLogs();
                if (logs == null || logs.isEmpty()) {
                    callback.dbOperationCompleted(result);
                    return;
                }
                DBResponse block = new DBResponse(Utils.getListOfLogsEntryFromLogEntityList(logs));
                int bottom = logs.get(0).event_id;
                int top = bottom;
                for (LogEntity log : logs) {
                    bottom = Math.min(bottom, log.event_id);
                    top = Math.max(top, log.event_id);
                }
                block.setBottomRecordIndex(bottom);
                block.setTopRecordIndex(top);
                callback.dbOperationCompleted(block);
            }
        });
    }

    public void finishIngestionWithErrors(Context context, int bottomRecordIndex, int topRecordIndex, IDatabaseCallback callback) {
        new RepositoryDataBase(context, configuration).ingestionFailed(bottomRecordIndex, topRecordIndex, callback);
    }

    public void finishIngestionSuccess(Context context, int bottomRecordIndex, int topRecordIndex, IDatabaseCallback callback) {
        new RepositoryDataBase(context, configuration).ingestionSuccess(bottomRecordIndex, topRecordIndex, callback);
    }
}
