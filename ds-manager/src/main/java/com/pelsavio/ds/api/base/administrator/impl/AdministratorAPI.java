/*
 * Serves the administrator-account API: it lists and searches accounts, creates, reads, modifies
 * and deletes them, and lets the signed-in administrator read and edit their own record. Each
 * request method takes the UserContext from a request attribute and opens a short-lived
 * TNConnection for each unit of database work. Every single-account read goes through get, which
 * loads the database row, reports API-key accounts as not found and builds the
 * SpecialAdministratorRights used for permission checks. Writes go through save, which copies only
 * the non-null fields of the incoming object onto that row, checking each one, then runs
 * AdministratorSaveCommand and reloads the row through get and convert.
 */
package com.pelsavio.ds.api.base.administrator.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.manager.core.command.AdministratorDeleteCommand;
import com.dranotix.manager.core.command.AdministratorSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.SpecialAdministratorRights;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.administrator.contract.IAdministratorAPI;
import com.pelsavio.ds.api.base.administrator.objects.AdministratorCurrent;
import com.pelsavio.ds.api.base.administrator.objects.Administrators;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.InternalServerErrorException;

import org.apache.commons.lang3.StringUtils;

/**
 * Resources are keyed by Integer administrator IDs, and the table comes from Administrator's
 * static schema table.
 */
public class AdministratorAPI extends API<Integer> implements IAdministratorAPI {

    /**
     * Registers each searchable field with the base class, mapping the API-facing name (first
     * argument) to the database column (second) by type; choice columns take their allowed values
     * from the API enums.
     */
    public AdministratorAPI() {
        super(Administrator.getSchemaTableStatic());
        addStringSearchColumn("username", "Username");
        addStringSearchColumn("fullName", "Name");
        addStringSearchColumn("description", "Description");
        addNumericSearchColumn("roleID", "AdministratorRoleID");
        addStringSearchColumn("timeZone", "TimeZone");
        addChoiceSearchColumn("timeFormat", "TimeFormat",
                APIEnum.getValueMap(com.pelsavio.ds.api.base.administrator.objects.Administrator.TimeFormat.class));
        addBooleanSearchColumn("passwordNeverExpires", "PasswordNeverExpires");
        addBooleanSearchColumn("active", "Active");
        addChoiceSearchColumn("mfaType", "MfaType",
                APIEnum.getValueMap(com.pelsavio.ds.api.base.administrator.objects.Administrator.MFAType.class));
        addStringSearchColumn("phoneNumber", "PhoneNumber");
        addStringSearchColumn("mobileNumber", "MobileNumber");
        addStringSearchColumn("pagerNumber", "PagerNumber");
        addStringSearchColumn("emailAddress", "EmailAddress");
        addBooleanSearchColumn("primaryContact", "PrimaryContact");
        addBooleanSearchColumn("receiveNotifications", "ReceiveNotifications");
        addBooleanSearchColumn("reportPDFPasswordEnabled", "EnableReportPDFPassword");
        addDateSearchColumn("created", "TimeAdminCreated");
        addDateSearchColumn("lastPasswordChange", "LastPasswordChange");
        addDateSearchColumn("lastSignIn", "LastSignIn");
        addDateSearchColumn("unlockTime", "UnlockTime");
        addNumericSearchColumn("unsuccessfulSignInAttempts", "UnsuccessfulSignInAttempts");
        // The API name differs from the column here: directoryName searches the SAMAccountName
        // column, and external below searches the Externally column.
        addStringSearchColumn("directoryName", "SAMAccountName");
        addBooleanSearchColumn("external", "Externally");
        addStringSearchColumn("externalUserID", "ExternalUserID");
        addChoiceSearchColumn("type", "Type",
                APIEnum.getValueMap(com.pelsavio.ds.api.base.administrator.objects.Administrator.Type.class));
        addBooleanSearchColumn("readOnly", "ReadOnly");
    }
    
    @Override
    public Administrators listAdministrators(HttpServletRequest req) throws Exception {
        // Listing is a search with a null filter, so searchAdministrators and the filter helpers
        // it calls are given null whenever no filter was sent.
        return searchAdministrators(req,null);
    }

    @Override
    public Administrators searchAdministrators(HttpServletRequest req, final SearchFilter searchFilter) throws Exception {
        // If the request carries no UserContext attribute, uc is null and beginConnection fails
        // with a NullPointerException.
        UserContext uc = (UserContext) req.getAttribute("com.pelsavio.ds.api.UserContext");
        // The connection stays open through selection, summary population and conversion, and it
        // is closed when the block exits, including on exceptions.
        try(TNConnection tnConnection = uc.beginConnection()) {
            Criteria crit = getFilteredCriteria(searchFilter, uc);
            // The Where from Administrator.getAdministratorWhere is ANDed onto whatever the search
            // filter produced, never replacing it.
            crit.and(Administrator.getAdministratorWhere());
            // Delegate sessions see only administrators whose role ID is in the list of
            // equal-or-lesser roles, so they cannot list accounts above their own role.
            if(Security.isDelegate(uc)) {
                List<Integer> allowedRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(tnConnection).stream().map(r -> r.getAdministratorRoleID()).collect(Collectors.toList());
                crit.and(new Where("AdministratorRoleID",Where.IN,Types.INTEGER,allowedRoles));
            }
            List<Administrator> DBAdministratorList = AdministratorPeer.doSelect(crit, tnConnection);
            // This count is recorded before filterPostProcess runs, while the response item count
            // is set only after conversion, so the two can differ if post-processing drops rows.
            req.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", DBAdministratorList.size());
            filterPostProcess(searchFilter, DBAdministratorList);
            // Summary fields are filled for the whole list in one call on the same connection,
            // before convert reads them row by row.
            AdministratorPeer.populateSummaryFields(DBAdministratorList, tnConnection);
            Administrators list = new Administrators();
            for (Administrator DBAdministrator : DBAdministratorList) {
                list.add(convert(DBAdministrator));
            }
            req.setAttribute("com.pelsavio.ds.api.ResponseItemCount", list.size());
            return list;
        }
    }

    @Override
    public com.pelsavio.ds.api.base.administrator.objects.Administrator createAdministrator(
            HttpServletRequest req, com.pelsavio.ds.api.base.administrator.objects.Administrator administrator)
                    throws Exception {
        UserContext uc = (UserContext) req.getAttribute("com.pelsavio.ds.api.UserContext");
        // A missing body is a 400 error before any database work.
        if (administrator == null) {
            throw new BadRequestException();
        }
        // An omitted active flag defaults to true, so save's Active step activates the new
        // account; new rows skip the unlock-rights check there.
        if (administrator.isActive() == null) {
            administrator.setActive(true);
        }
        // The fresh row is paired with null rights; save tolerates this because every rights check
        // it makes runs only for rows that are not new.
        return save(new AdministratorWithRights( new Administrator(), null), administrator, uc);
    }

    @Override
    public com.pelsavio.ds.api.base.administrator.objects.Administrator describeAdministrator(HttpServletRequest req,
            Integer adminID) throws Exception {
        UserContext uc = (UserContext) req.getAttribute("com.pelsavio.ds.api.UserContext");
        // Passing self as false means the caller's canAccess rights are checked, and API-key
        // accounts come back as not found.
        return convert(get(adminID, false, uc).dbAdministrator);
    }

    @Override
    public com.pelsavio.ds.api.base.administrator.objects.Administrator modifyAdministrator(HttpServletRequest req,
            Integer adminID, com.pelsavio.ds.api.base.administrator.objects.Administrator administrator)
                    throws Exception {
        UserContext uc = (UserContext) req.getAttribute("com.pelsavio.ds.api.UserContext");
        // The account is loaded before the body is checked, so an unknown or inaccessible ID is
        // reported ahead of a missing body.
        AdministratorWithRights aw = get(adminID, false, uc);
        if (administrator == null) {
            throw new BadRequestException();
        }
        // canUpdate is asked of rights built for this one administrator; without it the request is
        // refused with 403 and nothing is saved.
        if(aw.rights.canUpdate(adminID)) {
            return save(aw, administrator, uc);
        }
        else {
            throw new ForbiddenException();
        }
    }

    @Override
    public void deleteAdministrator(HttpServletRequest req, Integer adminID) throws Exception {
        UserContext uc = (UserContext) req.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null ID is a 400 here, whereas get alone would answer 404.
        if (adminID == null) {
            throw new BadRequestException();
        }
        Administrator administrator;
        // A missing account counts as already deleted and returns quietly, so repeated deletes
        // succeed; a ForbiddenException from get still propagates.
        try {
            administrator = get(adminID, false, uc).dbAdministrator;
        }catch(NotFoundException ex) {
            return;
        }
        // Outside T0 contexts, removing a primary contact needs at least two primary contacts in
        // total; with just one (1 < 2) the delete is refused.
        if(!uc.isT0() && administrator.isPrimaryContact()) {
            makeSureThereWillStillBeAtLeastOnePrimaryContactLeft(uc);
        }
        // A row that vanishes between the check and the delete is ignored, while a
        // ValidationException from the command is turned into a 403.
        try {
            new AdministratorDeleteCommand(adminID,uc).execute();
        }
        catch(ObjectNotFoundSQLException ex) {}
        catch(ValidationException ex) {
            throw new ForbiddenException(ex);
        }
    }

    @Override
    public AdministratorCurrent describeCurrentAdministrator(HttpServletRequest req) throws Exception {
        UserContext uc = (UserContext) req.getAttribute("com.pelsavio.ds.api.UserContext");
        // Needs a session ID to find the caller's administrator ID; without one the answer is a
        // not-found error with error.cannotFindSID.
        if(!StringUtils.isEmpty(uc.getSID())) {
            // self is true, so the canAccess check is skipped and the caller can always read their
            // own record; API-key accounts still give not found.
            AdministratorWithRights aw = get(Security.getSession(uc).getAdministratorID(), true, uc);
            String roleUrn;
            try(TNConnection tnConnection = uc.beginConnection()){
                // The role URN comes from the context's role info, not from the role ID stored on
                // the administrator row.
                roleUrn = AdministratorRolePeer.getRoleUrnByPK(uc.getRoleInfo().getID(), tnConnection);
            }
            return convertToAdministratorCurrent(convert(aw.dbAdministrator),roleUrn,uc.getTenantInfo().getID(),uc.getTenantInfo().getTenantGUID(),uc.getTenantInfo().getCloudOneAccountID());
        } else {
            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.cannotFindSID"));
        }
    }

    @Override
    public AdministratorCurrent modifyCurrentAdministrator(HttpServletRequest req,
            AdministratorCurrent administrator) throws Exception {
        UserContext uc = (UserContext) req.getAttribute("com.pelsavio.ds.api.UserContext");
        if (administrator == null) {
            throw new BadRequestException();
        }
        // Copies only the fields a user may change on their own account; role, active,
        // passwordNeverExpires and mfaType stay null, so save leaves them untouched.
        com.pelsavio.ds.api.base.administrator.objects.Administrator adaptedAdministrator = new com.pelsavio.ds.api.base.administrator.objects.Administrator()
                .withUsername(administrator.getUsername())
                .withPassword(administrator.getPassword())
                .withFullName(administrator.getFullName())
                .withDescription(administrator.getDescription())
                .withLocale(administrator.getLocale())
                .withTimeZone(administrator.getTimeZone())
                .withTimeFormat(administrator.getTimeFormat())
                .withPhoneNumber(administrator.getPhoneNumber())
                .withMobileNumber(administrator.getMobileNumber())
                .withPagerNumber(administrator.getPagerNumber())
                .withEmailAddress(administrator.getEmailAddress())
                .withPrimaryContact(administrator.isPrimaryContact())
                .withReceiveNotifications(administrator.getReceiveNotifications())
                .withReportPDFPasswordEnabled(administrator.getReportPDFPasswordEnabled())
                .withReportPDFPassword(administrator.getReportPDFPassword());

        if(!StringUtils.isEmpty(uc.getSID())) {
            // Unlike modifyAdministrator, there is no canUpdate check here, but save still refuses
            // read-only or non-editable rows, enforces the external-account limits and requires
            // canSetPassword for a new password.
            AdministratorWithRights aw = get(Security.getSession(uc).getAdministratorID(), true, uc);
            String roleUrn;
            try(TNConnection tnConnection = uc.beginConnection()){
                roleUrn = AdministratorRolePeer.getRoleUrnByPK(uc.getRoleInfo().getID(), tnConnection);
            }
            // The object save returns, already reloaded from the database, is wrapped with role
            // and tenant details just as in describeCurrentAdministrator.
            return convertToAdministratorCurrent(save(aw, adaptedAdministrator, uc),roleUrn,uc.getTenantInfo().getID(),uc.getTenantInfo().getTenantGUID(),uc.getTenantInfo().getCloudOneAccountID());
        } else {
            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.cannotFindSID"));
        }
    }

    /**
     * Pairs a database row with the rights computed for it; rights are null only for the new row
     * built in createAdministrator.
     */
    private static class AdministratorWithRights {
        Administrator dbAdministrator;
        SpecialAdministratorRights rights;

        public AdministratorWithRights(Administrator dbAdministrator, SpecialAdministratorRights rights) {
            this.dbAdministrator = dbAdministrator;
            this.rights = rights;
        }

    }

    /**
     * Loads one administrator with its rights; self set to true skips the canAccess check so
     * callers can load their own account.
     */
    private AdministratorWithRights get(Integer adminID, boolean self, UserContext uc) throws SQLException {
        if (adminID != null) {
            try (TNConnection tnConnection = uc.beginConnection()) {
                // A missing primary key surfaces as ObjectNotFoundSQLException, which the catch
                // below turns into NotFoundException.
                Administrator dbAdministrator = AdministratorPeer.retrieveByPK(adminID, tnConnection);
                // API-key accounts are hidden from this API by being reported as not found, even
                // though the row exists.
                if(dbAdministrator.isAPIKey()) {
                    throw new NotFoundException();
                }                
                // Rights are computed over a list holding just this one administrator, so they
                // answer questions only about this ID.
                SpecialAdministratorRights sr = new SpecialAdministratorRights(Collections.singletonList(dbAdministrator), tnConnection);
                if (!self && !sr.canAccess(adminID)) {
                    throw new ForbiddenException();
                }
                // Summary fields are filled before the connection closes, so convert can read them
                // later.
                dbAdministrator.populateSummaryFields(tnConnection);
                return new AdministratorWithRights(dbAdministrator, sr);
            } catch (ObjectNotFoundSQLException ex) {
                throw new NotFoundException(ex);
            }
        }
        // A null ID ends in NotFoundException without opening a connection.
        throw new NotFoundException();
    }
    
    private com.pelsavio.ds.api.base.administrator.objects.Administrator save(AdministratorWithRights aw, com.pelsavio.ds.api.base.administrator.objects.Administrator administrator,
            UserContext uc) throws Exception {
        Administrator dbAdministrator = aw.dbAdministrator;
        // The same timestamp is used for the creation time and for a password change in this call.
        Date now = DateUtilities.fixMillisecondLastDigitForSqlServer(uc);
        if (dbAdministrator.isNew()) {
            dbAdministrator.setUserEditable(true);
            dbAdministrator.setReadOnly(false);
            dbAdministrator.setTimeAdminCreated(now);
        }  else {
            // Existing accounts that are read-only or not user-editable reject every modification,
            // even one that changes no fields.
            if(dbAdministrator.getReadOnly() || !dbAdministrator.getUserEditable()) throw new ForbiddenException(); // read-only or non-editable accounts can't be changed
        }

        // Username
        if (administrator.getUsername() != null) {
            if(dbAdministrator.isExternal()) throw new ForbiddenException();
            dbAdministrator.setUsername(administrator.getUsername());
        }

        // Password
        if (administrator.getPassword() != null && !administrator.getPassword().trim().isEmpty()) {
            if(dbAdministrator.isExternal()) throw new ForbiddenException();
            if(!dbAdministrator.isNew()) {
                // Careful, you can't set a password when modifying if you
                // don't have the rights to do so.
                if(aw.rights == null || !aw.rights.canSetPassword(dbAdministrator.getAdministratorID())) {
                    throw new ForbiddenException();
                }
            }
            try {
                // The hashed value is stored in the password column; a missing hash algorithm
                // becomes a 500 error.
                dbAdministrator.setPassword(HashService.hash(administrator.getPassword()));
            } catch (NoSuchAlgorithmException e) {
                throw new InternalServerErrorException(e);
            }
            // The cleartext is also set on the row object alongside the hash, and the change time
            // is set to now.
            dbAdministrator.setCleartextPassword(administrator.getPassword());
            dbAdministrator.setLastPasswordChange(now);
        }
        
        // Full Name
        if (administrator.getFullName() != null) {
            dbAdministrator.setName(administrator.getFullName());
        }

        // Description
        if (administrator.getDescription() != null) {
            dbAdministrator.setDescription(administrator.getDescription());
        }

        // Role
        if (administrator.getRoleID() != null) {
            if(dbAdministrator.isExternal()) throw new ForbiddenException();
            dbAdministrator.setAdministratorRoleID(administrator.getRoleID());
        }

        // Locale
        if (administrator.getLocale() != null) {
            // The locale string is parsed, and only its country and language parts are stored.
            Locale locale = LocaleUtilities.parseLocale(administrator.getLocale().getLocaleString());
            dbAdministrator.setCountry(locale.getCountry());
            dbAdministrator.setLanguage(locale.getLanguage());
        }
        // Rows still lacking a country, such as new accounts sent without a locale, take the
        // context's default locale.
        if(dbAdministrator.getCountry() == null) {
            Locale defaultLocale = uc.getDefaultLocale();
            dbAdministrator.setCountry(defaultLocale.getCountry());
            dbAdministrator.setLanguage(defaultLocale.getLanguage());
        }

        // TimeZone
        if (administrator.getTimeZone() != null) {
            // TimeZone.getTimeZone returns GMT for an ID it cannot understand, so an unknown zone
            // name is stored as GMT instead of being rejected.
            TimeZone tz = TimeZone.getTimeZone(administrator.getTimeZone());
            dbAdministrator.setTimeZone(tz.getID());
        }

        // Time Format
        if (administrator.getTimeFormat() != null) {
            dbAdministrator.setTimeFormat(administrator.getTimeFormat().getValue());
        }

        // Password Never Expires
        if (administrator.getPasswordNeverExpires() != null) {
            if(dbAdministrator.isExternal()) throw new ForbiddenException();
            dbAdministrator.setPasswordNeverExpires(administrator.getPasswordNeverExpires());
        }

        // Active
        if (administrator.isActive() != null) {
            // Only real state changes act: activating an inactive account needs canUnlockout and
            // deactivating an active one needs canLockout, while sending the current state does
            // nothing.
            if(administrator.isActive() && !dbAdministrator.getActive()) {
                if(!dbAdministrator.isNew()) {
                    if(aw.rights == null || !aw.rights.canUnlockout(dbAdministrator.getAdministratorID())) {
                        throw new ForbiddenException();
                    }
                }
                dbAdministrator.setActive(true);
            } else if(!administrator.isActive() && dbAdministrator.getActive()) {
                if(!dbAdministrator.isNew()) {
                    if(aw.rights == null || !aw.rights.canLockout(dbAdministrator.getAdministratorID())) {
                        throw new ForbiddenException();
                    }
                }
                dbAdministrator.setActive(false);
            }
        }

        // MFA Type
        if (administrator.getMfaType() != null) {
            if(dbAdministrator.isExternal()) throw new ForbiddenException();
            // Only NONE is accepted, so this API can turn MFA off but not choose another type; any
            // other value is a 400.
            if(!administrator.getMfaType().equals(com.pelsavio.ds.api.base.administrator.objects.Administrator.MFAType.NONE)) throw new BadRequestException();
            dbAdministrator.setMfaType(Administrator.MFAType.forValue(administrator.getMfaType().getValue()));
        }

        // Phone Number
        if (administrator.getPhoneNumber() != null) {
            dbAdministrator.setPhoneNumber(administrator.getPhoneNumber());
        }

        // Mobile Number
        if (administrator.getMobileNumber() != null) {
            dbAdministrator.setMobileNumber(administrator.getMobileNumber());
        }

        // Pager Number
        if (administrator.getPagerNumber() != null) {
            dbAdministrator.setPagerNumber(administrator.getPagerNumber());
        }

        // Email Address
        if (administrator.getEmailAddress() != null) {
            dbAdministrator.setEmailAddress(administrator.getEmailAddress());
        }

        // Primary Contact
        if (administrator.isPrimaryContact() != null) {
            boolean isPrimaryContact = administrator.isPrimaryContact();
            // This check reads the email already on the row after the email step above, so one
            // request can set an email and make the account a primary contact together.
            if (dbAdministrator.getEmailAddress().isEmpty() && isPrimaryContact) {
                throw new BadRequestException(new Resource(CoreNamespace.CNS, "administratorProperties.warning.invalidEmailAddress"));
            }
            // Demoting a current primary contact outside T0 requires at least two primary
            // contacts, this one included, so the last one cannot be unset.
            if(!uc.isT0() && !isPrimaryContact && dbAdministrator.isPrimaryContact()) {
                makeSureThereWillStillBeAtLeastOnePrimaryContactLeft(uc);
            }
            dbAdministrator.setPrimaryContact(isPrimaryContact);
        }

        // ReceiveEmailAlert
        if (administrator.getReceiveNotifications() != null) {
            boolean isReceiveEmailAlert = administrator.getReceiveNotifications();
                    // Notifications, like primary contact, need an email address already present
                    // on the row after the email step.
                    if (dbAdministrator.getEmailAddress().isEmpty() && isReceiveEmailAlert) {
                        throw new BadRequestException(new Resource(CoreNamespace.CNS, "administratorProperties.warning.invalidEmailAddress"));
                    }
            dbAdministrator.setReceiveNotifications(administrator.getReceiveNotifications());
        }
        
        
        // ReportPDF Password
        if (administrator.getReportPDFPasswordEnabled() != null) {
            // Enabling the report PDF password requires the password in the same request; the
            // ValidationException propagates as is, and no save command runs.
            if(administrator.getReportPDFPasswordEnabled()) {
                dbAdministrator.setEnableReportPDFPassword(true);
                if(administrator.getReportPDFPassword() == null)
                    throw new ValidationException(PlatformResources.ERROR_MISSING_REPORT_PDF_PASSWORD);
                dbAdministrator.setReportPDFPassword(administrator.getReportPDFPassword());                
            } else {
                // Disabling clears the stored report PDF password to an empty string, along with
                // the flag.
                dbAdministrator.setEnableReportPDFPassword(false);
                dbAdministrator.setReportPDFPassword("");
            }
        }

        // Nothing is written to the database until this command runs; every earlier throw leaves
        // the stored account unchanged.
        new AdministratorSaveCommand(dbAdministrator,uc).execute();
        // The account is reloaded by ID, which picks up the ID of a newly created row and fresh
        // summary fields, and then converted for the response.
        return convert(get(dbAdministrator.getAdministratorID(), false, uc).dbAdministrator);
    }

    /**
     * Maps a database row to the API object; externalUserID is set only for external accounts and
     * is null for all others.
     */
    private com.pelsavio.ds.api.base.administrator.objects.Administrator convert(
            Administrator dbAdministrator) {
        String externalUserID = null;
        if (dbAdministrator.isExternal()) {
            externalUserID = dbAdministrator.getExternalUserID();
        }
        return new com.pelsavio.ds.api.base.administrator.objects.Administrator()
                .withID(dbAdministrator.getAdministratorID())
                .withUsername(dbAdministrator.getUsername())
                .withFullName(dbAdministrator.getName())
                .withDescription(dbAdministrator.getDescription())
                .withRoleID(dbAdministrator.getAdministratorRoleID())
                .withLocale(com.pelsavio.ds.api.base.common.enums.Locale.forLocaleString(dbAdministrator.getLocale().toLanguageTag()))
                .withTimeZone(dbAdministrator.getTimeZone().getID())
                .withUtcOffset(DateUtilities.getTimeZoneOffsetString(dbAdministrator.getTimeZone()))
                .withTimeFormat(com.pelsavio.ds.api.base.administrator.objects.Administrator.TimeFormat.forValue(dbAdministrator.getTimeFormat()))
                .withPasswordNeverExpires(dbAdministrator.getPasswordNeverExpires())
                .withActive(dbAdministrator.getActive())
                .withMfaType(com.pelsavio.ds.api.base.administrator.objects.Administrator.MFAType.forValue(dbAdministrator.getMfaType().getValue()))
                .withPhoneNumber(dbAdministrator.getPhoneNumber())
                .withMobileNumber(dbAdministrator.getMobileNumber())
                .withPagerNumber(dbAdministrator.getPagerNumber())
                .withEmailAddress(dbAdministrator.getEmailAddress())
                .withPrimaryContact(dbAdministrator.isPrimaryContact())
                .withReceiveNotifications(dbAdministrator.getReceiveNotifications())
                .withReportPDFPasswordEnabled(dbAdministrator.getEnableReportPDFPassword())
                .withCreated(convert(dbAdministrator.getTimeAdminCreated()))
                .withLastPasswordChange(convert(dbAdministrator.getLastPasswordChange()))
                .withLastSignIn(convert(dbAdministrator.getLastSignIn()))
                .withUnlockTime(convert(dbAdministrator.getUnlockTime()))
                .withUnsuccessfulSignInAttempts(dbAdministrator.getUnsuccessfulSignInAttempts())
                .withDirectoryName(dbAdministrator.getDirectoryName())
                .withDirectoryInfo(dbAdministrator.getUniqueID() == null ? null : Base64.getEncoder().encodeToString(dbAdministrator.getUniqueID()))
                .withExternal(dbAdministrator.isExternal())
                .withExternalUserID(externalUserID)
                .withType(com.pelsavio.ds.api.base.administrator.objects.Administrator.Type.forValue(dbAdministrator.getType()))
                .withReadOnly(dbAdministrator.getReadOnly() || !dbAdministrator.getUserEditable());
    }

    /**
     * Wraps the converted administrator with its role URN and tenant identifiers for the
     * current-administrator endpoints.
     */
    protected AdministratorCurrent convertToAdministratorCurrent(com.pelsavio.ds.api.base.administrator.objects.Administrator administrator, String roleURN, Integer tenantID, String tenantGUID, String cloudOneAccountID) {
        return new AdministratorCurrent (administrator).withRoleURN(roleURN).withTenantID(tenantID).withTenantGUID(tenantGUID).withCloudOneAccountID(cloudOneAccountID);
    }

    /**
     * Called only just before a primary contact is removed or demoted, which is why fewer than two
     * existing primary contacts is refused.
     */
    private void makeSureThereWillStillBeAtLeastOnePrimaryContactLeft(UserContext uc) throws SQLException, ForbiddenException {
        try (TNConnection tnConnection = uc.beginConnection()) {
            // The count uses only PrimaryContact = true, without the administrator Where used when
            // listing, so every row with that flag is counted.
            Criteria crit = new Criteria().where(new Where("PrimaryContact",true));
            if(AdministratorPeer.doCount(crit, tnConnection) < 2) {
                throw new ForbiddenException(new Resource(CoreNamespace.CNS, "error.invalidPrimaryContact"));
            }
        }
    }
}
