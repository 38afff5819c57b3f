package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaTable;

/**
 * Rule metadata that policies and computers may override (IRuleOverride rows naming its ID).
 */
public interface IMetadataOverrideable
{
    Integer getID();

    String getIDColumn();

    /**
     * The column of the rule the metadata belongs to.
     */
    String getRuleIDColumn();

    SchemaTable getSchemaTable();
}
