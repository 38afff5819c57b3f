package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.general.ErrorCode;

/**
 * The answer of a check that may refuse, with the error code of the refusal.
 */
public class ValidationStatus
{
    private final boolean valid;
    private final ErrorCode errorCode;

    public ValidationStatus(boolean valid)
    {
        this(valid, null);
    }

    public ValidationStatus(boolean valid, ErrorCode errorCode)
    {
        this.valid = valid;
        this.errorCode = errorCode;
    }

    public boolean isValid()
    {
        return valid;
    }

    /** Why the check refused; null when it passed. */
    public ErrorCode getErrorCode()
    {
        return errorCode;
    }
}
