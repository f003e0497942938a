/*
 * Driver-log entry contract recording a previous and a new int rule id.
 */
package com.dorderix.driverlog.contract;

public interface IRuleChangeDriverLogEntry extends IDriverLogEntry{
    public int getPreRuleId();

    public int getNewRuleId();
}
