package com.dranotix.manager.core.db;

/**
 * A rule that may need other rules (by TBUID) assigned with it.
 */
public interface IDependency
{
    Integer getID();

    String getTBUID();

    String getFullName();

    /**
     * Whether the rule may only be assigned together with the rules it requires.
     */
    boolean getFlagRequiresDependentFilterForAssignment();

    /**
     * The TBUIDs of the rules it requires (empty for none).
     */
    String[] getRequiresTBUIDArray();
}
