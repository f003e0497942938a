package com.dorderix.utility.datetime;

/**
 * The calendar fields of a DTDateTime: month is 1 to 12, hour is 0 to 23.
 */
public class DTComponents
{
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
}
