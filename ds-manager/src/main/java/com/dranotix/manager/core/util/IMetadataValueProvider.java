package com.dranotix.manager.core.util;

/**
 * Where GDLUtilities reads the values of a rule's metadata from (the form being edited or the
 * stored values) and whether each may be edited.
 */
public interface IMetadataValueProvider {

    /**
     * The value of the metadata, or null when there is none.
     */
    String getMetadataValue(String metadataName);

    boolean isUserEditable(String metadataName);
}
