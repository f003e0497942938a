package com.dorderix.obc.command.command;

/**
 * This purpose of this class is hide the command message assembly.
 */
public class StopObcEventCommand extends SimpleCommand {

    /**
     * Stops events.
     */
    public StopObcEventCommand(){
        // Simple command type 7.
        super(7);
    }
}
