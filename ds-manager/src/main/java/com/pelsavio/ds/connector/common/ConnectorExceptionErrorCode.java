/*
 * Holds the Integer error codes that ConnectorException carries, numbered from 0 to 13 with each
 * value distinct. The private constructor means the class is only a holder for these constants and
 * is never instantiated.
 */
package com.pelsavio.ds.connector.common;

/**
 * Integer error codes used by ConnectorException.
 * 
 */
public class ConnectorExceptionErrorCode {

    private ConnectorExceptionErrorCode() {
    };

    public static final Integer UNKNOWN_ERROR = 0;
    public static final Integer UNSUPPORTED_PROVIDER_TYPE = 1;
    public static final Integer INVALID_CONNECTOR = 2;
    public static final Integer CONNECTION_TIMEOUT = 3;
    public static final Integer CONNECTOR_NOT_FOUND = 4;
    /**
     * Each SQLException that ConnectorManager catches is wrapped with this code.
     */
    public static final Integer SQL_RELATIVE_ERROR = 5;
    public static final Integer SSL_HANDSHAKE_ERROR = 6;
    public static final Integer IO_ERROR = 7;
    public static final Integer JSON_PARSING_ERROR = 8;
    public static final Integer UNSUPPORTED_METADATA_VERSION_ERROR = 9;
    public static final Integer BEAN_REFLECTION_ERROR = 10;
    public static final Integer UPDATE_DSM_HOST_ERROR = 11;
    public static final Integer INVALID_NULL_VALUE = 12;
    public static final Integer JOB_CANCELLED = 13;

}
