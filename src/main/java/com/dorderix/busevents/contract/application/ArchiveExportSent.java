/*
 * Result event for an archive export, holding whether it succeeded, the trigger type as a string
 * and the content produced, all set once in the constructor.
 */
package com.dorderix.busevents.contract.application;

public class ArchiveExportSent
{
    private final boolean mArchiveExportSuccessful;
    /**
     * ArchiveExport holds its trigger as an int, but this event carries it as a String.
     */
    private final String mArchiveTriggerType;
    private final String mContent;

    public ArchiveExportSent(boolean archiveExportSuccessful, String archiveTriggerType, String content)
    {
        mArchiveExportSuccessful = archiveExportSuccessful;
        mArchiveTriggerType = archiveTriggerType;
        mContent = content;
    }

    public boolean getArchiveExportSuccessful() { return mArchiveExportSuccessful; }
    public String getArchiveTriggerType() { return mArchiveTriggerType; }
    public String getContent() { return mContent; }
}
