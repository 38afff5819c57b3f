package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * A software package the download center offers (its catalog, read by the software update check):
 * an agent, relay, appliance or manager package (AgentType, -2 for managers) of a platform and
 * version, its file and readme names, when it was released and whether it is a long term support (1)
 * or feature (2) release, whether it is signed, hidden, being downloaded or failed to download.
 */
public class SoftwareUpdateEntry extends T0PersistentObject
{
    public static final String TABLE_NAME = "softwareupdateentries";
    public static final String SOFTWAREUPDATEENTRYID = "SoftwareUpdateEntryID";
    public static final String TITLE = "Title";
    public static final String FILENAME = "FileName";
    public static final String READMENAME = "ReadMeName";
    public static final String SUMMARY = "Summary";
    public static final String PLATFORM = "Platform";
    public static final String AGENTTYPE = "AgentType";
    public static final String VERSION = "Version";
    public static final String RELEASEDATE = "ReleaseDate";
    public static final String RELEASETYPE = "ReleaseType";
    public static final String ISSIGNED = "IsSigned";
    public static final String ISHIDDEN = "IsHidden";
    public static final String ISDOWNLOADING = "IsDownloading";
    public static final String DOWNLOADFAILED = "DownloadFailed";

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
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SOFTWAREUPDATEENTRYID),
            new SchemaColumn(TITLE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(FILENAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(READMENAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SUMMARY, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(PLATFORM, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AGENTTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(VERSION, Types.VARCHAR, "", false, 64),
            new SchemaColumn(RELEASEDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(RELEASETYPE, Types.SMALLINT, Short.valueOf((short)0), false),
            new SchemaColumn(ISSIGNED, Types.BOOLEAN, false, false),
            new SchemaColumn(ISHIDDEN, Types.BOOLEAN, false, false),
            new SchemaColumn(ISDOWNLOADING, Types.BOOLEAN, false, false),
            new SchemaColumn(DOWNLOADFAILED, Types.BOOLEAN, false, false) });
    }

    public SoftwareUpdateEntry()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.softwareUpdateEntry";
    }

    public Integer getSoftwareUpdateEntryID()
    {
        return getPropertyAsInteger(SOFTWAREUPDATEENTRYID);
    }

    public void setSoftwareUpdateEntryID(Integer softwareUpdateEntryID)
    {
        setProperty(SOFTWAREUPDATEENTRYID, softwareUpdateEntryID);
    }

    public String getTitle()
    {
        return getPropertyAsString(TITLE);
    }

    public void setTitle(String title)
    {
        setProperty(TITLE, title);
    }

    public String getFileName()
    {
        return getPropertyAsString(FILENAME);
    }

    public void setFileName(String fileName)
    {
        setProperty(FILENAME, fileName);
    }

    public String getReadMeName()
    {
        return getPropertyAsString(READMENAME);
    }

    public void setReadMeName(String readMeName)
    {
        setProperty(READMENAME, readMeName);
    }

    public String getSummary()
    {
        return getPropertyAsString(SUMMARY);
    }

    public void setSummary(String summary)
    {
        setProperty(SUMMARY, summary);
    }

    public String getPlatform()
    {
        return getPropertyAsString(PLATFORM);
    }

    public void setPlatform(String platform)
    {
        setProperty(PLATFORM, platform);
    }

    public int getAgentType()
    {
        Integer value = getPropertyAsInteger(AGENTTYPE);
        return value == null ? 0 : value;
    }

    public void setAgentType(int agentType)
    {
        setProperty(AGENTTYPE, agentType);
    }

    public String getVersion()
    {
        return getPropertyAsString(VERSION);
    }

    public void setVersion(String version)
    {
        setProperty(VERSION, version);
    }

    public Date getReleaseDate()
    {
        return getPropertyAsDate(RELEASEDATE);
    }

    public void setReleaseDate(Date releaseDate)
    {
        setProperty(RELEASEDATE, releaseDate);
    }

    /** Summary download states. */
    public static final int DOWNLOADED = 0;
    public static final int NOT_DOWNLOADED = 1;
    public static final int RECOMMENDED = 2;

    private int summaryDownloadedState = NOT_DOWNLOADED;

    private boolean flag(String column)
    {
        Boolean value = getPropertyAsBoolean(column);
        return value != null && value.booleanValue();
    }

    public short getReleaseType()
    {
        Short value = getPropertyAsShort(RELEASETYPE);
        return value == null ? 0 : value.shortValue();
    }

    public void setReleaseType(short releaseType)
    {
        setProperty(RELEASETYPE, Short.valueOf(releaseType));
    }

    public boolean getIsSigned()
    {
        return flag(ISSIGNED);
    }

    public void setIsSigned(boolean isSigned)
    {
        setProperty(ISSIGNED, Boolean.valueOf(isSigned));
    }

    public boolean getIsHidden()
    {
        return flag(ISHIDDEN);
    }

    public void setIsHidden(boolean isHidden)
    {
        setProperty(ISHIDDEN, Boolean.valueOf(isHidden));
    }

    public boolean getIsDownloading()
    {
        return flag(ISDOWNLOADING);
    }

    public void setIsDownloading(boolean isDownloading)
    {
        setProperty(ISDOWNLOADING, Boolean.valueOf(isDownloading));
    }

    public boolean getDownloadFailed()
    {
        return flag(DOWNLOADFAILED);
    }

    public void setDownloadFailed(boolean downloadFailed)
    {
        setProperty(DOWNLOADFAILED, Boolean.valueOf(downloadFailed));
    }

    /**
     * The key of the package's platform and kind (AgentInstaller.makeVersionKey).
     */
    public String makeVersionKey()
    {
        return AgentInstaller.makeVersionKey(getAgentType(), getPlatform());
    }

    /**
     * The key of this version of the package (AgentInstaller.makeFullVersionKey).
     */
    public String makeFullVersionKey()
        throws ValidationException
    {
        return AgentInstaller.makeFullVersionKey(getAgentType(), getPlatform(), getVersion());
    }

    /**
     * Whether the package is among the software (by full version key), recommended (among the
     * applicable updates), or neither.
     */
    public void populateSummaryFields(Map<String, AgentInstaller> installersByFullVersionKey, Set<SoftwareUpdateEntry> applicableUpdates, T0Session session)
    {
        String key;
        try
        {
            key = makeFullVersionKey();
        }
        catch (ValidationException e)
        {
            key = null;
        }
        if (key != null && installersByFullVersionKey != null && installersByFullVersionKey.containsKey(key))
        {
            summaryDownloadedState = DOWNLOADED;
        }
        else if (applicableUpdates != null && applicableUpdates.contains(this))
        {
            summaryDownloadedState = RECOMMENDED;
        }
        else
        {
            summaryDownloadedState = NOT_DOWNLOADED;
        }
    }

    public int getSummaryDownloadedState()
    {
        return summaryDownloadedState;
    }

    public void setSummaryDownloadedState(int summaryDownloadedState)
    {
        this.summaryDownloadedState = summaryDownloadedState;
    }

    public String toString()
    {
        return getTitle();
    }
}
