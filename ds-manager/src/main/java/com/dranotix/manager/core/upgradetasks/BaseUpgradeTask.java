package com.dranotix.manager.core.upgradetasks;

/**
 * A data migration that runs once per database (the primary tenant's or each tenant's) after an
 * upgrade. Tasks are registered in an UpgradeTaskRegistries registry and are told apart by name
 * (their class name); whether one has run is recorded in the database.
 *
 * @param <C> what the task is given to work with, a tenant's context
 */
public abstract class BaseUpgradeTask<C>
{
    private final String name;
    private final String namespace;
    private final String version;
    private final String description;

    /**
     * @param name the task's unique name, its class name
     * @param namespace the plugin (or core) namespace the task belongs to
     * @param version the task's own version, for the record
     * @param description what the task does, for the record and the logs
     */
    protected BaseUpgradeTask(String name, String namespace, String version, String description)
    {
        this.name = name;
        this.namespace = namespace;
        this.version = version;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getVersion()
    {
        return version;
    }

    public String getDescription()
    {
        return description;
    }

    /** Does the migration. An exception leaves the task unrecorded, so it runs again. */
    public abstract void doModify(C parameter) throws Exception;

    @Override
    public String toString()
    {
        return name + " " + version;
    }
}
