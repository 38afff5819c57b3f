/*
 * A tenant's settings for one alert type, stored in alerttypes: whether it is raised, its
 * severity, and when it is notified. The type is identified by a namespace string and a resource
 * key. Its schema follows the same static, lazily rebuilt pattern as the other table classes. It
 * also holds three display strings that are not stored: populateSummaryFields fills them from
 * resources in a chosen locale, and getName prefers the filled name over a lookup in the manager's
 * default locale. The icon getters choose image paths from the severity and the AlertOn flag.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.alerts.IAlertConfig;

import java.util.Locale;

/**
 * A tenant's settings of one type of alert: whether it is raised, its severity and when it is
 * e-mailed. The type is named by its namespace and resource key, by which AllAlertTypes finds its
 * definition; its texts are the resources "alertTypes.&lt;key&gt;.name" and ".description" of that
 * namespace. Alerts (alert2s) refer to it by this row's ID, AlertTypeID.
 */
public class AlertTypeConfiguration extends TNPersistentObject implements IAlertConfig
{
    public static final String TABLE_NAME = "alerttypes";
    public static final String ALERTTYPECONFIGURATIONID = "AlertTypeID";
    /**
     * Kept as one public SchemaColumn object, and that same object is placed first in the schema.
     */
    public static final SchemaColumn<Integer> ALERTTYPECONFIGURATIONID_COLUMN = new SchemaColumn<Integer>(ALERTTYPECONFIGURATIONID);
    public static final String NAMESPACE = "Namespace";
    public static final String RESOURCEKEY = "ResourceKey";
    public static final String ALERTON = "AlertOn";
    public static final String SEVERITY = "Severity";
    public static final String NOTIFYSTART = "NotifyStart";
    public static final String NOTIFYEND = "NotifyEnd";
    public static final String NOTIFYCHANGE = "NotifyChange";
    public static final String ALERTALWAYS = "AlertAlways";

    /**
     * Severity: a warning.
     */
    public static final int SEVERITY_WARNING = 0;
    /**
     * Severity: critical.
     */
    public static final int SEVERITY_CRITICAL = 1;

    /**
     * Display texts only, not columns. They stay empty until populateSummaryFields runs, and a
     * non-empty summaryName is what makes getName return it.
     */
    private String summaryName = "";
    private String summaryDescription = "";
    private String summarySeverity = "";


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
        // Defaults: an empty namespace and key of up to 254 characters, alerts on, severity 1
        // (SEVERITY_CRITICAL), and the notification and AlertAlways flags off.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            ALERTTYPECONFIGURATIONID_COLUMN,
            new SchemaColumn(NAMESPACE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(RESOURCEKEY, Types.VARCHAR, "", false, 254),
            new SchemaColumn(ALERTON, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(SEVERITY, Types.INTEGER, Integer.valueOf(1), false),
            new SchemaColumn(NOTIFYSTART, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(NOTIFYEND, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(NOTIFYCHANGE, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(ALERTALWAYS, Types.BOOLEAN, Boolean.FALSE, false) });
    }

    public AlertTypeConfiguration()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.alertType";
    }

    public Integer getAlertTypeConfigurationID()
    {
        return getPropertyAsInteger(ALERTTYPECONFIGURATIONID);
    }

    public void setAlertTypeConfigurationID(Integer alertTypeID)
    {
        setProperty(ALERTTYPECONFIGURATIONID, alertTypeID);
    }

    public String getNamespace()
    {
        return getPropertyAsString(NAMESPACE);
    }

    public void setNamespace(String namespace)
    {
        setProperty(NAMESPACE, namespace);
    }

    public String getResourceKey()
    {
        return getPropertyAsString(RESOURCEKEY);
    }

    public void setResourceKey(String resourceKey)
    {
        setProperty(RESOURCEKEY, resourceKey);
    }

    public boolean getAlertOn()
    {
        // A null property reads as false; the other boolean getters below follow the same rule.
        Boolean value = getPropertyAsBoolean(ALERTON);
        return value != null && value.booleanValue();
    }

    public void setAlertOn(boolean alertOn)
    {
        // Stored as an autoboxed Boolean. The Boolean overloads further down take the object as
        // given, including null.
        setProperty(ALERTON, alertOn);
    }

    public int getSeverity()
    {
        Integer value = getPropertyAsInteger(SEVERITY);
        // A null property reads as 0, SEVERITY_WARNING, while the schema default for new rows is
        // 1, critical.
        return value == null ? 0 : value.intValue();
    }

    public void setSeverity(int severity)
    {
        setProperty(SEVERITY, severity);
    }

    public boolean getNotifyStart()
    {
        Boolean value = getPropertyAsBoolean(NOTIFYSTART);
        return value != null && value.booleanValue();
    }

    public void setNotifyStart(boolean notifyStart)
    {
        setProperty(NOTIFYSTART, notifyStart);
    }

    public boolean getNotifyEnd()
    {
        Boolean value = getPropertyAsBoolean(NOTIFYEND);
        return value != null && value.booleanValue();
    }

    public void setNotifyEnd(boolean notifyEnd)
    {
        setProperty(NOTIFYEND, notifyEnd);
    }

    public boolean getNotifyChange()
    {
        Boolean value = getPropertyAsBoolean(NOTIFYCHANGE);
        return value != null && value.booleanValue();
    }

    public void setNotifyChange(boolean notifyChange)
    {
        setProperty(NOTIFYCHANGE, notifyChange);
    }

    public boolean getAlertAlways()
    {
        Boolean value = getPropertyAsBoolean(ALERTALWAYS);
        return value != null && value.booleanValue();
    }

    public void setAlertAlways(boolean alertAlways)
    {
        setProperty(ALERTALWAYS, alertAlways);
    }


    /**
     * These overloads store the Boolean as passed. If null is stored and later read back as null,
     * the matching getter returns false.
     */
    public void setAlertOn(Boolean alertOn)
    {
        setProperty(ALERTON, alertOn);
    }

    public void setNotifyStart(Boolean notifyStart)
    {
        setProperty(NOTIFYSTART, notifyStart);
    }

    public void setNotifyEnd(Boolean notifyEnd)
    {
        setProperty(NOTIFYEND, notifyEnd);
    }

    public void setNotifyChange(Boolean notifyChange)
    {
        setProperty(NOTIFYCHANGE, notifyChange);
    }

    public void setAlertAlways(Boolean alertAlways)
    {
        setProperty(ALERTALWAYS, alertAlways);
    }

    private Namespace getNamespaceObject()
    {
        // Resolves the stored namespace string on every call. getName and populateSummaryFields
        // both use it to choose whose resources to read.
        return Namespace.getNamespace(getNamespace());
    }

    /**
     * The name of the alert type in the default language of the manager, or its key when it has
     * none.
     */
    public String getName()
    {
        // A name set by populateSummaryFields takes precedence, so once populated, the name is in
        // that locale rather than the manager's default.
        if (summaryName.length() > 0)
        {
            return summaryName;
        }
        // For a key "abc", this looks up "alertTypes.abc.name" in the type's namespace. If that is
        // missing or empty, it returns "abc" itself.
        String name = ResourceManager.getInstance(Locale.getDefault(), getNamespaceObject()).getString("alertTypes." + getResourceKey() + ".name");
        return name == null || name.length() == 0 ? getResourceKey() : name;
    }

    /**
     * Fills the name, description and severity as the user reads them, from the alert type's
     * resources.
     */
    public void populateSummaryFields(ResourceManager rm)
    {
        // The name and description come from the type's own namespace in rm's locale, while the
        // severity label comes from rm itself.
        ResourceManager typeRM = ResourceManager.getInstance(rm.getLocale(), getNamespaceObject());
        summaryName = typeRM.getString("alertTypes." + getResourceKey() + ".name");
        summaryDescription = typeRM.getString("alertTypes." + getResourceKey() + ".description");
        // Only severity 1 is labelled critical. A severity of 0, or any other value, gets the
        // warning label.
        summarySeverity = rm.getString(getSeverity() == SEVERITY_CRITICAL ? "alertTypes.severity.critical" : "alertTypes.severity.warning");
        // Missing texts become empty strings so getName falls back to its own lookup.
        // summarySeverity is kept exactly as returned.
        if (summaryName == null)
        {
            summaryName = "";
        }
        if (summaryDescription == null)
        {
            summaryDescription = "";
        }
    }

    public String getSummaryName()
    {
        return summaryName;
    }

    public String getSummaryDescription()
    {
        return summaryDescription;
    }

    public String getSummarySeverity()
    {
        return summarySeverity;
    }

    public String getIcon()
    {
        // Severity 1 picks the critical icon, and every other value picks the warning icon.
        return getSeverity() == SEVERITY_CRITICAL ? PlatformAssetPaths.ICON_ALERT_CRITICAL.getEffectivePath() : PlatformAssetPaths.ICON_ALERT_WARNING.getEffectivePath();
    }

    public String getAlertOnIcon()
    {
        // Shows a check when the type is switched on and a blank image otherwise.
        return getAlertOn() ? PlatformAssetPaths.ICON_CHECK.getEffectivePath() : PlatformAssetPaths.BLANK.getEffectivePath();
    }
}
