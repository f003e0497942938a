package com.dorderix.busevents.contract.application;

/**
 * Event bus class for notifying listening components that a log set update action has been completed and the updated data is available
 * for use.
 */
public class LogSetCompleted {

    /**
     * Records what triggered the archive export: automatic, driver-initiated or downlink.
     */
    public static enum ArchiveTriggerType {AUTO_EXPORT, DRIVER_EXPORT, DOWN_LINK_EXPORT}

    private final ArchiveTriggerType mArchiveFilesExportTrigger;

    public LogSetCompleted(ArchiveTriggerType archiveTriggerType) {
        mArchiveFilesExportTrigger = archiveTriggerType;
    }

    public ArchiveTriggerType getArchiveFilesExportTrigger() {
        return mArchiveFilesExportTrigger;
    }
}
