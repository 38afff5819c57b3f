/*
 * Static helpers for plug-in upgrades: collecting core table names, deriving a service name from a
 * plug-in namespace, and saving a schema version with failures turned into an unchecked exception.
 */
package com.pelsavio.ds.platform.plugin;

import com.dranotix.manager.core.db.AllPersistentObjects;
import com.dranotix.persistence1.PersistentObjectFactory;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PluginUpgraderHelper {
    private static Log log = LogFactory.getLog(PluginUpgraderHelper.class);

    /**
     * Returns the table names of all core persistent objects
     */
    static Set<String> getAllCoreTablesAsStrings() {

        // Creates one instance of each core persistent-object class only to read its table name;
        // the set drops duplicates.
        return Arrays.asList(AllPersistentObjects.getAllCorePersistentObjects())
                .stream()
                .map(c -> PersistentObjectFactory.uncheckedNewPO(c).getSchemaTable().getTableName())
                .collect(Collectors.toSet());
    }

    /**
     * Builds the service name from the last segment of the plugin namespace
     */
    static String createServiceName(IPlugin plugin) {
        // Keeps the text after the last dot: "a.b.reports" becomes "DSM-reports", and a namespace
        // without a dot is used whole.
        return "DSM-" + plugin.getNamespace().substring(plugin.getNamespace().lastIndexOf('.') + 1);
    }

    static void saveSchemaVersion(String newVersion, IPlugin plugin, Integer tenantId, SystemContext context) {
        try {
            plugin.saveSchemaVersion(new PluginVersion(newVersion), context);
        } catch (SQLException e) {
            log.error("Error saving plugin schema version for tenant [" + tenantId + "].", e);
            // Rethrows unchecked with the tenant id, so the failure reaches the caller without a
            // checked exception in its signature.
            throw new IllegalStateException("Error saving plugin schema version for tenant [" + tenantId + "].", e);
        }
    }
}
