/*
 * Provisioning is modelled as a state machine. Each nested subclass maps an XDRProvisionAction to
 * the next state object, and isValid reports which XDRExternalAPIAction calls that state accepts.
 * StateData ties each state to its stored string and to a supplier that builds a state object, so
 * a saved string can be turned back into behavior through of and getStateObject. The
 * three-argument handle works out the next state first and runs the callback only when the state
 * string changes. States hold no data beyond their StateData, so equality and hashing depend on
 * that alone.
 */
package com.pelsavio.ds.xdr.provision.impl;

import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.xdr.provision.api.IProvisionState;
import com.pelsavio.ds.xdr.provision.api.IProvisionStateConsumer;

import java.util.Objects;
import java.util.function.Supplier;

public abstract class XDRProvisionState implements IProvisionState {

    public enum StateData {
        NONE("none", None::new),
        REGISTERED("registered", Registered::new),
        FREEMIUM_NONE("freemium_none", FreemiumNone::new),
        FREEMIUM_REGISTERED("freemium_registered", FreemiumRegistered::new),
        CONNECTOR_NOT_FOUND("connector_not_found", ConnectorNotFound::new),
        CERTIFICATE_EXPIRED("cert_expired", CertificateExpired::new),
        FAILED("failed", ConnectorNotFound::new),
        PENDING("pending", Pending::new);

        private String stateValue;
        private Supplier<IProvisionState> stateSupplier;

        private StateData(String stateValue, Supplier<IProvisionState> stateSupplier) {
            this.stateValue = stateValue;
            this.stateSupplier = stateSupplier;
        }

        public String getValue() {
            return this.stateValue;
        }

        /**
         * Returns a new instance on every call; because equals compares only StateData, that
         * object still equals any other object of the same state.
         */
        public IProvisionState getStateObject() {
            return this.stateSupplier.get();
        }

        /**
         * Matches by exact, case-sensitive string, and an unknown value or null falls back to
         * NONE: of("registered") gives REGISTERED, while of("Registered") gives NONE.
         */
        public static StateData of(String stateValue) {
            for (StateData v : values()) {
                if (v.getValue().equals(stateValue)) {
                    return v;
                }
            }
            return NONE;
        }
    }

    /**
     * Set once by each subclass constructor; getValue, equals and hashCode all read it.
     */
    protected StateData value;

    protected XDRProvisionState(StateData value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value.getValue();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Any two states with the same StateData are equal even when created separately, so a
        // fresh object compares equal to a stored one.
        if (!(obj instanceof XDRProvisionState))
            return false;
        XDRProvisionState other = (XDRProvisionState) obj;
        return Objects.equals(this.value, other.value);
    }

    @Override
    public abstract IProvisionState handle(XDRProvisionAction action);

    @Override
    public boolean isValid(XDRExternalAPIAction action) {
        // Default for states that do not override it, so FreemiumNone, ConnectorNotFound and
        // CertificateExpired reject every external action.
        return false;
    }

    @Override
    public <E extends Exception> IProvisionState handle(XDRProvisionAction action, IContext context, IProvisionStateConsumer<E> callback) throws E {
        // The transition is computed before any side effect, so the callback receives the state
        // being moved to.
        IProvisionState nextState = handle(action);
        // Compares strings, not objects. None receiving UNREGISTER returns itself, so no callback
        // runs. Registered receiving XDR_CERTIFICATE_EXPIRE moves from registered to cert_expired,
        // so the callback runs with the new state. The returned state is the same either way.
        if (this.getValue() != null && !getValue().equals(nextState.getValue())) {
            callback.run(nextState, context);
        }
        return nextState;
    }
    

    public static class None extends XDRProvisionState {
        public None() {
            super(StateData.NONE);
        }

        @Override
        public IProvisionState handle(XDRProvisionAction action) {
            // Only REGISTER and ENTER_FREEMIUM leave this state; every other action, including
            // UNREGISTER, returns the same object.
            switch (action) {
                case REGISTER:
                    return new Registered();
                case ENTER_FREEMIUM:
                    return new FreemiumNone();
                default:
                    return this;
            }
        }
        
        @Override
        public boolean isValid(XDRExternalAPIAction action) {
        	// REGISTER is the only external call accepted while in this state.
        	switch(action) {
        	case REGISTER: 
        		return true;
        	default:
        		return false;
        	}
        }
    }
    
    public static class FreemiumNone extends XDRProvisionState {
        public FreemiumNone() {
            super(StateData.FREEMIUM_NONE);
        }

        @Override
        public IProvisionState handle(XDRProvisionAction action) {
            // LEAVE_FREEMIUM is the one way out. Putting the constant first makes a null action
            // return this, whereas the switch-based states throw NullPointerException on null.
            if (XDRProvisionAction.LEAVE_FREEMIUM.equals(action)) {
                return new None();
            }
            return this;
        }
    }

    public static class Registered extends XDRProvisionState {
        public Registered() {
            super(StateData.REGISTERED);
        }

        @Override
        public IProvisionState handle(XDRProvisionAction action) {
            // Both UNREGISTER and FORCE_UNREGISTER drop to None. The two expiry events move to
            // their own states, from which only unregistering or entering freemium leads on.
            switch (action) {
                case ENTER_FREEMIUM:
                    return new FreemiumRegistered();
                case UNREGISTER:
                case FORCE_UNREGISTER:
                    return new None();
                case XDR_CERTIFICATE_EXPIRE:
                    return new CertificateExpired();
                case XDR_EXPIRE_OR_CONNECTOR_DELETED:
                    return new ConnectorNotFound();
                default:
                    return this;
            }
        }

        @Override
        public boolean isValid(XDRExternalAPIAction action) {
        	switch(action) {
        	case UNREGISTER:
        	case UPDATE:
        	case DESCRIBE:
        		return true;
        	default:
        		return false;
        	}
        }
        
    }

    public static class FreemiumRegistered extends XDRProvisionState {
        public FreemiumRegistered() {
            super(StateData.FREEMIUM_REGISTERED);
        }

        @Override
        public IProvisionState handle(XDRProvisionAction action) {
            // Every loss event returns to FreemiumNone rather than None, so the freemium side is
            // kept. Plain UNREGISTER is not handled here and keeps this state, while
            // LEAVE_FREEMIUM restores Registered.
            switch (action) {
                case FORCE_UNREGISTER:
                case XDR_CERTIFICATE_EXPIRE:
                case XDR_EXPIRE_OR_CONNECTOR_DELETED:
                    return new FreemiumNone();
                case LEAVE_FREEMIUM:
                    return new Registered();
                default:
                    return this;
            }
        }

        @Override
        public boolean isValid(XDRExternalAPIAction action) {
        	switch(action) {
        	case UNREGISTER:
        	case UPDATE:
        	case DESCRIBE:
        		return true;
        	default:
        		return false;
        	}
        }
        
    }

    public static class ConnectorNotFound extends XDRProvisionState {
        public ConnectorNotFound() {
            super(StateData.CONNECTOR_NOT_FOUND);
        }

        @Override
        public IProvisionState handle(XDRProvisionAction action) {
            // Same transitions as CertificateExpired and Pending: entering freemium or either
            // unregister action moves on, and anything else keeps this state.
            switch (action) {
                case ENTER_FREEMIUM:
                    return new FreemiumNone();
                case UNREGISTER:
                case FORCE_UNREGISTER:
                    return new None();
                default:
                    return this;
            }
        }

    }

    public static class CertificateExpired extends XDRProvisionState {
        public CertificateExpired() {
            super(StateData.CERTIFICATE_EXPIRED);
        }

        @Override
        public IProvisionState handle(XDRProvisionAction action) {
            switch (action) {
                case ENTER_FREEMIUM:
                    return new FreemiumNone();
                case UNREGISTER:
                case FORCE_UNREGISTER:
                    return new None();
                default:
                    return this;
            }
        }

    }

    public static class Pending extends XDRProvisionState {
        public Pending() {
            super(StateData.PENDING);
        }

        @Override
        public IProvisionState handle(XDRProvisionAction action) {
            switch (action) {
                case ENTER_FREEMIUM:
                    return new FreemiumNone();
                case UNREGISTER:
                case FORCE_UNREGISTER:
                    return new None();
                default:
                    return this;
            }
        }
        
        @Override
        public boolean isValid(XDRExternalAPIAction action) {
        	// A pending state can be described or unregistered, but not updated or registered
        	// again.
        	switch(action) {
        	case UNREGISTER:
        	case DESCRIBE:
        		return true;
        	default:
        		return false;
        	}
        }
    }

}
