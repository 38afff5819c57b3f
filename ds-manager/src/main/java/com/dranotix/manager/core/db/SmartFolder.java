/*
 * Persists a row of smartfolders and writes its audit trail. Column values are held as properties
 * of TNPersistentObject. The typed accessors convert Type and QueryGroupComparison between enums
 * and stored integers, reading STANDARD and AND when the stored value is missing or unknown. The
 * three audit hooks each save a system event that carries the folder's name. getFullDescription
 * and getChangedDescription use AuditBuilder to build localized text from the name, query JSON,
 * comparison and the two cloud keys.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.smartfolders.Model;
import com.pelsavio.manager.core.smartfolders.QueryGroup;
import org.w3c.dom.Document;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * A smart folder: the computers that match its query groups (QueryJson, the JSON of the REST query
 * groups), joined with AND or OR (QueryGroupComparison). A hierarchical tag folder (Type) has a child
 * folder for each value of a cloud tag or label (AwsTagKey, GcpLabelKey; "" for none) under its root
 * (ParentSmartFolderID).
 */
public class SmartFolder extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "smartfolders";
    public static final String SMARTFOLDERID = "SmartFolderID";
    public static final String NAME = "Name";
    public static final String QUERYJSON = "QueryJson";
    public static final String QUERYGROUPCOMPARISON = "QueryGroupComparison";
    public static final String PARENTSMARTFOLDERID = "ParentSmartFolderID";
    public static final String TYPE = "Type";
    public static final String AWSTAGKEY = "AwsTagKey";
    public static final String GCPLABELKEY = "GcpLabelKey";

    /**
     * Built when the class loads, shared by every instance, and rebuilt by reinitialize or when it
     * is found null.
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
        // ParentSmartFolderID is the only nullable column. Type and QueryGroupComparison default
        // to integer 0. AwsTagKey and GcpLabelKey are NOT NULL, default to "" and are capped at
        // 254 characters, as is Name.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SMARTFOLDERID, Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(QUERYJSON, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(QUERYGROUPCOMPARISON, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(PARENTSMARTFOLDERID, Types.BIGINT, null, true),
            new SchemaColumn(TYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(AWSTAGKEY, Types.VARCHAR, "", false, 254),
            new SchemaColumn(GCPLABELKEY, Types.VARCHAR, "", false, 254) });
    }

    public SmartFolder()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.smartFolder";
    }

    /**
     * The ID is a Long (BIGINT), unlike the Integer IDs of the other tables in this package.
     */
    public Long getSmartFolderID()
    {
        return getPropertyAsLong(SMARTFOLDERID);
    }

    public void setSmartFolderID(Long smartFolderID)
    {
        setProperty(SMARTFOLDERID, smartFolderID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getQueryJson()
    {
        return getPropertyAsString(QUERYJSON);
    }

    public void setQueryJson(String queryJson)
    {
        setProperty(QUERYJSON, queryJson);
    }

    /**
     * Returns null when the folder has no parent, since this is the only nullable column.
     */
    public Long getParentSmartFolderID()
    {
        return getPropertyAsLong(PARENTSMARTFOLDERID);
    }

    public void setParentSmartFolderID(Long parentSmartFolderID)
    {
        setProperty(PARENTSMARTFOLDERID, parentSmartFolderID);
    }

    public String getAwsTagKey()
    {
        return getPropertyAsString(AWSTAGKEY);
    }

    public void setAwsTagKey(String awsTagKey)
    {
        setProperty(AWSTAGKEY, awsTagKey);
    }

    public String getGcpLabelKey()
    {
        return getPropertyAsString(GCPLABELKEY);
    }

    public void setGcpLabelKey(String gcpLabelKey)
    {
        setProperty(GCPLABELKEY, gcpLabelKey);
    }


    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Records the folder's current name with the event, so the event shows the name the folder
        // had when it was saved.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SMART_FOLDER_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SMART_FOLDER_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SMART_FOLDER_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Entries go in a fixed order, using the session's locale for the labels. The comparison
        // is passed as the enum that getQueryGroupComparison returns.
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.query"), getQueryJson());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.comparison"), getQueryGroupComparison());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.awsTagKey"), getAwsTagKey());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.gcpLabelKey"), getGcpLabelKey());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // A null or different prior object yields "", because instanceof is false for null.
        if (!(lastObject instanceof SmartFolder))
        {
            return "";
        }
        SmartFolder last = (SmartFolder)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // Each field is passed as the prior value first, then the current one, in the same order
        // as the full description.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.query"), last.getQueryJson(), getQueryJson());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.comparison"), last.getQueryGroupComparison(), getQueryGroupComparison());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.awsTagKey"), last.getAwsTagKey(), getAwsTagKey());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.gcpLabelKey"), last.getGcpLabelKey(), getGcpLabelKey());
        return builder.toString();
    }


    /**
     * The kinds of smart folder.
     */
    public enum Type
    {
        /**
         * These integers are what the Type column stores. Changing one would make existing rows
         * read as a different kind.
         */
        STANDARD(0),
        HIERARCHICAL_TAG_ROOT(1),
        HIERARCHICAL_TAG_CHILD(2),
        INDEPENDENT_CHILD(3);

        private final int intValue;

        Type(int intValue)
        {
            this.intValue = intValue;
        }

        public int getIntValue()
        {
            return intValue;
        }

        /**
         * Searches the constants one by one. A value with no match, such as 7, returns STANDARD
         * instead of throwing.
         */
        public static Type forValue(int value)
        {
            for (Type type : values())
            {
                if (type.intValue == value)
                {
                    return type;
                }
            }
            return STANDARD;
        }
    }

    public Type getType()
    {
        Integer value = getPropertyAsInteger(TYPE);
        // A NULL column is read as 0, which forValue maps to STANDARD.
        return Type.forValue(value == null ? 0 : value.intValue());
    }

    public void setType(Type type)
    {
        // A null type is stored as 0.
        setProperty(TYPE, Integer.valueOf(type == null ? 0 : type.getIntValue()));
    }

    public Model.Comparison getQueryGroupComparison()
    {
        Integer value = getPropertyAsInteger(QUERYGROUPCOMPARISON);
        // The column stores an ordinal of Model.Comparison. Only OR's ordinal reads as OR; NULL or
        // any other number reads as AND. Reordering that enum's constants would change what stored
        // rows mean.
        return value != null && value.intValue() == Model.Comparison.OR.ordinal() ? Model.Comparison.OR : Model.Comparison.AND;
    }

    public void setQueryGroupComparison(Model.Comparison comparison)
    {
        // A null comparison is stored as AND's ordinal, so it reads back as AND.
        setProperty(QUERYGROUPCOMPARISON, Integer.valueOf((comparison == null ? Model.Comparison.AND : comparison).ordinal()));
    }

    /**
     * The query groups of the folder (from QueryJson).
     */
    public List<QueryGroup> getQueryGroups()
    {
        // Parses QueryJson again on each call with nothing cached, so it reflects the latest
        // setQueryJson.
        return QueryGroup.fromJson(getQueryJson());
    }

    public String toString()
    {
        // Returns the name, which may be null.
        return getName();
    }
}
