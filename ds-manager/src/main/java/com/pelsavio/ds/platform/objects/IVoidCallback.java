package com.pelsavio.ds.platform.objects;

/**
 * A callback that receives data and returns nothing (the extension points where plug-ins follow
 * what the core does: tenant added, host updated, status events received ...).
 *
 * @param <D> the data handed to the callback
 * @param <E> the exception the callback may throw
 */
public interface IVoidCallback<D, E extends Exception> {
    void performVoidCallback(D data) throws E;
}
