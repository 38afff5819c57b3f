package com.pelsavio.ds.xdr.provision.api;

import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.xdr.provision.impl.XDRExternalAPIAction;
import com.pelsavio.ds.xdr.provision.impl.XDRProvisionAction;

/**
 * Represents all the supported states of the XDR Provision State Machine.
 *
 */
public interface IProvisionState {

    /**
     * Returns the target state based on the trigger action received.
     *
     * @param action the action received to perform the transition
     * @return the resulting state
     */
    IProvisionState handle(XDRProvisionAction action);

    /**
     * Performs the handling of the action (therefore transition to the next state) with the setting being saved
     * in case of a valid transition.
     *
     * @param action   the provisioning action
     * @param context  the tenant's context
     * @param consumer the consumer where we can perform logic in case the state is handled correctly.
     * @param <E>      The type of exception this consumer can throw.
     * @return the resulting state
     * @throws E the type of exception we can throw
     */
    <E extends Exception> IProvisionState handle(XDRProvisionAction action, IContext context,
                                                 IProvisionStateConsumer<E> consumer) throws E;

    /**
     * Returns the string representation of the state.
     *
     * @return the state
     */
    String getValue();

    /**
     * Returns if this state is valid for invoking the given external API action.
     *
     * @param apiAction the action received.
     * @return true if the action is valid for the given state, false otherwise.
     */
    boolean isValid(XDRExternalAPIAction apiAction);
}
