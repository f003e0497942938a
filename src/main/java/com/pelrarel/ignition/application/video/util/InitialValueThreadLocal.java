/*
 * A ThreadLocal that takes its initial value from the supplier given at construction. The supplier
 * runs on each thread's first get without a set, and again after remove.
 */
package com.pelrarel.ignition.application.video.util;

import java.util.function.Supplier;

public final class InitialValueThreadLocal<T> extends ThreadLocal<T> {

    private final Supplier<? extends T> initialValueSupplier;

    public InitialValueThreadLocal(Supplier<? extends T> initialValueSupplier) {
        this.initialValueSupplier = initialValueSupplier;
    }

    @Override
    protected T initialValue() {
        return initialValueSupplier.get();
    }

}
