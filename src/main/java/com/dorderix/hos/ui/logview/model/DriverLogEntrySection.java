/*
 * Holds, for one list item, a driver log entry together with its section type, index,
 * first-element flag and symbol, as plain fields set through the IDriverLogEntrySection setters.
 * It also keeps a separate list of symbols that grows through addSymbol and has no link to the
 * single symbol field.
 */
package com.dorderix.hos.ui.logview.model;

import com.dorderix.driverlog.contract.IDriverLogEntry;

import java.util.ArrayList;
import java.util.List;

public class DriverLogEntrySection implements IDriverLogEntrySection {
    /**
     * Stays SECTION_NONE until setSectionType is called.
     */
    private int mSectionDriverLogType = DriverLogSectionType.SECTION_NONE;
    private final List<String> mSymbols = new ArrayList<>();
    private IDriverLogEntry mDriverLogEntry;
    private int mIndex;
    private boolean mIsFirstElement;
    private String mSymbol;

    /**
     * Appends with no check, so duplicate and null symbols are kept in the order they were added.
     */
    public void addSymbol(String symbol) {
        mSymbols.add(symbol);
    }

    /**
     * Returns the field's own list, so changes a caller makes to it change this section's symbols.
     */
    public final List<String> getSymbols() {
        return mSymbols;
    }

    @Override
    public void setSectionType(int sectionDriverLogType) {
        mSectionDriverLogType = sectionDriverLogType;
    }

    @Override
    public void setIndex(int index) {
        mIndex = index;
    }

    @Override
    public void setFirstElement(boolean isFirstElement) {
        mIsFirstElement = isFirstElement;
    }

    @Override
    public int getSectionType() {
        return mSectionDriverLogType;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public boolean isFirstElement() {
        return mIsFirstElement;
    }

    @Override
    public IDriverLogEntry getDriverLogEntry() {
        return mDriverLogEntry;
    }

    @Override
    public void setDriverLogEntry(IDriverLogEntry driverLogEntry) {
        mDriverLogEntry = driverLogEntry;
    }

    @Override
    public String getSymbol() {
        return mSymbol;
    }

    @Override
    public void setSymbol(String symbol) {
        mSymbol = symbol;
    }
}
