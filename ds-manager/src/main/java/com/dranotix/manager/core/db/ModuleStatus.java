/*
 * Maps one row of the modulestatus table and derives display fields from it, with stored columns
 * going through the name-based property helpers and a lazily rebuilt static SchemaTable.
 * populateSummaryFields compares the row's expiration and grace dates against the current time and
 * fills transient fields with a localized module name, status, icon path, version type text and
 * expiry text. The summary getters return whatever the last call left there. The public overloads
 * differ only in where the locale and time zone come from and whether the row is a preview.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The license state of one module (its license code in the Module column) for the tenant: the
 * activation code that licenses it, the version type, the expiration date and the end of the grace
 * period after it. A row without dates is a license without end.
 */
public class ModuleStatus extends TNPersistentObject
{
    public static final String TABLE_NAME = "modulestatus";
    public static final String MODULESTATUSID = "ModuleStatusID";
    public static final String MODULE = "Module";
    public static final String ACTIVATIONCODEID = "ActivationCodeID";
    public static final String VERSIONTYPE = "VersionType";
    public static final String EXPIRATIONDATE = "ExpirationDate";
    public static final String GRACEDATE = "GraceDate";
    public static final String APPLICATIONNAME = "ApplicationName";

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
        // Module is unique, so the table holds at most one row per license code. ActivationCodeID
        // references activationcodes.ActivationCodeID with the CASCADE option, and ApplicationName
        // is non-null text of up to 254 characters, defaulting to empty.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(MODULESTATUSID),
            new SchemaColumn(MODULE, Types.INTEGER, PersistentObject.integer0, false).uniqueKey(),
            new SchemaColumn(ACTIVATIONCODEID, Types.INTEGER, null, true).foreignKey("activationcodes", "ActivationCodeID", SchemaColumn.CASCADE),
            new SchemaColumn(VERSIONTYPE, Types.INTEGER, null, true),
            new SchemaColumn(EXPIRATIONDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(GRACEDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(APPLICATIONNAME, Types.VARCHAR, "", false, 254) });
    }

    public ModuleStatus()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.moduleStatus";
    }

    public Integer getModuleStatusID()
    {
        return getPropertyAsInteger(MODULESTATUSID);
    }

    public void setModuleStatusID(Integer moduleStatusID)
    {
        setProperty(MODULESTATUSID, moduleStatusID);
    }

    public Integer getModule()
    {
        return getPropertyAsInteger(MODULE);
    }

    public void setModule(Integer module)
    {
        setProperty(MODULE, module);
    }

    public Integer getActivationCodeID()
    {
        return getPropertyAsInteger(ACTIVATIONCODEID);
    }

    public void setActivationCodeID(Integer activationCodeID)
    {
        setProperty(ACTIVATIONCODEID, activationCodeID);
    }

    public Integer getVersionType()
    {
        return getPropertyAsInteger(VERSIONTYPE);
    }

    public void setVersionType(Integer versionType)
    {
        setProperty(VERSIONTYPE, versionType);
    }

    public Date getExpirationDate()
    {
        return getPropertyAsDate(EXPIRATIONDATE);
    }

    public void setExpirationDate(Date expirationDate)
    {
        setProperty(EXPIRATIONDATE, expirationDate);
    }

    public Date getGraceDate()
    {
        return getPropertyAsDate(GRACEDATE);
    }

    public void setGraceDate(Date graceDate)
    {
        setProperty(GRACEDATE, graceDate);
    }

    public String getApplicationName()
    {
        return getPropertyAsString(APPLICATIONNAME);
    }

    public void setApplicationName(String applicationName)
    {
        setProperty(APPLICATIONNAME, applicationName);
    }

    /** Values of the summary module status identifier. */
    public static final int STATUS_NOT_ACTIVATED = 0;
    public static final int STATUS_EXPIRED = 1;
    public static final int STATUS_ACTIVATED = 2;
    /**
     * Each status number is appended to the licenses.status. resource key; for example, 3 gives
     * licenses.status.3.
     */
    public static final int STATUS_GRACE_PERIOD = 3;

    /** The summary version type identifier of a row without a version type. */
    public static final int VERSION_TYPE_NONE = 4;

    /**
     * Transient display values, not columns. populateSummaryFields overwrites all eight; until
     * then they hold empty strings, STATUS_NOT_ACTIVATED and VERSION_TYPE_NONE.
     */
    private String summaryModuleName = "";
    private String summaryModuleLightIcon = "";
    private String summaryModuleStatus = "";
    private int summaryModuleStatusIdentifier = STATUS_NOT_ACTIVATED;
    /**
     * Also holds a status value: the same as the status identifier, but with grace period folded
     * into activated.
     */
    private int summaryModuleCodeNameIdentifier = STATUS_NOT_ACTIVATED;
    private String summaryVersionType = "";
    private int summaryVersionTypeIdentifier = VERSION_TYPE_NONE;
    private String summaryExpires = "";

    /**
     * The license code of the row (its Module column).
     */
    public Integer getLicenseCode()
    {
        // Alias over the Module column; setLicenseCode writes the same column.
        return getModule();
    }

    public void setLicenseCode(Integer licenseCode)
    {
        setModule(licenseCode);
    }

    public void populateSummaryFields(TNSession session)
    {
        // Non-preview, with the session's locale and time zone.
        populateSummaryFields(false, session.getLocale(), session.getTimeZone());
    }

    public void populateSummaryFields(ILimitedContext context)
    {
        populateSummaryFields(false, context.getLocale(), context.getTimeZone());
    }

    /**
     * @param preview the row is not saved yet (a code being entered): it counts as activated
     *            whether or not it names its activation code
     */
    public void populateSummaryFields(boolean preview, ILimitedContext context)
    {
        populateSummaryFields(preview, context.getLocale(), context.getTimeZone());
    }

    private void populateSummaryFields(boolean preview, Locale locale, TimeZone timeZone)
    {
        // licenseCode is null when Module is null or when ModuleCode returns no code for the
        // number. The name then falls back to String.valueOf, giving for example 42, or the text
        // null.
        LicenseCode licenseCode = getLicenseCode() == null ? null : ModuleCode.getLicenseCode(getLicenseCode().intValue());
        summaryModuleName = licenseCode == null ? String.valueOf(getLicenseCode()) : licenseCode.getResource().getString(locale);
        // The clock is read once so that every date comparison below uses the same instant.
        Date now = new Date();
        // A row counts as activated if it is a preview, names an activation code or has an
        // expiration date. A row with only a grace date does not.
        boolean activated = preview || getActivationCodeID() != null || getExpirationDate() != null;
        // Examples: an activated row with no expiration, or an expiration tomorrow, gives
        // activated (2). Expiration yesterday with grace tomorrow gives grace period (3), and both
        // dates past gives expired (1). Date.after is strict, so an expiration equal to now counts
        // as past.
        if (!activated)
        {
            summaryModuleStatusIdentifier = STATUS_NOT_ACTIVATED;
        }
        else if (getExpirationDate() == null || getExpirationDate().after(now))
        {
            summaryModuleStatusIdentifier = STATUS_ACTIVATED;
        }
        else if (getGraceDate() != null && getGraceDate().after(now))
        {
            summaryModuleStatusIdentifier = STATUS_GRACE_PERIOD;
        }
        else
        {
            summaryModuleStatusIdentifier = STATUS_EXPIRED;
        }
        // Folds grace period into activated: 3 and 2 become 2, while 0 and 1 stay as they are.
        summaryModuleCodeNameIdentifier = summaryModuleStatusIdentifier == STATUS_ACTIVATED || summaryModuleStatusIdentifier == STATUS_GRACE_PERIOD
            ? STATUS_ACTIVATED : summaryModuleStatusIdentifier;
        summaryModuleStatus = new Resource(CoreNamespace.CNS, "licenses.status." + summaryModuleStatusIdentifier).getString(locale);
        // Green for activated, yellow for grace period, and red for both not activated and
        // expired; the stored value is the asset's effective path string.
        summaryModuleLightIcon = (summaryModuleStatusIdentifier == STATUS_ACTIVATED ? ICON_LIGHT_GREEN
            : summaryModuleStatusIdentifier == STATUS_GRACE_PERIOD ? ICON_LIGHT_YELLOW : ICON_LIGHT_RED).getEffectivePath();
        // A null version type maps to 4; any other stored value is used as is, so the resource key
        // is built from whatever number the column holds, e.g. licenses.versionType.4.
        summaryVersionTypeIdentifier = getVersionType() == null ? VERSION_TYPE_NONE : getVersionType().intValue();
        summaryVersionType = new Resource(CoreNamespace.CNS, "licenses.versionType." + summaryVersionTypeIdentifier).getString(locale);
        if (getExpirationDate() == null)
        {
            // Without an expiration date, an activated row shows the NEVER text and a
            // non-activated row shows the NA text.
            summaryExpires = activated ? PlatformResources.NEVER.getString(locale) : PlatformResources.NA.getString(locale);
        }
        else
        {
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            // Medium-style date in the locale. Without a time zone the formatter keeps the JVM
            // default zone, so the day shown can differ from the caller's.
            if (timeZone != null)
            {
                format.setTimeZone(timeZone);
            }
            summaryExpires = format.format(getExpirationDate());
        }
    }

    /**
     * Icon paths for the status light, resolved by getEffectivePath in populateSummaryFields.
     */
    private static final AssetPath ICON_LIGHT_GREEN = new AssetPath(CoreNamespace.CNS, "images/icons/light_green.svg");
    private static final AssetPath ICON_LIGHT_YELLOW = new AssetPath(CoreNamespace.CNS, "images/icons/light_yellow.svg");
    private static final AssetPath ICON_LIGHT_RED = new AssetPath(CoreNamespace.CNS, "images/icons/light_red.svg");

    public String getSummaryModuleName()
    {
        // Summary getters return the values of the last populateSummaryFields call, or the field
        // defaults if it was never called.
        return summaryModuleName;
    }

    public String getSummaryModuleLightIcon()
    {
        return summaryModuleLightIcon;
    }

    public String getSummaryModuleStatus()
    {
        return summaryModuleStatus;
    }

    public int getSummaryModuleStatusIdentifier()
    {
        return summaryModuleStatusIdentifier;
    }

    public int getSummaryModuleCodeNameIdentifier()
    {
        return summaryModuleCodeNameIdentifier;
    }

    public String getSummaryVersionType()
    {
        return summaryVersionType;
    }

    public int getSummaryVersionTypeIdentifier()
    {
        return summaryVersionTypeIdentifier;
    }

    public String getSummaryExpires()
    {
        return summaryExpires;
    }
}
