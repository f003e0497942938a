package com.dorderix.hos;

import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.certification.CertificationForLogDay;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;
import com.dorderix.hos.elddatafile.EldDataFileGenerator;
import com.dorderix.hos.filetransfer.FileTransferJobIntentService;
import com.dorderix.hos.logdayscalc.HosCalculationForLogPeriod;
import com.dorderix.hos.validation.ValidationForLogPeriod;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.common.module.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin facade that builds a fresh calculator, validator, certifier or generator for each call.
 * Each one is given the HOS rules from Config and the default rule for the given time.
 */
public class Hos implements IHos
{
    private final Context mContext;

    /**
     * Stored only for creating ELD data files.
     */
    public Hos(Context context)
    {
        mContext = context;
    }

    /** Perform the HOS Calculation for the log period */
    @Override
    public IHosCalculationChangeResult hosCalculateForLogPeriod(DTDateTime originationLocalDateTime, IDriverLog trigger, int eventType)
    {
        // create the hos calc with the cycle rules and the correct rule for the origination date/time
        HosCalculationForLogPeriod hosCalc = new HosCalculationForLogPeriod(trigger, Config.getInstance().getHosRules(),
                HOSApplication.getDefaultHOSRule(trigger, originationLocalDateTime), eventType);
        // kick the hos calc.
        return hosCalc.calculate(originationLocalDateTime);
    }

    /**
     * Same as the three-argument overload, but the flag is also passed to the calculation.
     */
    @Override
    public IHosCalculationChangeResult hosCalculateForLogPeriod(DTDateTime originationLocalDateTime, IDriverLog trigger, int eventType, boolean bOnlyOdometerHisotry)
    {
        // create the hos calc with the cycle rules and the correct rule for the origination date/time
        HosCalculationForLogPeriod hosCalc = new HosCalculationForLogPeriod(trigger, Config.getInstance().getHosRules(),
                HOSApplication.getDefaultHOSRule(trigger, originationLocalDateTime), eventType, bOnlyOdometerHisotry);
        // kick the hos calc.
        return hosCalc.calculate(originationLocalDateTime);
    }

    /** validate the HOS log days */
    @Override
    public List<ValidationCheckInfo> validateForLogPeriod(DTDateTime originationLocalTime, IDriverLog driverLog, int dayStartHour, IHosCalculationChangeResult calcChangeResult)
    {
        // The Config is read before the null check, so the singleton is used even when the method
        // returns early.
        Config config = Config.getInstance();

        // A null driver log gives an empty list rather than an exception.
        if (driverLog == null) {
            // this should never happen!
            return new ArrayList<ValidationCheckInfo>();
        }

        // create validation for change log period with the cycle rules and default hos rule,
        // kick off the validation and return the results.
        return new ValidationForLogPeriod(driverLog, config.getHosRules(),
                HOSApplication.getDefaultHOSRule(driverLog, originationLocalTime), dayStartHour)
                .validate(originationLocalTime, calcChangeResult);
    }

    @Override
    public List<DTDateTime> getNonCertifiedDates(DTDateTime startDate, DTDateTime endDate,
                                                 IDriverLog driverLog, boolean pullFromLogin,
                                                 boolean includeToday)
    {
        // A new CertificationForLogDay is built on each call, so the driver session and the day
        // start hour are read fresh every time.
        return new CertificationForLogDay(driverLog, pullFromLogin, includeToday).getNonCertifiedDates(startDate, endDate);
    }

    @Override
    public void startFileTransfer(EldDataFileInfo eldDataFileInfo, boolean showNotification)
    {
        // Create an intent to pass the data file transfer info to the service
        Context context = Container.getInstance().resolve(Context.class);
        final Intent intent = new Intent();
        // These extra keys must match the ones FileTransferJobIntentService reads. EldDataFileInfo
        // goes in as a Parcelable.
        intent.putExtra("ELD_DATA_FILE_INFO_KEY", eldDataFileInfo);
        intent.putExtra("ELD_NOTIFY_USER_KEY", showNotification);
        // The work is queued and the method returns at once; whether the transfer succeeds is not
        // reported here.
        FileTransferJobIntentService.enqueueWork(context, intent);
    }

    @Override
    public EldDataFileInfo createEldDataFile(boolean forUi, String emailAddress, int transferType, int transferMode, int sourceType, JurisdictionType jurisdictionType, String transactionId)
    {
        // A new generator is made on each call using the Context given to this Hos.
        return new EldDataFileGenerator(mContext).createEldDataFile(forUi, emailAddress, transferType, transferMode,
                sourceType, jurisdictionType, transactionId);
    }
}
