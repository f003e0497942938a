/*
 * Carries the outcome of a repository operation back to an IDatabaseCallback. Each constructor
 * fills a different subset: a count alone, a list of LogEntry, or entities with an error text and
 * a ResultOperation. Fields a constructor skips stay null or zero, so readers must know which form
 * an operation produces before calling the getters.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB;

import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.LogEntity;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

import java.util.List;

public class DBResponse {

    /**
     * Separates a successful query that found logs from one that found none, and both from
     * failure.
     */
    public enum ResultOperation {
        SUCCESS_WITH_LOGS,
        SUCCESS_NO_LOGS,
        ERROR
    }

    private List<LogEntity> logs;
    private String errors;
    /**
     * Set only by the three-argument constructor and never by a setter, so getResult returns null
     * for every other form.
     */
    private ResultOperation eResult;
    private int bottomRecordIndex = 0;
    private int topRecordIndex = 0;
    private int count = 0;
    private List<LogEntry> logsEntry;

    public DBResponse(){

    }

    public DBResponse(int count){
        this.count = count;
    }

    public DBResponse(List<LogEntry> logsEntry){
        this.logsEntry = logsEntry;
    }
    public DBResponse(List<LogEntity> logs, String errors, ResultOperation eResult) {
        this.logs = logs;
        this.errors = errors;
        this.eResult = eResult;
    }

    public List<LogEntity> getLogs() {
        return logs;
    }

    public String getErrors() {
        return errors;
    }

    public ResultOperation getResult(){
        return eResult;
    }

    public int getBottomRecordIndex() {
        return bottomRecordIndex;
    }

    public void setBottomRecordIndex(int bottomRecordIndex) {
        this.bottomRecordIndex = bottomRecordIndex;
    }

    public int getTopRecordIndex() {
        return topRecordIndex;
    }

    public void setTopRecordIndex(int topRecordIndex) {
        this.topRecordIndex = topRecordIndex;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<LogEntry> getLogsEntry() {
        return logsEntry;
    }

    public void setLogsEntry(List<LogEntry> logsEntry) {
        this.logsEntry = logsEntry;
    }
}
