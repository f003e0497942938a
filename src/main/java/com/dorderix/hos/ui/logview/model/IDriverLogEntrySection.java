/*
 * Declares the accessors for one sectioned log-list item, along with a source-only annotation
 * whose int constants name the section kinds that getSectionType may return.
 */
package com.dorderix.hos.ui.logview.model;

import com.dorderix.driverlog.contract.IDriverLogEntry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IDriverLogEntrySection {

    void setSectionType(int sectionDriverLogType);

    void setIndex(int index);

    void setFirstElement(boolean isFirstElement);

    @DriverLogSectionType
    int getSectionType();

    int getIndex();

    boolean isFirstElement();

    IDriverLogEntry getDriverLogEntry();

    void setDriverLogEntry(IDriverLogEntry driverLogEntry);

    String getSymbol();

    void setSymbol(String symbol);

    /**
     * The annotation is kept only in source. Its constants count up by one from SECTION_NONE at 0,
     * so SECTION_ENGINE_POWER_UP is 6, and inserting a constant shifts the value of every constant
     * after it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface DriverLogSectionType {
        int SECTION_NONE = 0;
        int SECTION_DUTY_STATUS_CHANGES = SECTION_NONE + 1;
        int SECTION_LOGIN_LOGOUT = SECTION_DUTY_STATUS_CHANGES + 1;
        int SECTION_CYCLE_CHANGES = SECTION_LOGIN_LOGOUT + 1;
        int SECTION_COMMENTS = SECTION_CYCLE_CHANGES + 1;
        int SECTION_ADDITIONAL_HOURS_NOT_RECORDED = SECTION_COMMENTS + 1;
        int SECTION_ENGINE_POWER_UP = SECTION_ADDITIONAL_HOURS_NOT_RECORDED + 1;
    }
}
