package com.dorderix.hos.contract;

import androidx.annotation.IntDef;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * The int constants in each group below are numbered from 1 and overlap across groups. Only the
 * annotation on a parameter tells which group a value belongs to.
 */
public interface IHos
{
    // file transfer types
    int WEB_SERVICES = 1;
    int E_MAIL = 2;
    int CCMTA_EMAIL = 3;
    int CCMTA_EMAIL_DRIVER = 4;

    /**
     * Source-only annotations: the IntDef values are checked by lint and not enforced at runtime.
     */
    @IntDef({WEB_SERVICES, E_MAIL, CCMTA_EMAIL, CCMTA_EMAIL_DRIVER})
    @Retention(RetentionPolicy.SOURCE)
    @interface TransferType { }

    // file transfer modes
    int NORMAL = 1;
    int VERIFICATION = 2;
    int TEST = 3;

    @IntDef({NORMAL, VERIFICATION, TEST})
    @Retention(RetentionPolicy.SOURCE)
    @interface TransferMode { }

    // file source
    int ES_MOBILE = 1;      // a.k.a. 'internal'
    /**
     * EldDataFileInfo stores the source type as a plain int, with no SourceType annotation on its
     * field.
     */
    int XRS_MOBILE = 2;   // XRS
    int ES_HOST = 3;      // OBC45 ES - host
    int XRS_HOST = 4;     // OBC45 XRS - host

    @IntDef({ES_MOBILE, XRS_MOBILE, ES_HOST, XRS_HOST})
    @Retention(RetentionPolicy.SOURCE)
    @interface SourceType { }

    /**
     * Values travel through parcels by name(), so renaming a constant breaks existing parcels.
     */
    enum JurisdictionType
    {
        US_ERODS,
        CAN_ERODS
    }

    /**
     * Validate the hos logs specified in the validator info object.
     * @param originationLocalTime the datetime when the validation was called
     * @param driverLog the driver log to validate
     * @param dayStartHour the carrier set day start hour
     * @param changeResult the HOS calculation used in validation
     * @return the list of validation errors as ValidationCheckInfo objects
     */
    List<ValidationCheckInfo> validateForLogPeriod(DTDateTime originationLocalTime, IDriverLog driverLog, int dayStartHour, IHosCalculationChangeResult changeResult);

    /**
     * Do the hos calculation for the specified log period
     * @param originationLocalDateTime the datetime when the calculation was called
     * @param trigger the driver log to use in the hos calculation
     * @param eventType the day start hour when calculation should begin
     * @return the results of calculating the log days
     */
    IHosCalculationChangeResult hosCalculateForLogPeriod(DTDateTime originationLocalDateTime, IDriverLog trigger, int eventType);
    /**
     * Adds a flag passed straight to the calculation; the other arguments have the same meaning as
     * in the overload above.
     */
    IHosCalculationChangeResult hosCalculateForLogPeriod(DTDateTime originationLocalDateTime, IDriverLog trigger, int eventType, boolean bOnlyOdometerHisotry);

    /**
     * Get dates that are not certified
     * @param startDate the start date of the range to search
     * @param endDate the end date of the range to search
     * @param driverLog the driver log to use in the search
     * @param pullFromLogin if true the plugin will check the main/co data session
     * @param includeToday if true today's date may be reported as certified
     * @return a list of non certified dates as DTDateTime objects
     */
    List<DTDateTime> getNonCertifiedDates(DTDateTime startDate, DTDateTime endDate,
                                          IDriverLog driverLog, boolean pullFromLogin,
                                          boolean includeToday);

    /**
     * This method will queue the ELD data file on the file transfer service.
     *
     * @param eldDataFileInfo holds data to be processed by the job intent service.
     * @param showNotification dictates if user should be notified if the file transfer is unsuccessful.
     */
    void startFileTransfer(EldDataFileInfo eldDataFileInfo, boolean showNotification);

    /**
     * Generate a new ERODS data file.
     * @param emailAddress       the destination email address
     * @param forUi              true if the generated data file is intended for use in the UI (ex: E-Mailing a request, Showing a ERODS Report).
     * @param fileTransferType   The type of transfer requested.
     * @param fileTransferMode   The carrier transfer mode.
     * @param fileSourceType     The source of the file (ES_MOBILE, ES_HOST, XRS_MOBILE, XRS_HOST)
     * @param jurisdictionType   The jurisdiction type.
     * @param transactionId      Transaction Id (may be empty)
     */
    EldDataFileInfo createEldDataFile(boolean forUi, String emailAddress,
                             @TransferType int fileTransferType,
                             @TransferMode int fileTransferMode,
                             @SourceType int fileSourceType,
                             JurisdictionType jurisdictionType,
                             String transactionId
                             );
}
