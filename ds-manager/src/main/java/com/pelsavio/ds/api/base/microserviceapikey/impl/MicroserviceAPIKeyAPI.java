/*
 * Exposes microservice API keys over REST by storing each key as an Administrator row marked as a
 * microservice API key. Each handler reads the UserContext from the request, then loads or builds
 * Administrator rows through AdministratorPeer. Changes go through the shared save helper, and
 * convert turns each row into a MicroserviceAPIKey response. Describe, modify, delete and the
 * current-key lookup all find rows through the get helpers, which reject rows that are not API
 * keys and enforce the view right unless asked to skip it. The generated secret reaches a response
 * only from create; every other path passes a null secret to convert.
 */
package com.pelsavio.ds.api.base.microserviceapikey.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.manager.core.command.APIKeyDeleteCommand;
import com.dranotix.manager.core.command.APIKeySaveCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.APIKeyCache;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchCriteria;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.microserviceapikey.contract.IMicroserviceAPIKeyAPI;
import com.pelsavio.ds.api.base.microserviceapikey.objects.MicroserviceAPIKey;
import com.pelsavio.ds.api.base.microserviceapikey.objects.MicroserviceAPIKeyCurrent;
import com.pelsavio.ds.api.base.microserviceapikey.objects.MicroserviceAPIKeys;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * @see IMicroserviceAPIKeyAPI
 */
public class MicroserviceAPIKeyAPI extends API<Integer> implements IMicroserviceAPIKeyAPI {
    /**
     * The search columns pair a filter field name with the Administrator column it is matched
     * against; for example, a criterion on expiryDate is tested against APIKeyDate, and service
     * accepts only the values of MicroserviceAPIKey.ServiceName.
     */
    public MicroserviceAPIKeyAPI() {
        super(Administrator.getSchemaTableStatic());
        addStringSearchColumn("name", "Name");
        addStringSearchColumn("description", "Description");
        addNumericSearchColumn("roleID", "AdministratorRoleID");
        addChoiceSearchColumn("service", "MicroserviceAPIKeyService", APIEnum.getValueMap(MicroserviceAPIKey.ServiceName.class));
        addBooleanSearchColumn("active", "Active");
        addDateSearchColumn("created", "TimeAdminCreated");
        addDateSearchColumn("lastSignIn", "LastSignIn");
        addDateSearchColumn("unlockTime", "UnlockTime");
        addNumericSearchColumn("unsuccessfulSignInAttempts", "UnsuccessfulSignInAttempts");
        addDateSearchColumn("expiryDate", "APIKeyDate");
    }

    @Override
    public MicroserviceAPIKeys listMicroserviceAPIKeys(final HttpServletRequest request) throws Exception {
        // Listing is a search with a null filter, so the serviceAccount rewrite below is skipped
        // and only the API-key and delegate-role restrictions narrow the rows.
        return searchMicroserviceAPIKeys(request, null);
    }

    @Override
    public MicroserviceAPIKeys searchMicroserviceAPIKeys(final HttpServletRequest request, final SearchFilter searchFilter) throws Exception {
        // Every handler reads the context from this request attribute; if it is absent, the first
        // call on context throws a NullPointerException.
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Boolean criteria on the field serviceAccount are inverted in place before the criteria
        // are built, so a test for true is run as a test for false. The caller's filter object is
        // changed, and filterPostProcess later sees the inverted value.
        if (searchFilter != null) {
            final SearchCriteria[] searchCriteriaArray = searchFilter.getSearchCriteria();
            if ((searchCriteriaArray != null) && (searchCriteriaArray.length > 0)) {
                for (final SearchCriteria searchCriteria : searchCriteriaArray) {
                    if (searchCriteria.getBooleanTest() != null) {
                        if (StringUtils.equals("serviceAccount", searchCriteria.getFieldName())) {
                            searchCriteria.setBooleanTest(!searchCriteria.getBooleanTest());
                        }
                    }
                }
            }
        }
        // The connection stays open until the response list is built, because
        // populateSummaryFields below uses the same connection as the select.
        try (TNConnection connection = context.beginConnection()) {
            final Criteria criteria = getFilteredCriteria(searchFilter, context);
            // Whatever the filter matches, only rows that are microservice API keys are returned.
            criteria.and(Administrator.getMicroserviceAPIKeyWhere());

            // A delegate caller sees only keys whose role is one of the roles equal to or lesser
            // than its own; those role IDs go into an IN clause on AdministratorRoleID.
            if (Security.isDelegate(context)) {
                final List<Integer> allowedRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection).stream().map(r -> r.getAdministratorRoleID()).collect(Collectors.toList());
                criteria.and(new Where("AdministratorRoleID", Where.IN, Types.INTEGER, allowedRoles));
            }
            final List<Administrator> administrators = AdministratorPeer.doSelect(criteria, connection);
            // The count of rows pulled from the database is recorded before filterPostProcess
            // runs, while ResponseItemCount below is the number of converted items actually
            // returned.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", administrators.size());
            filterPostProcess(searchFilter, administrators);

            AdministratorPeer.populateSummaryFields(administrators, connection);
            final MicroserviceAPIKeys responseList = new MicroserviceAPIKeys();

            for (final Administrator administrator : administrators) {
                // The secret is null here, so listed keys never carry a secretKey.
                responseList.add(convert(context.getTenantInfo(), administrator, null));
            }
            request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
            return responseList;
        }
    }

    @Override
    public MicroserviceAPIKey createMicroserviceAPIKey(final HttpServletRequest request, final MicroserviceAPIKey requestMicroserviceAPIKey) throws Exception {
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // Callers in a microservice tenant cannot create keys and get a bad request.
        if (context.isMicroserviceTenant()) {
            throw new BadRequestException();
        }

        if (requestMicroserviceAPIKey == null) {
            throw new BadRequestException();
        }

        final Administrator administrator = new Administrator();

        final String name = requestMicroserviceAPIKey.getName();
        if (StringUtils.isEmpty(name)) {
            throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.name.required"));
        }
        administrator.setName(name);

        // The microserviceAPIKeyUsername is the same as the name
        administrator.setMicroserviceAPIKeyUsername(name);

        administrator.setMicroserviceAPIKey(true);

        final MicroserviceAPIKey.ServiceName serviceName = requestMicroserviceAPIKey.getService();
        if (serviceName == null) {
            throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.microserviceApiKey.serviceCannotBeBlank"));
        }
        // The service is translated between the API enum and the Administrator enum through its
        // numeric value; convert does the reverse mapping.
        administrator.setService(Administrator.ServiceName.forValue(serviceName.getValue()));

        // The secret is generated before the row is saved and is handed only to the final convert
        // call, so this create response is the one place it is ever returned.
        final String secret = APIKeyCache.generateKey(administrator, context);

        // A random GUID becomes the login password; only its hash is stored as the password, and
        // the password is marked never to expire.
        final String password = new GUIDGenerator().toString();
        administrator.setCleartextPassword(password);
        administrator.setPassword(HashService.hash(password));
        administrator.setPasswordNeverExpires(true);
        // One timestamp serves as both the creation time and the last password change, so the two
        // values are identical for a new key.
        final Date date = DateUtilities.fixMillisecondLastDigitForSqlServer(context);
        administrator.setLastPasswordChange(date);
        administrator.setTimeAdminCreated(date);

        // Country and language come from the T0 default locale, while the time zone is taken from
        // the caller's context.
        final Locale locale = Globals.get().getT0DefaultLocale();
        administrator.setCountry(locale.getCountry());
        administrator.setLanguage(locale.getLanguage());
        administrator.setTimeZone(context.getTimeZone());

        // Active defaults to true when omitted; it is set on the request object because save
        // copies only non-null fields from it.
        if (requestMicroserviceAPIKey.isActive() == null) {
            requestMicroserviceAPIKey.setActive(Boolean.TRUE);
        }
        // Save copies description, role, service, active and expiry from the request, then
        // persists the row through APIKeySaveCommand.
        save(administrator, requestMicroserviceAPIKey, context);

        return convert(context.getTenantInfo(), administrator, secret);
    }

    @Override
    public MicroserviceAPIKey describeMicroserviceAPIKey(final HttpServletRequest request, final Integer microserviceAPIKeyID) throws Exception {
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // The get helper returns 404 for an unknown ID or a row that is not an API key, and 403
        // when the caller lacks the view right.
        final Administrator administrator = get(microserviceAPIKeyID, context);
        return convert(context.getTenantInfo(), administrator, null);
    }

    @Override
    public MicroserviceAPIKey modifyMicroserviceAPIKey(final HttpServletRequest request, final Integer microserviceAPIKeyID, final MicroserviceAPIKey requestMicroserviceAPIKey) throws Exception {
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        if (requestMicroserviceAPIKey == null) {
            throw new BadRequestException();
        }

        // The lookup runs before the update-right check, so an unknown ID gives 404 even to a
        // caller without the update right.
        final Administrator administrator = get(microserviceAPIKeyID, context);
        if (!Security.can(context, Rights.Right.API_KEY_UPDATE)) {
            throw new ForbiddenException();
        }

        // The service may be repeated but not changed. The values are compared numerically, so a
        // request naming the key's current service passes, and save rewrites it to the same value.
        if (requestMicroserviceAPIKey.getService() != null && requestMicroserviceAPIKey.getService().getValue() != administrator.getService().getValue()) {
            throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.cannotChangeService"));
        }
        save(administrator, requestMicroserviceAPIKey, context);

        // The response is re-read through describe, so it reflects the stored row and passes the
        // view-right check again.
        return describeMicroserviceAPIKey(request, administrator.getAdministratorID());
    }

    @Override
    public MicroserviceAPIKeyCurrent describeCurrentMicroserviceAPIKey(final HttpServletRequest request) throws Exception {
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Only a context without a SID is treated as secret-key authentication; any session-based
        // caller gets NotFound.
        if (StringUtils.isEmpty(context.getSID())) {
            final Integer microserviceAPIKeyID = context.getUserInfo().getID();
            // The security check is skipped so that a key can describe itself without holding the
            // view right.
            final Administrator microserviceAPIKey = get(microserviceAPIKeyID, context, true);
            String roleURN;
            try (TNConnection connection = context.beginConnection()) {
                // The role URN is looked up from the context's role ID, not from the stored row's
                // role ID.
                roleURN = AdministratorRolePeer.getRoleUrnByPK(context.getRoleInfo().getID(), connection);
            }

            return convertToMicroserviceAPIKeyCurrent(convert(context.getTenantInfo(), microserviceAPIKey, null), roleURN);
        }

        throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.cannotFindAPISecretKey"));
    }

    @Override
    public void deleteMicroserviceAPIKey(HttpServletRequest request, Integer microserviceAPIKeyID) throws Exception {
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (microserviceAPIKeyID == null) {
            throw new BadRequestException();
        }

        // A caller cannot delete the key it is currently authenticated as.
        if (microserviceAPIKeyID.equals(context.getUserInfo().getID())) {
            throw new ForbiddenException();
        }

        // An unknown ID, or one that is not an API key, ends the call without error, so repeating
        // a delete succeeds. A caller without the view right still gets a 403 from this lookup.
        try {
            get(microserviceAPIKeyID, context);
        } catch (final NotFoundException ex) {
            // Nothing to delete if the key doesn't exist.
            return;
        }
        try {
            // A row that vanishes between the lookup and the delete is ignored. Authorization and
            // validation failures from the command become 403 responses.
            new APIKeyDeleteCommand(microserviceAPIKeyID, context).execute();
        } catch (final ObjectNotFoundSQLException ignore) {
        } catch (final AuthorizationException | ValidationException e) {
            throw new ForbiddenException(e);
        }
    }

    /**
     * Only non-null fields of the update are copied, which is how modify leaves unset elements
     * unchanged. The expiry date is read as epoch milliseconds and turned into a Date. An
     * AuthorizationException becomes a 403, and any other exception from the command propagates.
     */
    private void save(final Administrator administrator, final MicroserviceAPIKey update, final Context context) throws Exception {
        if (update.getDescription() != null) {
            administrator.setDescription(update.getDescription());
        }
        if (update.getRoleID() != null) {
            administrator.setAdministratorRoleID(update.getRoleID());
        }
        if (update.getService() != null) {
            administrator.setService(Administrator.ServiceName.forValue(update.getService().getValue()));
        }
        if (update.isActive() != null) {
            administrator.setActive(update.isActive());
        }
        if (update.getExpiryDate() != null) {
            administrator.setAPIKEYDate(new Date(update.getExpiryDate()));
        }
        try {
            new APIKeySaveCommand(administrator, context).execute();
        } catch (final AuthorizationException e) {
            throw new ForbiddenException(e);
        }
    }

    /**
     * This overload always enforces the view right.
     */
    private Administrator get(final Integer administratorID, final Context context) throws SQLException {
        return get(administratorID, context, false);
    }

    /**
     * A null ID and a row that is not an API key both end in NotFound, and a missing row is
     * rethrown as NotFound. The ForbiddenException raised inside the try is not caught here and
     * reaches the caller. Summary fields are populated while the connection is still open.
     */
    private Administrator get(final Integer administratorID, final Context context, boolean ignoreSecurity) throws SQLException {
        if (administratorID != null) {
            try (TNConnection connection = context.beginConnection()) {
                final Administrator administrator = AdministratorPeer.retrieveByPK(administratorID, connection);
                if (administrator.isMicroserviceAPIKey()) {
                    if (!ignoreSecurity) {
                        if (!Security.can(context, Rights.Right.API_KEY_VIEW)) {
                            throw new ForbiddenException();
                        }
                    }
                    administrator.populateSummaryFields(connection);
                    return administrator;
                }
            } catch (final ObjectNotFoundSQLException ex) {
                throw new NotFoundException(ex);
            }
        }
        throw new NotFoundException();
    }

    /**
     * When a secret is given, secretKey joins the parts with colons: in T0 it is the key's API key
     * GUID then the secret, and in any other tenant the tenant GUID comes first, giving three
     * parts.
     */
    protected MicroserviceAPIKey convert(final TenantInfo tenantInfo, final Administrator administrator, final String secret) {
        MicroserviceAPIKey microserviceAPIKey = new MicroserviceAPIKey().withId(administrator.getAdministratorID()).withName(administrator.getName())
                .withDescription(administrator.getDescription()).withRoleID(administrator.getAdministratorRoleID())
                .withService(MicroserviceAPIKey.ServiceName.forValue(administrator.getService().getValue())).withActive(administrator.getActive())
                .withCreated(convert(administrator.getTimeAdminCreated())).withLastSignIn(convert(administrator.getLastSignIn()))
                .withUnlockTime(convert(administrator.getUnlockTime())).withUnsuccessfulSignInAttempts(administrator.getUnsuccessfulSignInAttempts())
                .withExpiryDate(convert(administrator.getAPIKeyDate()));
        if (secret != null) {
            if (tenantInfo.isT0()) {
                microserviceAPIKey.setSecretKey(administrator.getAPIKeyGUID() + ":" + secret);
            } else {
                microserviceAPIKey.setSecretKey(tenantInfo.getTenantGUID() + ":" + administrator.getAPIKeyGUID() + ":" + secret);
            }
        }
        return microserviceAPIKey;
    }

    /**
     * Convert a MicroserviceAPIKey to MicroserviceAPIKeyCurrent for the current login user.
     * 
     * @param microserviceAPIKey {@link MicroserviceAPIKey}
     * @param roleURN The role URN associated with the specified {@link MicroserviceAPIKey}.
     * @return {@link MicroserviceAPIKeyCurrent}.
     */
    private MicroserviceAPIKeyCurrent convertToMicroserviceAPIKeyCurrent(final MicroserviceAPIKey microserviceAPIKey, String roleURN) {
        return new MicroserviceAPIKeyCurrent(microserviceAPIKey).withRoleURN(roleURN).withTenantID(0); // The tenant ID is always reported as 0.
    }
}
