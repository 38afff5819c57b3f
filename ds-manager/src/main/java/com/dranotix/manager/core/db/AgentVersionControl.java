/*
 * Stores, per row of a version-control profile, the platform and architecture codes and a
 * version-control type, and works out the effective agent version from them. getAgentVersion reads
 * the type first. A null or SPECIFIED type returns the stored AgentVersion column as it is. Other
 * types ask PlatformSupportUtilities for the installers that match this row and take the first
 * suitable one. As in the other persistent classes, a shared static SchemaTable is built at class
 * load, lazily when null, and again on reinitialize; AgentVersionControlPeer runs the static
 * queries on the same table.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.util.PlatformSupportUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Which agent version a tenant's computers of one platform and architecture are given (by agent
 * deployment and upgrade): the newest, the newest long-term support release, or the version
 * specified. OS, Distro, Platform and Architecture hold the codes of PlatformSupportUtilities.
 */
public class AgentVersionControl extends TNPersistentObject
{
    public static final String TABLE_NAME = "agentversioncontrols";
    public static final String AGENTVERSIONCONTROLID = "AgentVersionControlID";
    public static final String AGENTVERSIONCONTROLPROFILEID = "AgentVersionControlProfileID";
    public static final String OS = "OS";
    public static final String DISTRO = "Distro";
    public static final String PLATFORM = "Platform";
    public static final String ARCHITECTURE = "Architecture";
    public static final String VERSIONCONTROLTYPE = "VersionControlType";
    public static final String AGENTVERSION = "AgentVersion";

    /**
     * VersionControlType: the newest version available.
     */
    public static final short TYPE_LATEST = 0;
    /**
     * VersionControlType: the newest long-term support version available.
     */
    public static final short TYPE_LATEST_LTS = 1;
    /**
     * VersionControlType: the version in AgentVersion.
     */
    public static final short TYPE_SPECIFIED = 2;


    /**
     * One schema for every instance, replaced whenever any instance calls reinitialize.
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
        // Only AgentVersionControlProfileID is required (default 0). OS, Distro, Platform,
        // Architecture and VersionControlType may all be null. AgentVersion is not nullable,
        // defaults to "" and holds at most 254 characters.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(AGENTVERSIONCONTROLID),
            new SchemaColumn(AGENTVERSIONCONTROLPROFILEID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(OS, Types.INTEGER, null, true),
            new SchemaColumn(DISTRO, Types.INTEGER, null, true),
            new SchemaColumn(PLATFORM, Types.INTEGER, null, true),
            new SchemaColumn(ARCHITECTURE, Types.SMALLINT, null, true),
            new SchemaColumn(VERSIONCONTROLTYPE, Types.SMALLINT, null, true),
            new SchemaColumn(AGENTVERSION, Types.VARCHAR, "", false, 254) });
    }

    public AgentVersionControl()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.agentVersionControl";
    }

    public Integer getAgentVersionControlID()
    {
        return getPropertyAsInteger(AGENTVERSIONCONTROLID);
    }

    public void setAgentVersionControlID(Integer agentVersionControlID)
    {
        setProperty(AGENTVERSIONCONTROLID, agentVersionControlID);
    }

    public Integer getAgentVersionControlProfileID()
    {
        return getPropertyAsInteger(AGENTVERSIONCONTROLPROFILEID);
    }

    public void setAgentVersionControlProfileID(Integer agentVersionControlProfileID)
    {
        setProperty(AGENTVERSIONCONTROLPROFILEID, agentVersionControlProfileID);
    }

    public Integer getOS()
    {
        return getPropertyAsInteger(OS);
    }

    public void setOS(Integer oS)
    {
        setProperty(OS, oS);
    }

    public Integer getDistro()
    {
        return getPropertyAsInteger(DISTRO);
    }

    public void setDistro(Integer distro)
    {
        setProperty(DISTRO, distro);
    }

    public Integer getPlatform()
    {
        return getPropertyAsInteger(PLATFORM);
    }

    public void setPlatform(Integer platform)
    {
        setProperty(PLATFORM, platform);
    }

    public Short getArchitecture()
    {
        return getPropertyAsShort(ARCHITECTURE);
    }

    public void setArchitecture(Short architecture)
    {
        setProperty(ARCHITECTURE, architecture);
    }

    /**
     * Writes the version used by TYPE_SPECIFIED. The matching getter is getSpecifiedAgentVersion,
     * because getAgentVersion works out the version in effect rather than reading this column.
     */
    public void setAgentVersion(String agentVersion)
    {
        setProperty(AGENTVERSION, agentVersion);
    }


    public Short getVersionControlType()
    {
        return getPropertyAsShort(VERSIONCONTROLTYPE);
    }

    /**
     * Takes a primitive, so this setter cannot clear the type back to null, even though the column
     * allows null and getAgentVersion treats null like TYPE_SPECIFIED.
     */
    public void setVersionControlType(short versionControlType)
    {
        setProperty(VERSIONCONTROLTYPE, Short.valueOf(versionControlType));
    }

    /**
     * The version set, for the SPECIFIED type; "" when none is.
     */
    public String getSpecifiedAgentVersion()
    {
        return getPropertyAsString(AGENTVERSION);
    }

    /**
     * The version that is in effect: for LATEST and LATEST_LTS the newest (long-term support)
     * agent in the software repository for this platform and architecture, or null when there is
     * none; otherwise the version set.
     */
    public String getAgentVersion(T0Session t0Session, TNSession session)
        throws SQLException
    {
        Short type = getVersionControlType();
        // A row with no type falls back to the stored version, the same as TYPE_SPECIFIED. Every
        // other value, including ones outside 0 to 2, goes on to the repository lookup below.
        if (type == null || type.shortValue() == TYPE_SPECIFIED)
        {
            return getSpecifiedAgentVersion();
        }
        // The available installers come newest first.
        List<AgentInstaller> available = PlatformSupportUtilities.getAvailableAgentInstallersByAgentVersionControl(this, t0Session);
        for (AgentInstaller installer : available)
        {
            // TYPE_LATEST takes the first installer; any other type skips installers until one has
            // RELEASE_TYPE_LTS. Example: with installers 20.0 (not LTS) and then 19.5 (LTS),
            // LATEST returns 20.0 and LATEST_LTS returns 19.5. A type value of 3 would act like
            // LATEST_LTS here.
            if (type.shortValue() == TYPE_LATEST || installer.getReleaseType() == AgentInstaller.RELEASE_TYPE_LTS)
            {
                return installer.getVersion();
            }
        }
        // Reached when no installer matches this platform and architecture, or when a LATEST_LTS
        // row finds none marked LTS, so callers must handle null.
        return null;
    }
}
