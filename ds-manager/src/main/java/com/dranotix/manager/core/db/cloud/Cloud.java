/*
 * Maps one clouds row to an account record and makes it auditable. The create, update and delete
 * hooks each save a system event labelled with the account's Name, and the two description methods
 * build locale-aware audit text from the same six fields. The SchemaTable is static, built when
 * the class loads and shared by every instance. The accessors read and write base-class properties
 * under the column constants; the synchronize-thread flag is the only one that maps null to false.
 * validate checks the name and description first and then requires a cloud type, even though the
 * schema lets CloudType be null.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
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
import org.w3c.dom.Document;

import java.sql.SQLException;
import java.util.Date;

/**
 * A cloud account whose instances are synchronized into a host group (HostGroupID): its provider
 * (CloudType, CloudProvider codes), endpoint and region, and its credentials (user and password,
 * access and secret key, or the Azure directory application and its password or certificate; the
 * secrets encrypted with the tenant's key), whether a synchronization thread runs for it, its state
 * (Status, CloudStatus codes) and when it was last synchronized.
 */
public class Cloud extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "clouds";
    public static final String CLOUDID = "CloudID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String CLOUDTYPE = "CloudType";
    public static final String CLOUDENDPOINT = "CloudEndpoint";
    public static final String USERID = "UserID";
    public static final String USERPASSWORD = "UserPassword";
    public static final String ACCESSKEY = "AccessKey";
    public static final String SECRETKEY = "SecretKey";
    public static final String REGION = "Region";
    public static final String SUBSCRIPTIONID = "Subscriptionid";
    public static final String AZUREADTENANTID = "AzureAdTenantID";
    public static final String AZUREADAPPLICATIONID = "AzureAdApplicationID";
    public static final String AZUREADAPPLICATIONNAME = "AzureAdApplicationName";
    public static final String AZUREADAPPLICATIONPASSWORD = "AzureAdApplicationPassword";
    public static final String AZUREADAPPLICATIONPASSWORDEXPIRATIONDATE = "AzureAdApplicationPasswordExpirationDate";
    public static final String AZUREENTRYPOINT = "AzureEntryPoint";
    public static final String AZUREADLOGINENDPOINT = "AzureAdLoginEndPoint";
    public static final String AZURECERTIFICATE = "Azurecertificate";
    public static final String AZURECERTIFICATEEXPIRATIONDATE = "AzureCertificateExpirationDate";
    public static final String CREATESYNCHRONIZETHREAD = "CreateSynchronizeThread";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String STATUS = "Status";
    public static final String LASTSYNCTIME = "LastSyncTime";

    /**
     * Shared by all instances; initSchemaTable replaces it as a whole.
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
        // Builds the schema again only when the field is null, so every caller gets a usable
        // shared instance.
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
        // The four secret columns (UserPassword, SecretKey, AzureAdApplicationPassword and
        // Azurecertificate) are marked exportable(false); the first three are unbounded text and
        // the certificate is unbounded binary. Endpoint columns allow 1024 characters and most
        // other text 254. CloudType is nullable here, and validate enforces it instead.
        // CreateSynchronizeThread is not nullable and defaults to false. HostGroupID is nullable,
        // and its foreign key to hostgroups is declared CASCADE.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(CLOUDID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(CLOUDTYPE, Types.INTEGER, null, true),
            new SchemaColumn(CLOUDENDPOINT, Types.VARCHAR, "", false, 1024),
            new SchemaColumn(USERID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(USERPASSWORD, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(ACCESSKEY, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SECRETKEY, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(REGION, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SUBSCRIPTIONID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AZUREADTENANTID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AZUREADAPPLICATIONID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AZUREADAPPLICATIONNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AZUREADAPPLICATIONPASSWORD, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(AZUREADAPPLICATIONPASSWORDEXPIRATIONDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(AZUREENTRYPOINT, Types.VARCHAR, "", false, 1024),
            new SchemaColumn(AZUREADLOGINENDPOINT, Types.VARCHAR, "", false, 1024),
            new SchemaColumn(AZURECERTIFICATE, Types.LONGVARBINARY, null, true, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(AZURECERTIFICATEEXPIRATIONDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(CREATESYNCHRONIZETHREAD, Types.BOOLEAN, false, false),
            new SchemaColumn(HOSTGROUPID, Types.INTEGER, null, true).foreignKey("hostgroups", "HostGroupID", SchemaColumn.CASCADE),
            new SchemaColumn(STATUS, Types.INTEGER, null, true),
            new SchemaColumn(LASTSYNCTIME, Types.TIMESTAMP, null, true) });
    }

    public Cloud()
    {
        // The resource key this record's display name is looked up under.
        this.friendlyNameResourceKey = "all.databaseObjectNames.cloud";
    }

    public Integer getCloudID()
    {
        return getPropertyAsInteger(CLOUDID);
    }

    public void setCloudID(Integer cloudID)
    {
        setProperty(CLOUDID, cloudID);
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
     * Returns null when no type was set; validate rejects that case, and the audit text prints
     * this raw integer code.
     */
    public Integer getCloudType()
    {
        return getPropertyAsInteger(CLOUDTYPE);
    }

    public void setCloudType(Integer cloudType)
    {
        setProperty(CLOUDTYPE, cloudType);
    }

    public String getCloudEndpoint()
    {
        return getPropertyAsString(CLOUDENDPOINT);
    }

    public void setCloudEndpoint(String cloudEndpoint)
    {
        setProperty(CLOUDENDPOINT, cloudEndpoint);
    }

    public String getUserID()
    {
        return getPropertyAsString(USERID);
    }

    public void setUserID(String userID)
    {
        setProperty(USERID, userID);
    }

    public String getUserPassword()
    {
        return getPropertyAsString(USERPASSWORD);
    }

    public void setUserPassword(String userPassword)
    {
        setProperty(USERPASSWORD, userPassword);
    }

    public String getAccessKey()
    {
        return getPropertyAsString(ACCESSKEY);
    }

    public void setAccessKey(String accessKey)
    {
        setProperty(ACCESSKEY, accessKey);
    }

    public String getSecretKey()
    {
        return getPropertyAsString(SECRETKEY);
    }

    public void setSecretKey(String secretKey)
    {
        setProperty(SECRETKEY, secretKey);
    }

    public String getRegion()
    {
        return getPropertyAsString(REGION);
    }

    public void setRegion(String region)
    {
        setProperty(REGION, region);
    }

    public String getSubscriptionid()
    {
        return getPropertyAsString(SUBSCRIPTIONID);
    }

    public void setSubscriptionid(String subscriptionid)
    {
        setProperty(SUBSCRIPTIONID, subscriptionid);
    }

    public String getAzureAdTenantID()
    {
        return getPropertyAsString(AZUREADTENANTID);
    }

    public void setAzureAdTenantID(String azureAdTenantID)
    {
        setProperty(AZUREADTENANTID, azureAdTenantID);
    }

    public String getAzureAdApplicationID()
    {
        return getPropertyAsString(AZUREADAPPLICATIONID);
    }

    public void setAzureAdApplicationID(String azureAdApplicationID)
    {
        setProperty(AZUREADAPPLICATIONID, azureAdApplicationID);
    }

    public String getAzureAdApplicationName()
    {
        return getPropertyAsString(AZUREADAPPLICATIONNAME);
    }

    public void setAzureAdApplicationName(String azureAdApplicationName)
    {
        setProperty(AZUREADAPPLICATIONNAME, azureAdApplicationName);
    }

    public String getAzureAdApplicationPassword()
    {
        return getPropertyAsString(AZUREADAPPLICATIONPASSWORD);
    }

    public void setAzureAdApplicationPassword(String azureAdApplicationPassword)
    {
        setProperty(AZUREADAPPLICATIONPASSWORD, azureAdApplicationPassword);
    }

    public Date getAzureAdApplicationPasswordExpirationDate()
    {
        return getPropertyAsDate(AZUREADAPPLICATIONPASSWORDEXPIRATIONDATE);
    }

    public void setAzureAdApplicationPasswordExpirationDate(Date azureAdApplicationPasswordExpirationDate)
    {
        setProperty(AZUREADAPPLICATIONPASSWORDEXPIRATIONDATE, azureAdApplicationPasswordExpirationDate);
    }

    public String getAzureEntryPoint()
    {
        return getPropertyAsString(AZUREENTRYPOINT);
    }

    public void setAzureEntryPoint(String azureEntryPoint)
    {
        setProperty(AZUREENTRYPOINT, azureEntryPoint);
    }

    public String getAzureAdLoginEndPoint()
    {
        return getPropertyAsString(AZUREADLOGINENDPOINT);
    }

    public void setAzureAdLoginEndPoint(String azureAdLoginEndPoint)
    {
        setProperty(AZUREADLOGINENDPOINT, azureAdLoginEndPoint);
    }

    /**
     * Returns whatever getPropertyAsByteArray yields for the nullable binary column, so callers
     * must handle null.
     */
    public byte[] getAzurecertificate()
    {
        return getPropertyAsByteArray(AZURECERTIFICATE);
    }

    public void setAzurecertificate(byte[] azurecertificate)
    {
        setProperty(AZURECERTIFICATE, azurecertificate);
    }

    public Date getAzureCertificateExpirationDate()
    {
        return getPropertyAsDate(AZURECERTIFICATEEXPIRATIONDATE);
    }

    public void setAzureCertificateExpirationDate(Date azureCertificateExpirationDate)
    {
        setProperty(AZURECERTIFICATEEXPIRATIONDATE, azureCertificateExpirationDate);
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public Integer getStatus()
    {
        return getPropertyAsInteger(STATUS);
    }

    public void setStatus(Integer status)
    {
        setProperty(STATUS, status);
    }

    public Date getLastSyncTime()
    {
        return getPropertyAsDate(LASTSYNCTIME);
    }

    public void setLastSyncTime(Date lastSyncTime)
    {
        setProperty(LASTSYNCTIME, lastSyncTime);
    }


    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Each hook records its own event type, passing this object and its Name as the label. A
        // null name goes through as is.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.CLOUD_ACCOUNT_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.CLOUD_ACCOUNT_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.CLOUD_ACCOUNT_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Lists the name, description, type code, endpoint, region and user ID in the session's
        // locale. No password, key, certificate or AzureAd* field is added, so none of them
        // reaches the audit text.
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.cloudType"), getCloudType());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.endpoint"), getCloudEndpoint());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.region"), getRegion());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.userID"), getUserID());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Also returns the empty string when lastObject is null, because instanceof is false for
        // null.
        if (!(lastObject instanceof Cloud))
        {
            return "";
        }
        Cloud last = (Cloud)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // Only the fields whose old and new values differ are added. For example, if only Region
        // changed, the text holds just the region entry, and if nothing among these six changed,
        // the builder has nothing to add.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.cloudType"), last.getCloudType(), getCloudType());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.endpoint"), last.getCloudEndpoint(), getCloudEndpoint());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.region"), last.getRegion(), getRegion());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.userID"), last.getUserID(), getUserID());
        return builder.toString();
    }

    protected void validateNameAndDescription()
        throws ValidationException
    {
        // The blank check runs first, and trim makes a name of only spaces count as blank, so "
        // " fails here and never reaches the length check.
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            // The 254 in the message matches the width of the Name column in the schema.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(
                new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    public String toString()
    {
        // Returns the Name column as is, which may be null when no name has been set.
        return getName();
    }

    public Boolean getCreateSynchronizeThread()
    {
        // A null column reads as Boolean.FALSE, so callers never get null from this getter.
        Boolean value = getPropertyAsBoolean(CREATESYNCHRONIZETHREAD);
        return value == null ? Boolean.FALSE : value;
    }

    public void setCreateSynchronizedThread(Boolean createSynchronizeThread)
    {
        // This boxed overload turns null into FALSE before storing, which keeps the non-nullable
        // column from receiving null.
        setProperty(CREATESYNCHRONIZETHREAD, createSynchronizeThread == null ? Boolean.FALSE : createSynchronizeThread);
    }

    public void setCreateSynchronizedThread(boolean createSynchronizeThread)
    {
        // The primitive overload boxes the value directly, since it cannot be null.
        setProperty(CREATESYNCHRONIZETHREAD, Boolean.valueOf(createSynchronizeThread));
    }

    public void validate()
        throws ValidationException
    {
        // The name and description checks come first, and the first exception ends the method. For
        // example, a Cloud with a blank name and no type reports only the blank-name error; the
        // missing type shows up only after the name is fixed.
        validateNameAndDescription();
        if (getCloudType() == null)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cloudTypeRequired"));
        }
    }
}
