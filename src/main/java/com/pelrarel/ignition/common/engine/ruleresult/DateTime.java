package com.pelrarel.ignition.common.engine.ruleresult;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * The engine's field-wise date and time (year, month, day, hour, minute, second, no zone), as the
 * native HOSCore engine reads and writes it: six bytes through TransactionStream. It is a
 * DTDateTime, so the rule classes convert it and do their arithmetic through that type.
 */
public class DateTime extends DTDateTime
{
    public DateTime(int year, int month, int day, int hour, int minute, int second)
    {
        super(year, month, day, hour, minute, second);
    }
}
