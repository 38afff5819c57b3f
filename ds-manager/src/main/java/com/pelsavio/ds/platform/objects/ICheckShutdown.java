package com.pelsavio.ds.platform.objects;

import java.util.function.BooleanSupplier;

/**
 * Asked by long tasks between their steps whether they may go on (the manager stops, the user
 * cancelled). It is the BooleanSupplier that persistence1's PurgeUtilities polls: true goes on.
 */
public interface ICheckShutdown extends BooleanSupplier {
    boolean canContinue();

    @Override
    default boolean getAsBoolean() {
        return canContinue();
    }
}
