package com.dorderix.obc.command.command;

import com.dorderix.utility.BitConverter;

/**
 * Simple command of type 6 whose value1 carries the event type as 2 bytes.
 */
public class CreateEventCommand extends SimpleCommand {

    public CreateEventCommand(int eventType) {
        super(6);
        mEventType = eventType;
    }

    /**
     * Get the command's first value, which is the event type.
     * @return the first value.
     */
    @Override
    protected byte[] getValue1() {
        return BitConverter.getBytes2(mEventType).getBytes();
    }

    /** The event type. */
    private final int mEventType;
}
