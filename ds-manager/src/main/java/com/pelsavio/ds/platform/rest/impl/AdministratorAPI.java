/*
 * Serves the REST endpoints for administrator accounts and for an administrator's own UI
 * preferences. Each public method first checks the session with authorize or authenticate, then
 * usually opens a connection in try-with-resources so it is closed on every path.
 * Single-administrator calls go through get, which yields a NotFoundException for a missing ID, an
 * administrator the caller's scope cannot access, or an API key. Create and modify both funnel a
 * partial API object into save, which copies only non-null fields, runs the save command and
 * converts the result back. UI preferences are stored as administrator settings under a
 * "<page>.ui." prefix, and only the relayManagement page is accepted.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AdministratorDeleteCommand;
import com.dranotix.manager.core.command.AdministratorSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.SpecialAdministratorRights;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.IAdministratorAPI;
import com.pelsavio.ds.platform.rest.object.administrators.CreateAdministratorRequest;
import com.pelsavio.ds.platform.rest.object.administrators.CreateAdministratorResponse;
import com.pelsavio.ds.platform.rest.object.administrators.DescribeAdministratorResponse;
import com.pelsavio.ds.platform.rest.object.administrators.ListAdministratorsResponse;
import com.pelsavio.ds.platform.rest.object.administrators.ModifyAdministratorRequest;
import com.pelsavio.ds.platform.rest.object.administrators.ModifyAdministratorResponse;
import com.pelsavio.ds.platform.rest.object.uipreferences.ListUIPreferencesResponse;
import com.pelsavio.ds.platform.rest.object.uipreferences.ModifyUIPreferencesRequest;
import com.pelsavio.ds.platform.rest.object.uipreferences.ModifyUIPreferencesResponse;
import com.pelsavio.ds.platform.rest.object.uipreferences.UIPreference;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;

/**
 * authorize, authenticate, cappedPagingCriteria, fixPagingResultOrder and the timestamp convert
 * overload used below are inherited from AuthorizedAPI rather than defined here.
 */
@Deprecated
public class AdministratorAPI extends AuthorizedAPI implements IAdministratorAPI {
    
    /**
     * Whitelist of relay management preference keys, each mapped to the regex its value must match
     * in full (String.matches anchors both ends). Keys outside this map are rejected on write and
     * never listed on read; because it wraps a HashMap, listing order is unspecified.
     */
    private static final Map<String, String> RELAY_MANAGEMENT_KEY_FORMATS;
    static {
        final String regexBoolean = "true|false";
        // Accepts the empty string, a single number such as "7", or a comma-separated list such as
        // "1, 2,3"; a trailing comma as in "1," fails because the second branch must end with
        // digits.
        final String regexIntegerList = "\\d*|(\\d+,\\s*)+\\d+";
        // Used for column layouts and tree-node values; the trailing star means the empty string
        // also matches.
        final String regexString = "[\\w,-\\|\":{}\\s]*";
        Map<String, String> map = new HashMap<>();
        map.put("relayGroups.propertiesPanel.visible", regexBoolean);
        map.put("relayGroups.hostsTree.expandedNodes", regexString);
        map.put("relayGroups.hostsTree.selectedNode", regexString);
        map.put("relayGroupsTable.columns", regexString);
        map.put("relayGroupsTable.expandedRows", regexIntegerList);
        map.put("relayGroupsTable.selectedRows", regexIntegerList);
        map.put("relaysTable.columns", regexString);
        map.put("relaysTable.selectedRows", regexIntegerList);
        // Wrapped as unmodifiable so the map, shared by both preference methods, cannot change
        // after class initialisation.
        RELAY_MANAGEMENT_KEY_FORMATS = Collections.unmodifiableMap(map);
    }
    
    @Override
    public ListAdministratorsResponse listAdministrators(
        String sessionID,
        Integer administratorID,
        String administratorIDOp,
        Integer maxItems
    ) throws Exception {
        // Listing requires the ADMINISTRATOR_VIEW right, unlike describe and modify, which only
        // authenticate and rely on per-administrator scope checks in get.
        UserContext context = authorize(sessionID, Rights.Right.ADMINISTRATOR_VIEW);
        try (TNConnection connection = context.beginConnection()) {
            ListAdministratorsResponse response = new ListAdministratorsResponse();
            // Builds the paging filter on the ID column from the comparison operator, the start ID
            // and the item cap, then narrows it to administrator rows.
            Criteria criteria = cappedPagingCriteria(
                Administrator.ADMINISTRATORID_COLUMN,
                administratorIDOp,
                administratorID,
                maxItems,
                context
            );
            criteria.and(Administrator.getAdministratorWhere());
            // Delegates only see administrators with equal or lesser roles
            if (Security.isDelegate(context)) {
                // Collects the IDs of the roles the caller is allowed to see and restricts the
                // query to administrators holding one of them.
                List<Integer> allowedRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection)
                    .stream().map(r -> r.getAdministratorRoleID()).collect(Collectors.toList());
                criteria.and(new Where("AdministratorRoleID", Where.IN, Types.INTEGER, allowedRoles));
            }
            List<Administrator> administrators = AdministratorPeer.doSelect(criteria, connection);
            // Restores the list order expected for the given paging operator before it is
            // converted.
            fixPagingResultOrder(administratorIDOp, administrators);
            // Summary fields are filled in one batch for the whole page rather than per
            // administrator.
            AdministratorPeer.populateSummaryFields(administrators, connection);
            for (Administrator administrator: administrators) {
                response.addAdministrator(convert(administrator));
            }
            return response;
        }
    }
    
    @Override
    public CreateAdministratorResponse createAdministrator(
        String sessionID,
        CreateAdministratorRequest createAdministratorRequest
    ) throws Exception {
        // Creation requires the ADMINISTRATOR_CREATE right; a missing request or missing
        // administrator body gives 400 before any connection is opened.
        UserContext context = authorize(sessionID, Rights.Right.ADMINISTRATOR_CREATE);
        if (createAdministratorRequest == null || createAdministratorRequest.getAdministrator() == null) {
            throw new BadRequestException();
        }
        // Set isActive to true if not set
        if (createAdministratorRequest.getAdministrator().isActive() == null) {
            // Defaulting to true mutates the caller's request object; because the new
            // administrator is new, save skips the unlock rights check for it.
            createAdministratorRequest.getAdministrator().setActive(Boolean.TRUE);
        }
        try (TNConnection connection = context.beginConnection()) {
            // A fresh Administrator is passed with null rights; save consults rights only for
            // existing administrators, so null is acceptable on this path.
            return new CreateAdministratorResponse().withAdministrator(save(
                new AdministratorWithRights(new Administrator(), null),
                createAdministratorRequest.getAdministrator(),
                connection
            ));
        }
    }
    
    @Override
    public DescribeAdministratorResponse describeAdministrator(
        String sessionID,
        Integer administratorID
    ) throws Exception {
        // No specific right is required here; visibility is enforced by get, which rejects null
        // IDs, out-of-scope administrators and API keys with 404.
        UserContext context = authenticate(sessionID);
        try (TNConnection connection = context.beginConnection()) {
            return new DescribeAdministratorResponse()
                .withAdministrator(convert(get(administratorID, connection).administrator));
        }
    }
    
    @Override
    public ModifyAdministratorResponse modifyAdministrator(
        String sessionID,
        Integer administratorID,
        ModifyAdministratorRequest modifyAdministratorRequest
    ) throws Exception {
        UserContext context = authenticate(sessionID);
        try (TNConnection connection = context.beginConnection()) {
            // The target is resolved before the body is checked, so an unknown ID yields 404 even
            // when the body is also missing; get also guarantees administratorID is non-null from
            // here on.
            AdministratorWithRights adminWithRights = get(administratorID, connection);
            if (modifyAdministratorRequest == null || modifyAdministratorRequest.getAdministrator() == null) {
                throw new BadRequestException();
            }
            // The rights object was built in get for this one administrator and decides whether
            // the caller may update it at all; field-level checks follow in save.
            if (!adminWithRights.rights.canUpdate(administratorID)) {
                throw new ForbiddenException();
            }
            return new ModifyAdministratorResponse().withAdministrator(save(
                adminWithRights,
                modifyAdministratorRequest.getAdministrator(),
                connection
            ));
        }
    }
    
    @Override
    public void deleteAdministrator(
        String sessionID,
        Integer administratorID
    ) throws Exception {
        // Deletion requires ADMINISTRATOR_DELETE, and a null ID is a 400 here rather than the 404
        // get would give.
        UserContext context = authorize(sessionID, Rights.Right.ADMINISTRATOR_DELETE);
        if (administratorID == null) {
            throw new BadRequestException();
        }
        // This short-lived connection exists only so get can raise 404 for missing, inaccessible
        // or API-key administrators; it is closed before the delete command runs with the context.
        try (TNConnection connection = context.beginConnection()) {
            get(administratorID, connection);
        }
        try {
            // Validation failures from the delete command are reported to the client as 403 with
            // the cause attached.
            new AdministratorDeleteCommand(administratorID, context).execute();
        } catch (ValidationException e) {
            throw new ForbiddenException(e);
        }
    }

    @Override
    public ListUIPreferencesResponse listUIPreferences(
        String sessionID,
        Integer administratorID,
        String pageName
    ) throws Exception {
        UserContext context = authenticate(sessionID);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        // Preferences are readable only by their owner: the path ID must equal the session user's
        // ID, otherwise a localized 403 is thrown.
        if (!administratorID.equals(context.getUserInfo().getID())) {
            throw new ForbiddenException(rm.getString("error.restAPI.forbidden"));
        }
        return new ListUIPreferencesResponse().withUIPreferences(getUIPreferences(context, pageName));
    }

    @Override
    public ModifyUIPreferencesResponse modifyUIPreferences(
        String sessionID,
        Integer administratorID,
        String pageName,
        ModifyUIPreferencesRequest modifyUIPreferenceRequest
    ) throws Exception {
        UserContext context = authenticate(sessionID);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        // Same owner check as listing; a request naming any other administrator is refused with
        // 403 before the body is examined.
        if (!administratorID.equals(context.getUserInfo().getID())) {
            throw new ForbiddenException(rm.getString("error.restAPI.forbidden"));
        }
        // A missing request or preference list is a 400; validation of individual keys and values
        // happens in updateUIPreferences.
        if (modifyUIPreferenceRequest == null || modifyUIPreferenceRequest.getUIPreferences() == null) {
            throw new BadRequestException(rm.getString("error.restAPI.invalidArguments"));
        }
        return new ModifyUIPreferencesResponse().withUIPreferences(updateUIPreferences(
            context,
            pageName,
            modifyUIPreferenceRequest
        ));
    }

    /**
     * To save some code a special helper just to wrap the Administrator along with the Rights
     * object that can be used to determine what this administrator can do in regards to other
     * administrators in the same administrator scope
     */
    private static class AdministratorWithRights {
        
        /**
         * The persistent administrator being read or edited; for creation it is a new, empty
         * instance.
         */
        Administrator administrator;
        /**
         * Rights computed for this administrator within the caller's scope; null only on the
         * create path, where save never reads it.
         */
        SpecialAdministratorRights rights;
        
        public AdministratorWithRights(Administrator administrator, SpecialAdministratorRights rights) {
            this.administrator = administrator;
            this.rights = rights;
        }
        
    }
    
    // Throws NotFoundException when the administrator is missing, not accessible or an API key
    private AdministratorWithRights get(Integer administratorID, TNSession session) throws SQLException  {
        // A null ID skips the lookup and falls through to the final NotFoundException.
        if (administratorID != null) {
            try {
                // First, force this administrator to be valid in context the UserContext it retrieved in
                Administrator administrator = AdministratorPeer.retrieveByPK(administratorID, session);
                // Second, test if this administrator is valid in context their assigned scope
                SpecialAdministratorRights sr = new SpecialAdministratorRights(Collections.singletonList(administrator), session);
                // An administrator outside the caller's scope is not reported as forbidden; it
                // falls through to the same 404 as a missing one.
                if (sr.canAccess(administratorID)) {
                    administrator.populateSummaryFields(session);
                    // API-key administrators are also treated as not found, so none of these
                    // endpoints can read or edit them.
                    if (!administrator.isAPIKey()) {
                        return new AdministratorWithRights(administrator, sr);
                    }
                }
            } catch (ObjectNotFoundSQLException e) {
                // The lookup failure is wrapped so the cause is kept while the client sees 404.
                throw new NotFoundException(e);
            }
        }
        throw new NotFoundException();
    }

    /**
     * Worker method to save an administrator.
     * Initial creation determined by isNew().
     * Existing administrators that are read-only or not user editable cannot be modified.
     */
    private com.pelsavio.ds.platform.rest.object.administrators.Administrator save(
        AdministratorWithRights adminWithRights,
        com.pelsavio.ds.platform.rest.object.administrators.Administrator update,
        TNConnection connection
    ) throws Exception {
        Administrator administrator = adminWithRights.administrator;
        // New administrators are forced editable and writable; existing ones flagged read-only or
        // not user-editable are refused outright with 403, the same condition convert reports as
        // readOnly.
        if (administrator.isNew()) {
            // New administrators are both editable and writeable
            administrator.setUserEditable(true);
            administrator.setReadOnly(false);
        } else if (administrator.getReadOnly() || !administrator.getUserEditable()) {
            throw new ForbiddenException();
        }
        // Update username
        if (update.getUsername() != null) {
            // External administrators may not change username, password, role, password-expiry
            // exemption or MFA type; each of those branches throws 403 for them.
            if (administrator.isExternal()) {
                throw new ForbiddenException();
            }
            administrator.setUsername(update.getUsername());
        }
        // Update password
        if (update.getPassword() != null && !update.getPassword().trim().isEmpty()) {
            if (administrator.isExternal()) {
                throw new ForbiddenException();
            }
            // For an existing administrator, setting a password needs rights that allow it for
            // this ID; new administrators skip the check.
            if (!administrator.isNew() && (adminWithRights.rights == null || !adminWithRights.rights.canSetPassword(administrator.getAdministratorID()))) {
                throw new ForbiddenException();
            }
            try {
                // The hash is stored as the password; a missing hash algorithm is a server error
                // rather than a client error.
                administrator.setPassword(HashService.hash(update.getPassword()));
            } catch (NoSuchAlgorithmException e) {
                throw new InternalServerErrorException(e);
            }
            // The submitted cleartext is kept on the object alongside the hash; it is the
            // untrimmed value, while only the emptiness test used the trimmed one.
            administrator.setCleartextPassword(update.getPassword());
        }
        // Update full_name
        if (update.getFullName() != null) {
            administrator.setName(update.getFullName());
        }
        // Update description
        if (update.getDescription() != null) {
            administrator.setDescription(update.getDescription());
        }
        // Update administrator role ID
        if (update.getRoleID() != null) {
            if (administrator.isExternal()) {
                throw new ForbiddenException();
            }
            // The role must be one of the equal or lesser roles known for this connection
            Integer roleID = update.getRoleID();
            // The requested role must appear among the roles the caller may assign; an unknown or
            // higher role gives 404, not 403.
            List<AdministratorRole> roles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection);
            if (roles.stream().noneMatch(r -> roleID.equals(r.getAdministratorRoleID()))) {
                throw new NotFoundException();
            }
            administrator.setAdministratorRoleID(update.getRoleID());
        }
        // Update locale
        if (update.getLocale() != null) {
            // Underscores become hyphens so both "en_US" and "en-US" parse as a BCP 47 tag;
            // Locale.toString then yields "en_US", which is the key looked up among supported
            // locales.
            Locale locale = Locale.forLanguageTag(update.getLocale().replaceAll("_", "-")); // support IETF BCP 47
            if (!ManagerGlobals.getSupportedLocales().containsKey(locale.toString())) {
                throw new ValidationException(PlatformResources.ERROR_INVALID_LOCALE.with(update.getLocale()));
            }
            // Only country and language are kept, so any script or variant in the tag is dropped.
            administrator.setCountry(locale.getCountry());
            administrator.setLanguage(locale.getLanguage());
        }
        // Fall back to the connection's default locale when none is set
        if (administrator.getCountry() == null) {
            Locale defaultLocale = connection.getDefaultLocale();
            administrator.setCountry(defaultLocale.getCountry());
            administrator.setLanguage(defaultLocale.getLanguage());
        }
        // Update time_zone
        if (update.getTimeZone() != null) {
            // TimeZone.getTimeZone returns GMT for an unrecognised ID, so an unknown zone is
            // stored as "GMT" rather than rejected.
            TimeZone tz = TimeZone.getTimeZone(update.getTimeZone());
            administrator.setTimeZone(tz.getID());
        }
        // Update time_format
        if (update.getTimeFormat() != null) {
            administrator.setTimeFormat(update.getTimeFormat().getValue());
        }
        // Update exempt_from_password_expiry
        if (update.getPasswordNeverExpires() != null) {
            if (administrator.isExternal()) {
                throw new ForbiddenException();
            }
            administrator.setPasswordNeverExpires(update.getPasswordNeverExpires());
        }
        // Update is_active aka lock state
        if (update.isActive() != null) {
            // Activating an existing administrator needs unlock rights and deactivating needs
            // lockout rights; new administrators skip both checks.
            if (update.isActive()) {
                if (!administrator.isNew() && (adminWithRights.rights == null || !adminWithRights.rights.canUnlockout(administrator.getAdministratorID()))) {
                    throw new ForbiddenException();
                }
                administrator.setActive(true);
            } else {
                if (!administrator.isNew() && (adminWithRights.rights == null || !adminWithRights.rights.canLockout(administrator.getAdministratorID()))) {
                    throw new ForbiddenException();
                }
                administrator.setActive(false);
            }
        }
        // Update mfa_type aka MFA flag
        if (update.getMfaType() != null) {
            if (administrator.isExternal()) {
                throw new ForbiddenException();
            }
            // Any MFA type other than NONE gives 400; the accepted value is mapped to the
            // persistent enum through its shared integer value.
            if (!update.getMfaType().equals(com.pelsavio.ds.platform.rest.object.administrators.Administrator.MFAType.NONE)) {
                // Only disabling MFA is allowed here
                throw new BadRequestException();
            }
            administrator.setMfaType(Administrator.MFAType.forValue(update.getMfaType().getValue()));
        }
        // Update phone_number
        if (update.getPhoneNumber() != null) {
            administrator.setPhoneNumber(update.getPhoneNumber());
        }
        // Update mobile_number
        if (update.getMobileNumber() != null) {
            administrator.setMobileNumber(update.getMobileNumber());
        }
        // Update pager_number
        if (update.getPagerNumber() != null) {
            administrator.setPagerNumber(update.getPagerNumber());
        }
        // Update email
        if (update.getEmailAddress() != null) {
            administrator.setEmailAddress(update.getEmailAddress());
        }
        // Update primary_contact
        if (update.isPrimaryContact() != null) {
            administrator.setPrimaryContact(update.isPrimaryContact());
        }
        // Update receive_notifications
        if (update.getReceiveNotifications() != null) {
            administrator.setReceiveNotifications(update.getReceiveNotifications());
        }
        // Update enable_report_pdf_password and report_pdf_password
        if (update.getReportPDFPasswordEnabled() != null) {
            // Enabling requires a password in the same request, otherwise validation fails and the
            // save command never runs; disabling clears the stored password to an empty string.
            if (update.getReportPDFPasswordEnabled()) {
                administrator.setEnableReportPDFPassword(true);
                if (update.getReportPDFPassword() == null) {
                    throw new ValidationException(PlatformResources.ERROR_MISSING_REPORT_PDF_PASSWORD);
                }
                administrator.setReportPDFPassword(update.getReportPDFPassword());
            } else {
                administrator.setEnableReportPDFPassword(false);
                administrator.setReportPDFPassword("");
            }
        }
        // All field changes are persisted together by one save command using the connection's
        // context, and the returned API object is built from the saved instance.
        new AdministratorSaveCommand(administrator, connection.getContext()).execute();
        return convert(administrator);
    }

    /**
     * Helper method to convert between the underlying object and the published API object
     */
    private com.pelsavio.ds.platform.rest.object.administrators.Administrator convert(final Administrator administrator) {
        // Flattens the persistent administrator into the published object; timestamps go through
        // the inherited convert overload and the directory unique ID is Base64-encoded, or null
        // when absent.
        return new com.pelsavio.ds.platform.rest.object.administrators.Administrator()
            .withID(administrator.getAdministratorID())
            .withUsername(administrator.getUsername())
            .withFullName(administrator.getName())
            .withDescription(administrator.getDescription())
            .withRoleID(administrator.getAdministratorRoleID())
            .withLocale(administrator.getLocale().toLanguageTag())
            .withTimeZone(administrator.getTimeZone().getID())
            .withTimeFormat(com.pelsavio.ds.platform.rest.object.administrators.Administrator.TimeFormat.forValue(administrator.getTimeFormat()))
            .withPasswordNeverExpires(administrator.isExemptFromPasswordExpiry())
            .withActive(administrator.getActive())
            .withMfaType(com.pelsavio.ds.platform.rest.object.administrators.Administrator.MFAType.forValue(administrator.getMfaType().getValue()))
            .withPhoneNumber(administrator.getPhoneNumber())
            .withMobileNumber(administrator.getMobileNumber())
            .withPagerNumber(administrator.getPagerNumber())
            .withEmailAddress(administrator.getEmailAddress())
            .withPrimaryContact(administrator.isPrimaryContact())
            .withReceiveNotifications(administrator.getReceiveNotifications())
            .withReportPDFPasswordEnabled(administrator.getEnableReportPDFPassword())
            .withCreated(convert(administrator.getTimeAdminCreated()))
            .withLastPasswordChange(convert(administrator.getLastPasswordChange()))
            .withLastSignIn(convert(administrator.getLastSignIn()))
            .withUnlockTime(convert(administrator.getUnlockTime()))
            .withUnsuccessfulSignInAttempts(administrator.getUnsuccessfulSignInAttempts())
            .withDirectoryName(administrator.getDirectoryName())
            .withDirectoryInfo(administrator.getUniqueID() == null ? null : Base64.getEncoder().encodeToString(administrator.getUniqueID()))
            .withExternal(administrator.isExternal())
            .withExternalUserID(administrator.getExternalUserID())
            .withTemporary(administrator.isTemporary())
            .withReadOnly(administrator.getReadOnly() || !administrator.getUserEditable())
            ;
    }

    /**
     * Helper method to get the administrator ui preferences.
     */
    private static List<UIPreference> getUIPreferences(UserContext context, String pageName) throws Exception {
        // The page name is converted with spinalToCamel before the switch, so matching is done
        // against the camel-case form only.
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        List<UIPreference> uiPreferences = new ArrayList<>();
        pageName = StringUtilities.spinalToCamel(pageName);
        // Stored keys are the prefix plus the whitelist key, for example
        // "relayManagement.ui.relaysTable.columns".
        String keyPrefix = getUIPreferencePrefix(pageName);
        switch (pageName) {
            case "relayManagement":
                // Every whitelisted key is returned, each read from the caller's administrator
                // settings.
                for (String key: RELAY_MANAGEMENT_KEY_FORMATS.keySet()) {
                    String value = Security.getAdministratorSettingAsString(
                        context,
                        new AdminSettingKey(CoreNamespace.CNS, keyPrefix + key)
                    );
                    uiPreferences.add(new UIPreference().withKey(key).withValue(value));
                }
                break;
            default:
                // Any page other than relayManagement is a localized 400.
                throw new BadRequestException(rm.getString("error.restAPI.invalidArguments"));
        }
        return uiPreferences;
    }
    
    /**
     * Helper method to update the administrator ui preferences.
     */
    private static List<UIPreference> updateUIPreferences(
        UserContext context,
        String pageName,
        ModifyUIPreferencesRequest modifyUIPreferenceRequest
    ) throws Exception {
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        List<UIPreference> uiPreferences = new ArrayList<>();
        pageName = StringUtilities.spinalToCamel(pageName);
        String keyPrefix = getUIPreferencePrefix(pageName);
        switch (pageName) {
            case "relayManagement":
                // First pass validates every entry against the whitelist and its regex, so one bad
                // key or value rejects the whole request before any setting is written.
                for (UIPreference uiPreference: modifyUIPreferenceRequest.getUIPreferences()) {
                    if (
                        RELAY_MANAGEMENT_KEY_FORMATS.containsKey(uiPreference.getKey())
                        && uiPreference.getValue().matches(RELAY_MANAGEMENT_KEY_FORMATS.get(uiPreference.getKey()))
                    ) {
                        continue;
                    }
                     throw new BadRequestException(rm.getString("error.restAPI.invalidArguments"));
                }
                // Second pass writes each setting and reads it back, so the response shows the
                // stored value; with a repeated key the last write wins, but each entry reports
                // the value read right after its own write.
                for (UIPreference uiPreference: modifyUIPreferenceRequest.getUIPreferences()) {
                    Security.setAdministratorSetting(
                        context,
                        new AdminSettingKey(CoreNamespace.CNS, keyPrefix + uiPreference.getKey()),
                        uiPreference.getValue()
                    );
                    uiPreferences.add(new UIPreference()
                        .withKey(uiPreference.getKey())
                        .withValue(Security.getAdministratorSettingAsString(
                            context,
                            new AdminSettingKey(CoreNamespace.CNS, keyPrefix + uiPreference.getKey())
                        ))
                    );
                }
                break;
            default:
                // Unsupported pages are rejected before any validation or write takes place.
                throw new BadRequestException(rm.getString("error.restAPI.invalidArguments"));
        }
        return uiPreferences;
    }
    
    /**
     * Prefixes the camel-case page name, so "relayManagement" becomes "relayManagement.ui." and
     * each preference key is appended directly after it.
     */
    private static String getUIPreferencePrefix(String pageName) {
        return pageName + ".ui.";
    }
    
}
