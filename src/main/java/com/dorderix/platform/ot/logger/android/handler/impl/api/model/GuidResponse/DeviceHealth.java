/*
 * Holds a device's health status and the time it was reported, both kept as raw strings with no
 * parsing or validation.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.model.GuidResponse;

public class DeviceHealth{
    private String healthStatus;
    /**
     * Stored as text as received; no date parsing happens here.
     */
    private String reportingDateTime;
    public String getHealthStatus() {
        return healthStatus;
    }

    public void setHealthStatus(String healthStatus) {
        this.healthStatus = healthStatus;
    }

    public String getReportingDateTime() {
        return reportingDateTime;
    }

    public void setReportingDateTime(String reportingDateTime) {
        this.reportingDateTime = reportingDateTime;
    }


}
