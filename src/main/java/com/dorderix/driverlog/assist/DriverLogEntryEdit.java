package com.dorderix.driverlog.assist;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.UUID;

/**
 * Edit state of a driver log entry.
 */
public class DriverLogEntryEdit implements IDriverLogEntryEdit
{
    /**
     * Defaults describe a fresh record: edit action 1 (add), final action 0, record status 1, and
     * a new random UUID, so two default instances never share a record id.
     */
    private int mEditAction = 1;
    private int mFinalEditAction = 0;
    private int mRecordStatus = 1;
    private UUID mRecordUuid = UUID.randomUUID();
    private DTDateTime mEditedTime = null;
    private long mEditedBySid = 0;
    /**
     * Reject reason and comment start as empty strings rather than null, although the setters
     * accept null.
     */
    private String mRejectReason = "";
    private String mLogEditComment = "";

    private IDriverLogEntry mOriginalEntry = null;
    private byte[] mOriginalEntryBytes = null;
    
    public DriverLogEntryEdit()
    {
        super();
    }
    
    /**
     * Shallow copy: the original entry object and the byte array are shared with the source, so
     * changing the array contents through one instance shows in the other.
     */
    public DriverLogEntryEdit(DriverLogEntryEdit driverLogEdit)
    {
    	mEditAction = driverLogEdit.mEditAction;
    	mFinalEditAction = driverLogEdit.mFinalEditAction;
    	mRecordStatus = driverLogEdit.mRecordStatus;
    	// The record UUID is copied rather than regenerated, so the copy refers to the same
    	// record.
    	mRecordUuid = driverLogEdit.mRecordUuid;
    	mEditedTime = driverLogEdit.mEditedTime;
    	mEditedBySid = driverLogEdit.mEditedBySid;
    	mRejectReason = driverLogEdit.mRejectReason;
    	mOriginalEntry = driverLogEdit.mOriginalEntry;
    	mOriginalEntryBytes = driverLogEdit.mOriginalEntryBytes;
    	mLogEditComment = driverLogEdit.mLogEditComment;
    }

    /**
     * Returns the given edit action unchanged.
     * 
     * @param inputEditAction
     * @return
     */
    public static int getEditAction(int inputEditAction) {
    	// These static helpers return their argument unchanged; they perform no mapping or
    	// validation.
    	return inputEditAction;
    }

    /**
     * Returns the given final edit action unchanged.
     * 
     * @param inputFinalEditAction
     * @return
     */
    public static int getFinalEditAction(int inputFinalEditAction) {
    	return inputFinalEditAction;
    }
    
    /**
     * Returns the given record status unchanged.
     * 
     * @param recordStatus
     * @return
     */
    public static int getRecordStatus(int recordStatus) {
    	return recordStatus;
    }

    /**
     * Gets the edit action
     * 
     */
    @Override
    public int getEditAction()
    {
        return mEditAction;
    }

    @Override
    public void setEditAction(int action)
    {
        mEditAction = action;
    }

    /**
     * Gets the final edit action.
     * 
     */
    @Override
    public int getFinalEditAction()
    {
        return mFinalEditAction;
    }

    @Override
    public void setFinalEditAction(int finalaction)
    {
        mFinalEditAction = finalaction;
    }

    
	/**
	 * Checks to see if the entry is edited (added, updated or deleted).
	 */
	@Override
	public boolean isEdited() {
		// record status 3 is edited; edit actions 1 add, 3 update, 2 delete
		return ((mRecordStatus == 3)
				&& ((mEditAction == 1)
						|| (mEditAction == 3)
						|| (mEditAction == 2)));
	}

    /**
     * Checks to see if the entry is added
     * 
     */
    @Override
    public boolean isAdded()
    {
        // The add, update and delete checks all need record status 3 first; with any other status
        // the edit action alone reports false.
        return ((mRecordStatus == 3) && (mEditAction == 1));
    }

    /**
     * Checks to see if the entry is updated.
     * 
     */
    @Override
    public boolean isUpdated()
    {
    	return ((mRecordStatus == 3) && (mEditAction == 3));
    }

    /**
     * Checks to see if the entry is deleted.
     * 
     */
    @Override
    public boolean isDeleted()
    {
        return ((mRecordStatus == 3) && (mEditAction == 2));
    }

	/**
	 * Checks to see if the entry is inactive.
	 */
	@Override
	public boolean isInactive() {
		// Status 3 counts as inactive as well as edited, so an edited entry is always also
		// inactive; status 1 is the only default that is active.
		return ((mRecordStatus == 2)
				|| (mRecordStatus == 3)
				|| (mRecordStatus == 4));
	}

    /**
     * Gets the original entry.
     * 
     */
    @Override
    public IDriverLogEntry getOriginalEntry()
    {
        return mOriginalEntry;
    }

    public void setOriginalEntry(IDriverLogEntry origEntry)
    {
        mOriginalEntry = origEntry;
    }

	/**
	 * Gets the serialized original entry.
	 */
	@Override
	public byte[] getOriginalEntryBytes() {
		return mOriginalEntryBytes;
	}

    public void setOriginalEntryBytes(byte[] buffer)
    {
    	mOriginalEntryBytes = buffer;
    }

    /**
     * Gets the record status.
     * 
     */
    @Override
    public int getRecordStatus()
    {
        return mRecordStatus;
    }

    @Override
    public void setRecordStatus(int status)
    {
        mRecordStatus = status;
    }

    /**
     * Gets the UUID of Record
     * 
     */
    @Override
    public UUID getRecordUuid()
    {
        return mRecordUuid;
    }

    @Override
    public void setRecordUuid(UUID recordUuid)
    {
        mRecordUuid = recordUuid;
    }

    /**
     * Gets the edited time
     * 
     */
    @Override
    public DTDateTime getEditedTime()
    {
        return mEditedTime;
    }

    @Override
    public void setEditedTime(DTDateTime time)
    {
        mEditedTime = time;
    }

    /**
     * Gets SID of who edited
     * 
     */
    @Override
    public long getEditedBySid()
    {
        return mEditedBySid;
    }

    @Override
    public void setEditedBySid(long editedBy)
    {
        mEditedBySid = editedBy;
    }

    /**
     * Gets the reason for rejection.
     * 
     */
    @Override
    public String getRejectReason()
    {
        return mRejectReason;
    }

    @Override
    public void setRejectReason(String rejectReason)
    {
        mRejectReason = rejectReason;
    }

    /**
     * Gets the comment set by Log Editor
     * 
     */
    @Override
    public String getLogEditComment()
    {
        return mLogEditComment;
    }

    @Override
    public void setLogEditComment(String comment) {
		mLogEditComment = comment;
	}

}
