package com.dorderix.obc.command.command;

import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;

/**
 * This purpose of this class is hide the command message assembly.
 */
public class SimpleUvaEventsAcknowledgementCommand extends SimpleCommand {

    private final int mNumberOfEvents;

    /**
     * Defines the prototype.
     *
     * @param numberOfEvents The number of events to send in the command.
     */
    public SimpleUvaEventsAcknowledgementCommand(int numberOfEvents){
        // Simple command type 10 is shared with SpecificUvaEventsAcknowledgementCommand.
        super(10);

        mNumberOfEvents = numberOfEvents;
    }

    @Override
    protected byte[] getValue1() {
        TempBytes bytes = BitConverter.getBytes2(mNumberOfEvents);

        return bytes.getBytes();
    }

    @Override
    protected byte[] getValue2() {
        TempBytes bytes = BitConverter.getBytes2(0);

        return bytes.getBytes();
    }
}
