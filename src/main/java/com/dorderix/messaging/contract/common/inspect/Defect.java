package com.dorderix.messaging.contract.common.inspect;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Data holder for one inspection defect; the byte constants below are the only values its
 * severity, repair and certify fields are compared against.
 */
public class Defect {
    public static final byte SEVERITY_NONE = 0;
    public static final byte SEVERITY_MINOR = 1;
    public static final byte SEVERITY_MAJOR = 2;

    public static final byte REPAIR_STATUS_NOT_REPAIRED = 0;
    public static final byte REPAIR_STATUS_REPAIRED = 1;
    public static final byte REPAIR_STATUS_REPAIR_NOT_REQUIRED = 2;

    public static final byte CERTIFY_STATUS_CERTIFY_NOT_REQUIRED = 0;
    public static final byte CERTIFY_STATUS_CERTIFIED = 1;
    public static final byte CERTIFY_STATUS_NOT_REVIEWED = 2;
    /**
     * Certify status is a separate axis from repair status, so a defect can be repaired yet still
     * carry any of these values.
     */
    public static final byte CERTIFY_STATUS_NOT_REPAIRED = 3;

    /* *************************************************************************************
     * private data member
     ***************************************************************************************/
    private String mDefectName;
    private String mComment;
    private String mRepairDate;
    private String mRepairBy;
    private String mWorkPerformed;
    /**
     * Defaults to 0, so a defect built without a status reads as REPAIR_STATUS_NOT_REPAIRED.
     */
    private byte mRepairStatus;
    /**
     * Starts as not-required, so isRequiredCertify stays false until a caller sets
     * CERTIFY_STATUS_NOT_REVIEWED.
     */
    private byte mCertifiedStatus = CERTIFY_STATUS_CERTIFY_NOT_REQUIRED;
    /**
     * Defaults to 0, which is SEVERITY_NONE.
     */
    private byte mSeverity;
    private String mRepairNotRequiredComment;
    /**
     * Kept alongside mRepairDate; only setRepairDateTime updates both, setRepairDate leaves this
     * one untouched.
     */
    private DTDateTime mRepairDateTime;
    private String mDefectCertifiedSid;
    private DTDateTime mCertifyDateTime;

    /* *************************************************************************************
     * Constructors
     ***************************************************************************************/
    public Defect() {}

    /**
     * Every other field keeps its default: not repaired, no severity, no certification required.
     */
    public Defect(String defectName) {
        this.mDefectName = defectName;
    }

    /**
     * The certify fields, the repair DTDateTime and the certified SID are not set here and keep
     * their defaults or null.
     */
    public Defect(
            String defectName,
            String comment,
            byte repairStatus,
            String repairDate,
            String repairBy,
            String workPerformed,
            String repairNotRequiredComment,
            byte severity) {
        this.mDefectName = defectName;
        this.mComment = comment;
        // Stored as given; values outside the REPAIR_STATUS_ constants make isRepaired,
        // isNotRepaired and isRepairNotRequired all false.
        this.mRepairStatus = repairStatus;
        this.mRepairDate = repairDate;
        this.mRepairBy = repairBy;
        this.mWorkPerformed = workPerformed;
        this.mRepairNotRequiredComment = repairNotRequiredComment;
        this.mSeverity = severity;
    }

    /* *************************************************************************************
     * public methods
     ***************************************************************************************/

    /**
     * Retrieves defect name.
     * @return The defect name text.
     */
    public String getDefectName() {
        return mDefectName;
    }

    /**
     * Sets defect name.
     * @param defectName The defect name.
     */
    public void setDefectName(String defectName) {
        this.mDefectName = defectName;
    }

    /**
     * Retrieves defect comment.
     * @return The comment text.
     */
    public String getComment() {
        return mComment;
    }

    /**
     * Sets defect comment.
     * @param comment The comment.
     */
    public void setComment(String comment) {
        this.mComment = comment;
    }

    /**
     * Returns true if defect is repaired, otherwise false.
     * @return Defect repaired status.
     */
    public boolean isRepaired() {
        return mRepairStatus == REPAIR_STATUS_REPAIRED;
    }

    /**
     * Returns true if defect is not repaired, otherwise false.
     * @return True if defect is not repaired, otherwise false.
     */
    public boolean isNotRepaired() {
        // Not the negation of isRepaired: a repair-not-required defect is neither repaired nor not
        // repaired.
        return mRepairStatus == REPAIR_STATUS_NOT_REPAIRED;
    }

    /**
     * Returns true if defect repair is not required, otherwise false.
     * @return Defect repaired status.
     */
    public boolean isRepairNotRequired() {
        return mRepairStatus == REPAIR_STATUS_REPAIR_NOT_REQUIRED;
    }

    /**
     * Gets the repair status of the defect.
     * @return The defect repair status.
     */
    public byte getRepairStatus() {
        return mRepairStatus;
    }

    /**
     * Returns true if defect is requires certification, otherwise false.
     * @return Defect certification.
     */
    public boolean isRequiredCertify() {
        // Both checks are needed: a not-reviewed defect whose repair status is anything but
        // repaired never requires certification.
        return isRepaired() && (mCertifiedStatus == CERTIFY_STATUS_NOT_REVIEWED);
    }

    /**
     * Set the certification status for the defect.
     * @param certifiedStatus One of the CERTIFY_STATUS_ values.
     */
    public void setCertifiedStatus(byte certifiedStatus) {
        // Not validated against the CERTIFY_STATUS_ constants.
        this.mCertifiedStatus = certifiedStatus;
    }

    /**
     * Set the repair status for the defect.
     * @param repairStatus One of the REPAIR_STATUS_ values.
     */
    public void setRepairStatus(byte repairStatus) {
        this.mRepairStatus = repairStatus;
    }

    /**
     * Retrieves defect repair date.
     */
    public String getRepairDate() {
        return mRepairDate;
    }

    /**
     * Sets defect repair date.
     * @param repairDate Repair date in universal format.
     * @see DTDateTime
     */
    public void setRepairDate(String repairDate) {
        // Does not change mRepairDateTime, so the two may disagree after this call.
        this.mRepairDate = repairDate;
    }

    /**
     * Retrieves who repaired the defect.
     */
    public String getRepairBy() {
        return mRepairBy;
    }

    /**
     * Sets the actor who repaired the defect.
     * @param repairBy The actor.
     */
    public void setRepairBy(String repairBy) {
        this.mRepairBy = repairBy;
    }

    /**
     * Retrieves work performed comment.
     */
    public String getWorkPerformed() {
        return mWorkPerformed;
    }

    /**
     * Sets work performed comment.
     * @param workPerformed The comment text.
     */
    public void setWorkPerformed(String workPerformed) {
        this.mWorkPerformed = workPerformed;
    }

    /**
     * Retrieve defect severity.
     */
    public byte getSeverity() {
        return mSeverity;
    }

    /**
     * Sets defect severity.
     * @param severity The severity of the defect.
     */
    public void setSeverity(byte severity) {
        this.mSeverity = severity;
    }

    /**
     * Retrieves the comment for why a repair is not required.
     */
    public String getRepairNotRequiredComment() {
        return mRepairNotRequiredComment;
    }

    /**
     * Sets the comment for why a repair is not required.
     * @param repairNotRequiredComment The comment text.
     */
    public void setRepairNotRequiredComment(String repairNotRequiredComment) {
        this.mRepairNotRequiredComment = repairNotRequiredComment;
    }

    /**
     * Retrieves the defect repair date time.
     */
    public DTDateTime getRepairDateTime() {
        return mRepairDateTime;
    }

    /**
     * Set the defect repair date time and the repair date in universal format.
     * @param repairDateTime The date time when the defect is repaired.
     */
    public void setRepairDateTime(DTDateTime repairDateTime) {
        // A null argument throws NullPointerException on the next line after this field is already
        // assigned.
        this.mRepairDateTime = repairDateTime;
        // Keeps the string date in step with the date time so both getters report the same moment.
        this.mRepairDate = this.mRepairDateTime.toUniversalString();
    }

    /**
     * Get the SID of the defect.
     */
    public String getDefectCertifiedSid() {
        return mDefectCertifiedSid;
    }

    /**
     * Set the SID of the defect.
     * @param defectCertifiedSid The SID of the defect.
     */
    public void setDefectCertifiedSid(String defectCertifiedSid) {
        this.mDefectCertifiedSid = defectCertifiedSid;
    }

    /**
     * Get the defect certify date time.
     */
    public DTDateTime getCertifyDateTime() {
        return mCertifyDateTime;
    }

    /**
     * Set the defect certify date time.
     * @param certifyDateTime The date time when the defect is certified.
     */
    public void setCertifyDateTime(DTDateTime certifyDateTime) {
        this.mCertifyDateTime = certifyDateTime;
    }

    /**
     * Returns defect string representation to be identified as a field of a
     * parameter message.
     * @return The string semantic representation.
     */
    public String toCertifyRepairString() {
        StringBuilder output = new StringBuilder();
        // Field order here is the order the parameters appear in the output string.
        StringUtils.appendParameter(output, "DefectCertifiedSid",   mDefectCertifiedSid);
        StringUtils.appendParameter(output, "Name",                 mDefectName);
        // Written as the raw byte value, e.g. 1 for CERTIFY_STATUS_CERTIFIED.
        StringUtils.appendParameter(output, "CertifyStatus",        mCertifiedStatus);
        // An unset certify time is sent as an empty value rather than omitted, so the
        // CertifiedDate parameter is always present.
        StringUtils.appendParameter(output, "CertifiedDate",        mCertifyDateTime == null ?
                                                        "" : mCertifyDateTime.toString("yyyy-MM-dd HH:mm ap"));
        return output.toString();
    }
}
