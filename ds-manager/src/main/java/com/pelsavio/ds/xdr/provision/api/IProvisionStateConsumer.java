package com.pelsavio.ds.xdr.provision.api;

import com.dranotix.persistence1.IContext;

/**
 * Provision State Consumer API
 *
 * @param <T>
 *         The type of exception we are allowed to throw
 */
@FunctionalInterface
public interface IProvisionStateConsumer<T extends Exception> {

    /**
     * Invokes run state.
     *
     * @param state
     *         the next provision state after the current state receives an action
     * @param context
     *         the context
     * @throws T
     *         the exception that this Consumer can throw.
     */
    void run(IProvisionState state, IContext context) throws T;
}
