/*
 * Holds one report template row and the schema of its table, with helpers that decide whether the
 * template shows and what a generated report file is called. The schema is a single static
 * SchemaTable built when the class loads, rebuilt lazily if it is null, and rebuilt on
 * reinitialize; every instance returns that shared table. Getters and setters read and write the
 * named properties of the row, and each boolean flag is read through flag so that a missing value
 * counts as false. isVisible first checks the template's module against the tenant's visible
 * modules and only then asks ReportVisibility. getGeneratedReportFileName turns the template name,
 * localized when a ResourceManager is given, into a name a file can carry.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A report template of the manager, for every tenant: its name (a key of the report strings), the
 * report class that makes it (ClassName), the module it reports on (ModuleCode, "" for the core:
 * the template shows only while the module is visible), the right needed to run it
 * (RequiredRight, a Rights ID, "" for none), its formats (SupportedFormats, comma separated), whether
 * it may be scheduled, whether it is made per computer, and which filters it takes.
 */
public class ReportTemplateMetadata extends T0PersistentObject
{
    public static final String TABLE_NAME = "reporttemplatemetadatas";
    /**
     * These strings serve both as property keys for the accessors and as column names in queries,
     * such as the peer's filters on Name and Schedulable.
     */
    public static final String REPORTTEMPLATEMETADATAID = "ReportTemplateMetadataID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String CLASSNAME = "ClassName";
    public static final String REPOSITORYKEY = "RepositoryKey";
    public static final String MODULECODE = "ModuleCode";
    public static final String REQUIREDRIGHT = "RequiredRight";
    public static final String SUPPORTEDFORMATS = "SupportedFormats";
    public static final String SCHEDULABLE = "Schedulable";
    public static final String HOSTBASEDREPORT = "HostBasedReport";
    public static final String SPECIFICHOSTBASED = "SpecificHostBased";
    public static final String SPECIFICTIMEBASED = "SpecificTimeBased";
    public static final String HOSTFILTER = "HostFilter";
    public static final String TAGFILTER = "TagFilter";
    public static final String PERIODFILTER = "PeriodFilter";

    /**
     * Shared by every instance and replaced whole by initSchemaTable, so reinitialize on any one
     * object changes the schema for all of them.
     */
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
        // Rebuilds the schema if the static field is null when it is read.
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
        // The first column is only named, with no type, and is the one the ID accessors use. Name
        // is the unique key, which the peer relies on when it looks templates up by name. The
        // string columns are declared with "" and lengths up to 1024. Schedulable is declared with
        // TRUE, while every other flag is declared with false.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(REPORTTEMPLATEMETADATAID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, 1024),
            new SchemaColumn(CLASSNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(REPOSITORYKEY, Types.VARCHAR, "", false, 254),
            new SchemaColumn(MODULECODE, Types.VARCHAR, "", false, 64),
            new SchemaColumn(REQUIREDRIGHT, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SUPPORTEDFORMATS, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SCHEDULABLE, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(HOSTBASEDREPORT, Types.BOOLEAN, false, false),
            new SchemaColumn(SPECIFICHOSTBASED, Types.BOOLEAN, false, false),
            new SchemaColumn(SPECIFICTIMEBASED, Types.BOOLEAN, false, false),
            new SchemaColumn(HOSTFILTER, Types.BOOLEAN, false, false),
            new SchemaColumn(TAGFILTER, Types.BOOLEAN, false, false),
            new SchemaColumn(PERIODFILTER, Types.BOOLEAN, false, false) });
    }

    public ReportTemplateMetadata()
    {
        // The resource key gives the display name of this object type, not of the template.
        this.friendlyNameResourceKey = "all.databaseObjectNames.reportTemplateMetadata";
    }

    public Integer getReportTemplateMetadataID()
    {
        return getPropertyAsInteger(REPORTTEMPLATEMETADATAID);
    }

    public void setReportTemplateMetadataID(Integer reportTemplateMetadataID)
    {
        setProperty(REPORTTEMPLATEMETADATAID, reportTemplateMetadataID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public String getClassName()
    {
        return getPropertyAsString(CLASSNAME);
    }

    public void setClassName(String className)
    {
        setProperty(CLASSNAME, className);
    }

    /**
     * The key of the template's layout in the report repository, such as "SummaryReport.jasper";
     * its part before the dot is the name the modules' data providers register under.
     */
    public String getRepositoryKey()
    {
        return getPropertyAsString(REPOSITORYKEY);
    }

    public void setRepositoryKey(String repositoryKey)
    {
        setProperty(REPOSITORYKEY, repositoryKey);
    }

    public String getModuleCode()
    {
        return getPropertyAsString(MODULECODE);
    }

    public void setModuleCode(String moduleCode)
    {
        setProperty(MODULECODE, moduleCode);
    }

    public String getRequiredRight()
    {
        return getPropertyAsString(REQUIREDRIGHT);
    }

    public void setRequiredRight(String requiredRight)
    {
        setProperty(REQUIREDRIGHT, requiredRight);
    }

    public String getSupportedFormats()
    {
        return getPropertyAsString(SUPPORTEDFORMATS);
    }

    public void setSupportedFormats(String supportedFormats)
    {
        setProperty(SUPPORTEDFORMATS, supportedFormats);
    }

    /**
     * Turns a missing Boolean into false, so every flag getter returns a plain boolean even when
     * the column was never set or not populated.
     */
    private boolean flag(String column)
    {
        Boolean value = getPropertyAsBoolean(column);
        return value != null && value.booleanValue();
    }

    public boolean getSchedulable()
    {
        return flag(SCHEDULABLE);
    }

    /**
     * Each flag setter stores a boxed Boolean, so the matching getter reads back exactly what was
     * set.
     */
    public void setSchedulable(boolean schedulable)
    {
        setProperty(SCHEDULABLE, Boolean.valueOf(schedulable));
    }

    public boolean getHostBasedReport()
    {
        return flag(HOSTBASEDREPORT);
    }

    public void setHostBasedReport(boolean hostBasedReport)
    {
        setProperty(HOSTBASEDREPORT, Boolean.valueOf(hostBasedReport));
    }

    public boolean getSpecificHostBased()
    {
        return flag(SPECIFICHOSTBASED);
    }

    public void setSpecificHostBased(boolean specificHostBased)
    {
        setProperty(SPECIFICHOSTBASED, Boolean.valueOf(specificHostBased));
    }

    public boolean getSpecificTimeBased()
    {
        return flag(SPECIFICTIMEBASED);
    }

    public void setSpecificTimeBased(boolean specificTimeBased)
    {
        setProperty(SPECIFICTIMEBASED, Boolean.valueOf(specificTimeBased));
    }

    public boolean getHostFilter()
    {
        return flag(HOSTFILTER);
    }

    public void setHostFilter(boolean hostFilter)
    {
        setProperty(HOSTFILTER, Boolean.valueOf(hostFilter));
    }

    public boolean getTagFilter()
    {
        return flag(TAGFILTER);
    }

    public void setTagFilter(boolean tagFilter)
    {
        setProperty(TAGFILTER, Boolean.valueOf(tagFilter));
    }

    public boolean getPeriodFilter()
    {
        return flag(PERIODFILTER);
    }

    public void setPeriodFilter(boolean periodFilter)
    {
        setProperty(PERIODFILTER, Boolean.valueOf(periodFilter));
    }

    /**
     * Whether the template shows for the context: a core template always, a module's while the
     * module is visible to the tenant; and the report's visibility testers (ReportVisibility) agree.
     */
    public boolean isVisible(ILimitedContext context)
    {
        // Because && short-circuits, ReportVisibility is never consulted for a template whose
        // module is hidden or unknown.
        return isModuleVisible(context) && com.dranotix.manager.core.reports.ReportVisibility.isReportVisible(getName(), context);
    }

    private boolean isModuleVisible(ILimitedContext context)
    {
        String code = getModuleCode();
        // A null or empty module code marks a core template, which is visible whatever modules the
        // tenant has.
        if (code == null || code.isEmpty())
        {
            return true;
        }
        // The stored code is matched exactly against each known ModuleCode string, and the first
        // match decides visibility through ManagerGlobals.
        for (ModuleCode moduleCode : ModuleCode.getAll())
        {
            if (code.equals(moduleCode.getModuleCodeString()))
            {
                return ManagerGlobals.isVisible(moduleCode, context);
            }
        }
        // A code that matches no known module hides the template instead of showing it.
        return false;
    }

    /**
     * The file name a generated report gets: the template's localized name (without characters
     * that file names cannot hold), optionally with the date, and the extension.
     */
    public String getGeneratedReportFileName(ResourceManager rm, String extension, boolean withDate)
    {
        // Without a ResourceManager, the raw name, which is the report strings key, is used as it
        // stands.
        String name = rm == null ? getName() : rm.getString(getName());
        // The regex strips \ / : * ? " < > |, then the result is trimmed and each space becomes an
        // underscore. For example, "Attack Report: Q1" becomes "Attack Report Q1", then
        // "Attack_Report_Q1". Trimming happens before the replacement, so only inner spaces turn
        // into underscores, and two inner spaces give two underscores.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "").trim().replace(' ', '_');
        if (withDate)
        {
            // The pattern yyyy-MM-dd_HH-mm uses the default time zone and stops at minutes, so two
            // reports made in the same minute get the same name.
            name += "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date());
        }
        // A null or empty extension adds nothing, and a missing dot is supplied, so "pdf" and
        // ".pdf" both give "name.pdf".
        return extension == null || extension.isEmpty() ? name : name + (extension.startsWith(".") ? "" : ".") + extension;
    }
}
