package com.dranotix.manager.core.db.general;

/**
 * Why an operation on a computer failed, as active host errors and validation results record
 * it.
 */
public enum ErrorCode
{
    UNKNOWN_ERROR(0),
    AGENT_OFFLINE(1),
    AGENT_REPORTED_OPERATION_ERROR(2),
    AGENT_CONFIGURATION_ERROR(3),
    AGENT_ACTIVATION_OVER_SEATS_ERROR(4),
    AGENT_ACTIVATION_NO_MMS_BILLING_COMMUNICATION_ERROR(5);

    private final int code;

    ErrorCode(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public static ErrorCode forCode(int code)
    {
        for (ErrorCode errorCode : values())
        {
            if (errorCode.code == code)
            {
                return errorCode;
            }
        }
        return UNKNOWN_ERROR;
    }
}
