/*
 * Checked exception for connector operations that always carries an Integer error code, normally a
 * ConnectorExceptionErrorCode constant, with an optional message and cause. The code and the
 * needUserAction flag are fixed at construction. The extended message and the connector's type, ID
 * and name stay null until setters fill them, so a handler must allow for nulls there.
 */
package com.pelsavio.ds.connector.common;

public class ConnectorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Integer, so every constructor accepts a null code and getErrorCode returns it
     * unchanged.
     */
    private final Integer errorCode;

    private String extendedMessage;
    /**
     * Only the four-argument constructor can set this to true, and there is no setter, so every
     * other construction leaves it false.
     */
    private boolean needUserAction = false;

    private ConnectorProviderType connectorType;
    private Integer connectorID;
    private String connectorName;

    public ConnectorException(Throwable exception, Integer errorCode) {
        super(exception);
        this.errorCode = errorCode;
    }

    public ConnectorException(String message, Throwable exception, Integer errorCode) {
        super(message, exception);
        this.errorCode = errorCode;
    }

    public ConnectorException(String message, Throwable exception, Integer errorCode,
        boolean needUserAction) {
        super(message, exception);
        this.errorCode = errorCode;
        this.needUserAction = needUserAction;
    }

    public ConnectorException(String message, Integer errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ConnectorException(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getExtendedMessage() {
        return extendedMessage;
    }

    public void setExtendedMessage(String extendedMessage) {
        this.extendedMessage = extendedMessage;
    }

    public boolean isNeedUserAction() {
        return needUserAction;
    }

    public Integer getConnectorID() {
        return connectorID;
    }

    public void setConnectorID(Integer connectorID) {
        this.connectorID = connectorID;
    }

    public ConnectorProviderType getConnectorType() {
        return connectorType;
    }

    public void setConnectorType(ConnectorProviderType connectorType) {
        this.connectorType = connectorType;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

}
