package com.dranotix.manager.core.security;

import com.dranotix.commoncore.util.HashService;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Password rules of the administrators' accounts, and the plug-ins' callbacks on sign-in.
 */
public class ClientSecurityManager {

    private static final Log log = LogFactory.getLog(ClientSecurityManager.class);

    /** A password that expires within this many days is announced at sign-in. */
    public static final int PASSWORD_EXPIRY_REMINDER_DAYS = 7;

    private static final ThingsByNamespace<IVoidCallback<CallbackData, Exception>> onUserAuthenticatedCallbacks = new ThingsByNamespace<>();

    /**
     * What a plug-in is told when an administrator signs in.
     */
    public static class CallbackData {
        private final UserContext userContext;
        private final Administrator administrator;

        public CallbackData(UserContext userContext, Administrator administrator) {
            this.userContext = userContext;
            this.administrator = administrator;
        }

        public UserContext getUserContext() {
            return userContext;
        }

        public Administrator getAdministrator() {
            return administrator;
        }
    }

    private ClientSecurityManager() {
    }

    /**
     * Whether the administrator's password has expired: expiry is on (more than 0 days), the
     * account is not exempt, and the last change is more than that many days ago.
     */
    public static boolean shouldAdministratorPasswordExpire(Administrator administrator, int passwordExpiryDays) {
        if (passwordExpiryDays <= 0 || administrator.isExemptFromPasswordExpiry()) {
            return false;
        }
        Date lastChange = administrator.getLastPasswordChange();
        if (lastChange == null) {
            return true;
        }
        return System.currentTimeMillis() - lastChange.getTime() > TimeUnit.DAYS.toMillis(passwordExpiryDays);
    }

    /**
     * Replaces the administrator's stored hash, which is of an old format, by one of the current
     * format made from it, in a transaction named after the operation. The account's row is read
     * again, so a hash changed meanwhile is left alone.
     */
    public static void reHash(ILimitedContext context, Administrator administrator, String operationName) throws SQLException {
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction(operationName);
            Administrator current = AdministratorPeer.retrieveByPK(administrator.getAdministratorID(), transaction);
            if (current != null && HashService.requiresUpgrade(current.getPassword())) {
                current.setPassword(HashService.upgradeHash(current.getPassword()));
                current.save(transaction);
                administrator.setPassword(current.getPassword());
            }
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
    }

    public static void registerOnUserAuthenticatedCallback(Namespace namespace, IVoidCallback<CallbackData, Exception> callback) {
        onUserAuthenticatedCallbacks.addTo(namespace, callback);
    }

    public static void deregisterAllOnUserAuthenticatedCallbacks(Namespace namespace) {
        onUserAuthenticatedCallbacks.removeAllFrom(namespace);
    }

    public static void deregisterAllOnUserAuthenticatedCallbacksForAllNamespaces() {
        for (Namespace namespace : onUserAuthenticatedCallbacks.getNamespaces()) {
            onUserAuthenticatedCallbacks.removeAllFrom(namespace);
        }
    }

    /**
     * Tells each registered plug-in of a sign-in. A failing callback is logged and does not stop
     * the sign-in.
     */
    static void notifyUserAuthenticated(UserContext userContext, Administrator administrator) {
        CallbackData data = new CallbackData(userContext, administrator);
        for (IVoidCallback<CallbackData, Exception> callback : onUserAuthenticatedCallbacks.getAll()) {
            try {
                callback.performVoidCallback(data);
            } catch (Exception e) {
                log.error("A sign-in callback failed", e);
            }
        }
    }
}
