package com.dorderix.obc.command.command;

import com.dorderix.container.Logger;
import com.dorderix.utility.BitConverter;

import java.util.Arrays;

/** Command to create black box exception event. */
public class CreateBlackBoxExceptionObcEvent extends CreateEventCommand {
    /** Logging tag. */
    private static final String LOG_TAG = CreateBlackBoxExceptionObcEvent.class.getSimpleName();

    /**
     * Constructor.
     *
     * @param bbeType Black box exception code.
     */
    public CreateBlackBoxExceptionObcEvent(int bbeType) {
        // The event type is 8, and value2 carries the 2-byte exception code.
        super(8);
        mBbeType = bbeType;
    }

    /**
     * Get the command's second value, which holds the 2 bytes of the black box exception type.
     * @return the second value.
     */
    @Override
    protected byte[] getValue2() {
        byte[] value = BitConverter.getBytes2(mBbeType).getBytes();
        Logger.get().d(LOG_TAG, "getValue2(): " + Arrays.toString(value));
        return value;
    }

    /** The blackbox exception type. */
    private int mBbeType;
}
