/*
 * Maps one row of the hostassetimportances table onto a persistent object with an ID, a unique
 * name and an integer rank. One schema table, shared by every instance, is built when the class
 * loads and rebuilt by getSchemaTableStatic or reinitialize. A properties screen fills the object
 * through readParameters, and validate then checks the name and the rank. The three audit methods
 * save created, updated and deleted system events, whose descriptions list the name and the rank.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.util.AuditBuilder;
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

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * How important a computer is ("asset value"): a name and a rank from 1 to 100. The ranks of a
 * computer's events are multiplied by it, so that events on important computers come first.
 */
public class HostAssetImportance extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "hostassetimportances";
    public static final String HOSTASSETIMPORTANCEID = "HostAssetImportanceID";
    public static final String NAME = "Name";
    public static final String RANK = "Rank";

    public static final int MINIMUM_RANK = 1;
    public static final int MAXIMUM_RANK = 100;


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
        // Rebuilds the table if the static field is null, so callers never receive null.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Replaces the shared static table, so the change reaches every instance, not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The name column is both a unique key and the naming column, at most 254 characters wide.
        // Rank defaults to 1, which equals MINIMUM_RANK, so a new row starts in range.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTASSETIMPORTANCEID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(RANK, Types.INTEGER, Integer.valueOf(1), false) });
    }

    public HostAssetImportance()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostAssetImportance";
    }

    public Integer getHostAssetImportanceID()
    {
        return getPropertyAsInteger(HOSTASSETIMPORTANCEID);
    }

    public void setHostAssetImportanceID(Integer hostAssetImportanceID)
    {
        setProperty(HOSTASSETIMPORTANCEID, hostAssetImportanceID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public int getRank()
    {
        // A missing rank reads as 0, which validate rejects because it lies below MINIMUM_RANK.
        Integer value = getPropertyAsInteger(RANK);
        return value == null ? 0 : value.intValue();
    }

    public void setRank(int rank)
    {
        setProperty(RANK, rank);
    }


    /**
     * Reads the properties screen's fields "name" and "rank"; validate checks them.
     */
    public void readParameters(IParameters parameters)
    {
        // Only parameters that are present overwrite a field, so a submission without "name" keeps
        // the current name. The name is trimmed, so " Web " is stored as "Web".
        String name = parameters.getParameterAsString("name");
        if (name != null)
        {
            setName(name.trim());
        }
        // A null rank keeps the current rank. Values outside 1 to 100 are stored here and are
        // rejected only later, by validate.
        Integer rank = parameters.getParameterAsInteger("rank");
        if (rank != null)
        {
            setRank(rank.intValue());
        }
    }

    public void validate()
        throws ValidationException
    {
        // The checks run in order and the first failure throws: blank name, then length, then
        // rank. A name made only of spaces counts as blank.
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        // The length is measured on the untrimmed name, against the 254-character width of the
        // column.
        if (getName().length() > 254)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        // Accepts 1 to 100 inclusive: 100 passes, while 0 and 101 throw. Both bounds are passed to
        // the message as format arguments.
        if (getRank() < MINIMUM_RANK || getRank() > MAXIMUM_RANK)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidAssetImportanceRank",
                new Object[] { Integer.valueOf(MINIMUM_RANK), Integer.valueOf(MAXIMUM_RANK) }));
        }
    }

    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Each event carries this object and its name; the three audit methods differ only in the
        // event type.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ASSET_VALUE_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ASSET_VALUE_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ASSET_VALUE_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // The audit text is built in the session's locale, with the rank written as a decimal
        // string.
        AuditBuilder audit = new AuditBuilder(session.getLocale());
        audit.append(AuditBuilder.NAME, getName());
        audit.append(new Resource(CoreNamespace.CNS, "all.rank"), String.valueOf(getRank()));
        return audit.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Without an earlier HostAssetImportance there is nothing to compare, so the change text
        // is empty.
        if (!(lastObject instanceof HostAssetImportance))
        {
            return "";
        }
        HostAssetImportance last = (HostAssetImportance)lastObject;
        AuditBuilder audit = new AuditBuilder(session.getLocale());
        // Each field goes to appendIfChanged as its earlier and current value; the rank is turned
        // into text first.
        audit.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.rank"), String.valueOf(last.getRank()), String.valueOf(getRank()));
        return audit.toString();
    }

    public String toString()
    {
        return getName();
    }
}
