package com.dranotix.manager.core;

import java.util.Properties;

/**
 * The manager's start-up settings (dsm.properties and the file that overrides it) that the core
 * reads, each with its type and its value when the settings leave it out. getValue gives a
 * Boolean, an Integer or a String according to the type.
 */
public enum DsmProperties {

    /** The name this manager node is registered under; the host name when not set. */
    PROP_NAME_MANAGER_MANAGERNODE("manager.node", Type.STRING, null),
    /** The host name agents and links use to reach this manager; the host name when not set. */
    PROP_NAME_MANAGER_HOSTNAME("manager.hostname", Type.STRING, null),
    /** The port of the web console, /rest and /api. */
    PROP_NAME_MANAGER_PORT("manager.port", Type.INTEGER, "4119"),
    /** The port agents send heartbeats to. */
    PROP_NAME_HEARTBEAT_PORT("manager.heartbeatPort", Type.INTEGER, "4120"),
    /** The port of the internal microservice connector. */
    PROP_NAME_MICROSERVICE_PORT("manager.microservicePort", Type.INTEGER, "4122"),
    /** Whether the web console refuses sign-in over plain HTTP. */
    PROP_NAME_REQUIRE_SECURE("manager.requireSecure", Type.BOOLEAN, "false"),
    /** Whether the manager runs in FIPS mode. */
    PROP_NAME_FIPS_MODE("fipsMode.enabled", Type.BOOLEAN, "false"),
    /** In FIPS mode, whether features that FIPS does not support are hidden. */
    PROP_NAME_FIPS_HIDE_UNSUPPORTED("fipsMode.hideUnsupported", Type.BOOLEAN, "true"),
    /** A single-administrator installation: no further administrators may be added. */
    PROP_NAME_SINGLE_USER("manager.singleUser", Type.BOOLEAN, "false"),
    PROP_NAME_ACTIVE_DIRECTORY_DISABLED("manager.activeDirectoryDisabled", Type.BOOLEAN, "false"),
    PROP_NAME_SYSLOG_DISABLED("manager.syslogDisabled", Type.BOOLEAN, "false"),
    PROP_NAME_WEBSERVICES_DISABLED("manager.webservicesDisabled", Type.BOOLEAN, "false"),
    PROP_NAME_STATUS_MONITORING_DISABLED("manager.statusMonitoringDisabled", Type.BOOLEAN, "false"),
    PROP_NAME_ENABLE_CONNECTED_THREAT_DEFENSE("manager.connectedThreatDefense.enabled", Type.BOOLEAN, "true"),
    PROP_NAME_SHARE_CONNECTED_THREAT_DEFENSE_SETTINGS("manager.connectedThreatDefense.shareSettings", Type.BOOLEAN, "true"),
    PROP_NAME_ENABLE_MANAGED_DETECTION_RESPONSE("manager.managedDetectionResponse.enabled", Type.BOOLEAN, "true"),
    PROP_NAME_SHARE_MANAGED_DETECTION_RESPONSE_SETTINGS("manager.managedDetectionResponse.shareSettings", Type.BOOLEAN, "true"),
    /** Whether the manager runs with a cloud role of its own (no access keys needed). */
    PROP_NAME_MANAGER_HAS_ROLE("manager.hasRole", Type.BOOLEAN, "false"),
    /** Whether the sample upgrade tasks of the plug-in framework are registered. */
    PROP_NAME_SAMPLE_UPGRADE_TASKS_ENABLED("upgrade.sampleTasks.enabled", Type.BOOLEAN, "false"),
    /** Whether the plug-ins' schema upgraders run even when the versions say there is nothing to do. */
    FORCE_SCHEMA_UPGRADER("upgrade.forceSchemaUpgrader", Type.BOOLEAN, "false"),
    /** Whether the schema manager runs over the plug-ins' tables at start. */
    PROP_NAME_RUN_SCHEMA_MANAGER_FOR_PLUGINS("upgrade.runSchemaManagerForPlugins", Type.BOOLEAN, "true"),
    /** How many initialized tenants are kept ready for each cached locale; 0 turns the tenant cache off. */
    PROP_NAME_TENANT_CACHE_SIZE("tenant.cache.size", Type.INTEGER, "0"),
    /** The locales (language or language_COUNTRY, comma separated) for which tenants are kept ready. */
    PROP_NAME_TENANT_CACHE_LOCALES("tenant.cache.locales", Type.STRING, "en_US");

    public enum Type {
        BOOLEAN, INTEGER, STRING
    }

    private final String name;
    private final Type type;
    private final String defaultValue;

    DsmProperties(String name, Type type, String defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * The value in the settings, or the default; a value that does not parse as the type gives
     * the default too. An unset string without default is null.
     */
    public Object getValue(Properties properties) {
        String raw = properties == null ? null : properties.getProperty(name);
        if (raw != null) {
            raw = raw.trim();
        }
        switch (type) {
            case BOOLEAN:
                return Boolean.valueOf(raw == null || !(raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false")) ? defaultValue : raw);
            case INTEGER:
                try {
                    return Integer.valueOf(raw == null || raw.isEmpty() ? defaultValue : raw);
                } catch (NumberFormatException e) {
                    return Integer.valueOf(defaultValue);
                }
            default:
                return raw == null || raw.isEmpty() ? defaultValue : raw;
        }
    }

    public boolean getBoolean(Properties properties) {
        return (Boolean) getValue(properties);
    }

    public int getInt(Properties properties) {
        return (Integer) getValue(properties);
    }
}
