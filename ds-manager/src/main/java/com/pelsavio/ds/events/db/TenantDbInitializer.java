/*
 * Runs the ds-events schema upgrade for one tenant and then writes the installed build version
 * into the ChangeLog table. The ISchemaUpgrader is either passed in or built here. The built one
 * gets its database contexts from the persistence provider, using the DSM tenant context and the
 * current prefix, and runs updateTenantVersion after each upgrade. initializeTenant starts the
 * work, and a non-default prefix must be set with withPrefix before that call to take effect.
 */
package com.pelsavio.ds.events.db;

import com.google.common.collect.ImmutableSet;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNConnection;
import com.pelsavio.ds.events.component.ChangeLogPeer;
import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;
import com.pelsavio.persistence1.api.schemaupgrade.ISchemaUpgrader;
import com.pelsavio.persistence1.api.schemaupgrade.SchemaUpgradeException;
import com.pelsavio.persistence1.api.schemaupgrade.SimpleSchemaUpgraderBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TenantDbInitializer {
    private static Logger log = LoggerFactory.getLogger(TenantDbInitializer.class);

    private final PersistenceProvider persistenceProvider;
    private final ISchemaUpgrader schemaUpgraderService;
    private final IContext dsmTenantContext;
    /**
     * The prefix is read each time contexts are built or the version is written, not at
     * construction, so a withPrefix call after construction still changes what the built-in
     * upgrader uses.
     */
    private String prefix = "events.";

    public TenantDbInitializer(PersistenceProvider persistenceProvider, IContext dsmTenantContext) {
        this.persistenceProvider = persistenceProvider;
        this.dsmTenantContext = dsmTenantContext;
        // The method references below capture this and read the fields only when the upgrader
        // calls them, so both fields are already set by then.
        this.schemaUpgraderService = createSimpleSchemaUpgrader();
    }

    public TenantDbInitializer(PersistenceProvider persistenceProvider, ISchemaUpgrader schemaUpgraderService, IContext dsmTenantContext) {
        this.persistenceProvider = persistenceProvider;
        this.dsmTenantContext = dsmTenantContext;
        this.schemaUpgraderService = schemaUpgraderService;
    }

    public TenantDbInitializer withPrefix(String prefix) {
        this.prefix = prefix;
        return this; // fluent style
    }

    private ISchemaUpgrader createSimpleSchemaUpgrader() {
        SimpleSchemaUpgraderBuilder builder = new SimpleSchemaUpgraderBuilder();
        return builder
                .withServiceName("ds-events")
                .withContextProvider(
                        this::buildPersistentObjectContextListFromTenant
                )
                .withUpgradeCondition(
                        tenantId -> true // upgrade every time
                )
                .withPostUpgradeTask(
                        this::updateTenantVersion
                )
                .build();
    }

    protected List<IPersistentObjectContext> buildPersistentObjectContextListFromTenant(Integer tenantId) {
        try {
            // Asks for one context per table class key in EventStorageDB.classMap under the
            // prefix; the contexts come from the DSM tenant context fixed at construction, and
            // tenantId is used only in the error message.
            return new ArrayList<>(persistenceProvider.getEventContexts(dsmTenantContext, EventStorageDB.classMap.keySet(), prefix).getAll());
        } catch (SQLException e) {
            // SQLException is rethrown unchecked with the tenant id, so a failure to build
            // contexts surfaces through the upgrader call.
            throw new IllegalStateException(String.format("Error building a list of contexts for tenant %d", tenantId), e);
        }
    }

    /**
     * Updates the current "build" version in the ChangeLog table for a given tenant.
     *
     * @param tenantId the tenant id to update the version for
     */
    protected void updateTenantVersion(int tenantId) {
        try {
            // The connection comes from the context for the ChangeLog table under the current
            // prefix.
            ITNConnection con = persistenceProvider.getEventContext(dsmTenantContext, ChangeLog.class.getSimpleName(), prefix).beginConnection();

            // Try-with-resources closes the connection once the version is written, even when
            // writing throws.
            try (ITNConnection _con = con) {
                ChangeLogPeer.instance().setLastInstalledVersion(_con);
            }
        } catch (SQLException e) {
            // The SQLException is logged and not rethrown, so a failed version write does not fail
            // the upgrade.
            log.error("Error updating tenant {} schema version", tenantId, e);
        }
    }

    /**
     * Upgrade a tenant's schema with this TenantDbInitializer's attached {@link ISchemaUpgrader}.
     *
     * @param tenantId The tenant id to upgrade
     * @throws SchemaUpgradeException if there is an Error upgrading the schema.
     */
    public void initializeTenant(int tenantId) throws SchemaUpgradeException {
        final String currentVersion = ChangeLogPeer.instance().getBuildVersion();
        // The set holds only this tenant, and the current build version is passed as both version
        // arguments.
        schemaUpgraderService.upgradeSchema(ImmutableSet.of(tenantId), currentVersion, currentVersion);
    }
}
