package com.pelrarel.ignition.application.hos.util;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;

/**
 * This class handle that will check the limitation on event dates when unassigned HOS events query.
 */

public class UnassignedEventUtils {

    /**
     * Get the earliest date to check the unassigned HOS events.
     * The date is based on not to look events unassigned prior to LogDisplayDay which are requirement to a carrier/company.
     *
     * @param driverLog driver log.
     * @param config Configuration module.
     * @return The earliest date to check the unassigned HOS events.
     */
    public static DTDateTime getEarliestDatetimeToProcess(IDriverLog driverLog, Config config) {
        // Stays -1 when there is no driver log, so the rule lookup runs with -1 and the seven-day
        // default applies if that finds no rule.
        int lastRuleId = -1;
        if (driverLog != null) {
            // retrieve the last rule id defined by the company driver working on.
            lastRuleId = driverLog.getLastHosRuleId();
        }

        // retrieve number of days to keep HOS event are retained in the log file.
        IHosRule rule = config.getHosRules().getRule(lastRuleId);
        // Fallback window used when no HOS rule matches the last rule id.
        int logDisplayDays = 7;
        if (rule != null) {
            logDisplayDays = rule.getLogDisplayDays();
        }

        // The day boundary follows the driver's configured start of day, so the cutoff lands on a
        // log-day start rather than midnight.
        int activeStartOfDay = LoginApplication.getInstance().getDriverSession().getActiveStartOfDay();
        // the day offset is applied in local time, then converted back to UTC
        DTDateTime pastEventBoundary = DTUtils.fromLocal(DTUtils.toLocal(DTDateTime.now())
                .getDayStart(activeStartOfDay).getDateOffsetByDays(-logDisplayDays));

        // With a seven-day window and a 06:00 start of day, this is 06:00 local seven days before
        // the start of the current log day, expressed in UTC.
        return pastEventBoundary;
    }
}
