package com.dorderix.driverlog.util;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.lib.util.IKeyValueDatabaseHelper;

/**
 * SequenceIdNumberGenerator is a class used to generate a unique sequence id used to keep track of a driver event.
 * <ol>
 * <li>Increment sequence id number
 * <li>Get the result of the increment
 * </ol>
 */

public class SequenceIdNumberGenerator
{
    private final static String LOG_TAG = "SequenceIdNumberGenerator";

    /** The key used to manage the event sequence identifier stored in the key/value table */
    private static final String KEY_ESID = "esid";

    private static final String DIAGNOSTIC_CURRENT_SEQUENCE_NUMBER = "The current event sequence identifier number in the table is: ";


    /**
     * Returns an id corresponding to an event sequencer used to keep track of the order the events are created.
     * This sequence increments with each call.
     * @return a 16-bit event sequence number.
     * @throws IllegalStateException if new identifier could not be allocated
     */
    public static short getNewEventSequenceId()
    {
        long result;

        // Increment the key's stored value and get the result of the operation.
        IKeyValueDatabaseHelper keyValueDatabaseHelper = Container.getInstance().resolve(IKeyValueDatabaseHelper.class);


        // The increment and the read happen in one call, so two callers are not handed the same
        // stored value through a separate read and write.
        result = keyValueDatabaseHelper.incrementAndGetValueByKey(KEY_ESID);

        // A result of zero means the allocation failed.
        // Return if non-zero.
        if (result != 0)
        {
            // The narrowing cast keeps only the low 16 bits, so the ID wraps; for example a stored
            // 65537 becomes 1, and 65536 becomes 0 although the stored value was non-zero.
            return (short)result;
        }

        Logger.get().e(LOG_TAG, "getNewEventSequenceId(): failed to allocate an event sequence identifier");
        throw new IllegalStateException("Unable to allocate an event sequence identifier");
    }

    /**
     * Returns the current id corresponding to an event sequencer used to keep track of the order the events are created.
     * @return a string including the current event sequence number as a decimal and as a hexadecimal number.
     */
    public static String getCurrentEventSequenceId()
    {
        long currentValue = Container.getInstance().resolve(IKeyValueDatabaseHelper.class).getValueByKey(KEY_ESID);
        // Reports the stored counter in full, not the truncated 16-bit ID; for example 255 shows
        // as "255 (ff Hex)".
        return DIAGNOSTIC_CURRENT_SEQUENCE_NUMBER + Long.toString(currentValue) + " (" + Long.toHexString(currentValue) + " Hex)";
    }
}
