package com.dorderix.driverlog.contract;

/**
 * Interface for trailer drop and hookup edits.
 */
public interface IDropHookDriverLogEntry extends IDriverLogEntry {
    /**
     * None covers entries that are neither a drop nor a hook; callers should handle it rather than
     * assume one of the two.
     */
    enum Type {
        None,
        Drop,
        Hook
    };

    /**
     * Gets the drop/hook type of this entry.
     * @return The type of this drop/hook entry.
     */
    Type getDropHookType();
    /**
     * Gets the trailer name
     * @return The name of the trailer being acted on.
     */
    String getTrailerName();
    /**
     * Gets the trailer license plate
     * @return The license plate of the trailer being acted on.
     */
    String getTrailerPlate();
}
