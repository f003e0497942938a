package com.dorderix.obc.command.command;

/**
 * This purpose of this class is hide the swap command message assembly.
 */
public class SwapCommand extends SimpleCommand {

    /**
     * Defines the prototype.
     */
    public SwapCommand(){
        // Simple command type 9.
        super(9);
    }
}
