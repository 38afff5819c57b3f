package com.pelsavio.ds.connector.common;

/**
 * This interface defines a standard connector object.
 */
public interface IConnectorObject {
    /**
     * Returns the type of this connector provider
     * 
     * @return {@link ConnectorProviderType} the type of this connector provider
     */
    public ConnectorProviderType getType();
    public String getName();
    public Integer getID();
    /**
     * What counts as valid is left to each implementation.
     */
    public boolean validate();
}
