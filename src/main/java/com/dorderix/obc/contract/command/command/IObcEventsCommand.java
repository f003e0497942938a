package com.dorderix.obc.contract.command.command;

import com.dorderix.obc.contract.command.response.IObcEventsResponse;

/**
 * This is the EVENTS variant of the low level "command" subsystem in this driver.  This type of
 * command deserves a specialized subclass and extra behavior/state that the other subclasses do
 * not need.
 */
public interface IObcEventsCommand extends IObcCommand {
    /**
     * Returns the appropriate subclass of {@link IObcEventsResponse} for the event command type
     * @param responseCode The response code received from the OBC
     * @param obcDeviceId The id of the OBC device the events come from
     * @return An OBC/Event specific "response" wrapper, containing the events we managed to read
     */
    IObcEventsResponse processResponse(int responseCode, String obcDeviceId);

    /**
     * Returns {@code true} if this command allows a partial response to be accepted as usable.
     * <p/>
     * Defaults to {@code false} (strict: a partial response invalidates the whole batch).
     */
    default boolean isPartialPrefixResultAllowed() {
        // With the default, any short read makes the whole batch unusable; override only where a
        // leading run of good events may be kept.
        return false;
    }
}
