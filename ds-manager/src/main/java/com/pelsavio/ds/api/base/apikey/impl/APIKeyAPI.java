package com.pelsavio.ds.api.base.apikey.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.manager.core.command.APIKeySaveCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.util.APIKeyCache;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.apikey.objects.APIKey;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * API keys: administrator accounts that authenticate with a secret key instead of a password.
 * The secret is made when the key is created and returned only then.
 */
public class APIKeyAPI extends API<Integer> {

    public APIKeyAPI() {
        super(Administrator.getSchemaTableStatic());
    }

    /**
     * Applies the non-null fields of update to the key's account and saves it. On create the
     * account becomes an API key with a new secret and a random password that never expires, the
     * name is required, the locale defaults to the primary tenant's, the time zone to the
     * context's, and active to true; the returned key then carries the secret.
     *
     * @throws ValidationException when a new key has no name
     * @throws ForbiddenException when the context may not save API keys
     */
    public APIKey save(Administrator administrator, APIKey update, boolean create, Context context) throws Exception {
        String secret = null;
        if (create) {
            if (StringUtils.isEmpty(update.getKeyName())) {
                throw new ValidationException(new Resource(APIPlugin.NAMESPACE, "error.name.required"));
            }
            administrator.setUsername(update.getKeyName());
            administrator.setAPIKey(true);
            secret = APIKeyCache.generateKey(administrator, context);

            String password = new GUIDGenerator().toString();
            administrator.setCleartextPassword(password);
            administrator.setPassword(HashService.hash(password));
            administrator.setPasswordNeverExpires(true);
            Date date = DateUtilities.fixMillisecondLastDigitForSqlServer(context);
            administrator.setLastPasswordChange(date);
            administrator.setTimeAdminCreated(date);

            Locale locale = update.getLocale() == null ? Globals.get().getT0DefaultLocale() : Locale.forLanguageTag(update.getLocale());
            administrator.setCountry(locale.getCountry());
            administrator.setLanguage(locale.getLanguage());
            if (update.getTimeZone() == null) {
                administrator.setTimeZone(context.getTimeZone());
            }
            if (update.isActive() == null) {
                update.setActive(Boolean.TRUE);
            }
        } else if (update.getLocale() != null) {
            Locale locale = Locale.forLanguageTag(update.getLocale());
            administrator.setCountry(locale.getCountry());
            administrator.setLanguage(locale.getLanguage());
        }

        if (update.getDescription() != null) {
            administrator.setDescription(update.getDescription());
        }
        if (update.getRoleID() != null) {
            administrator.setAdministratorRoleID(update.getRoleID());
        }
        if (update.getTimeZone() != null) {
            administrator.setTimeZone(update.getTimeZone());
        }
        if (update.isActive() != null) {
            administrator.setActive(update.isActive());
        }
        if (update.getExpiryDate() != null) {
            administrator.setAPIKEYDate(new Date(update.getExpiryDate()));
        }
        if (update.isServiceAccount() != null) {
            administrator.setUserEditable(!update.isServiceAccount());
        }
        try {
            new APIKeySaveCommand(administrator, context).execute();
        } catch (AuthorizationException e) {
            throw new ForbiddenException(e);
        }
        return convert(context.getTenantInfo(), administrator, secret);
    }

    /**
     * The key as the API shows it. With a secret, the secret key is "keyGUID:secret" for the
     * primary tenant and "tenantGUID:keyGUID:secret" for the others.
     */
    private APIKey convert(TenantInfo tenantInfo, Administrator administrator, String secret) {
        APIKey apiKey = new APIKey()
                .withID(administrator.getAdministratorID())
                .withKeyName(administrator.getUsername())
                .withDescription(administrator.getDescription())
                .withLocale(administrator.getLocale() == null ? null : administrator.getLocale().toLanguageTag())
                .withRoleID(administrator.getAdministratorRoleID())
                .withTimeZone(administrator.getTimeZone() == null ? null : administrator.getTimeZone().getID())
                .withActive(administrator.getActive())
                .withCreated(administrator.getTimeAdminCreated() == null ? null : administrator.getTimeAdminCreated().getTime())
                .withExpiryDate(administrator.getAPIKeyDate() == null ? null : administrator.getAPIKeyDate().getTime())
                .withServiceAccount(!administrator.getUserEditable());
        if (secret != null) {
            if (tenantInfo.isT0()) {
                apiKey.setSecretKey(administrator.getAPIKeyGUID() + ":" + secret);
            } else {
                apiKey.setSecretKey(tenantInfo.getTenantGUID() + ":" + administrator.getAPIKeyGUID() + ":" + secret);
            }
        }
        return apiKey;
    }
}
