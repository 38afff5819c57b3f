/*
 * Maps one row of the tenants table in the primary tenant's database. Each column is a typed
 * SchemaColumn constant, and the accessors pass these constants to getProperty and setProperty.
 * Several methods derive values from the stored columns: getTenantInfo bundles the row into the
 * in-memory TenantInfo, getLocale and getTimeZone fall back to JVM defaults when blank, and
 * getModulesVisible splits a comma list. Summary fields that are not columns hold display text
 * that TenantPeer.populateSummaryFields fills. Lifecycle helpers name the tenant's database,
 * validate the name, generate an encrypted database password, mark the tenant for deletion, and
 * write audit events through a connection of their own.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantState;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.crypto.Crypt;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import com.pelsavio.ds.crypto.PrivateKey;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A tenant of the manager, in the primary tenant's database: its name, GUID (the key of its
 * confirmation link), state, its database (server, name and the encrypted password), its language,
 * country and time zone, and which modules it sees. Tenant 0 is the primary tenant, which has no
 * row.
 */
public class Tenant extends T0PersistentObject
{
    public static final String TABLE_NAME = "tenants";

    /**
     * Each column constant carries its Java type, so getProperty returns an Integer, String,
     * Boolean or Date without a cast.
     */
    public static final SchemaColumn<Integer> TENANTID = new SchemaColumn<Integer>("TenantID");
    /**
     * Name is a case-insensitive unique key, so two tenants cannot have names that differ only in
     * letter case.
     */
    public static final SchemaColumn<String> NAME = new SchemaColumn<String>("Name", Types.VARCHAR, "", false, 254).uniqueKey().naming().caseInsensitive();
    public static final SchemaColumn<String> DESCRIPTION = new SchemaColumn<String>("Description", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> GUID = new SchemaColumn<String>("Guid", Types.VARCHAR, "", false, 254);
    /**
     * State holds the numeric code of a TenantState. It defaults to 0 and is read back through
     * getStateAsTenantState.
     */
    public static final SchemaColumn<Integer> STATE = new SchemaColumn<Integer>("State", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * DatabaseServerID may be null, which means the tenant's database is on the primary tenant's
     * server (see setRealDatabaseServerID).
     */
    public static final SchemaColumn<Integer> DATABASESERVERID = new SchemaColumn<Integer>("DatabaseServerID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> DATABASE_NAME = new SchemaColumn<String>("DatabaseName", Types.VARCHAR, "", false, 254);
    /**
     * Password and DatabasePassword are both marked not exportable, which keeps them out of
     * exported data.
     */
    public static final SchemaColumn<String> PASSWORD = new SchemaColumn<String>("Password", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false);
    public static final SchemaColumn<String> LANGUAGE = new SchemaColumn<String>("Language", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> COUNTRY = new SchemaColumn<String>("Country", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> TIMEZONE = new SchemaColumn<String>("TimeZone", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<Boolean> DEMOMODE = new SchemaColumn<Boolean>("DemoMode", Types.BOOLEAN, false, false);
    /**
     * The schema default is false, but isAllModulesVisible reads a null value as true.
     */
    public static final SchemaColumn<Boolean> ALLMODULESVISIBLE = new SchemaColumn<Boolean>("AllModulesVisible", Types.BOOLEAN, false, false);
    public static final SchemaColumn<String> MODULESVISIBLE = new SchemaColumn<String>("ModulesVisible", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE);
    public static final SchemaColumn<Boolean> HIDEUNLICENSEDMODULES = new SchemaColumn<Boolean>("HideUnlicensedModules", Types.BOOLEAN, false, false);
    public static final SchemaColumn<Date> LASTSIGNINTIME = new SchemaColumn<Date>("LastSigninTime", Types.TIMESTAMP, null, true);
    public static final SchemaColumn<String> CLOUDONEACCOUNTID = new SchemaColumn<String>("CloudOneAccountID", Types.VARCHAR, null, true, 254);
    public static final SchemaColumn<String> CACHEKEY = new SchemaColumn<String>("CacheKey", Types.VARCHAR, null, true, 254);
    public static final SchemaColumn<Date> CREATEDTIME = new SchemaColumn<Date>("CreatedTime", Types.TIMESTAMP, null, true);
    /** The password of the tenant's own database account (encrypted with the manager's key), for database types that give each tenant one. */
    public static final SchemaColumn<String> DATABASEPASSWORD = new SchemaColumn<String>("DatabasePassword", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false);

    /** The name the primary tenant is known by. */
    public static final String PRIMARY_TENANT_NAME = "Primary";

    /**
     * Summary fields are plain fields and not columns, so they are never saved. They start empty,
     * and their setters turn null into an empty string so display code never meets null.
     */
    private String summaryDatabaseServer = "";
    private String summaryManagerNode = "";
    private String summaryLicenseMode = "";
    private String summaryDatabaseInstanceType = "";
    /**
     * summaryCreatedTime is the only summary field that may be null. Its getter then falls back to
     * the stored CreatedTime.
     */
    private Date summaryCreatedTime;
    private String summaryDatabaseSize = "";
    private String summaryLocale = "";
    private String summaryState = "";
    private String summaryStateIcon = "";
    private String summaryTimeZone = "";
    private String summaryTotalJobs = "";
    private String summaryTotalLogins = "";
    private String summaryTotalSecurityEvents = "";
    private String summaryTotalSystemEvents = "";
    private String summaryModulesVisible = "";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Only the columns listed in this array make up the schema table, so a new column constant
        // must also be added here.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] { TENANTID, NAME, DESCRIPTION, GUID, STATE, DATABASESERVERID, DATABASE_NAME, PASSWORD, LANGUAGE, COUNTRY, TIMEZONE, DEMOMODE, ALLMODULESVISIBLE, MODULESVISIBLE, HIDEUNLICENSEDMODULES, LASTSIGNINTIME, CLOUDONEACCOUNTID, CACHEKEY, CREATEDTIME, DATABASEPASSWORD });
    }

    public Tenant()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tenant";
    }

    public Integer getTenantID()
    {
        return getProperty(TENANTID);
    }

    public void setTenantID(Integer value)
    {
        setProperty(TENANTID, value);
    }

    public String getName()
    {
        return getProperty(NAME);
    }

    public void setName(String value)
    {
        setProperty(NAME, value);
    }

    public String getDescription()
    {
        return getProperty(DESCRIPTION);
    }

    public void setDescription(String value)
    {
        setProperty(DESCRIPTION, value);
    }

    public String getGuid()
    {
        return getProperty(GUID);
    }

    public void setGuid(String value)
    {
        setProperty(GUID, value);
    }

    public Integer getDatabaseServerID()
    {
        return getProperty(DATABASESERVERID);
    }

    public void setDatabaseServerID(Integer value)
    {
        setProperty(DATABASESERVERID, value);
    }

    public String getPassword()
    {
        return getProperty(PASSWORD);
    }

    public void setPassword(String value)
    {
        setProperty(PASSWORD, value);
    }

    public String getLanguage()
    {
        return getProperty(LANGUAGE);
    }

    public void setLanguage(String value)
    {
        setProperty(LANGUAGE, value);
    }

    public String getCountry()
    {
        return getProperty(COUNTRY);
    }

    public void setCountry(String value)
    {
        setProperty(COUNTRY, value);
    }

    public Date getLastSigninTime()
    {
        return getProperty(LASTSIGNINTIME);
    }

    public void setLastSigninTime(Date value)
    {
        setProperty(LASTSIGNINTIME, value);
    }

    public String getCloudOneAccountID()
    {
        return getProperty(CLOUDONEACCOUNTID);
    }

    public void setCloudOneAccountID(String value)
    {
        setProperty(CLOUDONEACCOUNTID, value);
    }

    public String getCacheKey()
    {
        return getProperty(CACHEKEY);
    }

    public void setCacheKey(String value)
    {
        setProperty(CACHEKEY, value);
    }

    public Date getCreatedTime()
    {
        return getProperty(CREATEDTIME);
    }

    public void setCreatedTime(Date value)
    {
        setProperty(CREATEDTIME, value);
    }

    public Integer getState()
    {
        return getProperty(STATE);
    }

    public TenantState getStateAsTenantState()
    {
        Integer state = getState();
        // A null code maps to UNDEFINED instead of being passed to TenantState.getState.
        return state == null ? TenantState.UNDEFINED : TenantState.getState(state);
    }

    public void setState(TenantState state)
    {
        // Stores the state's numeric code; a null state stores null.
        setProperty(STATE, state == null ? null : state.getStateCode());
    }

    public TimeZone getTimeZone()
    {
        String id = getProperty(TIMEZONE);
        // A null or empty ID gives the JVM's default zone. An ID that TimeZone does not know gives
        // GMT.
        return id == null || id.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public void setTimeZone(String timeZoneID)
    {
        setProperty(TIMEZONE, timeZoneID);
    }

    public Locale getLocale()
    {
        String language = getLanguage();
        if (language == null || language.isEmpty())
        {
            return Locale.getDefault();
        }
        // The country may be blank, which gives a language-only locale; for example, language "fr"
        // and no country give new Locale("fr", "").
        return new Locale(language, getCountry() == null ? "" : getCountry());
    }

    public Boolean getDemoMode()
    {
        Boolean demo = getProperty(DEMOMODE);
        // A null value reads as false, so callers get a non-null Boolean even though the return
        // type is boxed.
        return demo != null && demo;
    }

    public void setDemoMode(boolean demoMode)
    {
        setProperty(DEMOMODE, demoMode);
    }

    public void setDemoMode(Boolean demoMode)
    {
        // This overload maps null to false, so the column, which does not allow null, never
        // receives null.
        setProperty(DEMOMODE, demoMode != null && demoMode);
    }

    public boolean isAllModulesVisible()
    {
        Boolean all = getProperty(ALLMODULESVISIBLE);
        // A null value reads as true, the opposite of the other flags, so a row with no value
        // shows all modules.
        return all == null || all;
    }

    public void setAllModulesVisible(boolean allModulesVisible)
    {
        setProperty(ALLMODULESVISIBLE, allModulesVisible);
    }

    public boolean isHideUnlicensedModules()
    {
        Boolean hide = getProperty(HIDEUNLICENSEDMODULES);
        return hide != null && hide;
    }

    public void setHideUnlicensedModules(boolean hideUnlicensedModules)
    {
        setProperty(HIDEUNLICENSEDMODULES, hideUnlicensedModules);
    }

    public void setHideUnlicensedModules(Boolean hideUnlicensedModules)
    {
        setProperty(HIDEUNLICENSEDMODULES, hideUnlicensedModules != null && hideUnlicensedModules);
    }

    /**
     * The module codes the tenant sees when not all are visible.
     */
    public List<String> getModulesVisible()
    {
        // For example, " a, ,b " splits into " a", " ", "b ". Trimming gives "a", "", "b", and the
        // blank is dropped, leaving [a, b]. A null or empty column gives an empty list, never
        // null.
        String list = getProperty(MODULESVISIBLE);
        List<String> modules = new ArrayList<String>();
        if (list != null)
        {
            for (String module : list.split(","))
            {
                if (!module.trim().isEmpty())
                {
                    modules.add(module.trim());
                }
            }
        }
        return modules;
    }

    public void setModulesVisible(String[] modules)
    {
        // Joins the codes with commas and no spaces. A null array stores "", which
        // getModulesVisible reads back as an empty list.
        setProperty(MODULESVISIBLE, modules == null ? "" : String.join(",", modules));
    }

    public String getDatabaseName()
    {
        return getProperty(DATABASE_NAME);
    }

    public void setDatabaseName(String databaseName)
    {
        setProperty(DATABASE_NAME, databaseName);
    }

    /**
     * Names the tenant's database on its server: the primary database's name and the tenant's
     * ID ("dsm_12"), or the GUID before the tenant has an ID. A server of null means the primary
     * tenant's server.
     */
    public void setDatabaseName(TenantDatabaseServer server, Context context)
    {
        // The primary database's name is read from TenantInfo.getT0 only when the context carries
        // tenant info. Otherwise primary stays null and the base becomes "dsm".
        String primary = context.getTenantInfo() == null ? null : TenantInfo.getT0().getDatabaseName();
        String base = primary == null || primary.isEmpty() ? "dsm" : primary;
        // For example, a primary database "dsm" and tenant ID 12 give "dsm_12". With no ID and
        // GUID "AB-12", the result is "dsm_ab12". With no ID and no GUID, the suffix is the
        // current time in milliseconds. IDs of 0 or below count as no ID.
        String suffix = getTenantID() != null && getTenantID() > 0 ? String.valueOf(getTenantID())
            : (getGuid() == null ? String.valueOf(System.currentTimeMillis()) : getGuid().replace("-", "").toLowerCase(Locale.ENGLISH));
        // The whole name is lower-cased with the English locale, so a primary name "DSM" also
        // yields "dsm_12". The result does not depend on the JVM's default locale.
        setDatabaseName((base + "_" + suffix).toLowerCase(Locale.ENGLISH));
        // A null server stores no server ID, which means the primary tenant's server.
        setRealDatabaseServerID(server == null ? null : server.getTenantDatabaseServerID());
    }

    /**
     * The server of the tenant's database (null: the primary tenant's).
     */
    public void setRealDatabaseServerID(Integer databaseServerID)
    {
        // Zero and negative IDs are stored as null, so 0 and -1 both mean the primary tenant's
        // server.
        setProperty(DATABASESERVERID, databaseServerID == null || databaseServerID.intValue() <= 0 ? null : databaseServerID);
    }

    public void setRealDatabaseServerID(int databaseServerID)
    {
        setRealDatabaseServerID(Integer.valueOf(databaseServerID));
    }

    public String getIcon()
    {
        return new AssetPath(CoreNamespace.CNS, "images/icons/tenant.svg").getEffectivePath();
    }

    /**
     * Whether the name is the primary tenant's (in any case); a blank name, as the single-tenant
     * sign-in sends, names the primary tenant.
     */
    public static boolean isNameOfPrimaryTenant(String name)
    {
        // A null or blank name counts as the primary tenant. Otherwise the name is compared,
        // ignoring case, with both the fixed "Primary" and the primary tenant's current name from
        // TenantInfo.getT0, which is why validate rejects either.
        return name == null || name.trim().isEmpty() || (name.equalsIgnoreCase(PRIMARY_TENANT_NAME) || name.equalsIgnoreCase(TenantInfo.getT0().getTenantName()));
    }

    /**
     * The tenant as the manager holds it in memory.
     */
    public TenantInfo getTenantInfo()
    {
        Integer serverID = getDatabaseServerID();
        // A null server ID becomes -1 in the TenantInfo, the reverse of what
        // setRealDatabaseServerID does. The module list is copied into a LinkedHashSet, which
        // keeps its order and drops duplicates.
        return new TenantInfo(getTenantID(), getName(), getGuid(), getStateAsTenantState(), getLocale(), getTimeZone(), getDatabaseName(),
            getPassword(), null, serverID == null ? -1 : serverID.intValue(), isAllModulesVisible(),
            new LinkedHashSet<String>(getModulesVisible()), isHideUnlicensedModules());
    }

    /**
     * Marks the tenant to be deleted by the manager's cleanup (state PENDING_DELETION), recording
     * the reason in its description.
     */
    public void markForDeletion(T0Session session, String reason)
        throws SQLException
    {
        // The state is changed first, so the single save at the end writes the new state and the
        // description together.
        setState(TenantState.PENDING_DELETION);
        if (reason != null && !reason.isEmpty())
        {
            String description = getDescription() == null ? "" : getDescription();
            // For example, description "Lab" and reason "expired" give "Lab (expired)". An empty
            // description gives just "expired".
            String text = description.isEmpty() ? reason : description + " (" + reason + ")";
            // The text is cut to 254 characters, the size of the Description column.
            setDescription(text.length() > 254 ? text.substring(0, 254) : text);
        }
        // The row is written at once. If save throws SQLException, the object's state and
        // description have already been changed in memory.
        save(session);
    }

    public void validate()
        throws ValidationException
    {
        // The checks run in order and stop at the first failure: a blank name, a name that
        // ValidationUtilities rejects, a reserved primary-tenant name, then the description
        // length.
        if (getName() == null || getName().trim().isEmpty())
        {
            throw new ValidationException(PlatformResources.ERROR_TENANT_NAME_CAN_NOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidTenantName(getName()))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidTenantName", getName()));
        }
        // isNameOfPrimaryTenant is also true for blank names, but the blank check above runs
        // first, so a blank name gets its own message.
        if (isNameOfPrimaryTenant(getName()))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.tenantNameReserved", getName()));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(
                new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    /**
     * The three audit methods differ only in the event type. Each records the tenant's ID and
     * name.
     */
    public void auditCreated(T0Session session)
        throws SQLException
    {
        audit(SystemEvent.Type.TENANT_CREATED, session);
    }

    public void auditUpdated(T0Session session)
        throws SQLException
    {
        audit(SystemEvent.Type.TENANT_UPDATED, session);
    }

    public void auditDeleted(T0Session session)
        throws SQLException
    {
        audit(SystemEvent.Type.TENANT_DELETED, session);
    }

    /**
     * Records the event in the primary tenant's events (its own connection).
     */
    private void audit(com.pelsavio.ds.platform.objects.audit.SystemEventType type, T0Session session)
        throws SQLException
    {
        // The event goes through a connection begun from the session's context. Try-with-resources
        // closes it even when saveEvent throws.
        try (TNConnection connection = session.getContext().beginConnection())
        {
            SystemEventPeer.saveEvent(type, Tenant.class, getTenantID(), getName(), connection);
        }
    }

    public String toString()
    {
        return getName();
    }

    // summary fields, set by TenantPeer.populateSummaryFields

    public String getSummaryDatabaseServer()
    {
        return summaryDatabaseServer;
    }

    public void setSummaryDatabaseServer(String value)
    {
        summaryDatabaseServer = value == null ? "" : value;
    }

    public String getSummaryManagerNode()
    {
        return summaryManagerNode;
    }

    public void setSummaryManagerNode(String value)
    {
        summaryManagerNode = value == null ? "" : value;
    }

    public String getSummaryLicenseMode()
    {
        return summaryLicenseMode;
    }

    public void setSummaryLicenseMode(String value)
    {
        summaryLicenseMode = value == null ? "" : value;
    }

    public String getSummaryDatabaseInstanceType()
    {
        return summaryDatabaseInstanceType;
    }

    public void setSummaryDatabaseInstanceType(String value)
    {
        summaryDatabaseInstanceType = value == null ? "" : value;
    }

    public Date getSummaryCreatedTime()
    {
        return summaryCreatedTime == null ? getCreatedTime() : summaryCreatedTime;
    }

    public void setSummaryCreatedTime(Date value)
    {
        summaryCreatedTime = value;
    }

    public String getSummaryDatabaseSize()
    {
        return summaryDatabaseSize;
    }

    public void setSummaryDatabaseSize(String value)
    {
        summaryDatabaseSize = value == null ? "" : value;
    }

    public String getSummaryLocale()
    {
        return summaryLocale;
    }

    public void setSummaryLocale(String value)
    {
        summaryLocale = value == null ? "" : value;
    }

    public String getSummaryState()
    {
        return summaryState;
    }

    public void setSummaryState(String value)
    {
        summaryState = value == null ? "" : value;
    }

    /**
     * The path of the state's icon: green when active, grey when suspended, red after a failure,
     * orange while the tenant is being created, confirmed, cached or deleted.
     */
    public String getSummaryStateIcon()
    {
        return summaryStateIcon;
    }

    public void setSummaryStateIcon(String value)
    {
        summaryStateIcon = value == null ? "" : value;
    }

    public String getSummaryTimeZone()
    {
        return summaryTimeZone;
    }

    public void setSummaryTimeZone(String value)
    {
        summaryTimeZone = value == null ? "" : value;
    }

    public String getSummaryTotalJobs()
    {
        return summaryTotalJobs;
    }

    public void setSummaryTotalJobs(String value)
    {
        summaryTotalJobs = value == null ? "" : value;
    }

    public String getSummaryTotalLogins()
    {
        return summaryTotalLogins;
    }

    public void setSummaryTotalLogins(String value)
    {
        summaryTotalLogins = value == null ? "" : value;
    }

    public String getSummaryTotalSecurityEvents()
    {
        return summaryTotalSecurityEvents;
    }

    public void setSummaryTotalSecurityEvents(String value)
    {
        summaryTotalSecurityEvents = value == null ? "" : value;
    }

    public String getSummaryTotalSystemEvents()
    {
        return summaryTotalSystemEvents;
    }

    public void setSummaryTotalSystemEvents(String value)
    {
        summaryTotalSystemEvents = value == null ? "" : value;
    }

    public String getSummaryModulesVisible()
    {
        return summaryModulesVisible;
    }

    public void setSummaryModulesVisible(String value)
    {
        summaryModulesVisible = value == null ? "" : value;
    }

    /**
     * Computes the summary fields the bits of fields ask for (as TenantPeer.populateSummaryFields
     * does for a list), with the texts in the resource manager's locale.
     *
     * @param managerNodes the manager nodes by ID (loaded when null and the manager node is asked for)
     * @param databaseServers the tenant database servers by ID (loaded when null)
     */
    public void populateSummaryFields(ResourceManager rm, Date from, Date to, Map<Integer, ManagerNode> managerNodes, int fields,
        Map<Integer, TenantDatabaseServer> databaseServers, T0Session session)
        throws SQLException
    {
        // Uses the resource manager's locale when it has one, else the session's locale. It then
        // passes a one-element list to the list form, so a single tenant's summary is computed the
        // same way as a list's.
        Locale locale = rm != null && rm.getLocale() != null ? rm.getLocale() : session.getLocale();
        TenantPeer.populateSummaryFields(Collections.singletonList(this), locale, from, to, managerNodes, fields, databaseServers, session);
    }

    // ------------------------------------------------------------------------------------------
    // Database password

    public String getDatabasePassword()
    {
        return getProperty(DATABASEPASSWORD);
    }

    public void setDatabasePassword(String encryptedPassword)
    {
        setProperty(DATABASEPASSWORD, encryptedPassword);
    }

    /**
     * The 52 letters A to Z and a to z. The password's first character is drawn from these alone,
     * and the rest from these plus the 10 digits, 62 characters in all.
     */
    private static final String PASSWORD_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String PASSWORD_CHARACTERS = PASSWORD_LETTERS + "0123456789";

    /**
     * Gives the tenant a random database password (stored encrypted with the key) when the
     * database type has a database account for each tenant and the tenant has no password yet;
     * else leaves the tenant as it is.
     */
    public void generateDatabasePasswordIfNecessary(PrivateKey privateKey, DBInstance dbInstance)
        throws GeneralSecurityException
    {
        // With no DBInstance, or a database type that has no per-tenant password, nothing is
        // generated and the method returns normally.
        if (dbInstance == null || !dbInstance.hasTenantDatabasePasswordSupport())
        {
            return;
        }
        String current = getDatabasePassword();
        // A password that is already set is kept, so repeated calls leave the first generated
        // password in place.
        if (current != null && !current.isEmpty())
        {
            return;
        }
        // A new SecureRandom is made on each call; the password is built as one letter followed by
        // letters and digits.
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        // Some databases want an account password to start with a letter.
        password.append(PASSWORD_LETTERS.charAt(random.nextInt(PASSWORD_LETTERS.length())));
        // The loop stops at 24 characters. The first letter already counts toward that length, so
        // 23 more characters are added.
        while (password.length() < 24)
        {
            password.append(PASSWORD_CHARACTERS.charAt(random.nextInt(PASSWORD_CHARACTERS.length())));
        }
        try
        {
            // Only the encrypted form is stored; the plain password exists only in this local
            // builder. An UnsupportedEncodingException from Crypt.encrypt is wrapped in a
            // GeneralSecurityException, so callers handle a single exception type.
            setDatabasePassword(Crypt.encrypt(password.toString(), privateKey));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new GeneralSecurityException(e);
        }
    }
}
