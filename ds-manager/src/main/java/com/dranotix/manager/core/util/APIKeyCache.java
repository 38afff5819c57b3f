package com.dranotix.manager.core.util;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * API keys: a key is its GUID (kept on the administrator account of the key) and a secret, the
 * HMAC of the GUID under the tenant's private key, so the secret is stored nowhere and a new GUID
 * voids the old secret. Accounts found by key are kept for a minute.
 */
public class APIKeyCache {

    private static final long CACHE_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private static final class Entry {
        private final Administrator administrator;
        private final long loaded;

        Entry(Administrator administrator) {
            this.administrator = administrator;
            this.loaded = System.currentTimeMillis();
        }
    }

    private static final Map<String, Entry> cache = new ConcurrentHashMap<>();

    private APIKeyCache() {
    }

    /**
     * Gives the account a new key GUID and returns the key's secret. The account must be saved.
     */
    public static String generateKey(Administrator administrator, ILimitedContext context) throws Exception {
        String keyGUID = new GUIDGenerator().toString();
        administrator.setAPIKeyGUID(keyGUID);
        return secretOf(keyGUID, context);
    }

    private static String secretOf(String keyGUID, ILimitedContext context) throws Exception {
        return Crypt.hmac(keyGUID, ManagerGlobals.getPrivateKey(context));
    }

    /**
     * The account of the key.
     *
     * @throws SecurityException when no account has the key GUID or the secret is not the key's
     */
    public static Administrator getAdministrator(String keyGUID, String secret, SystemContext tenantContext) throws Exception {
        String cacheKey = tenantContext.getTenantInfo().getID() + ":" + keyGUID;
        Entry entry = cache.get(cacheKey);
        if (entry == null || System.currentTimeMillis() - entry.loaded > CACHE_MILLIS) {
            Administrator administrator = findByKeyGUID(keyGUID, tenantContext);
            if (administrator == null) {
                cache.remove(cacheKey);
                throw new SecurityException("Unknown API key");
            }
            entry = new Entry(administrator);
            cache.put(cacheKey, entry);
        }
        String expected = secretOf(keyGUID, tenantContext);
        if (secret == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8))) {
            throw new SecurityException("Invalid API key secret");
        }
        return entry.administrator;
    }

    private static Administrator findByKeyGUID(String keyGUID, SystemContext tenantContext) throws SQLException {
        try (TNConnection connection = tenantContext.beginConnection()) {
            List<Administrator> administrators = AdministratorPeer.doSelect(new Criteria(new Where(Administrator.APIKEYGUID, keyGUID)), connection);
            return administrators.isEmpty() ? null : administrators.get(0);
        }
    }

    /**
     * Forgets the accounts found so far (after a key was changed or deleted).
     */
    public static void clear() {
        cache.clear();
    }
}
