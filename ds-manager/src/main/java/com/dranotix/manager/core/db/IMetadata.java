package com.dranotix.manager.core.db;

/**
 * A named value of a rule (its configuration), put into the rule's script when the rule is
 * written for an agent.
 */
public interface IMetadata
{
    String getName();

    String getValue();

    void setValue(String value);

    /**
     * The ID of the rule the value belongs to.
     */
    Integer getForObjectID();

    /**
     * Whether the value is the vendor's.
     */
    boolean isAuthoritative();
}
