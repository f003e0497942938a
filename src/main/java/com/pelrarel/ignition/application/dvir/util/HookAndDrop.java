package com.pelrarel.ignition.application.dvir.util;

import com.dorderix.driverlog.contract.IDropHookDriverLogEntry;

/**
 * The fields are public and mutable. drop is null when the hook was never matched to a drop. hook
 * is never null when built by TrailerListProcessor.
 */
public class HookAndDrop {
    public IDropHookDriverLogEntry hook;
    public IDropHookDriverLogEntry drop;

    /**
     * Pairs the trailer hook log entry with the trailer drop log entry.
     *
     * @param hook trailer hook log entry
     * @param drop trailer drop log entry
     */
    public HookAndDrop(IDropHookDriverLogEntry hook, IDropHookDriverLogEntry drop) {
        this.hook = hook;
        this.drop = drop;
    }
}
