package com.dranotix.manager.core.db;

/**
 * A rule that IRuleOverride rows of policies and computers override (they name its ObjectID).
 */
public interface IRuleOverrideable
{
    Integer getObjectID();
}
