/*
 * Maps one row of scancachepolicyobjects to a persistent object and adds audit, validation and
 * request-reading logic. readParameters copies the request's values into properties;
 * validateProperties runs the base checks and then validate, which checks the name, description
 * and expiry time. The audit methods record a created, updated or deleted event with the name, and
 * the two description methods render the name, description, expiry seconds and USN flag for that
 * event. The schema table is static and shared by all instances, rebuilt by reinitialize.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ScanCachePolicyExpiryTime;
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
import org.w3c.dom.Document;

import java.security.GeneralSecurityException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;

/**
 * How a virtual appliance caches scan results of the files of virtual machines made from one
 * image: how long a result stays valid (ExpiryTime, in seconds; 0 for ever), whether the
 * file system journal (USN) may be trusted, and the files included in or excluded from the cache.
 */
public class ScanCachePolicyObject extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "scancachepolicyobjects";
    public static final String SCANCACHEPOLICYOBJECTID = "ScanCachePolicyObjectID";
    public static final String TBUID = "TBUID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String EXPIRYTIME = "ExpiryTime";
    public static final String USEUSN = "UseUSN";
    public static final String INCLUDEDSCANFILELIST = "IncludedScanFileList";
    public static final String EXCLUDEDSCANFILELIST = "ExcludedScanFileList";

    /**
     * One table shared by all instances, built when the class loads and replaced by each
     * initSchemaTable call.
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
        // Name is declared a unique key and the naming column; ExpiryTime defaults to 0 and UseUSN
        // to false, both not nullable; the two file lists are text of SchemaColumn.MAX_SIZE
        // defaulting to "".
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SCANCACHEPOLICYOBJECTID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(EXPIRYTIME, Types.INTEGER, 0, false),
            new SchemaColumn(USEUSN, Types.BOOLEAN, false, false),
            new SchemaColumn(INCLUDEDSCANFILELIST, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(EXCLUDEDSCANFILELIST, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE) });
    }

    public ScanCachePolicyObject()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.scanCachePolicyObject";
    }

    public Integer getScanCachePolicyObjectID()
    {
        return getPropertyAsInteger(SCANCACHEPOLICYOBJECTID);
    }

    public void setScanCachePolicyObjectID(Integer scanCachePolicyObjectID)
    {
        setProperty(SCANCACHEPOLICYOBJECTID, scanCachePolicyObjectID);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }

    public void setTBUID(String tBUID)
    {
        setProperty(TBUID, tBUID);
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

    /**
     * The choice of expiry time the stored seconds are (the nearest longer choice for another
     * number of seconds).
     */
    public ScanCachePolicyExpiryTime getExpiryTime()
    {
        // Maps the raw stored seconds through ScanCachePolicyExpiryTime.fromValue; only the
        // seconds are stored, never the choice itself.
        return ScanCachePolicyExpiryTime.fromValue(getExpiryTimeSeconds());
    }

    /** The stored expiry time in seconds; 0 keeps results for ever. */
    public Integer getExpiryTimeSeconds()
    {
        return getPropertyAsInteger(EXPIRYTIME);
    }

    public void setExpiryTime(Integer expiryTime)
    {
        // Stores the seconds as given, with no rounding to a listed choice; validate later rejects
        // negatives.
        setProperty(EXPIRYTIME, expiryTime);
    }

    public void setExpiryTime(ScanCachePolicyExpiryTime expiryTime)
    {
        // A null choice is stored as 0, which keeps results for ever.
        setProperty(EXPIRYTIME, Integer.valueOf(expiryTime == null ? 0 : expiryTime.getValue()));
    }

    public Boolean getUseUSN()
    {
        return getPropertyAsBoolean(USEUSN);
    }

    public void setUseUSN(Boolean useUSN)
    {
        setProperty(USEUSN, useUSN);
    }

    public String getIncludedScanFileList()
    {
        return getPropertyAsString(INCLUDEDSCANFILELIST);
    }

    public void setIncludedScanFileList(String includedScanFileList)
    {
        setProperty(INCLUDEDSCANFILELIST, includedScanFileList);
    }

    public String getExcludedScanFileList()
    {
        return getPropertyAsString(EXCLUDEDSCANFILELIST);
    }

    public void setExcludedScanFileList(String excludedScanFileList)
    {
        setProperty(EXCLUDEDSCANFILELIST, excludedScanFileList);
    }


    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Each audit event carries this object and its name at the time of the call.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SCAN_CACHE_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SCAN_CACHE_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SCAN_CACHE_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Builds the entry in the session's locale; the two file lists are left out of the audit
        // text.
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.expiryTime"), getExpiryTimeSeconds());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.useUSN"), getUseUSN());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // A missing or different kind of previous object yields "" instead of a list of changes;
        // instanceof is false for null, so a null lastObject lands here too.
        if (!(lastObject instanceof ScanCachePolicyObject))
        {
            return "";
        }
        ScanCachePolicyObject last = (ScanCachePolicyObject)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // Each call passes the previous value first and the current one second; only name,
        // description, expiry seconds and the USN flag are compared, not the file lists.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.expiryTime"), last.getExpiryTimeSeconds(), getExpiryTimeSeconds());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.useUSN"), last.getUseUSN(), getUseUSN());
        return builder.toString();
    }

    protected void validateNameAndDescription()
        throws ValidationException
    {
        // Whitespace-only names count as blank: "  " trims to length 0.
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            // Reports 254, the Name column's size, as the limit.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            // The limit shown comes from the same constant that sizes the Description column.
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(
                new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    public String toString()
    {
        // Returns the name, so a policy shown in a list or a log appears by its name.
        return getName();
    }

    public void validate()
        throws ValidationException
    {
        // Name and description are checked first, so a bad name is reported even when the expiry
        // is also invalid.
        validateNameAndDescription();
        // Null expiry passes; only a negative number such as -1 is rejected, while 0 (for ever)
        // and any positive count of seconds are allowed.
        if (getExpiryTimeSeconds() != null && getExpiryTimeSeconds() < 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidExpiryTime"));
        }
    }

    public void validateProperties()
        throws Exception
    {
        // Base property checks run before the policy's own rules, so a base failure is thrown
        // first.
        super.validateProperties();
        validate();
    }

    public void readParameters(IParameters parameters)
        throws UnsupportedEncodingException, GeneralSecurityException
    {
        setName(parameters.getParameterAsString("name"));
        setDescription(parameters.getParameterAsString("description"));
        Integer expiry = parameters.getParameterAsInteger("expiryTime");
        // A request without expiryTime stores 0 rather than null, so the policy keeps results for
        // ever.
        setExpiryTime(expiry == null ? Integer.valueOf(0) : expiry);
        // Unlike expiry, the USN flag and the remaining values are copied as the request gives
        // them, with no default applied here.
        setUseUSN(parameters.getParameterAsBoolean("useUSN"));
        setIncludedScanFileList(parameters.getParameterAsString("includedScanFileList"));
        setExcludedScanFileList(parameters.getParameterAsString("excludedScanFileList"));
    }
}
