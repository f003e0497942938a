/*
 * Routes process lifecycle events to IgnitionApp's package-private handlers without reflection:
 * ON_STOP calls onAppBackgrounded, ON_START calls onAppForegrounded, and other events are ignored.
 * Calls made with onAny set return at once, since neither handler listens to all events. When a
 * logger is passed, each handler runs only if the logger approves that call.
 */
package com.pelrarel.ignition;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Adapter for calling the new onEvent methods on {@link IgnitionApp}.
 */
public class IgnitionApp_LifecycleAdapter implements GeneratedAdapter {

    final IgnitionApp mReceiver;

    IgnitionApp_LifecycleAdapter(IgnitionApp receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                mReceiver.onAppBackgrounded();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                mReceiver.onAppForegrounded();
            }
            return;
        }
    }
}
