/*
 * Holds integer error codes carried by ConnectorException for Google connector failures; the
 * private constructor prevents instances. Codes from 1001 describe service account content and
 * conflicts, and codes from 1100 describe API call outcomes. testConnection uses 1100 and 1102.
 */
package com.pelsavio.ds.connector.provider.google;

public class GoogleConnectorExceptionErrorCode {

    /**
     * Suppress default constructor for noninstantiability
     */
    private GoogleConnectorExceptionErrorCode() {

    }

    public static final Integer GOOGLE_SERVICE_ACCOUNT_INVALID_FORMAT = 1001;

    public static final Integer GOOGLE_RETRIEVE_VALUE_FROM_SERVICE_ACCOUNT_FAILED = 1002;

    public static final Integer GOOGLE_PROJECT_OVERLAPPED = 1003;

    public static final Integer GOOGLE_SERVICE_ACCOUNT_IS_DUPLICATED = 1004;

    /** Google API error */
    public static final Integer GOOGLE_API_ERROR = 1100;

    public static final Integer GOOGLE_API_FORBIDDEN = 1101;

    public static final Integer GOOGLE_API_PROJECT_NOT_FOUND = 1102;

    public static final Integer GOOGLE_SERVICE_ACCOUNT_DISABLED = 1103;

    public static final Integer GOOGLE_SERVICE_ACCOUNT_KEY_INVALID = 1104;

    public static final Integer GOOGLE_SERVICE_ACCOUNT_INVALID = 1105;

    public static final Integer GOOGLE_RESOURCE_NOT_FOUND = 1106;
}
