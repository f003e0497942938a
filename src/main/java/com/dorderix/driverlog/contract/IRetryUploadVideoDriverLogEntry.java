/*
 * Marker contract for a driver-log entry kind that adds no members.
 */
package com.dorderix.driverlog.contract;

public interface IRetryUploadVideoDriverLogEntry extends IDriverLogEntry{
}
