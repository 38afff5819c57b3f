package com.pelsavio.ds.platform.objects;

/**
 * Asked by long tasks between their steps whether they may go on (the manager stops, the user
 * cancelled).
 */
public interface ICheckShutdown {
    boolean canContinue();
}
