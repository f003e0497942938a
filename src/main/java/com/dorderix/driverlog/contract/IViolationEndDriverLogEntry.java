package com.dorderix.driverlog.contract;

/**
 * Audit event after violation occurs and has been resolved (violation cleared).
 */
public interface IViolationEndDriverLogEntry extends IViolationDriverLogEntry {
}
