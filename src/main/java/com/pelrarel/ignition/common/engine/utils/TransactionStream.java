package com.pelrarel.ignition.common.engine.utils;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;

/**
 * The byte stream that the engine's structures are written to and read from. It is the
 * application's stream, with a constructor that reads a buffer the native engine returned and a
 * date-time read that gives the engine's DateTime.
 */
public class TransactionStream extends com.dorderix.stream.TransactionStream
{
    public TransactionStream()
    {
        super();
    }

    /**
     * A stream to read the given bytes from their start.
     */
    public TransactionStream(byte[] bytes)
    {
        super();
        appendBytes(bytes);
    }

    @Override
    public DateTime readDateTime()
    {
        DTDateTime dateTime = super.readDateTime();
        return dateTime == null ? null : new DateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(),
                dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
    }
}
