package com.dranotix.manager.core.security;

/**
 * The outcome of checking a one-time code: whether it is valid and, when it is, the time step
 * (counter) it was made for. A later check passes that counter so the same code is not accepted
 * twice.
 */
public class OtpValidationResponse {

    private final boolean valid;
    private final long totpCounter;

    public OtpValidationResponse(boolean valid, long totpCounter) {
        this.valid = valid;
        this.totpCounter = totpCounter;
    }

    public boolean isValid() {
        return valid;
    }

    public long getTotpCounter() {
        return totpCounter;
    }
}
