package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.manager.core.db.DatabaseServerType;
import com.dranotix.persistence1.DatabaseUtilities;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;
import com.pelsavio.ds.platform.objects.Globals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

/**
 * A tenant as the running manager sees it: identity, state, defaults for its users and the
 * database properties its connections are opened with. Two TenantInfos are equal when they have
 * the same ID, so the connection pools keyed by tenant survive a reload of the tenant row.
 * <p>
 * The primary tenant (T0, ID 0) owns the manager's own database, which the start-up settings
 * describe (see {@link #getT0()}).
 */
public class TenantInfo implements ITenantInfo {
    private static final long serialVersionUID = 1L;

    public static final int T0_ID = 0;

    private static volatile TenantInfo t0;
    private static volatile Globals t0Globals;

    private final Integer id;
    private final String tenantName;
    private final String tenantGUID;
    private final TenantState tenantState;
    private final Locale locale;
    private final TimeZone timeZone;
    private final String databaseName;
    private final String tenantPassword;
    private final SelectiveEncryptionProperties databaseProperties;
    private final int databaseServerID;
    private final boolean allModulesVisible;
    private final Set<String> modulesVisible;
    private final boolean hideUnlicensedModules;
    private String cloudOneAccountID;

    /**
     * @param id the tenant ID (0 for the primary tenant)
     * @param tenantName the tenant's unique name
     * @param tenantGUID the tenant's GUID
     * @param tenantState the tenant's state
     * @param locale the default locale of the tenant's users
     * @param timeZone the default time zone of the tenant's users
     * @param databaseName the name of the tenant's database
     * @param tenantPassword the tenant's activation password (agents activate with it)
     * @param databaseProperties the properties its connections are opened with (database.type,
     *        database.name and the server and credential keys of that type); null when the tenant
     *        has no database yet
     * @param databaseServerID the ID of the tenant database server, or -1
     * @param allModulesVisible whether every protection module is visible to the tenant
     * @param modulesVisible the modules visible to the tenant when not all are
     * @param hideUnlicensedModules whether modules the tenant is not licensed for are hidden
     */
    public TenantInfo(Integer id, String tenantName, String tenantGUID, TenantState tenantState, Locale locale,
                    TimeZone timeZone, String databaseName, String tenantPassword,
                    SelectiveEncryptionProperties databaseProperties, int databaseServerID, boolean allModulesVisible,
                    Set<String> modulesVisible, boolean hideUnlicensedModules) {
        this.id = id;
        this.tenantName = tenantName;
        this.tenantGUID = tenantGUID;
        this.tenantState = tenantState;
        this.locale = locale;
        this.timeZone = timeZone;
        this.databaseName = databaseName;
        this.tenantPassword = tenantPassword;
        this.databaseProperties = databaseProperties;
        this.databaseServerID = databaseServerID;
        this.allModulesVisible = allModulesVisible;
        this.modulesVisible = modulesVisible == null ? Collections.<String>emptySet()
                        : Collections.unmodifiableSet(new HashSet<>(modulesVisible));
        this.hideUnlicensedModules = hideUnlicensedModules;
    }

    /**
     * @return the primary tenant, whose database the start-up settings describe: either the
     *         database.* keys of the persistence layer (database.type and the keys of that type),
     *         or database.host, database.port, database.name, database.user and database.password of
     *         a PostgreSQL server.
     */
    public static TenantInfo getT0() {
        Globals globals = Globals.get();
        TenantInfo t = t0;
        if (t == null || t0Globals != globals) {
            synchronized (TenantInfo.class) {
                // made again when the start has installed other settings (Globals.init)
                if (t0 == null || t0Globals != globals) {
                    t0 = createT0(globals);
                    t0Globals = globals;
                }
                t = t0;
            }
        }
        return t;
    }

    private static TenantInfo createT0(Globals globals) {
        SelectiveEncryptionProperties props = getT0DatabaseProperties(globals.getProperties());
        return new TenantInfo(T0_ID, "Primary", "00000000-0000-0000-0000-000000000000", TenantState.ACTIVE,
                        globals.getT0DefaultLocale(), TimeZone.getDefault(), props.getProperty("database.name"), null,
                        props, -1, true, null, false);
    }

    static SelectiveEncryptionProperties getT0DatabaseProperties(Properties settings) {
        if (settings.getProperty("database.type") != null) {
            SelectiveEncryptionProperties props = new SelectiveEncryptionProperties();
            for (String key : settings.stringPropertyNames()) {
                if (key.startsWith("database.")) {
                    props.setProperty(key, settings.getProperty(key));
                }
            }
            return props;
        }
        String host = settings.getProperty("database.host", "127.0.0.1");
        String port = settings.getProperty("database.port", "");
        String server = port.isEmpty() ? host : host + ":" + port;
        return DatabaseUtilities.getPropertiesForPostgresql(settings.getProperty("database.name", "dsm"), server,
                        settings.getProperty("database.user", "postgres"), settings.getProperty("database.password", ""));
    }

    @Override
    public boolean isT0() {
        return id != null && id == T0_ID;
    }

    @Override
    public Integer getID() {
        return id;
    }

    @Override
    public String getTenantGUID() {
        return tenantGUID;
    }

    @Override
    public String getTenantName() {
        return tenantName;
    }

    public TenantState getTenantState() {
        return tenantState;
    }

    public Locale getLocale() {
        return locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getTenantPassword() {
        return tenantPassword;
    }

    public int getDatabaseServerID() {
        return databaseServerID;
    }

    public boolean isAllModulesVisible() {
        return allModulesVisible;
    }

    public Set<String> getModulesVisible() {
        return modulesVisible;
    }

    public boolean isHideUnlicensedModules() {
        return hideUnlicensedModules;
    }

    public String getCloudOneAccountID() {
        return cloudOneAccountID;
    }

    public void setCloudOneAccountID(String cloudOneAccountID) {
        this.cloudOneAccountID = cloudOneAccountID;
    }

    /**
     * @return the properties the persistence layer opens this tenant's connections with
     * @throws java.sql.SQLException when the tenant has no database
     */
    @Override
    public SelectiveEncryptionProperties getProperties() throws java.sql.SQLException {
        if (databaseProperties == null) {
            throw new java.sql.SQLException("Tenant " + this + " has no database");
        }
        return databaseProperties;
    }

    @Override
    public Persistence1Interface.DatabaseType getDatabaseType() {
        if (databaseProperties == null) {
            return null;
        }
        return Persistence1Interface.DatabaseType.valueOf(databaseProperties.getProperty("database.type"));
    }

    /**
     * Builds what is needed to try a connection to a database server with this tenant's database
     * name, before the server is saved.
     */
    public DatabaseServerInfo getTestConnectionDatabaseServerInfo(String serverName, String host, String instance,
                    String userDomain, String encryptedUser, String encryptedPassword, DatabaseServerType type) {
        return new DatabaseServerInfo(serverName, host, instance, userDomain, encryptedUser, encryptedPassword,
                        DatabaseServerType.convertToP1DatabaseType(type), databaseName);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TenantInfo) && Objects.equals(id, ((TenantInfo) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "[" + tenantName + "; TID=" + id + "]";
    }
}
