/*
 * Persistent record for one row of the tenantdatabaseservers table. Its column schema is built
 * into a shared static field, and typed getters and setters read and write the underlying property
 * map. The connection account is kept in encrypted form: updateWithParameters encrypts the user ID
 * and password on the way in, and getDecryptedUserId and getDecryptedUserPassword decrypt them on
 * the way out. Both directions use the key that ManagerGlobals returns for the given context or
 * session. Callers fill the object from a form with updateWithParameters and then run validate,
 * which throws on the first field that fails.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.TenantDatabaseState;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import org.apache.commons.codec.DecoderException;
import java.sql.SQLException;
import java.util.Locale;

/**
 * A database server that tenants' databases can be made on: its type, address, instance and the
 * account the manager connects with (user ID and password kept encrypted with the primary tenant's
 * key). Its state says whether it takes new tenants.
 */
public class TenantDatabaseServer extends T0PersistentObject
{
    /**
     * These names are used both to build the schema and as property keys, so each getter and
     * setter must use the same constant as its column.
     */
    public static final String TABLE_NAME = "tenantdatabaseservers";
    public static final String TENANTDATABASESERVERID = "TenantDatabaseServerID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String DATABASESERVERTYPE = "DatabaseServerType";
    public static final String IPADDRESS = "IpAddress";
    public static final String INSTANCE = "Instance";
    public static final String USERDOMAIN = "UserDomain";
    public static final String USERID = "UserId";
    public static final String USERPASSWORD = "UserPassword";
    public static final String STATE = "State";

    /**
     * Shared by every instance; the static initializer builds it, and reinitialize or a null check
     * in getSchemaTableStatic rebuilds it.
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
        // Fallback that rebuilds the schema if the static field is null when it is read.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        // Replaces the static schema, so the new table is seen by every instance, not just this
        // one.
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Name is a unique key and the naming column. The two account columns are LONGVARCHAR at
        // the maximum size because they hold the encrypted text, and they are marked not
        // exportable. State defaults to code 1 for rows saved without one.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(TENANTDATABASESERVERID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, 2000),
            new SchemaColumn(DATABASESERVERTYPE, Types.INTEGER, 0, false),
            new SchemaColumn(IPADDRESS, Types.VARCHAR, "", false, 254),
            new SchemaColumn(INSTANCE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(USERDOMAIN, Types.VARCHAR, "", false, 254),
            new SchemaColumn(USERID, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(USERPASSWORD, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(STATE, Types.INTEGER, 1, false) });
    }

    public TenantDatabaseServer()
    {
        // Resource key used for this object's display name.
        this.friendlyNameResourceKey = "all.databaseObjectNames.tenantDatabaseServer";
    }

    public Integer getTenantDatabaseServerID()
    {
        return getPropertyAsInteger(TENANTDATABASESERVERID);
    }

    public void setTenantDatabaseServerID(Integer tenantDatabaseServerID)
    {
        setProperty(TENANTDATABASESERVERID, tenantDatabaseServerID);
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

    public String getIpAddress()
    {
        return getPropertyAsString(IPADDRESS);
    }

    public void setIpAddress(String ipAddress)
    {
        setProperty(IPADDRESS, ipAddress);
    }

    public String getInstance()
    {
        return getPropertyAsString(INSTANCE);
    }

    public void setInstance(String instance)
    {
        setProperty(INSTANCE, instance);
    }

    public String getUserDomain()
    {
        return getPropertyAsString(USERDOMAIN);
    }

    public void setUserDomain(String userDomain)
    {
        setProperty(USERDOMAIN, userDomain);
    }

    /**
     * Returns the stored value, which updateWithParameters writes encrypted; getDecryptedUserId
     * gives the plain user name.
     */
    public String getUserId()
    {
        return getPropertyAsString(USERID);
    }

    public void setUserId(String userId)
    {
        setProperty(USERID, userId);
    }

    /**
     * Returns the stored value, which updateWithParameters writes encrypted;
     * getDecryptedUserPassword gives the plain password.
     */
    public String getUserPassword()
    {
        return getPropertyAsString(USERPASSWORD);
    }

    public void setUserPassword(String userPassword)
    {
        setProperty(USERPASSWORD, userPassword);
    }

    public Integer getState()
    {
        return getPropertyAsInteger(STATE);
    }

    public void setState(Integer state)
    {
        setProperty(STATE, state);
    }


    /**
     * Converts the stored integer code to the enum through DatabaseServerType's lookup; the setter
     * stores the enum's code, or null when given null.
     */
    public DatabaseServerType getDatabaseServerType()
    {
        return DatabaseServerType.getDatabaseServerType(getPropertyAsInteger(DATABASESERVERTYPE));
    }

    public void setDatabaseServerType(DatabaseServerType type)
    {
        setProperty(DATABASESERVERTYPE, type == null ? null : type.getDatabaseServerTypeCode());
    }

    public TenantDatabaseState getStateAsTenantDatabaseState()
    {
        Integer state = getState();
        // A missing state maps to UNDEFINED here instead of being passed to
        // TenantDatabaseState.getState.
        return state == null ? TenantDatabaseState.UNDEFINED : TenantDatabaseState.getState(state);
    }

    /**
     * Overload that stores the enum's state code; setState(Integer) writes a raw code to the same
     * column.
     */
    public void setState(TenantDatabaseState state)
    {
        setProperty(STATE, state == null ? null : state.getStateCode());
    }

    public String getServerTypeDescription(Locale locale)
    {
        DatabaseServerType type = getDatabaseServerType();
        // Builds the key "tenantDatabaseServers.type." plus the enum constant's name, or "unknown"
        // when the type is null, and looks it up in the core namespace for the locale.
        return new Resource(CoreNamespace.CNS, "tenantDatabaseServers.type." + (type == null ? "unknown" : type.name())).getString(locale);
    }

    /**
     * "address" or "address\\instance".
     */
    public String getAddressAndInstanceDescription(Locale locale)
    {
        // A null address becomes empty. For example, address "a" with instance "b" gives a\b (one
        // backslash), and an empty or null instance gives just "a".
        String address = getIpAddress() == null ? "" : getIpAddress();
        String instance = getInstance();
        return instance == null || instance.isEmpty() ? address : address + "\\" + instance;
    }

    private static String decrypt(String value, ITenantInfoProvider contextOrSession)
    {
        // Null and empty both give "". A value that Crypt does not recognise as encrypted is
        // returned unchanged, so plain text in the column still reads back.
        if (value == null || value.isEmpty() || !Crypt.isEncrypted(value))
        {
            return value == null ? "" : value;
        }
        try
        {
            return Crypt.decrypt(value, ManagerGlobals.getPrivateKey(contextOrSession));
        }
        catch (Exception e)
        {
            // Any failure of the key lookup or the decryption becomes an unchecked
            // IllegalStateException with the cause attached, so the getters declare no checked
            // exceptions.
            throw new IllegalStateException("Could not decrypt the account of database server", e);
        }
    }

    private static String encrypt(String value, ITenantInfoProvider contextOrSession)
        throws GeneralSecurityException, UnsupportedEncodingException
    {
        // Null or empty gives "" without fetching the key, which matches the non-null "" default
        // of the account columns; checked crypto exceptions propagate to the caller.
        if (value == null || value.isEmpty())
        {
            return "";
        }
        return Crypt.encrypt(value, ManagerGlobals.getPrivateKey(contextOrSession));
    }

    /**
     * The account's user name, decrypted (IllegalStateException when it cannot be).
     */
    public String getDecryptedUserId(ITenantInfoProvider contextOrSession)
    {
        return decrypt(getUserId(), contextOrSession);
    }

    /**
     * The account's password, decrypted (IllegalStateException when it cannot be).
     */
    public String getDecryptedUserPassword(ITenantInfoProvider contextOrSession)
    {
        return decrypt(getUserPassword(), contextOrSession);
    }

    /**
     * Takes the server's fields from a properties page; the account is stored encrypted, and a
     * password left as the placeholder keeps the stored one.
     */
    public void updateWithParameters(IParameters parameters, ITenantInfoProvider contextOrSession)
        throws UnsupportedEncodingException, GeneralSecurityException, DecoderException
    {
        // Text fields are copied as the parameters give them, so a field absent from the request
        // is overwritten rather than kept.
        setName(parameters.getParameterAsString("name"));
        setDescription(parameters.getParameterAsString("description"));
        setIpAddress(parameters.getParameterAsString("ipAddress"));
        setInstance(parameters.getParameterAsString("instance"));
        setUserDomain(parameters.getParameterAsString("userDomain"));
        Integer type = parameters.getParameterAsInteger("databaseServerType");
        // The type is only set when the parameter is present, so a missing one keeps the stored
        // type. The raw code goes straight to the column without passing through
        // DatabaseServerType.
        if (type != null)
        {
            setProperty(DATABASESERVERTYPE, type);
        }
        // The user ID is always replaced: a missing or empty parameter encrypts to "", which
        // clears it.
        setUserId(encrypt(parameters.getParameterAsString("userId"), contextOrSession));
        String password = parameters.getParameterAsString("userPassword");
        // A null password or the placeholder keeps the stored encrypted password. Any other value
        // is encrypted and stored, and an empty string becomes "", which clears it.
        if (password != null && !password.equals("********"))
        {
            setUserPassword(encrypt(password, contextOrSession));
        }
    }

    public void validate(ITenantInfoProvider contextOrSession)
        throws ValidationException
    {
        // Whitespace-only names are rejected because of the trim; the checks run in this order and
        // only the first failure is thrown.
        if (getName() == null || getName().trim().isEmpty())
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        // A null address is rejected before the hostname/IP check, and the rejected value is
        // passed into the resource for the message.
        if (getIpAddress() == null || !ValidationUtilities.isValidHostnameOrIP(getIpAddress(), true))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidHostnameOrIP", getIpAddress()));
        }
    }

    public String toString()
    {
        // Returns the name, which is null until one is set.
        return getName();
    }
}
