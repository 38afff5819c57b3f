/*
 * Maps one row of the amazonaccounts table to a persistent object whose typed getters and setters
 * read and write named properties, with a schema table built in a static initializer and shared by
 * every instance. getCredentialData and setCredentialData convert between the stored columns and
 * an AwsCredentialData. They decrypt or encrypt the secret key with the private key that
 * ManagerGlobals returns for the session, so both calls need a session. Null strings from the
 * credential data are stored as empty strings, and an empty secret is stored and read back as an
 * empty string without touching the key.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.cloud.amazon.AwsCredentialData;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.apache.commons.codec.DecoderException;

/**
 * An AWS account whose instances the manager synchronizes as computers (its host group refers to
 * it). The credentials are those of AwsCredentialData: an access key and secret key, a cross-account
 * role, or the manager's instance role; the secret key is stored encrypted with the manager's key.
 */
public class AmazonAccount extends TNPersistentObject
{
    public static final String TABLE_NAME = "amazonaccounts";
    public static final String AMAZONACCOUNTID = "AmazonAccountID";
    public static final String CUSTOMERACCOUNTID = "CustomerAccountId";
    public static final String AWSALIAS = "AwsAlias";
    public static final String CREDENTIALTYPE = "CredentialType";
    public static final String ACCESSKEY = "AccessKey";
    public static final String SECRETKEY = "SecretKey";
    public static final String CROSSACCOUNTROLEARN = "CrossAccountRoleArn";
    public static final String EXTERNALID = "ExternalId";
    public static final String REGIONOVERRIDE = "RegionOverride";
    public static final String WORKSPACESENABLED = "WorkspacesEnabled";
    public static final String LASTSYNCTIME = "LastSyncTime";

    /**
     * Shared by all instances, and replaced with a new SchemaTable object each time
     * initSchemaTable runs.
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

    /**
     * Rebuilds the static schema, so the new table is seen by every AmazonAccount, not just this
     * one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Every column after the ID carries a default and a false flag, and text columns also
        // carry a size: 254 for most, 1024 for the encrypted SecretKey and 2048 for the role ARN.
        // SecretKey is the only column marked exportable(false). LastSyncTime defaults to the
        // epoch, Date(0), and WorkspacesEnabled to false.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(AMAZONACCOUNTID),
            new SchemaColumn(CUSTOMERACCOUNTID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AWSALIAS, Types.VARCHAR, "", false, 254),
            new SchemaColumn(CREDENTIALTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(ACCESSKEY, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SECRETKEY, Types.VARCHAR, "", false, 1024).exportable(false),
            new SchemaColumn(CROSSACCOUNTROLEARN, Types.VARCHAR, "", false, 2048),
            new SchemaColumn(EXTERNALID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(REGIONOVERRIDE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(WORKSPACESENABLED, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(LASTSYNCTIME, Types.TIMESTAMP, new Date(0), false) });
    }

    public AmazonAccount()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.amazonAccount";
    }

    public Integer getAmazonAccountId()
    {
        return getPropertyAsInteger(AMAZONACCOUNTID);
    }

    public void setAmazonAccountId(Integer amazonAccountID)
    {
        setProperty(AMAZONACCOUNTID, amazonAccountID);
    }

    public String getCustomerAccountId()
    {
        return getPropertyAsString(CUSTOMERACCOUNTID);
    }

    public void setCustomerAccountId(String customerAccountId)
    {
        setProperty(CUSTOMERACCOUNTID, customerAccountId);
    }

    public String getAwsAlias()
    {
        return getPropertyAsString(AWSALIAS);
    }

    public void setAwsAlias(String awsAlias)
    {
        setProperty(AWSALIAS, awsAlias);
    }

    public Integer getCredentialType()
    {
        return getPropertyAsInteger(CREDENTIALTYPE);
    }

    public void setCredentialType(Integer credentialType)
    {
        setProperty(CREDENTIALTYPE, credentialType);
    }

    public String getAccessKey()
    {
        return getPropertyAsString(ACCESSKEY);
    }

    public void setAccessKey(String accessKey)
    {
        setProperty(ACCESSKEY, accessKey);
    }

    public String getCrossAccountRoleArn()
    {
        return getPropertyAsString(CROSSACCOUNTROLEARN);
    }

    public void setCrossAccountRoleArn(String crossAccountRoleArn)
    {
        setProperty(CROSSACCOUNTROLEARN, crossAccountRoleArn);
    }

    public String getExternalId()
    {
        return getPropertyAsString(EXTERNALID);
    }

    public void setExternalId(String externalId)
    {
        setProperty(EXTERNALID, externalId);
    }

    public String getRegionOverride()
    {
        return getPropertyAsString(REGIONOVERRIDE);
    }

    public void setRegionOverride(String regionOverride)
    {
        setProperty(REGIONOVERRIDE, regionOverride);
    }

    /**
     * A null property reads as false, so callers always get a plain boolean.
     */
    public boolean isWorkspacesEnabled()
    {
        Boolean value = getPropertyAsBoolean(WORKSPACESENABLED);
        return value != null && value.booleanValue();
    }

    public void setWorkspacesEnabled(boolean workspacesEnabled)
    {
        setProperty(WORKSPACESENABLED, workspacesEnabled);
    }

    public Date getLastSyncTime()
    {
        return getPropertyAsDate(LASTSYNCTIME);
    }

    public void setLastSyncTime(Date lastSyncTime)
    {
        setProperty(LASTSYNCTIME, lastSyncTime);
    }


    /**
     * Boxed overload: a null argument is stored as false rather than null, matching the column's
     * FALSE default. A null literal selects this overload, since the primitive one cannot take it.
     */
    public void setWorkspacesEnabled(Boolean workspacesEnabled)
    {
        setProperty(WORKSPACESENABLED, workspacesEnabled == null ? Boolean.FALSE : workspacesEnabled);
    }

    /**
     * The account's credentials, the secret key decrypted.
     */
    public AwsCredentialData getCredentialData(TNSession session)
        throws GeneralSecurityException, UnsupportedEncodingException, DecoderException, SQLException
    {
        // The class has no public getter or setter for SecretKey; it is read only here and written
        // only in setCredentialData. The other credential columns are copied as stored.
        AwsCredentialData data = new AwsCredentialData();
        Integer type = getCredentialType();
        // A null stored type is treated as 0 before fromIntValue maps it to an AwsCredentialType.
        data.setType(AwsCredentialData.AwsCredentialType.fromIntValue(type == null ? 0 : type.intValue()));
        data.setAccessKey(getAccessKey());
        String secret = getPropertyAsString(SECRETKEY);
        // A null or empty stored secret yields an empty secret key without fetching the private
        // key or calling decrypt. Otherwise the stored text is decrypted with the session's
        // private key, and exceptions from either call reach the caller.
        data.setSecretKey(secret == null || secret.length() == 0 ? "" : Crypt.decrypt(secret, ManagerGlobals.getPrivateKey(session)));
        data.setCrossAccountRoleArn(getCrossAccountRoleArn());
        data.setExternalId(getExternalId());
        // The RegionOverride column becomes the credential data's region.
        data.setRegion(getRegionOverride());
        return data;
    }

    /**
     * Takes the credentials given, encrypting the secret key.
     */
    public void setCredentialData(AwsCredentialData data, TNSession session)
        throws GeneralSecurityException, UnsupportedEncodingException, SQLException
    {
        // data and its type must be non-null, since getType().getIntValue() is called unguarded; a
        // null type throws before any column is changed.
        setCredentialType(Integer.valueOf(data.getType().getIntValue()));
        // Null strings are stored as empty strings, the value these columns default to, so a later
        // getCredentialData reads them back as empty rather than null.
        setAccessKey(data.getAccessKey() == null ? "" : data.getAccessKey());
        String secret = data.getSecretKey();
        // Only a non-empty secret is encrypted; null or empty is stored as an empty string, which
        // getCredentialData turns back into an empty secret. If encryption throws, the type and
        // access key set above have already been changed on this object.
        setProperty(SECRETKEY, secret == null || secret.length() == 0 ? "" : Crypt.encrypt(secret, ManagerGlobals.getPrivateKey(session)));
        setCrossAccountRoleArn(data.getCrossAccountRoleArn() == null ? "" : data.getCrossAccountRoleArn());
        setExternalId(data.getExternalId() == null ? "" : data.getExternalId());
        setRegionOverride(data.getRegion() == null ? "" : data.getRegion());
    }
}
