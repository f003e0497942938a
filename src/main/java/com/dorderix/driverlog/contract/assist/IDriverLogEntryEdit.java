package com.dorderix.driverlog.contract.assist;

import androidx.annotation.IntDef;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.util.UUID;

import static java.lang.annotation.RetentionPolicy.SOURCE;

/**
 * An log edit supplemental interface that defines the additional attributes for the
 * log edit event.
 */
public interface IDriverLogEntryEdit {

    /**
     * Codes share one number space: NONE through UPDATE are edit actions, while NONE, ACCEPT and
     * REJECT are final edit actions.
     */
    int NONE = 0x0000;
    /**
     * ADD through UPDATE are used by EditAction; passing them where FinalEditAction is expected
     * gets a lint warning.
     */
    int ADD = 0x0001;
    int DELETE = 0x0002;
    int UPDATE = 0x0003;
    /**
     * ACCEPT and REJECT continue the numbering after UPDATE so a single int never means both an
     * edit and a final action.
     */
    int ACCEPT = 0x0004;
    int REJECT = 0x0005;

    /**
     * Gets whether this log edit has been added.
     *
     * @return whether the log edit is added
     */
    boolean isAdded();

    /**
     * Gets whether this log edit has been deleted.
     *
     * @return whether the log edit is deleted
     */
    boolean isDeleted();

    /**
     * Gets whether this log edit has been updated.
     *
     * @return whether the log edit is updated
     */
    boolean isUpdated();

    /**
     * Gets whether this log edit is inactive.
     *
     * @return whether the log edit is inactive
     */
    boolean isInactive();

    /**
     * Gets the log edit UUID.
     *
     * @return log edit UUID
     */
    UUID getRecordUuid();

    /**
     * Sets the log edit UUID.
     *
     * @param uuid desired log edit UUID
     */
    void setRecordUuid(UUID uuid);

    /**
     * Gets the log edit comment.
     *
     * @return log edit comment
     */
    String getLogEditComment();

    /**
     * Sets a log edit comment.
     *
     * @param comment desired log edit comment
     */
    void setLogEditComment(String comment);

    /**
     * Returns the value representing the log edit rejection reason.
     *
     * @return rejection reason value
     */
    String getRejectReason();

    /**
     * Sets the log edit rejection reason.
     *
     * @param rejectReason desired log edit rejection reason
     */
    void setRejectReason(String rejectReason);

    /**
     * Returns the value representing the time that the entry was edited.
     *
     * @return time edited
     */
    DTDateTime getEditedTime();

    /**
     * Sets the time that the entry was edited.
     *
     * @param time desired edit time
     */
    void setEditedTime(DTDateTime time);

    /**
     * Returns the value representing the editors SID.
     *
     * @return SID of editor
     */
    long getEditedBySid();

    /**
     * Sets the editors SID.
     *
     * @param sid SID of the entry editor
     */
    void setEditedBySid(long sid);

    /**
     * Returns the value representing if the log edit record has been edited.
     *
     * @return edit status
     */
    boolean isEdited();

    /**
     * Returns the value representing the log edit record edit action.
     *
     * @return edit action
     */
    @EditAction
    int getEditAction();

    /**
     * Sets the log edits action.
     *
     * @param action the desired edit action
     */
    void setEditAction(@EditAction int action);

    /**
     * Returns the value representing the log edit record final edit action.
     *
     * @return final edit action
     */
    @FinalEditAction
    int getFinalEditAction();

    /**
     * Sets the log edits final action.
     *
     * @param action the desired edit action
     */
    void setFinalEditAction(@FinalEditAction int action);

    /**
     * Get the bytes that represent the original entry.
     *
     * @return edited entry bytes
     */
    byte[] getOriginalEntryBytes();

    /**
     * Get the original entry.
     *
     * @return edited entry
     */
    IDriverLogEntry getOriginalEntry();

    /**
     * Gets the edited record status.
     *
     * @return edited record status
     */
    int getRecordStatus();

    /**
     * Sets the edited record status
     *
     * @param recordStatus desired record status
     */
    void setRecordStatus(int recordStatus);

    /**
     * Annotation to determined the original log entry edit action
     */
    @IntDef({NONE, ADD, DELETE, UPDATE})
    @Retention(SOURCE)
    @interface EditAction {
    }

    /**
     * Annotation to determined the final log entry edit action after final review.
     */
    @IntDef({NONE, ACCEPT, REJECT})
    @Retention(SOURCE)
    @interface FinalEditAction {
    }
}
