/*
 * Maps one row of the administrators table to a persistent object. A shared static schema gives
 * every column its type, default and flags, and the accessors read and write those columns as
 * named properties, treating a null flag as false and a null number as its default. Three further
 * values are held only in memory: the cleartext password for validation, whether the account is
 * signed in, and a password-expired flag that populateSummaryFields computes and the list icons
 * read. validate checks the account fields, including a count query for a clashing username, and
 * then the password. Static Where builders separate ordinary accounts, API keys and microservice
 * keys.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.ClientSecurityManager;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A user of the manager: a person who signs in to the console or the API, or an API key, which is
 * kept here as an administrator with APIKey set (a microservice key has MicroserviceAPIKey set too).
 * The password is stored as a hash; the cleartext given with setCleartextPassword is held only so
 * that validate can check it against the password rules.
 */
public class Administrator extends TNPersistentObject
{
    public static final String TABLE_NAME = "administrators";
    public static final String ADMINISTRATORID = "AdministratorID";
    public static final SchemaColumn<Integer> ADMINISTRATORID_COLUMN = new SchemaColumn<Integer>(ADMINISTRATORID);
    public static final String USERNAME = "Username";
    /**
     * The column is unique and case-insensitive, which is why validate looks for clashes with
     * eqCaseInsensitive; 254 is also the length limit validate tests against.
     */
    public static final SchemaColumn<String> USERNAME_COLUMN = new SchemaColumn<String>(USERNAME, Types.VARCHAR, "", false, 254).uniqueKey().caseInsensitive().naming();
    public static final String PASSWORD = "Password";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String ADMINISTRATORROLEID = "AdministratorRoleID";
    public static final String LANGUAGE = "Language";
    public static final String COUNTRY = "Country";
    public static final String TIMEZONE = "TimeZone";
    public static final String TIMEFORMAT = "TimeFormat";
    public static final String PASSWORDNEVEREXPIRES = "PasswordNeverExpires";
    public static final String ACTIVE = "Active";
    public static final String MFATYPE = "MfaType";
    public static final String MFADISABLEDUNTIL = "MfaDisabledUntil";
    public static final String PHONENUMBER = "PhoneNumber";
    public static final String MOBILENUMBER = "MobileNumber";
    public static final String PAGERNUMBER = "PagerNumber";
    public static final String EMAILADDRESS = "EmailAddress";
    public static final String PRIMARYCONTACT = "PrimaryContact";
    public static final String RECEIVENOTIFICATIONS = "ReceiveNotifications";
    public static final String ENABLEREPORTPDFPASSWORD = "EnableReportPDFPassword";
    public static final String REPORTPDFPASSWORD = "ReportPDFPassword";
    public static final String TIMEADMINCREATED = "TimeAdminCreated";
    public static final String LASTPASSWORDCHANGE = "LastPasswordChange";
    public static final String LASTSIGNIN = "LastSignIn";
    public static final String UNLOCKTIME = "UnlockTime";
    public static final String UNSUCCESSFULSIGNINATTEMPTS = "UnsuccessfulSignInAttempts";
    public static final String DIRECTORYNAME = "DirectoryName";
    public static final String UNIQUEID = "UniqueID";
    public static final String EXTERNAL = "External";
    public static final String EXTERNALUSERID = "ExternalUserID";
    public static final String READONLY = "ReadOnly";
    public static final String USEREDITABLE = "UserEditable";
    public static final String TYPE = "Type";
    public static final String APIKEY = "APIKey";
    public static final String MICROSERVICEAPIKEY = "MicroserviceAPIKey";
    public static final String APIKEYGUID = "APIKeyGUID";
    public static final String APIKEYDATE = "APIKeyDate";
    public static final String SERVICE = "Service";

    /**
     * Type: an ordinary account.
     */
    public static final int TYPE_NORMAL = 0;
    /**
     * Type: an account made for a limited time, such as one for support.
     */
    public static final int TYPE_TEMPORARY = 1;
    /**
     * The longest password accepted, whatever the policy.
     */
    public static final int MAX_PASSWORD_LENGTH = 128;

    /**
     * The second factor an administrator signs in with.
     */
    public enum MFAType
    {
        /**
         * These ints are what the MfaType column stores, so changing one would misread rows that
         * were already saved.
         */
        NONE(0),
        LOCAL_TOTP(1);

        private final int value;

        MFAType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public boolean isEnabled()
        {
            // Every type except NONE counts as enabled, so a factor added to this enum shows as
            // enabled with no other change.
            return this != NONE;
        }

        /**
         * An unknown value gives NONE.
         */
        public static MFAType forValue(int value)
        {
            // Scans the constants in turn; for example, 1 gives LOCAL_TOTP and 5 gives NONE.
            for (MFAType type : values())
            {
                if (type.value == value)
                {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * The service that a microservice API key is for.
     */
    public enum ServiceName
    {
        /**
         * These ints are stored in the nullable Service column, so renumbering them would misread
         * saved keys.
         */
        WORKLOAD_SECURITY(0),
        NETWORK_SECURITY(1),
        APPLICATION_SECURITY(2);

        private final int value;

        ServiceName(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * An unknown value gives null.
         */
        public static ServiceName forValue(int value)
        {
            // For example, 2 gives APPLICATION_SECURITY and 7 gives null, which getService passes
            // on unchanged.
            for (ServiceName name : values())
            {
                if (name.value == value)
                {
                    return name;
                }
            }
            return null;
        }
    }

    /**
     * Being transient, this field is left out of Java serialization, and it is not a schema
     * column, so it never reaches the table.
     */
    private transient String cleartextPassword = null;
    /**
     * Not a column; each newly built object starts with false until setSignedIn is called.
     */
    private boolean signedIn = false;
    /**
     * False until populateSummaryFields has run on this object.
     */
    private boolean summaryPasswordExpired = false;


    /**
     * One table is shared by every instance. The static block builds it, and reinitialize rebuilds
     * it for the whole class, not just for one object.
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
        // If the table has not been built yet, it is built here on first use instead of a null
        // being returned.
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
        // The new Date() defaults for TimeAdminCreated and LastPasswordChange are the moment this
        // method runs. Language "en" and Country "US" together give an en_US locale by default.
        // The password column is not exported and is audited as a digest, and several sign-in and
        // key columns are also marked not exportable.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            ADMINISTRATORID_COLUMN,
            USERNAME_COLUMN,
            new SchemaColumn(PASSWORD, Types.VARCHAR, "", false, 254).exportable(false).auditEncryptedAsDigest(),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(ADMINISTRATORROLEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administratorroles", "AdministratorRoleID", SchemaColumn.NO_ACTION),
            new SchemaColumn(LANGUAGE, Types.VARCHAR, "en", false, 10),
            new SchemaColumn(COUNTRY, Types.VARCHAR, "US", false, 10),
            new SchemaColumn(TIMEZONE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(TIMEFORMAT, Types.INTEGER, Integer.valueOf(12), false),
            new SchemaColumn(PASSWORDNEVEREXPIRES, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(ACTIVE, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(MFATYPE, Types.INTEGER, Integer.valueOf(0), false),
            new SchemaColumn(MFADISABLEDUNTIL, Types.TIMESTAMP, null, true),
            new SchemaColumn(PHONENUMBER, Types.VARCHAR, "", false, 254),
            new SchemaColumn(MOBILENUMBER, Types.VARCHAR, "", false, 254),
            new SchemaColumn(PAGERNUMBER, Types.VARCHAR, "", false, 254),
            new SchemaColumn(EMAILADDRESS, Types.VARCHAR, "", false, 254),
            new SchemaColumn(PRIMARYCONTACT, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(RECEIVENOTIFICATIONS, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(ENABLEREPORTPDFPASSWORD, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(REPORTPDFPASSWORD, Types.VARCHAR, "", false, 254).exportable(false),
            new SchemaColumn(TIMEADMINCREATED, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(LASTPASSWORDCHANGE, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(LASTSIGNIN, Types.TIMESTAMP, null, true).exportable(false),
            new SchemaColumn(UNLOCKTIME, Types.TIMESTAMP, null, true).exportable(false),
            new SchemaColumn(UNSUCCESSFULSIGNINATTEMPTS, Types.INTEGER, PersistentObject.integer0, false).exportable(false),
            new SchemaColumn(DIRECTORYNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(UNIQUEID, Types.VARBINARY, null, true, 254),
            new SchemaColumn(EXTERNAL, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(EXTERNALUSERID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(READONLY, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(USEREDITABLE, Types.BOOLEAN, Boolean.TRUE, false),
            new SchemaColumn(TYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(APIKEY, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(MICROSERVICEAPIKEY, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(APIKEYGUID, Types.VARCHAR, null, true, 254).exportable(false),
            new SchemaColumn(APIKEYDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(SERVICE, Types.INTEGER, null, true) });
    }

    public Administrator()
    {
        // The resource key that names this kind of object in messages.
        this.friendlyNameResourceKey = "all.databaseObjectNames.administrator";
    }

    public String getUsername()
    {
        return getPropertyAsString(USERNAME);
    }

    public void setUsername(String username)
    {
        setProperty(USERNAME, username);
    }

    public String getPassword()
    {
        return getPropertyAsString(PASSWORD);
    }

    public void setPassword(String password)
    {
        setProperty(PASSWORD, password);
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

    public Integer getAdministratorRoleID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLEID);
    }

    public void setAdministratorRoleID(Integer administratorRoleID)
    {
        setProperty(ADMINISTRATORROLEID, administratorRoleID);
    }

    public String getLanguage()
    {
        return getPropertyAsString(LANGUAGE);
    }

    public void setLanguage(String language)
    {
        setProperty(LANGUAGE, language);
    }

    public String getCountry()
    {
        return getPropertyAsString(COUNTRY);
    }

    public void setCountry(String country)
    {
        setProperty(COUNTRY, country);
    }

    public Date getMfaDisabledUntil()
    {
        return getPropertyAsDate(MFADISABLEDUNTIL);
    }

    public void setMFfaDisabledUntil(Date mfaDisabledUntil)
    {
        setProperty(MFADISABLEDUNTIL, mfaDisabledUntil);
    }

    public String getPhoneNumber()
    {
        return getPropertyAsString(PHONENUMBER);
    }

    public void setPhoneNumber(String phoneNumber)
    {
        setProperty(PHONENUMBER, phoneNumber);
    }

    public String getMobileNumber()
    {
        return getPropertyAsString(MOBILENUMBER);
    }

    public void setMobileNumber(String mobileNumber)
    {
        setProperty(MOBILENUMBER, mobileNumber);
    }

    public String getPagerNumber()
    {
        return getPropertyAsString(PAGERNUMBER);
    }

    public void setPagerNumber(String pagerNumber)
    {
        setProperty(PAGERNUMBER, pagerNumber);
    }

    public String getEmailAddress()
    {
        return getPropertyAsString(EMAILADDRESS);
    }

    public void setEmailAddress(String emailAddress)
    {
        setProperty(EMAILADDRESS, emailAddress);
    }

    public String getReportPDFPassword()
    {
        return getPropertyAsString(REPORTPDFPASSWORD);
    }

    public void setReportPDFPassword(String reportPDFPassword)
    {
        setProperty(REPORTPDFPASSWORD, reportPDFPassword);
    }

    public Date getTimeAdminCreated()
    {
        return getPropertyAsDate(TIMEADMINCREATED);
    }

    public void setTimeAdminCreated(Date timeAdminCreated)
    {
        setProperty(TIMEADMINCREATED, timeAdminCreated);
    }

    public Date getLastPasswordChange()
    {
        return getPropertyAsDate(LASTPASSWORDCHANGE);
    }

    public void setLastPasswordChange(Date lastPasswordChange)
    {
        setProperty(LASTPASSWORDCHANGE, lastPasswordChange);
    }

    public Date getLastSignIn()
    {
        return getPropertyAsDate(LASTSIGNIN);
    }

    public void setLastSignIn(Date lastSignIn)
    {
        setProperty(LASTSIGNIN, lastSignIn);
    }

    public Date getUnlockTime()
    {
        return getPropertyAsDate(UNLOCKTIME);
    }

    public void setUnlockTime(Date unlockTime)
    {
        setProperty(UNLOCKTIME, unlockTime);
    }

    public String getDirectoryName()
    {
        return getPropertyAsString(DIRECTORYNAME);
    }

    public void setDirectoryName(String directoryName)
    {
        setProperty(DIRECTORYNAME, directoryName);
    }

    public byte[] getUniqueID()
    {
        return getPropertyAsByteArray(UNIQUEID);
    }

    public void setUniqueID(byte[] uniqueID)
    {
        setProperty(UNIQUEID, uniqueID);
    }

    public String getExternalUserID()
    {
        return getPropertyAsString(EXTERNALUSERID);
    }

    public void setExternalUserID(String externalUserID)
    {
        setProperty(EXTERNALUSERID, externalUserID);
    }

    public String getAPIKeyGUID()
    {
        return getPropertyAsString(APIKEYGUID);
    }

    public void setAPIKeyGUID(String aPIKeyGUID)
    {
        setProperty(APIKEYGUID, aPIKeyGUID);
    }

    public Date getAPIKeyDate()
    {
        return getPropertyAsDate(APIKEYDATE);
    }

    public void setAPIKEYDate(Date aPIKeyDate)
    {
        setProperty(APIKEYDATE, aPIKeyDate);
    }


    /**
     * The description on one line, as the lists show it.
     */
    public String getSummaryDescription()
    {
        String description = getDescription();
        // Each run of CR and LF becomes a single space; for example, "a\r\n\r\nb" gives "a b". A
        // null description gives an empty string.
        return description == null ? "" : description.replaceAll("[\r\n]+", " ");
    }

    public Integer getAdministratorID()
    {
        return getPropertyAsInteger(ADMINISTRATORID);
    }

    public void setAdministratorID(Integer administratorID)
    {
        setProperty(ADMINISTRATORID, administratorID);
    }

    /**
     * The generic ID accessor, which returns the primary key.
     */
    public Integer getID()
    {
        return getAdministratorID();
    }

    private boolean getBoolean(String property)
    {
        Boolean value = getPropertyAsBoolean(property);
        // A null value reads as false, so a flag column that was never set counts as off in every
        // boolean getter that uses this.
        return value != null && value.booleanValue();
    }

    /**
     * The stored zone, or the manager's default when none is stored.
     */
    public TimeZone getTimeZone()
    {
        String id = getPropertyAsString(TIMEZONE);
        // A null or empty ID falls back to the JVM default zone, while an ID that
        // TimeZone.getTimeZone does not recognise gives GMT.
        return id == null || id.length() == 0 ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public void setTimeZone(String timeZoneID)
    {
        setProperty(TIMEZONE, timeZoneID);
    }

    public void setTimeZone(TimeZone timeZone)
    {
        // A null zone is stored as the empty string, which getTimeZone reads back as the default
        // zone.
        setProperty(TIMEZONE, timeZone == null ? "" : timeZone.getID());
    }

    /**
     * 12 or 24.
     */
    public int getTimeFormat()
    {
        Integer value = getPropertyAsInteger(TIMEFORMAT);
        // Null falls back to 12, the same value as the column default.
        return value == null ? 12 : value.intValue();
    }

    public void setTimeFormat(int timeFormat)
    {
        setProperty(TIMEFORMAT, Integer.valueOf(timeFormat));
    }

    public Locale getLocale()
    {
        // Built from the Language and Country columns; the Locale constructor throws if either of
        // them is null.
        return new Locale(getLanguage(), getCountry());
    }

    public boolean getPasswordNeverExpires()
    {
        return getBoolean(PASSWORDNEVEREXPIRES);
    }

    public void setPasswordNeverExpires(boolean passwordNeverExpires)
    {
        setProperty(PASSWORDNEVEREXPIRES, Boolean.valueOf(passwordNeverExpires));
    }

    public void setPasswordNeverExpires(Boolean passwordNeverExpires)
    {
        // This overload stores the object as given, null included, and getPasswordNeverExpires
        // then reads a null as false.
        setProperty(PASSWORDNEVEREXPIRES, passwordNeverExpires);
    }

    /**
     * False once the account is locked out.
     */
    public boolean getActive()
    {
        return getBoolean(ACTIVE);
    }

    public void setActive(boolean active)
    {
        setProperty(ACTIVE, Boolean.valueOf(active));
    }

    public void setActive(Boolean active)
    {
        setProperty(ACTIVE, active);
    }

    public MFAType getMfaType()
    {
        Integer value = getPropertyAsInteger(MFATYPE);
        // A null value becomes 0, which is NONE, and an unknown stored value also reads as NONE
        // through forValue.
        return MFAType.forValue(value == null ? 0 : value.intValue());
    }

    public void setMfaType(MFAType mfaType)
    {
        // A null type stores NONE's value, 0, so the column never holds null.
        setProperty(MFATYPE, Integer.valueOf(mfaType == null ? MFAType.NONE.getValue() : mfaType.getValue()));
    }

    public boolean isPrimaryContact()
    {
        return getBoolean(PRIMARYCONTACT);
    }

    public void setPrimaryContact(boolean primaryContact)
    {
        setProperty(PRIMARYCONTACT, Boolean.valueOf(primaryContact));
    }

    public void setPrimaryContact(Boolean primaryContact)
    {
        setProperty(PRIMARYCONTACT, primaryContact);
    }

    public boolean getReceiveNotifications()
    {
        return getBoolean(RECEIVENOTIFICATIONS);
    }

    public void setReceiveNotifications(boolean receiveNotifications)
    {
        setProperty(RECEIVENOTIFICATIONS, Boolean.valueOf(receiveNotifications));
    }

    public void setReceiveNotifications(Boolean receiveNotifications)
    {
        setProperty(RECEIVENOTIFICATIONS, receiveNotifications);
    }

    public boolean getEnableReportPDFPassword()
    {
        return getBoolean(ENABLEREPORTPDFPASSWORD);
    }

    public boolean getReportPDFPasswordEnabled()
    {
        return getEnableReportPDFPassword();
    }

    public void setEnableReportPDFPassword(boolean enableReportPDFPassword)
    {
        setProperty(ENABLEREPORTPDFPASSWORD, Boolean.valueOf(enableReportPDFPassword));
    }

    public int getUnsuccessfulSignInAttempts()
    {
        Integer value = getPropertyAsInteger(UNSUCCESSFULSIGNINATTEMPTS);
        // Null reads as zero failed attempts.
        return value == null ? 0 : value.intValue();
    }

    public void setUnsuccessfulSignInAttempts(int unsuccessfulSignInAttempts)
    {
        setProperty(UNSUCCESSFULSIGNINATTEMPTS, Integer.valueOf(unsuccessfulSignInAttempts));
    }

    /**
     * Signed in through a SAML identity provider; such an account has no password of its own.
     */
    public boolean isExternal()
    {
        return getBoolean(EXTERNAL);
    }

    public void setExternal(boolean external)
    {
        setProperty(EXTERNAL, Boolean.valueOf(external));
    }

    public boolean getReadOnly()
    {
        return getBoolean(READONLY);
    }

    public boolean isReadOnly()
    {
        return getReadOnly();
    }

    public void setReadOnly(boolean readOnly)
    {
        setProperty(READONLY, Boolean.valueOf(readOnly));
    }

    public boolean getUserEditable()
    {
        return getBoolean(USEREDITABLE);
    }

    public void setUserEditable(boolean userEditable)
    {
        setProperty(USEREDITABLE, Boolean.valueOf(userEditable));
    }

    /**
     * TYPE_NORMAL or TYPE_TEMPORARY.
     */
    public int getType()
    {
        Integer value = getPropertyAsInteger(TYPE);
        // A null value reads as TYPE_NORMAL.
        return value == null ? TYPE_NORMAL : value.intValue();
    }

    public void setType(int type)
    {
        setProperty(TYPE, Integer.valueOf(type));
    }

    public boolean isTemporary()
    {
        return getType() == TYPE_TEMPORARY;
    }

    public boolean isAPIKey()
    {
        return getBoolean(APIKEY);
    }

    public void setAPIKey(boolean apiKey)
    {
        setProperty(APIKEY, Boolean.valueOf(apiKey));
    }

    public boolean isMicroserviceAPIKey()
    {
        return getBoolean(MICROSERVICEAPIKEY);
    }

    /**
     * A microservice key is an API key too, so both flags follow this one.
     */
    public void setMicroserviceAPIKey(boolean microserviceAPIKey)
    {
        setProperty(MICROSERVICEAPIKEY, Boolean.valueOf(microserviceAPIKey));
        // Clearing this flag leaves APIKey as it is, so a key that stops being a microservice key
        // is still an API key.
        if (microserviceAPIKey)
        {
            setAPIKey(true);
        }
    }

    /**
     * A microservice key is named by its name alone; its username is that name.
     */
    public void setMicroserviceAPIKeyUsername(String name)
    {
        setUsername(name);
    }

    public ServiceName getService()
    {
        Integer value = getPropertyAsInteger(SERVICE);
        // A null column stays null, and a stored number that matches no service also gives null.
        return value == null ? null : ServiceName.forValue(value.intValue());
    }

    public void setService(ServiceName service)
    {
        // A null service is stored as a null column, not as a number.
        setProperty(SERVICE, service == null ? null : Integer.valueOf(service.getValue()));
    }

    /**
     * An account tied to a directory entry (its DirectoryName and unique ID).
     */
    public boolean isDirectoryAdministrator()
    {
        String directoryName = getDirectoryName();
        // Either a non-empty directory name or any unique ID is enough; for example, an empty
        // DirectoryName with a unique ID set still counts.
        return (directoryName != null && directoryName.length() > 0) || getUniqueID() != null;
    }

    /**
     * Password expiry does not apply to this account: its password never expires, it has no
     * password of its own (external or directory account) or it is an API key.
     */
    public boolean isExemptFromPasswordExpiry()
    {
        // populateSummaryFields relies on this so that exempt accounts never show as expired.
        return getPasswordNeverExpires() || isExternal() || isDirectoryAdministrator() || isAPIKey();
    }

    /**
     * The account may sign in: it is active, not locked until a later time, and, for an API key,
     * its expiry date has not passed.
     */
    public boolean isAbleToSignIn()
    {
        // An inactive account is refused before any time is checked.
        if (!getActive())
        {
            return false;
        }
        // Both time checks compare against this one instant.
        Date now = new Date();
        Date unlockTime = getUnlockTime();
        // The check uses a strict after, so an unlock time equal to now no longer blocks sign-in.
        if (unlockTime != null && unlockTime.after(now))
        {
            return false;
        }
        Date expiry = getAPIKeyDate();
        // An ordinary account ignores the key date. For an API key, a null date means no expiry,
        // and a date equal to now already counts as expired because after is strict.
        return !isAPIKey() || expiry == null || expiry.after(now);
    }

    /**
     * Holds the cleartext of a password just set, for validate. It is never stored.
     */
    public void setCleartextPassword(String cleartextPassword)
    {
        this.cleartextPassword = cleartextPassword;
    }

    public boolean isSignedIn()
    {
        return signedIn;
    }

    public void setSignedIn(boolean signedIn)
    {
        this.signedIn = signedIn;
    }

    public String getIcon()
    {
        return PlatformAssetPaths.ICON_USER.getEffectivePath();
    }

    public String getLockoutIcon()
    {
        // An active account shows a blank icon and a locked-out one a red icon.
        return getActive() ? PlatformAssetPaths.BLANK.getEffectivePath() : PlatformAssetPaths.ICON_RED.getEffectivePath();
    }

    public String getSignedInIcon()
    {
        // Reads the in-memory signedIn flag, not anything stored in the table.
        return signedIn ? PlatformAssetPaths.ICON_GREEN.getEffectivePath() : PlatformAssetPaths.BLANK.getEffectivePath();
    }

    public String getMfaEnabledIcon()
    {
        return getMfaType().isEnabled() ? PlatformAssetPaths.ICON_CHECK.getEffectivePath() : PlatformAssetPaths.BLANK.getEffectivePath();
    }

    public String getPasswordExpiredIcon()
    {
        // This shows a blank until populateSummaryFields has set the flag.
        return summaryPasswordExpired ? PlatformAssetPaths.ICON_WARNING.getEffectivePath() : PlatformAssetPaths.BLANK.getEffectivePath();
    }

    public boolean getSummaryPasswordExpired()
    {
        return summaryPasswordExpired;
    }

    /**
     * Works out whether the password has expired under the tenant's expiry setting.
     */
    public void populateSummaryFields(TNSession session)
        throws SQLException
    {
        // Loads the administratorPasswordExpiry setting as a number of days and hands it to the
        // overload below, which needs no session.
        populateSummaryFields(Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordExpiry, session).getValueAsInt());
    }

    void populateSummaryFields(int passwordExpiryDays)
    {
        // Exempt accounts are never marked expired, whatever the security manager would say; the
        // result is held only in this object.
        this.summaryPasswordExpired = !isExemptFromPasswordExpiry()
            && ClientSecurityManager.shouldAdministratorPasswordExpire(this, passwordExpiryDays);
    }

    /**
     * Ordinary administrators: no API keys.
     */
    public static Where getAdministratorWhere()
    {
        // Matches APIKey false, so microservice keys are left out, since setMicroserviceAPIKey
        // marks them as API keys as well.
        return new Where(APIKEY, false);
    }

    /**
     * API keys, microservice keys included.
     */
    public static Where getAPIKeyWhere()
    {
        return new Where(APIKEY, true);
    }

    public static Where getMicroserviceAPIKeyWhere()
    {
        return new Where(MICROSERVICEAPIKEY, true);
    }

    public static Where getNotMicroserviceAPIKeyWhere()
    {
        // Combined with getAPIKeyWhere, this lists the API keys that are not microservice keys.
        return new Where(MICROSERVICEAPIKEY, false);
    }

    /**
     * Checks the account before it is saved: the password (when validatePassword) against the
     * password rules, and the other fields (when validateAccount): a username that is not blank,
     * not too long and not used by another account, a valid e-mail address where notifications
     * need one, and a report password where one is enabled.
     */
    public void validate(boolean validatePassword, int passwordMinimumLength, boolean passwordRequireMix, boolean passwordRequireCase, boolean passwordRequireSpecial, boolean validateAccount, boolean passwordRequireNotSameAsUser, TNSession session)
        throws ValidationException, SQLException
    {
        // The account checks run first and stop at the first failure, so a bad username is
        // reported before any password problem.
        if (validateAccount)
        {
            String username = getUsername();
            // A whitespace-only name counts as blank, but the length limit and the clash check use
            // the name untrimmed.
            if (username == null || username.trim().length() == 0)
            {
                throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
            }
            if (username.length() > 254)
            {
                throw new ValidationException(PlatformResources.ERROR_USERNAME_LENGTH.setFormatObjects(new Object[] { Integer.valueOf(254) }));
            }
            // Matching ignores case, so "Admin" and "admin" clash, in line with the column's
            // case-insensitive flag.
            Criteria criteria = new Criteria(USERNAME_COLUMN.eqCaseInsensitive(username));
            // A saved account leaves its own row out of the count, or it would always clash with
            // itself; a new account is compared against every row.
            if (getAdministratorID() != null && !isNew())
            {
                criteria.and(new Where(ADMINISTRATORID, Where.NOT_EQUAL, Types.INTEGER, getAdministratorID()));
            }
            if (AdministratorPeer.doCount(criteria, session) > 0)
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.administratorUsernameInUse", new Object[] { username }));
            }
            if (!ValidationUtilities.isValidDescription(getDescription()))
            {
                throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
            }
            String email = getEmailAddress();
            // An e-mail address is required only when the account is a primary contact or receives
            // notifications.
            if ((isPrimaryContact() || getReceiveNotifications()) && (email == null || email.length() == 0))
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.emailAddressRequired"));
            }
            // Any non-empty address must be valid, even when neither of those flags is set.
            if (email != null && email.length() > 0 && !ValidationUtilities.isValidEmailAddress(email))
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidEmailAddress"));
            }
            // The report password is required only when it is enabled; a disabled one may stay
            // empty.
            if (getEnableReportPDFPassword() && (getReportPDFPassword() == null || getReportPDFPassword().length() == 0))
            {
                throw new ValidationException(PlatformResources.ERROR_MISSING_REPORT_PDF_PASSWORD);
            }
        }
        if (validatePassword)
        {
            // This checks the cleartext held in memory, not the stored hash, so a caller changing
            // the password must call setCleartextPassword before validate.
            validatePassword(passwordMinimumLength, passwordRequireMix, passwordRequireCase, passwordRequireSpecial, passwordRequireNotSameAsUser, session);
        }
    }

    /**
     * Checks the cleartext password set with setCleartextPassword. It may not be blank, start or
     * end with spaces, or be longer than 128 characters, whatever the policy; the rest follows the
     * policy given.
     */
    public void validatePassword(int passwordMinimumLength, boolean passwordRequireMix, boolean passwordRequireCase, boolean passwordRequireSpecial, boolean passwordRequireNotSameAsUser, TNSession session)
        throws ValidationException
    {
        String password = cleartextPassword;
        // A null value, which is what remains if setCleartextPassword was never called, fails as
        // blank.
        if (password == null || password.length() == 0)
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
        }
        // Any leading or trailing whitespace as String.trim sees it fails; for example, " a1"
        // differs from its trimmed form "a1".
        if (!password.equals(password.trim()))
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_TRIM);
        }
        // The policy minimum is tested before the fixed maximum. With a minimum of 8, "abc12"
        // fails here, and a 129-character password passes this test but fails the next.
        if (password.length() < passwordMinimumLength)
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_NOT_LONG_ENOUGH.setFormatObjects(new Object[] { Integer.valueOf(passwordMinimumLength) }));
        }
        if (password.length() > MAX_PASSWORD_LENGTH)
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(MAX_PASSWORD_LENGTH) }));
        }
        // A mix means at least one letter and at least one digit.
        if (passwordRequireMix && (!ValidationUtilities.stringContainsAlphaCharacters(password) || !ValidationUtilities.stringContainsNumericCharacters(password)))
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_MIX);
        }
        // Needs at least one upper-case and one lower-case character.
        if (passwordRequireCase && (!ValidationUtilities.stringContainsUpperCharacters(password) || !ValidationUtilities.stringContainsLowerCharacters(password)))
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_CASE);
        }
        if (passwordRequireSpecial && !ValidationUtilities.stringContainsSpecialCharacters(password))
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_SPECIAL);
        }
        // This compares against the username held now, so for a rename setUsername must come
        // before validation.
        if (passwordRequireNotSameAsUser && !ValidationUtilities.isPasswordNotSameAsUsernameOrReverse(getUsername(), password))
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_REQUIRE_NOT_SAME_AS_USER);
        }
    }

    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Each audit method saves one event of its own type, recording this object together with
        // its username.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ADMINISTRATOR_CREATED, this, getUsername(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ADMINISTRATOR_UPDATED, this, getUsername(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ADMINISTRATOR_DELETED, this, getUsername(), session);
    }

    public void auditLockedOut(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ADMINISTRATOR_LOCKED_OUT, this, getUsername(), session);
    }

    public void auditUnlocked(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.ADMINISTRATOR_UNLOCKED, this, getUsername(), session);
    }

    public String toString()
    {
        // The username stands for the account in text, and it is null until a username is set.
        return getUsername();
    }
}
