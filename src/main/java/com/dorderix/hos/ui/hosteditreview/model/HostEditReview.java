package com.dorderix.hos.ui.hosteditreview.model;

import androidx.annotation.IntDef;

import com.dorderix.driverlog.contract.IDriverLogEntry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Abstract class for Host Edit Review data (contains common data)
 */
public abstract class HostEditReview {
    /**
     * Type for Date
     */
    public static final int HOST_EDITOR_DATE = 0;
    /**
     * Type for Add
     */
    public static final int HOST_EDITOR_ADD = 1;
    /**
     * Type for Delete
     */
    public static final int HOST_EDITOR_DELETE = 2;
    /**
     * Type for Update
     */
    public static final int HOST_EDITOR_UPDATE = 3;

    /**
     * The IntDef lets lint flag any int passed as a type that is not one of these four constants;
     * with SOURCE retention it has no runtime effect.
     */
    @IntDef({ HOST_EDITOR_DATE, HOST_EDITOR_ADD, HOST_EDITOR_DELETE, HOST_EDITOR_UPDATE })
    @Retention(RetentionPolicy.SOURCE)
    public @interface HostEditReviewType {
    }

    /**
     * Set once in the constructor and never changed, so each subclass fixes its type by the
     * constant it passes to super.
     */
    private int mType;// date, add, edit, delete
    private IDriverLogEntry mMatchingDutyStatus;
    /**
     * Starts true, so the edit buttons show for every review row until a caller turns them off.
     */
    private boolean mEditButtonsShowing = true;

    /**
     * Constructor
     *
     * @param type Host Edit Review data Type (Date, Add, Edit, Delete)
     */
    public HostEditReview(@HostEditReviewType int type) {
        // No range check is made here; only the IntDef annotation restricts the value at compile
        // time.
        mType = type;
    }

    /**
     * Get Type
     *
     * @return Type
     */
    @HostEditReviewType
    public int getType() {
        return mType;
    }

    /**
     * @return Matching Duty Status
     */
    public IDriverLogEntry getMatchingDutyStatus() {
        return mMatchingDutyStatus;
    }

    /**
     * @param matchingDutyStatus Matching Duty Status
     */
    public void setMatchingDutyStatus(IDriverLogEntry matchingDutyStatus) {
        mMatchingDutyStatus = matchingDutyStatus;
    }

    /**
     * @return boolean on if edit buttons are showing
     */
    public boolean isEditButtonsShowing() {
        return mEditButtonsShowing;
    }

    /**
     * @param editButtonsShowing boolean on if edit buttons are showing
     */
    public void setEditButtonsShowing(boolean editButtonsShowing) {
        mEditButtonsShowing = editButtonsShowing;
    }

    /**
     * @return The date is just a date.
     * The add is the driver log entry added (that exists).
     * The delete is the driver log entry deleted (that exists).
     * The update is the driver log entry update (that exists).
     */
    public abstract IDriverLogEntry getHostDriverLogEntryChanged();

    /**
     * @return Label to show user. Date is null (will show the date directly).
     * Otherwise it is the label.
     */
    public abstract String getLabel();
}
