package com.dranotix.manager.core.license;

/**
 * Raised when an activation code or a license update is refused. The error code says why; the
 * screens and the REST API turn it into a message (PlatformResources.getLicenseErrorResource).
 */
public class LicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** The code is not a well-formed or not a genuine activation code. */
    public static final int INVALID_ACTIVATION_CODE = 1;
    /** The code has expired. */
    public static final int EXPIRED = 2;
    /** A genuine code, but for none of the modules it was entered for. */
    public static final int NOT_FOR_MODULE = 3;
    /** The license server could not be reached or refused the update. */
    public static final int UPDATE_FAILED = 4;
    /** The module number names no license code. */
    public static final int UNKNOWN_MODULE = 7;
    /** The configured proxy speaks SOCKS5, which the license update does not support. */
    public static final int UNSUPPORTED_PROXY_PROTOCOL_SOCKS5 = 8;
    /** A required module has neither a code entered nor a license stored. */
    public static final int REQUIRED_MODULE_MISSING = 9;
    /** A required module has only an expired trial license stored. */
    public static final int REQUIRED_MODULE_EXPIRED = 10;
    /** The code entered for a required module is not valid. */
    public static final int REQUIRED_MODULE_INVALID = 11;
    /** The code is for multi-tenancy and must go through the multi-tenant configuration. */
    public static final int MULTI_TENANT_CODE = 12;

    private final int errorCode;

    public LicenseException()
    {
        this(INVALID_ACTIVATION_CODE);
    }

    public LicenseException(int errorCode)
    {
        super("License error " + errorCode);
        this.errorCode = errorCode;
    }

    public LicenseException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
