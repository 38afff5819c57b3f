/*
 * Backs the administrator properties screen: it loads or starts an administrator record, applies
 * the posted form, and on save validates and stores the record along with that user's display
 * settings. processRequest runs in a fixed order. It loads the record and works out rights and
 * licensing flags, then reads either the posted form or the stored values, then handles the SAVE,
 * RESETSETTINGS, ADMINISTRATOR_ROLE_CREATED or DISABLEMFA command. Last, it loads the role list
 * and password policy for rendering. The fields carry state from that method to the getters the
 * page reads afterwards, so processRequest must run before any of them.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.PseudoLocalizationResourceManagerFactory;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.LocalTotpDataPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

public class AdministratorPropertiesBean extends ScreenBean {

    /**
     * Placeholder shown instead of the stored report PDF password when the viewer is neither
     * privileged nor editing their own account; see the first-load branch of processRequest.
     */
    public final static String DUMMY_PASSWORD = "********";

    public final static int DIALOG_DEFAULT_WIDTH = 700;
    public final static int DIALOG_DEFAULT_HEIGHT = 710;

    /**
     * Zero marks a new administrator (see isNew); otherwise it is the primary key read from the
     * request on each call.
     */
    private Integer administratorID = 0;
    private String adminAcct = null;
    private String name = "";
    private String description = "";
    private String phoneNumber = "";
    private String mobileNumber = "";
    private String pagerNumber = "";
    private String emailAddress = "";
    /**
     * Holds "language_country", for example "en_US"; the save path splits it on the underscore to
     * get the stored language and country.
     */
    private String localeString = null;
    /**
     * Defaults to the JVM zone; a first load replaces it with the tenant zone for a new
     * administrator or with the stored zone for an existing one.
     */
    private String timeZoneID = TimeZone.getDefault().getID();
    private int timeFormat = 24;
    private boolean receiveNotifications = false;
    private boolean primaryContact = false;
    /**
     * Refresh rates and row limits are kept as strings because they come straight from the form;
     * they are parsed and range-checked only when saving.
     */
    private String statusRefreshRate = "5";
    private String hostsRefreshRate = "20";
    private String alertsRefreshRate = "5";
    private String hostGeneralRefreshRate = "5";
    private String pageSize = "100";
    private String maxDatabaseRows = "5000";
    private boolean showTotalEventNumInSearch = false;
    private boolean enableReportPDFPassword = false;
    private String reportPDFPassword = "";
    private boolean persistHostFilter = true;
    private boolean persistTimeFilter = false;
    private boolean persistTagFilter = true;
    private boolean persistAdvancedSearch = false;

    /**
     * Three separate flags: the user's own choice, whether the page offers that choice at all, and
     * the value a new administrator starts with.
     */
    private boolean hideUnlicensedModules = false;
    private boolean showHideUnlicensedModules = false;
    private boolean defaultHideUnlicensedModules = false;

    /**
     * Zero until set from the form or the stored record; a new administrator saved by a caller
     * without ADMINISTRATOR_UPDATE keeps this value.
     */
    private Integer administratorRoleID = 0;
    private boolean active = true;
    private boolean external = false;
    private boolean passwordNeverExpires = false;

    /**
     * Both password fields are read from the form only for new administrators; an existing
     * password is not changed here.
     */
    private String adminPass = "";
    private String adminPass2 = "";

    /**
     * Cached once per bean; both getTheRight and the render step fill it only while it is still
     * null.
     */
    private List<AdministratorRole> administratorRoles = null;

    /**
     * Starts as an empty Administrator for new records so that getters such as isDirectory and
     * getPasswordMessage have an object to read.
     */
    private Administrator currentAdministrator = null;

    private int passwordMinimumLength = 0;
    private boolean passwordRequireMix = false;
    private boolean passwordRequireCase = false;
    private boolean passwordRequireSpecial = false;
    private boolean passwordRequireNotSameAsUser = false;
    private boolean mfaEnabled = false;
    /**
     * Stays true until processRequest replaces it with the result of getTheRight; canUpdate and
     * canOrSelf read this cached value.
     */
    private boolean hasTheRight = true;
    private boolean passwordExpired = false;

    @Override
    public boolean processRequest() throws ModelException {
        // Read first because isNew, getTheRight and every branch below depend on it.
        administratorID = getParameterAsInteger("administratorID");

        try (TNConnection connection = context.beginConnection()) {

            currentAdministrator =  new Administrator();
            // throwing ObjectNotFound Exception
            if (!isNew()) {
                // A missing primary key throws here; like every exception in this block, it is
                // wrapped into the "Error loading data" ModelException.
                currentAdministrator = AdministratorPeer.retrieveByPK(administratorID, connection);
                passwordExpired = Security.shouldAdministratorPasswordExpire(currentAdministrator, connection);
                // API-key records are reported as not found, so this screen never opens one.
                if (currentAdministrator.isAPIKey()) {
                	throw new ObjectNotFoundSQLException("Object not found.");
                }
            }
            // Must come after currentAdministrator is assigned, because getTheRight reads its
            // editable flag; it also throws when the caller may neither view administrators nor is
            // editing themselves.
            hasTheRight = getTheRight(connection);
            // The option is forced hidden when either the hidden system setting or the tenant says
            // so.
            boolean alwaysHideUnlicensed = Settings.loadSystemSetting(SystemSettingHidden.alwaysHideUnlicensedModules, connection).getValueAsBoolean();
            if (context.getTenantInfo().isHideUnlicensedModules()) {
                alwaysHideUnlicensed = true;
            }
            // The hide-unlicensed option is offered only on T0 or under per-tenant licensing, and
            // only when not forced hidden.
            showHideUnlicensedModules = (context.isT0() || ManagerGlobals.isPerTenantLicensing(context)) && !alwaysHideUnlicensed;
            defaultHideUnlicensedModules = Settings.loadSystemSetting(SystemSettingEditable.defaultForNewAdministratorsHideUnlicensedModules, connection).getValueAsBoolean();
            // On a non-T0 tenant with per-tenant licensing, new administrators default to hiding
            // unlicensed modules whatever the system setting says.
            if (!context.isT0() && ManagerGlobals.isPerTenantLicensing(context)) {
                defaultHideUnlicensedModules = true;
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }

        // Runs after the load block, so a single-user install can still open existing
        // administrators but cannot create one.
        if (isNew() && ManagerGlobals.isSingleUser()) {
            throw new ModelException("Invalid action. Not licensed to create users/roles.");
        }

        // Holds the username before this edit; the save path compares it with adminAcct to decide
        // whether to update the name shown in the opener window.
        String originalUsername = "";

        boolean isOwnAccount = false;

        if (isPostback()) {
            // Taken from the stored record, not the form, so isExternal below reflects the saved
            // state.
            external = currentAdministrator.isExternal();
            description = getParameterAsString("description");
            if (isNew()) {
                // NoTrim keeps leading and trailing spaces, so the password is hashed and
                // validated exactly as typed.
                adminPass = getParameterAsStringNoTrim("adminPass");
                adminPass2 = getParameterAsStringNoTrim("adminPass2");
            }
            localeString = getParameterAsString("locale");
            timeZoneID = getParameterAsString("timezone");
            timeFormat = getParameterAsInt("timeFormat");
            receiveNotifications = getParameterAsBoolean("receiveNotifications");
            primaryContact = getParameterAsBoolean("primaryContact");
            statusRefreshRate = getParameterAsString("statusRefreshRate");
            hostsRefreshRate = getParameterAsString("hostsRefreshRate");
            alertsRefreshRate = getParameterAsString("alertsRefreshRate");
            hostGeneralRefreshRate = getParameterAsString("hostGeneralRefreshRate");
            pageSize = getParameterAsString("pageSize");
            maxDatabaseRows = getParameterAsString("maxDatabaseRows");
            enableReportPDFPassword = getParameterAsBoolean("enableReportPDFPassword");
            reportPDFPassword = getParameterAsStringNoTrim("reportPDFPassword");
            persistHostFilter = getParameterAsBoolean("persistHostFilter");
            persistTimeFilter = getParameterAsBoolean("persistTimeFilter");
            persistTagFilter = getParameterAsBoolean("persistTagFilter");
            persistAdvancedSearch = getParameterAsBoolean("persistAdvancedSearch");
            hideUnlicensedModules = getParameterAsBoolean("hideUnlicensedModules");
            showTotalEventNumInSearch = getParameterAsBoolean("showTotalEventNumInSearch");
            // MFA state is never taken from the form; only the DISABLEMFA command below changes
            // it.
            mfaEnabled = (currentAdministrator.getMfaType()).isEnabled();

            // For directory-synchronized administrators, the identity and contact fields come from
            // the stored record, so posted values for them are ignored.
            if (currentAdministrator.isDirectoryAdministrator()) {
                adminAcct = currentAdministrator.getUsername();
                originalUsername = adminAcct;
                name = currentAdministrator.getName();
                phoneNumber = currentAdministrator.getPhoneNumber();
                mobileNumber = currentAdministrator.getMobileNumber();
                pagerNumber = currentAdministrator.getPagerNumber();
                emailAddress = currentAdministrator.getEmailAddress();
            } else {
                // An external administrator keeps the stored username; everyone else can rename
                // through the form.
                if (currentAdministrator.isExternal()) {
                    adminAcct = currentAdministrator.getUsername();
                } else {
                    adminAcct = getParameterAsStringNoTrim("adminAcct");
                }
                originalUsername = currentAdministrator.getUsername();
                name = getParameterAsString("name");
                phoneNumber = getParameterAsString("phoneNumber");
                mobileNumber = getParameterAsString("mobileNumber");
                pagerNumber = getParameterAsString("pagerNumber");
                emailAddress = getParameterAsString("emailAddress");
            }

            // Without ADMINISTRATOR_UPDATE, an existing administrator's role, active state and
            // password expiry come from the stored record; a new one keeps the field defaults.
            if (!can(Rights.Right.ADMINISTRATOR_UPDATE)) {
                if (!isNew()) {
                    passwordNeverExpires = currentAdministrator.getPasswordNeverExpires();
                    administratorRoleID = currentAdministrator.getAdministratorRoleID();
                    active = currentAdministrator.getActive();
                }
            } else {
                // External administrators keep their stored role and expiry, but their active
                // state can still be changed.
                if (currentAdministrator.isExternal()) {
                    passwordNeverExpires = currentAdministrator.getPasswordNeverExpires();
                    administratorRoleID = currentAdministrator.getAdministratorRoleID();
                    // The posted checkbox is inverted: a checked "active" field means inactive, so
                    // an unchecked box yields active=true.
                    active = !getParameterAsBoolean("active");
                    // Editing your own account forces active to true and marks it as your own,
                    // which later lets a username change update the opener window.
                    if (administratorID.equals(context.getUserInfo().getID())) {
                        active = true;
                        isOwnAccount = true;
                    }
                } else {
                    passwordNeverExpires = getParameterAsBoolean("passwordNeverExpires");
                    administratorRoleID = getParameterAsInteger("administratorRoleID");
                    active = !getParameterAsBoolean("active");
                    if (administratorID.equals(context.getUserInfo().getID())) {
                        active = true;  // Don't let admin lock themselves out!
                        isOwnAccount = true;
                    }
                }
            }

            // Select the role that was just created
            if (isCommand("ADMINISTRATOR_ROLE_CREATED") && !isExternal()) {
                // The command argument carries the new role ID; an external administrator's role
                // is not switched.
                administratorRoleID = getArgumentsAsInteger();
            }

            // Reset Administrator Settings to default.
            if (isCommand("RESETSETTINGS")
                    && (can(Rights.Right.ADMINISTRATOR_UPDATE) || context.getUserInfo().getID().equals(administratorID))) {
                // Settings are kept per user, so the reset runs under a context impersonating the
                // edited administrator rather than the signed-in user.
                UserContext contextForUserBeingEdited = context.impersonateUser(new RoleInfo(administratorRoleID), new UserInfo(administratorID, adminAcct));
                TNConnection conForUserBeingEdited = null;

                try {
                    conForUserBeingEdited = contextForUserBeingEdited.beginConnection();
                    Security.resetAdministratorSettingsFor(conForUserBeingEdited);
                } catch (Exception ex) {
                    throw new ModelException("Unable to reset admin settings", ex);
                } finally {
                    // The impersonated context closes the connection in finally, so it is released
                    // even when the reset fails.
                    contextForUserBeingEdited.close(conForUserBeingEdited);
                }

                if (context.getUserInfo().getID().equals(administratorID)) {
                    setMessage(Severity.CHECK, rm.getString("administratorProperties.yourSettingsHaveBeenReset"));
                } else {
                    setMessage(Severity.CHECK, rm.getString("administratorProperties.thisAdministratorsSettingsHaveBeenReset"));
                }

                // Reloads the refresh rates and limits after the reset; the boolean flags below
                // are set to the same values as the field defaults.
                statusRefreshRate = getAdministratorSettingAsString(PlatformSettingsKeys.STATUS_REFRESH_RATE);
                hostsRefreshRate = getAdministratorSettingAsString(PlatformSettingsKeys.HOSTS_REFRESH_RATE);
                alertsRefreshRate = getAdministratorSettingAsString(PlatformSettingsKeys.ALERTS_REFRESH_RATE);
                hostGeneralRefreshRate = getAdministratorSettingAsString(PlatformSettingsKeys.HOST_GENERAL_REFRESH_RATE);
                pageSize = getAdministratorSettingAsString(PlatformSettingsKeys.PAGE_SIZE);
                maxDatabaseRows = getAdministratorSettingAsString(PlatformSettingsKeys.MAX_DATABASE_ROWS);
                enableReportPDFPassword = false;
                reportPDFPassword = "";
                persistHostFilter = true;
                persistTimeFilter = false;
                persistTagFilter = true;
                persistAdvancedSearch = false;
                hideUnlicensedModules = false;
                showTotalEventNumInSearch = false;

                onloadPostOpener();
            }

            // RESETSETTINGS also enters this save path, so a reset also saves the rest of the form
            // and writes the just-reset settings back.
            if (isCommand("SAVE") || isCommand("RESETSETTINGS")) {
                // Creating needs ADMINISTRATOR_CREATE; updating needs ADMINISTRATOR_UPDATE unless
                // the caller is editing themselves.
                if ((isNew() && can(Rights.Right.ADMINISTRATOR_CREATE))
                        || (!isNew() && (can(Rights.Right.ADMINISTRATOR_UPDATE) || context.getUserInfo().getID().equals(administratorID)))) {

                    TNTransaction transaction = null;
                    try {
                        transaction = context.beginTransaction();

                        // Check to see if the login name is already in use
                        Criteria crit = new Criteria();
                        // The match ignores case, so "Admin" collides with an existing "admin";
                        // for an existing record its own row is excluded.
                        crit.where("Username", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, adminAcct);
                        if (!isNew()) {
                            crit.where(Where.AND, new Where("AdministratorID", Where.NOT_EQUAL, Types.INTEGER, administratorID));
                        }
                        // A taken name stops the save with an error message; the finally block
                        // still rolls back the open transaction.
                        if (AdministratorPeer.doCount(crit, transaction) > 0) {
                            setMessage(Severity.ERROR, rm.getString("error.administratorUsernameInUse"));
                        } else {

                            Administrator administrator;

                            if (isNew()) {
                                administrator = new Administrator();
                            } else {
                                // Re-read inside the transaction rather than reusing
                                // currentAdministrator, so the update applies to the row as it is
                                // now.
                                administrator = AdministratorPeer.retrieveByPK(administratorID, transaction);
                            }

                            // Records marked not user-editable are refused with the rights error,
                            // and nothing is changed.
                            if (!administrator.getUserEditable()) {
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                            } else {

                                // Only a change of the flag is checked. Turning it on needs a
                                // non-empty, valid email address. Turning it off on a non-T0
                                // tenant needs more than one primary contact to exist: with a
                                // count of 1, removing the last one throws.
                                if (primaryContact != administrator.isPrimaryContact()) {
                                    if (primaryContact) {
                                        if (emailAddress.length() <= 0 || !ValidationUtilities.isValidEmailAddress(emailAddress)) {
                                            throw new ValidationException(PlatformResources.ERROR_INVALID_EMAIL_ADDRESS
                                                    .setFormatObjects(new Object[]{emailAddress}));
                                        }
                                    } else if (!context.isT0()) {
                                        Criteria contactNumCrit = new Criteria();
                                        contactNumCrit.where("PrimaryContact", true);
                                        int contactNum = AdministratorPeer.doCount(contactNumCrit, transaction);
                                        if (contactNum <= 1) {
                                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidPrimaryContact"));
                                        }
                                    }
                                    administrator.setPrimaryContact(primaryContact);
                                }

                                administrator.setUsername(adminAcct);
                                administrator.setName(name);
                                administrator.setDescription(description);
                                administrator.setPhoneNumber(phoneNumber);
                                administrator.setMobileNumber(mobileNumber);
                                administrator.setPagerNumber(pagerNumber);
                                administrator.setEmailAddress(emailAddress);
                                administrator.setTimeZone(timeZoneID);
                                administrator.setTimeFormat(timeFormat);
                                administrator.setReceiveNotifications(receiveNotifications);
                                administrator.setPasswordNeverExpires(passwordNeverExpires);
                                administrator.setEnableReportPDFPassword(enableReportPDFPassword);
                                // With the option on and the field left blank, the stored password
                                // is kept; turning the option off clears it.
                                if (enableReportPDFPassword) {
                                    if (reportPDFPassword.length() == 0) {
                                        reportPDFPassword = administrator.getReportPDFPassword();
                                    }
                                    administrator.setReportPDFPassword(reportPDFPassword);
                                } else {
                                    administrator.setReportPDFPassword("");
                                }

                                // Don't allow setting of admin role any higher (privilege wise) than your own
                                if (isNew()) {
                                    // A new administrator passes the requested role as both the
                                    // old and new role; an existing one passes its stored role and
                                    // then the requested one.
                                    AdministratorRolePeer.validateDelegate(administratorRoleID, administratorRoleID, transaction);
                                } else {
                                    AdministratorRolePeer.validateDelegate(administrator.getAdministratorRoleID(), administratorRoleID, transaction);
                                }

                                boolean isActiveChanged = false;
                                // Compared before setActive overwrites the stored value; the
                                // result picks the unlock or lockout audit after saving.
                                if (administrator.getActive() != active) {
                                    isActiveChanged = true;
                                }

                                administrator.setAdministratorRoleID(administratorRoleID);
                                administrator.setActive(active);

                                if (isNew()) {
                                    // The hash is set before the two typed passwords are compared,
                                    // but a mismatch throws before save, so it is never stored.
                                    administrator.setPassword(HashService.hash(adminPass));

                                    // The same adjusted timestamp serves as both the creation time
                                    // and the last password change.
                                    Date date = DateUtilities.fixMillisecondLastDigitForSqlServer(context);
                                    administrator.setLastPasswordChange(date);
                                    administrator.setTimeAdminCreated(date);
                                    administrator.setUniqueID(null);
                                    administrator.setReadOnly(false);
                                }
                                // Any save that leaves the account active clears the failed
                                // sign-in counter, which also lets an unlock take effect.
                                if (active) {
                                    administrator.setUnsuccessfulSignInAttempts(0);
                                }

                                boolean localeChange = false;
                                // Expects "language_country", for example "de_DE" becomes "de" and
                                // "DE". A value with no underscore makes the index 1 lookup throw,
                                // which the generic catch reports as a failed save.
                                String[] localeArray = localeString.split("_");
                                String newLanguage = localeArray[0];
                                String newCountry = localeArray[1];
                                if (!newLanguage.equals(administrator.getLanguage()) || !newCountry.equals(administrator.getCountry())) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Administrator (" + administratorID + ") switching to " + newLanguage + "_" + newCountry);
                                    }
                                    localeChange = true;
                                    administrator.setLanguage(newLanguage);
                                    administrator.setCountry(newCountry);
                                }

                                // The password policy is read inside the transaction and passed to
                                // validate; new records also have their cleartext password checked
                                // against it.
                                int administratorPasswordMinimumLength = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordMinimumLength, transaction).getValueAsInt();
                                boolean administratorPasswordRequireMix = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireMix, transaction).getValueAsBoolean();
                                boolean administratorPasswordRequireCase = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireCase, transaction).getValueAsBoolean();
                                boolean administratorPasswordRequireSpecial = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireSpecial, transaction).getValueAsBoolean();
                                boolean administratorPasswordRequireNotSameAsUser = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireNotSameAsUser, transaction).getValueAsBoolean();

                                if (isNew()) {
                                    if (!adminPass.equals(adminPass2)) {
                                        throw new ValidationException(PlatformResources.PASSWORD_ERROR_DO_NOT_MATCH);
                                    }
                                    administrator.setCleartextPassword(adminPass);
                                    administrator.validate(true, administratorPasswordMinimumLength, administratorPasswordRequireMix, administratorPasswordRequireCase, administratorPasswordRequireSpecial, true, administratorPasswordRequireNotSameAsUser, transaction);
                                } else {
                                    administrator.validate(false, administratorPasswordMinimumLength, administratorPasswordRequireMix, administratorPasswordRequireCase, administratorPasswordRequireSpecial, true, administratorPasswordRequireNotSameAsUser, transaction);
                                }

                                try {
                                    // Allowed ranges: status refresh 1 to 9999999, alerts, hosts
                                    // and host-general refresh 5 to 9999999, page size 20 to 2000,
                                    // row limit 500 to 50000. For example, a page size of 10
                                    // fails, and "abc" fails through the NumberFormatException
                                    // branch with the same message.
                                    if ((Integer.parseInt(statusRefreshRate) <= 0 || Integer.parseInt(statusRefreshRate) > 9999999)
                                            || (Integer.parseInt(alertsRefreshRate) < 5 || Integer.parseInt(alertsRefreshRate) > 9999999)
                                            || (Integer.parseInt(hostsRefreshRate) < 5 || Integer.parseInt(hostsRefreshRate) > 9999999)
                                            || (Integer.parseInt(hostGeneralRefreshRate) < 5 || Integer.parseInt(hostGeneralRefreshRate) > 9999999)
                                            || (Integer.parseInt(pageSize) < 20 || Integer.parseInt(pageSize) > 2000)
                                            || (Integer.parseInt(maxDatabaseRows) < 500 || Integer.parseInt(maxDatabaseRows) > 50000)
                                            ) {
                                        throw new ValidationException(PlatformResources.ERROR_INVALID_INPUT);
                                    }
                                } catch (NumberFormatException ex) {
                                    throw new ValidationException(PlatformResources.ERROR_INVALID_INPUT);
                                }

                                // Reached only after every check above has passed, so a failed
                                // check leaves the row unsaved.
                                administrator.save(transaction);

                                if (isNew()) {
                                    administrator.auditCreated(transaction);
                                } else {
                                    // A changed active flag records an unlock or a lockout in
                                    // addition to the update audit.
                                    if (isActiveChanged && active) {
                                        administrator.auditUnlocked(transaction);
                                    } else if (isActiveChanged && !active) {
                                        administrator.auditLockedOut(transaction);
                                    }
                                    administrator.auditUpdated(transaction);
                                }

                                // Pass the new role ID and username on to Security
                                if (!isNew()) {
                                     // Pushes the new role and username to Security before the
                                     // commit, for existing administrators only.
                                     Security.setAdministratorRoleIDForAdministratorID(administratorID, administrator.getAdministratorRoleID(), context);
                                     Security.setUsernameForAdministratorID(administratorID, administrator.getUsername(), context);    
                                }

                                context.commit(transaction);

                                // isOwnAccount is set only when the caller holds
                                // ADMINISTRATOR_UPDATE, so a self-edit without that right does not
                                // rename the opener's display.
                                if (isOwnAccount) {
                                    if (!originalUsername.equals(adminAcct)) {
                                        onloadCustom("window.opener.top.changeAdminName($('#adminAcct').val());");
                                    }
                                }

                                // The display settings are written after the commit, under a
                                // context impersonating the edited administrator. A failure here
                                // is reported as a save error even though the record is already
                                // committed.
                                UserContext contextForUserBeingEdited = context.impersonateUser(new RoleInfo(administratorRoleID), new UserInfo(administrator.getAdministratorID(), adminAcct));

                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.STATUS_REFRESH_RATE, statusRefreshRate);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.HOSTS_REFRESH_RATE, hostsRefreshRate);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.ALERTS_REFRESH_RATE, alertsRefreshRate);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.HOST_GENERAL_REFRESH_RATE, hostGeneralRefreshRate);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.PAGE_SIZE, pageSize);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.MAX_DATABASE_ROWS, maxDatabaseRows);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.PERSIST_HOST_FILTER, persistHostFilter);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.PERSIST_TIME_FILTER, persistTimeFilter);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.PERSIST_TAG_FILTER, persistTagFilter);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH, persistAdvancedSearch);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.HIDE_UNLICENSED_MODULES, hideUnlicensedModules);
                                Security.setAdministratorSetting(contextForUserBeingEdited, PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH, showTotalEventNumInSearch);

                                // This flag is set to false just above, so both onload calls that
                                // check it run on each save.
                                boolean skipOnload = false;
                                if (!skipOnload) {
                                    onloadRefreshOpenerMenu();
                                }

                                // force javascript page to refresh if admin locale setting changed for the admin being edited
                                boolean redirect = false;
                                // Only existing administrators update Security's stored locale; a
                                // new record is skipped.
                                if (localeChange && !isNew()) {
                                    // store the new locale language and country for the administrator
                                    Security.setLocaleForAdministratorID(administratorID, administrator.getLanguage(), administrator.getCountry(), context);

                                    // When you change your own locale, a cookie carries the new
                                    // locale string and the page is reloaded below.
                                    if (context.getUserInfo().getID().equals(administratorID)) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("Administrator (" + administratorID + ") is the user, sending command to ui to refresh.");
                                        }
                                        redirect = true;

                                        String newLocaleString = new Locale(administrator.getLanguage(), administrator.getCountry()).toString();
                                        Cookie cookie = new Cookie("unsecureLocale", newLocaleString);
                                        response.addCookie(cookie);

                                        // In developer or tester mode, the two listed locale codes
                                        // install the pseudo-localization factory; any other
                                        // locale sets the factory to null.
                                        if (Globals.get().isDeveloperMode() || Globals.get().isTesterMode()) {
                                            if (newLocaleString.equals("ps_LC") || newLocaleString.equals("ky_LC")) {
                                                ResourceManager.setFactory(new PseudoLocalizationResourceManagerFactory());
                                            } else {
                                                ResourceManager.setFactory(null);
                                            }
                                        }
                                    }

                                    onloadCustom("doApplicationRefresh();");
                                }

                                Security.setTimeZoneForAdministratorID(administratorID, administrator.getTimeZone(), context);

                                Security.setTimeFormatForAdministratorID(administratorID, administrator.getTimeFormat(), context);

                                if (!skipOnload) {
                                    // The opener is told the saved administrator's ID, so a new
                                    // record can be selected there.
                                    onloadPostOpener("ADMINISTRATOR_CREATED", String.valueOf(administrator.getAdministratorID()));
                                }
                                // A "CLOSE" argument closes the dialog; otherwise the page stays
                                // open, marked unchanged, and reloads if your own locale changed.
                                if ("CLOSE".equals(getArgumentsAsString())) {
                                    onloadClose();
                                } else {
                                    setChanged(false);
                                    if (redirect) {
                                        onloadCustom("window.location='AdministratorProperties.screen?administratorID=" + administratorID.toString() + "';");
                                    }
                                }
                                // remove all client sessions if the administrator is now inactive.
                                if (!active && !isNew()) {
                                    // Uses a separate connection after the commit, so the sessions
                                    // of a deactivated administrator are removed only once the
                                    // change is stored.
                                    try (TNConnection sessionCon = context.beginConnection()) {
                                        Security.removeClientSessionsForAdministratorID(administratorID, sessionCon);
                                    }
                                    log.debug("Administrator (" + administratorID + ") is set to active=false, wiping all sessions from the memory.");
                                }
                                // Other components are notified after every successful save.
                                Alerts.poke(context);
                                ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                            }
                        }
                    } catch (ValidationException ex) {
                        // Validation failures show their own localized message; the finally block
                        // then rolls back.
                        setMessage(Severity.ERROR, ex.getMessage(rm.getLocale()));
                    } catch (Exception e) {
                        // A constraint violation at commit time is reported as a duplicate
                        // username, covering a name taken after the count check.
                        if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                            setMessage(Severity.WARNING, rm.getString("error.administratorUsernameInUse"));
                        } else {
                            log.error("Unable to save: ", e);
                            if (isNew()) {
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                            } else {
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                            }
                        }
                    } finally {
                        // Runs on every path; on paths that never reach commit, the rollback
                        // discards the partial work.
                        context.rollback(transaction);
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else if (isCommand("DISABLEMFA")
                    // an external administrator may not disable MFA on their own account
                    && !(currentAdministrator.isExternal() && isSelf())
                    && ((isNew() && can(Rights.Right.ADMINISTRATOR_CREATE))
                        || (!isNew() && (can(Rights.Right.ADMINISTRATOR_UPDATE) || context.getUserInfo().getID().equals(administratorID))))) {

                TNTransaction transaction = null;
                try {
                    transaction = context.beginTransaction();
                    Administrator administrator = AdministratorPeer.retrieveByPK(administratorID, transaction);

                    // Turns MFA off and clears the stored secret in the same transaction as the
                    // audit, so both are committed together or neither is.
                    LocalTotpDataPeer.disableMfaAndClearSecret(administrator, transaction);

                    administrator.auditUpdated(transaction);
                    context.commit(transaction);

                    // Updated only after the commit, so the page shows MFA as still enabled when
                    // disabling fails.
                    mfaEnabled = false;
                    setMessage(Severity.INFO, rm.getString("administratorProperties.mfaDisable.success"));
                    onloadPostOpener();

                } catch (Exception ex) {
                    log.error("Failed to update MFA setting: ", ex);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                } finally {
                    context.rollback(transaction);
                }
            }
        } else { // !isPostBack()
            try (TNConnection connection = context.beginConnection()) {
                if (isNew()) {
                    // A new record starts with a generated name based on the localized default,
                    // which getUniqueUsername keeps distinct from existing usernames.
                    adminAcct = AdministratorPeer.getUniqueUsername(rm.getString("administratorProperties.new.username"), connection);
                    Locale defaultLocale = context.getDefaultLocale();
                    localeString = defaultLocale.getLanguage() + "_" + defaultLocale.getCountry();
                    hideUnlicensedModules = defaultHideUnlicensedModules;
                    timeZoneID = context.getTenantInfo().getTimeZone().getID();
                } else {
                    Administrator administrator = AdministratorPeer.retrieveByPK(administratorID, connection);

                    adminAcct = administrator.getUsername();
                    name = administrator.getName();
                    description = administrator.getDescription();
                    passwordNeverExpires = administrator.getPasswordNeverExpires();
                    mfaEnabled = administrator.getMfaType().isEnabled();
                    administratorRoleID = administrator.getAdministratorRoleID();
                    phoneNumber = administrator.getPhoneNumber();
                    mobileNumber = administrator.getMobileNumber();
                    pagerNumber = administrator.getPagerNumber();
                    emailAddress = administrator.getEmailAddress();
                    active = administrator.getActive();
                    localeString = administrator.getLanguage() + "_" + administrator.getCountry();
                    // The stored zone ID is passed through DateUtilities.getTimeZone before being
                    // shown.
                    timeZoneID = DateUtilities.getTimeZone(administrator.getTimeZone().getID()).getID();
                    timeFormat = administrator.getTimeFormat();
                    receiveNotifications = administrator.getReceiveNotifications();
                    primaryContact = administrator.isPrimaryContact();
                    enableReportPDFPassword = administrator.getEnableReportPDFPassword();
                    external = administrator.isExternal();
                    if (enableReportPDFPassword) {
                        // Viewers who are neither privileged nor editing themselves see the
                        // placeholder, never the stored PDF password.
                        if (!canOrSelf()) {
                            reportPDFPassword = DUMMY_PASSWORD;
                        } else {
                            reportPDFPassword = administrator.getReportPDFPassword();
                        }
                    }

                    // Settings are read under a context impersonating the edited administrator, so
                    // the form shows that user's values, not the viewer's.
                    UserContext contextForUserBeingEdited = context.impersonateUser(new RoleInfo(administratorRoleID), new UserInfo(administratorID, adminAcct));

                    statusRefreshRate = Security.getAdministratorSettingAsString(contextForUserBeingEdited, PlatformSettingsKeys.STATUS_REFRESH_RATE);
                    hostsRefreshRate = Security.getAdministratorSettingAsString(contextForUserBeingEdited, PlatformSettingsKeys.HOSTS_REFRESH_RATE);
                    alertsRefreshRate = Security.getAdministratorSettingAsString(contextForUserBeingEdited, PlatformSettingsKeys.ALERTS_REFRESH_RATE);
                    hostGeneralRefreshRate = Security.getAdministratorSettingAsString(contextForUserBeingEdited, PlatformSettingsKeys.HOST_GENERAL_REFRESH_RATE);
                    pageSize = Security.getAdministratorSettingAsString(contextForUserBeingEdited, PlatformSettingsKeys.PAGE_SIZE);
                    maxDatabaseRows = Security.getAdministratorSettingAsString(contextForUserBeingEdited, PlatformSettingsKeys.MAX_DATABASE_ROWS);
                    persistHostFilter = Security.getAdministratorSettingAsBoolean(contextForUserBeingEdited, PlatformSettingsKeys.PERSIST_HOST_FILTER);
                    persistTimeFilter = Security.getAdministratorSettingAsBoolean(contextForUserBeingEdited, PlatformSettingsKeys.PERSIST_TIME_FILTER);
                    persistTagFilter = Security.getAdministratorSettingAsBoolean(contextForUserBeingEdited, PlatformSettingsKeys.PERSIST_TAG_FILTER);
                    persistAdvancedSearch = Security.getAdministratorSettingAsBoolean(contextForUserBeingEdited, PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH);
                    hideUnlicensedModules = Security.getAdministratorSettingAsBoolean(contextForUserBeingEdited, PlatformSettingsKeys.HIDE_UNLICENSED_MODULES);
                    showTotalEventNumInSearch = Security.getAdministratorSettingAsBoolean(contextForUserBeingEdited, PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH);
                }
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            }
        }

        // Role and policy data are needed only to render the page, so they are skipped when the
        // dialog is closing.
        if (!isClosing()) {
            try (TNConnection connection = context.beginConnection()) {

                if (administratorRoles == null) {
                    administratorRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection);
                }

                // Loaded fresh on each render; getPasswordRules builds its text from these fields.
                passwordMinimumLength = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordMinimumLength, connection).getValueAsInt();
                passwordRequireMix = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireMix, connection).getValueAsBoolean();
                passwordRequireCase = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireCase, connection).getValueAsBoolean();
                passwordRequireSpecial = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireSpecial, connection).getValueAsBoolean();
                passwordRequireNotSameAsUser = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordRequireNotSameAsUser, connection).getValueAsBoolean();

            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            }
        }

        // The synchronized notice is shown only for directory administrators, and only when no
        // other message was set.
        if (getMessageText().length() == 0 && isDirectory()) {
            setMessage(Severity.INFO, rm.getString("administratorProperties.isSynchronized"));
        }

        return true;
    }

    /**
     * Uses the rights result cached by processRequest, or allows the user whose own record this
     * is.
     */
    public boolean canOrSelf() {
        return (hasTheRight || context.getUserInfo().getID().equals(administratorID));
    }

    public boolean canUpdate() {
        return hasTheRight;
    }

    /**
     * The caller must hold ADMINISTRATOR_VIEW or be viewing their own record, otherwise this
     * throws. It then returns false without ADMINISTRATOR_UPDATE or for records that are not
     * user-editable. It returns true for a new record when the caller may create, and for any
     * caller who is not a delegate. A delegate gets true only when the target's role is among the
     * roles equal to or lesser than their own. Any exception during that lookup yields false.
     */
    private boolean getTheRight(TNConnection connection) throws ModelException, AuthenticationException {
        if (!can(Rights.Right.ADMINISTRATOR_VIEW) && !context.getUserInfo().getID().equals(administratorID)) {
            throw new AuthenticationException("Invalid access, this user(" + context.getUserInfo().getID() + ") is not allowed to view the page.");
        }
        if (!can(Rights.Right.ADMINISTRATOR_UPDATE)) {
            return false;
        }

        if (!currentAdministrator.getUserEditable()) {
            return false;
        }

        if (isNew() && can(Rights.Right.ADMINISTRATOR_CREATE)) {
            return true;
        }

        if (!isDelegate()) {
            return true;
        }

        try {
            if (administratorRoles == null) {
                administratorRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection);
            }

            Administrator admin = AdministratorPeer.retrieveByPK(administratorID, connection);

            for (AdministratorRole role : administratorRoles) {
                if (role.getAdministratorRoleID().equals(admin.getAdministratorRoleID())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Compares the signed-in user's ID with the edited administrator's ID.
     */
    public boolean isSelf() {
        if (context.getUserInfo().getID().equals(administratorID)) {
            return true;
        }
        return false;
    }

    public Integer getAdministratorID() {
        return administratorID;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPassword() {
        return adminPass;
    }

    public String getPassword2() {
        return adminPass2;
    }

    /**
     * Returned as a string so the page can match it against role option values; a role of zero
     * becomes "0".
     */
    public String getAdministratorRoleID() {
        return String.valueOf(administratorRoleID);
    }

    public String getPagerNumber() {
        return pagerNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUsername() {
        return adminAcct;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean getPasswordNeverExpires() {
        return passwordNeverExpires;
    }

    public boolean getMfaEnabled() {
        return mfaEnabled;
    }

    /**
     * Reads the record loaded by processRequest; for a new record it reflects the empty
     * Administrator.
     */
    public boolean isDirectory() {
        return currentAdministrator.isDirectoryAdministrator();
    }

    public String getDirectoryName() {
        return currentAdministrator.getDirectoryName();
    }

    public String getLocale() {
        return localeString;
    }

    public String getTimeZoneID() {
        return timeZoneID;
    }

    public int getTimeFormat() {
        return timeFormat;
    }

    public boolean getEnableReportPDFPassword() {
        return enableReportPDFPassword;
    }

    public String getReportPDFPassword() {
        return reportPDFPassword;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public List<AdministratorRole> getAdministratorRoles() {
        return administratorRoles;
    }

    @Override
    public String getTitle() {
        // The title is formatted with the current username, which is the generated name on a new
        // record.
        return rm.format("administratorProperties.title", new Object[]{adminAcct});
    }

    /**
     * Zero is the only value meaning new; a caller must set administratorID first, as
     * processRequest does.
     */
    public boolean isNew() {
        if (administratorID.equals(0)) {
            return true;
        }
        return false;
    }

    public boolean isPrimaryContact() {
        return primaryContact;
    }

    public boolean isReceiveNotifications() {
        return receiveNotifications;
    }

    public String getPageSize() {
        return pageSize;
    }

    public String getMaxDatabaseRows() {
        return maxDatabaseRows;
    }

    public String getStatusRefreshRate() {
        return statusRefreshRate;
    }

    public String getHostsRefreshRate() {
        return hostsRefreshRate;
    }

    public String getAlertsRefreshRate() {
        return alertsRefreshRate;
    }

    public String getHostGeneralRefreshRate() {
        return hostGeneralRefreshRate;
    }

    public boolean getPersistHostFilter() {
        return persistHostFilter;
    }

    public boolean getPersistTimeFilter() {
        return persistTimeFilter;
    }

    public boolean getPersistTagFilter() {
        return persistTagFilter;
    }

    public boolean getPersistAdvancedSearch() {
        return persistAdvancedSearch;
    }

    /**
     * Builds the locale choices with the current locale selected.
     */
    public String getLanguageOptions() {
        return LocaleUtilities.getLocaleOptions(getLocale());
    }

    public String getSynchronizedMessage() {
        return rm.format("administratorProperties.passwordSynchronized", new Object[]{getDirectoryName()});
    }

    public String getPasswordMessage() {
        Date lastPasswordDate = currentAdministrator.getLastPasswordChange();
        // A record with no stored change date, such as a new one, shows the localized "unknown"
        // text instead of a date.
        String lastPasswordString = lastPasswordDate == null ? rm.getString("administratorProperties.unknown") : DateUtilities.getDate(context, lastPasswordDate);
        return rm.format("administratorProperties.lastChanged", new Object[]{lastPasswordString});
    }

    /**
     * Starts with the header and adds one bullet line per active rule. For example, a minimum
     * length of 8 with mixed case required gives the header plus two bullets. If no rule is
     * active, it returns an empty string rather than a bare header.
     */
    public String getPasswordRules() {
        StringBuilder buffer = new StringBuilder(PlatformResources.PASSWORD_RULE_HEADER.getString(locale));
        String prefix = "\n\t\u2022 ";
        boolean show = false;
        if (passwordMinimumLength > 0) {
            buffer.append(prefix + PlatformResources.PASSWORD_RULE_LENGTH.format(locale, new Object[]{passwordMinimumLength}));
            show = true;
        }
        if (passwordRequireMix) {
            buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_MIXED.getString(locale));
            show = true;
        }
        if (passwordRequireCase) {
            buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_CASE.getString(locale));
            show = true;
        }
        if (passwordRequireSpecial) {
            buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_SPECIAL.getString(locale));
            show = true;
        }
        if (passwordRequireNotSameAsUser) {
            buffer.append(prefix + PlatformResources.PASSWORD_RULE_REQUIRE_NOT_SAME_AS_USER.getString(locale));
            show = true;
        }
        if (show) {
            return buffer.toString();
        } else {
            return "";
        }
    }

    public boolean showAlertNote() {
        return false;
    }

    public String getAlertNoteMessage() {
        return null;
    }

    /**
     * Delegates to the global single-user flag that also blocks creating administrators in
     * processRequest.
     */
    public boolean isSingleUser() {
        return ManagerGlobals.isSingleUser();
    }

    public boolean isHideUnlicensedModules() {
        return hideUnlicensedModules;
    }

    /**
     * Set during processRequest from T0 status, per-tenant licensing and the forced-hide settings.
     */
    public boolean isShowHideUnlicensedModules() {
        return showHideUnlicensedModules;
    }

    public boolean isShowTotalEventNumInSearch() {
        return showTotalEventNumInSearch;
    }

}
