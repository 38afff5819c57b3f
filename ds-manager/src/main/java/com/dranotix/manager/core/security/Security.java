/*
 * Signs administrators in and out, keeps their sessions alive, answers what a signed-in role may
 * see and do, and stores each administrator's own settings. Four static concurrent maps hold the
 * shared state: open sessions by sID, role rights by tenant and role, settings by tenant and
 * administrator, and per-session objects. A sign-in checks credentials in one transaction, then
 * openSession writes the session row and puts the record in memory. Each later request goes
 * through getUserContext, which finds the session, checks its tenant, timeouts and access type,
 * then marks activity. The rights and settings maps fill on first read and empty only through the
 * reload and clear methods.
 */
package com.dranotix.manager.core.security;

import com.dranotix.commoncore.util.HashService;
import com.dranotix.commoncore.util.NamingUtilities;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRoleHost;
import com.dranotix.manager.core.db.AdministratorRoleHostGroup;
import com.dranotix.manager.core.db.AdministratorRoleHostGroupPeer;
import com.dranotix.manager.core.db.AdministratorRoleHostPeer;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.AdministratorRoleSecurityProfile;
import com.dranotix.manager.core.db.AdministratorRoleSecurityProfilePeer;
import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.db.AdministratorSettingPeer;
import com.dranotix.manager.core.db.AdministratorSettingValue;
import com.dranotix.manager.core.db.AdministratorSettingValuePeer;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.db.ClientSessionPeer;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.LocalTotpDataPeer;
import com.dranotix.manager.core.db.Right;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.UserUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authentication and authorization of the manager's administrators.
 * <p>
 * Sessions: a sign-in opens a client session identified by its sID (the "sID" cookie of the web
 * console, or the session ID of the APIs) and carrying a request ID (rID) that console posts must
 * repeat. The sID ends with the tenant's GUID, so the tenant of a request is known before its
 * database is read. Sessions are stored in the tenant's clientsessions table and kept in memory
 * while used. A session ends when it is idle longer than the tenant's minutesToTimeout setting,
 * older than maximumSessionDuration, signed out, or its administrator is deactivated or deleted.
 * <p>
 * Rights: a context's rights are those of its administrator role: the rights it holds, the
 * computers it reaches (all, or its computers and the computers of its groups and their
 * subgroups) and the policies it reaches (all, or its policies and their child policies). System
 * contexts hold every right; contexts without a role hold none. The rights of a role are read
 * once and kept until reloadRightsFor.
 */
public class Security {

    private static final Log log = LogFactory.getLog(Security.class);

    /** The cookie that carries the session ID of the web console. */
    public static final String SESSION_COOKIE = "sID";

    /** Cookies that remember the last sign-in name when the user asks for it. */
    public static final String LAST_ACCOUNT_NAME_COOKIE = "lastAccountName";
    public static final String LAST_USERNAME_COOKIE = "lastUsername";

    /** Separates the random part of a sID from the tenant GUID at its end. */
    public static final char SID_TENANT_SEPARATOR = ':';

    /** How often the last activity of a session in use is written to its row. */
    private static final long LAST_ACTIVITY_WRITE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * One SecureRandom makes every sID, rID and generated password; SecureRandom may be used by
     * many threads at once, so request threads share it without locking.
     */
    private static final SecureRandom random = new SecureRandom();

    /** Open sessions by sID. */
    private static final Map<String, SessionRecord> sessions = new ConcurrentHashMap<>();

    /** The rights of each role, by tenant ID and role ID. */
    private static final Map<String, RoleRights> roleRights = new ConcurrentHashMap<>();

    /** Administrator settings by tenant ID and administrator ID, then encoded key. */
    private static final Map<String, Map<String, String>> administratorSettings = new ConcurrentHashMap<>();

    /** Objects kept for a session (wizard pages and the like), by session key. */
    private static final Map<String, Map<String, Object>> cachedObjects = new ConcurrentHashMap<>();

    /**
     * No instances: all state lives in the static maps, which every request thread of the process
     * shares.
     */
    private Security() {
    }

    // =====================================================================================
    // Sessions
    // =====================================================================================

    /**
     * A session as kept in memory.
     */
    private static final class SessionRecord implements ISessionInformation, IAdministratorInformation {
        /**
         * The key of the sessions map and of cachedObjects, so every path that ends a session
         * removes it from both under this value.
         */
        private final String sID;
        private final String rID;
        /**
         * Compared with the context's tenant ID wherever sessions are picked by administrator,
         * because administrator IDs repeat across tenants.
         */
        private final Integer tenantID;
        private final Integer administratorID;
        /**
         * The volatile fields are overwritten in place by the set...ForAdministratorID methods
         * while other threads read them; volatile makes a request see the new value on its next
         * read.
         */
        private volatile String username;
        private volatile Integer administratorRoleID;
        private volatile Locale locale;
        private volatile TimeZone timeZone;
        private volatile int timeFormat;
        private final AccessType accessType;
        private final Administrator.MFAType mfaType;
        private final Instant created;
        /**
         * Updated in memory on every user-driven use; lastActivityWritten holds the epoch
         * milliseconds of the last write to the row, so touch can tell when a write is due.
         */
        private volatile Instant lastActivity;
        private volatile long lastActivityWritten;
        /**
         * Taken when the record is built, so endSession knows to look for a temporary account to
         * delete; endSession still re-reads the row before deleting it.
         */
        private final boolean temporaryAdministrator;

        /**
         * The administrator's values are copied here, so later requests do not read the
         * administrator row; changes reach a live session only through the setters below.
         */
        SessionRecord(String sID, String rID, Integer tenantID, Administrator administrator, AccessType accessType, Instant created,
                Instant lastActivity) {
            this.sID = sID;
            this.rID = rID;
            this.tenantID = tenantID;
            this.administratorID = administrator.getAdministratorID();
            this.username = administrator.getUsername();
            this.administratorRoleID = administrator.getAdministratorRoleID();
            this.locale = administrator.getLocale();
            this.timeZone = administrator.getTimeZone();
            this.timeFormat = administrator.getTimeFormat();
            this.accessType = accessType;
            this.mfaType = administrator.getMfaType();
            this.created = created;
            this.lastActivity = lastActivity;
            // Starting the written mark at the loaded activity means the first touch within a
            // minute of opening or loading writes nothing.
            this.lastActivityWritten = lastActivity.toEpochMilli();
            this.temporaryAdministrator = administrator.isTemporary();
        }

        @Override
        public Integer getAdministratorID() {
            return administratorID;
        }

        /**
         * The record implements both interfaces, so it serves as its own administrator
         * information.
         */
        @Override
        public IAdministratorInformation getAdministratorInformation() {
            return this;
        }

        @Override
        public String getAccessType() {
            // The enum's name, whereas the session row stores accessType.getValue().
            return accessType.name();
        }

        @Override
        public Instant getCreateDate() {
            return created;
        }

        @Override
        public Instant getLastActivity() {
            return lastActivity;
        }

        @Override
        public String getRID() {
            return rID;
        }

        @Override
        public Administrator.MFAType getMfaType() {
            return mfaType;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public Integer getAdministratorRoleID() {
            return administratorRoleID;
        }

        @Override
        public Locale getLocale() {
            return locale;
        }

        @Override
        public TimeZone getTimeZone() {
            return timeZone;
        }

        @Override
        public int getTimeFormat() {
            return timeFormat;
        }
    }

    /**
     * @return a new session ID for a session of the tenant: random hex, then the tenant's GUID
     */
    static String newSessionID(TenantInfo tenantInfo) {
        // Twenty random bytes give 40 hex characters, then ':' and the tenant GUID, so findSession
        // can find the tenant of a session it does not hold in memory.
        return randomHex(20) + SID_TENANT_SEPARATOR + tenantInfo.getTenantGUID();
    }

    private static String randomHex(int bytes) {
        // Each byte becomes two hex characters: 16 bytes give 32 characters, 20 give 40.
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Hex.encodeHexString(b);
    }

    /**
     * The UserContext of the session the request's sID cookie names.
     *
     * @param userDriven whether the request counts as activity of the user (periodic refreshes
     *        do not)
     * @throws CookieNotFoundException the request has no sID cookie, or the session it names does
     *         not exist
     * @throws TimeoutException the session timed out; it is ended
     * @throws AccessTypeException the session may not be used for this kind of request
     */
    public static UserContext getUserContext(LimitedHttpServletRequest request, HttpServletResponse response, boolean userDriven,
            AllowType allowType) throws TimeoutException, CookieNotFoundException, AccessTypeException, SQLException {
        // Cookies are read from the raw servlet request that the limited request wraps.
        String sID = getSessionCookie(request.getRawRequest());
        if (sID == null) {
            // The no-cookie case throws before anything else, so no cookie is cleared when none
            // was sent.
            throw new CookieNotFoundException("No session cookie");
        }
        try {
            return getUserContext(sID, allowType, userDriven);
        } catch (TimeoutException | CookieNotFoundException ex) {
            clearSessionCookie(request.getRawRequest(), response);
            throw ex;
        }
    }

    /**
     * The UserContext of the session with the ID.
     *
     * @param updateLastActivity whether this use keeps the session from idling out
     */
    public static UserContext getUserContext(String sID, AllowType allowType, boolean updateLastActivity)
            throws TimeoutException, CookieNotFoundException, AccessTypeException, SQLException {
        // Throws CookieNotFoundException for an unknown sID; a session held only in its row is
        // loaded into memory here.
        SessionRecord record = findSession(sID);
        TenantInfo tenantInfo = Tenants.getTenantInfo(record.tenantID);
        // The tenant was removed: endSession drops the in-memory record and returns before
        // touching any database.
        if (tenantInfo == null) {
            endSession(record);
            throw new CookieNotFoundException("The tenant of the session no longer exists");
        }
        // The primary tenant passes whatever its state. The session of an inactive tenant is not
        // ended, so it works again once the tenant is active and not timed out.
        if (!tenantInfo.isT0() && tenantInfo.getTenantState() != TenantState.ACTIVE) {
            throw new SecurityException("The tenant " + tenantInfo.getTenantName() + " is not active");
        }
        // Timeouts are checked before access type and before touch, so the request that finds a
        // session expired cannot refresh it.
        checkTimeouts(record, tenantInfo);
        if (!allowType.allows(record.accessType)) {
            throw new AccessTypeException("The session may not be used here");
        }
        // Activity is marked only after every check passed, so a refused request never extends the
        // session.
        if (updateLastActivity) {
            touch(record, tenantInfo);
        }
        return toUserContext(record, tenantInfo);
    }

    /**
     * Whether the request carries a live console session, so that the sign-in screen may be
     * skipped.
     */
    public static boolean hasValidGuiSession(LimitedHttpServletRequest request, HttpServletResponse response) {
        try {
            // userDriven is false, so checking for a live session does not keep it from idling
            // out; any failure, SQL errors included, reads as no session, and a dead session's
            // cookie is cleared.
            return getUserContext(request, response, false, AllowType.GUI_ONLY) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The session of the context, or null when it has none (a system context, an API key).
     */
    public static ISessionInformation getSession(UserContext context) {
        // Contexts with no sID, such as system contexts, return null without a lookup.
        if (context == null || context.getSID() == null || context.getSID().isEmpty()) {
            return null;
        }
        try {
            // May load the session from its row; a missing or dead session gives null instead of
            // an exception.
            return findSession(context.getSID());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Signs the session out. A session of an unknown ID is ignored. The temporary account of a
     * "sign in as tenant" session is deleted with its session.
     */
    public static void endClientSession(String sID) {
        if (sID == null || sID.isEmpty()) {
            return;
        }
        try {
            // Going through findSession lets a session that is only in the database still be
            // ended, with its temporary account deleted when it has one.
            SessionRecord record = findSession(sID);
            endSession(record);
        } catch (CookieNotFoundException e) {
            // already gone
        } catch (Exception e) {
            log.warn("Unable to end the session", e);
        }
    }

    /**
     * Signs every session of the administrator out, in the tenant of the session given.
     */
    public static void removeClientSessionsForAdministratorID(Integer administratorID, TNSession session) throws SQLException {
        Integer tenantID = session.getTenantInfo().getID();
        // The iterator of a ConcurrentHashMap view allows remove while other threads add or read
        // sessions.
        Iterator<SessionRecord> it = sessions.values().iterator();
        while (it.hasNext()) {
            SessionRecord record = it.next();
            if (record.tenantID.equals(tenantID) && record.administratorID.equals(administratorID)) {
                it.remove();
                // Unlike endSession, this path leaves a temporary account in place; it removes
                // only the sessions.
                cachedObjects.remove(record.sID);
            }
        }
        // The rows go in the caller's session, so they follow that session's transaction, if it
        // has one.
        ClientSessionPeer.doDelete(new Where(ClientSession.ADMINISTRATORID, administratorID), session);
    }

    /**
     * Whether the administrator of the context's tenant has a session that has not timed out.
     */
    public static boolean isAdministratorIDSignedIn(Integer administratorID, ILimitedContext context) {
        TenantInfo tenantInfo = context.getTenantInfo();
        // Reads the rows rather than the map, so sessions not yet loaded into memory count too.
        try (TNConnection connection = Tenants.getTenantSystemContext(tenantInfo).beginConnection()) {
            List<ClientSession> rows = ClientSessionPeer.doSelect(new Criteria(new Where(ClientSession.ADMINISTRATORID, administratorID)),
                    connection);
            long now = System.currentTimeMillis();
            long idleMillis = getIdleTimeoutMillis(tenantInfo);
            for (ClientSession row : rows) {
                SessionRecord record = sessions.get(row.getSID());
                // The in-memory time is preferred, since the row may lag by up to
                // LAST_ACTIVITY_WRITE_INTERVAL_MS.
                long last = record != null ? record.lastActivity.toEpochMilli() : row.getLastActivity().getTime();
                // With no idle limit (0 or less) any row counts as signed in. Only the idle limit
                // is tested here, not maximumSessionDuration.
                if (idleMillis <= 0 || now - last <= idleMillis) {
                    return true;
                }
            }
        } catch (SQLException e) {
            // A read failure is logged and the administrator counts as not signed in.
            log.warn("Unable to read the sessions of administrator " + administratorID, e);
        }
        return false;
    }

    /**
     * Only in-memory sessions change; their rights follow on the next check, because getRoleRights
     * looks rights up by the role ID.
     */
    public static void setAdministratorRoleIDForAdministratorID(Integer administratorID, Integer administratorRoleID, ILimitedContext context) {
        for (SessionRecord record : sessionsOf(administratorID, context)) {
            record.administratorRoleID = administratorRoleID;
        }
    }

    public static void setUsernameForAdministratorID(Integer administratorID, String username, ILimitedContext context) {
        for (SessionRecord record : sessionsOf(administratorID, context)) {
            record.username = username;
        }
    }

    public static void setLocaleForAdministratorID(Integer administratorID, String language, String country, ILimitedContext context) {
        // A null language or country becomes an empty part, e.g. ("de", null) gives the locale
        // "de" with no country.
        Locale locale = new Locale(language == null ? "" : language, country == null ? "" : country);
        for (SessionRecord record : sessionsOf(administratorID, context)) {
            record.locale = locale;
        }
    }

    public static void setTimeZoneForAdministratorID(Integer administratorID, TimeZone timeZone, ILimitedContext context) {
        for (SessionRecord record : sessionsOf(administratorID, context)) {
            record.timeZone = timeZone;
        }
    }

    public static void setTimeFormatForAdministratorID(Integer administratorID, int timeFormat, ILimitedContext context) {
        for (SessionRecord record : sessionsOf(administratorID, context)) {
            record.timeFormat = timeFormat;
        }
    }

    /**
     * Returns a snapshot list, so callers change records without iterating the live map.
     */
    private static List<SessionRecord> sessionsOf(Integer administratorID, ILimitedContext context) {
        Integer tenantID = context.getTenantInfo().getID();
        List<SessionRecord> result = new ArrayList<>();
        for (SessionRecord record : sessions.values()) {
            if (record.tenantID.equals(tenantID) && record.administratorID.equals(administratorID)) {
                result.add(record);
            }
        }
        return result;
    }

    private static SessionRecord findSession(String sID) throws CookieNotFoundException, SQLException {
        // An empty sID is treated like a missing one, since openSession never makes one.
        if (sID == null || sID.isEmpty()) {
            throw new CookieNotFoundException("No session ID");
        }
        // The in-memory hit returns without a database read or any check of the administrator;
        // those checks run only when a session is loaded.
        SessionRecord record = sessions.get(sID);
        if (record != null) {
            return record;
        }
        // The tenant comes from the sID itself, as the session row lives in that tenant's
        // database.
        String tenantGUID = ClientSession.getTenantGUIDFromSID(sID);
        if (tenantGUID == null) {
            throw new CookieNotFoundException("Not a session ID");
        }
        SystemContext tenantContext = Tenants.getTenantSystemContextByGUID(tenantGUID);
        if (tenantContext == null) {
            throw new CookieNotFoundException("No tenant for the session");
        }
        try (TNConnection connection = tenantContext.beginConnection()) {
            ClientSession row = ClientSessionPeer.retrieveBySID(sID, connection);
            if (row == null) {
                throw new CookieNotFoundException("No such session");
            }
            Administrator administrator = AdministratorPeer.retrieveByPK(row.getAdministratorID(), connection);
            // A session whose administrator was deleted or cannot sign in any more has its row
            // removed, so later requests with the same sID fail at the row lookup.
            if (administrator == null || !administrator.isAbleToSignIn()) {
                ClientSessionPeer.doDelete(new Where(ClientSession.SID, sID), connection);
                throw new CookieNotFoundException("The administrator of the session can no longer sign in");
            }
            record = new SessionRecord(sID, row.getRID(), tenantContext.getTenantInfo().getID(), administrator,
                    AccessType.forValue(row.getAccessType()), row.getCreated().toInstant(), row.getLastActivity().toInstant());
        }
        // Two threads may load the same session at once; putIfAbsent keeps the first record and
        // both return it, so activity and setter changes land on one object.
        SessionRecord existing = sessions.putIfAbsent(sID, record);
        return existing != null ? existing : record;
    }

    private static long getIdleTimeoutMillis(TenantInfo tenantInfo) throws SQLException {
        // E.g. 30 minutes gives 1,800,000 ms; a setting of 0 or less gives a result that the
        // callers read as no idle limit.
        int minutes = Settings.loadSystemSettingAsInt(SystemSettingEditable.minutesToTimeout, Tenants.getTenantSystemContext(tenantInfo));
        return TimeUnit.MINUTES.toMillis(minutes);
    }

    private static void checkTimeouts(SessionRecord record, TenantInfo tenantInfo) throws TimeoutException, SQLException {
        long now = System.currentTimeMillis();
        long idleMillis = getIdleTimeoutMillis(tenantInfo);
        // E.g. with 30 minutes, a session last used 31 minutes ago is ended and refused; one used
        // 29 minutes ago passes.
        if (idleMillis > 0 && now - record.lastActivity.toEpochMilli() > idleMillis) {
            endSession(record);
            throw new TimeoutException("The session was idle for more than " + TimeUnit.MILLISECONDS.toMinutes(idleMillis) + " minutes");
        }
        // Maximum duration counts from creation, whatever the activity: with 480, a session opened
        // 8 hours and 1 minute ago ends even if used a second ago.
        int maxMinutes = Settings.loadSystemSettingAsInt(SystemSettingEditable.maximumSessionDuration, Tenants.getTenantSystemContext(tenantInfo));
        if (maxMinutes > 0 && now - record.created.toEpochMilli() > TimeUnit.MINUTES.toMillis(maxMinutes)) {
            endSession(record);
            throw new TimeoutException("The session is older than " + maxMinutes + " minutes");
        }
    }

    private static void touch(SessionRecord record, TenantInfo tenantInfo) {
        // The memory time always moves; the row is written at most once per interval per record.
        Instant now = Instant.now();
        record.lastActivity = now;
        // E.g. last written at 10:00:00, a use at 10:00:40 stays in memory only, and a use at
        // 10:01:05 writes the row.
        if (now.toEpochMilli() - record.lastActivityWritten < LAST_ACTIVITY_WRITE_INTERVAL_MS) {
            return;
        }
        // The mark moves before the write, so a failed write is not retried until the next
        // interval.
        record.lastActivityWritten = now.toEpochMilli();
        try (TNConnection connection = Tenants.getTenantSystemContext(tenantInfo).beginConnection()) {
            ClientSession row = ClientSessionPeer.retrieveBySID(record.sID, connection);
            // The row may already be gone (ended elsewhere); then nothing is written and the
            // record stays until its next check.
            if (row != null) {
                row.setLastActivity(Date.from(now));
                row.save(connection);
            }
        } catch (SQLException e) {
            log.warn("Unable to store the last activity of a session", e);
        }
    }

    private static void endSession(SessionRecord record) {
        // Memory goes first, so the session is unusable at once even when the database step below
        // fails.
        sessions.remove(record.sID);
        cachedObjects.remove(record.sID);
        try {
            TenantInfo tenantInfo = Tenants.getTenantInfo(record.tenantID);
            if (tenantInfo == null) {
                return;
            }
            SystemContext tenantContext = Tenants.getTenantSystemContext(tenantInfo);
            TNTransaction transaction = null;
            try {
                transaction = tenantContext.beginTransaction();
                ClientSessionPeer.doDelete(new Where(ClientSession.SID, record.sID), transaction);
                // The temporary account's other sessions are deleted with it, then the account, in
                // one transaction with this session's row.
                if (record.temporaryAdministrator) {
                    Administrator administrator = AdministratorPeer.retrieveByPK(record.administratorID, transaction);
                    if (administrator != null && administrator.isTemporary()) {
                        ClientSessionPeer.doDelete(new Where(ClientSession.ADMINISTRATORID, record.administratorID), transaction);
                        administrator.delete(transaction);
                    }
                }
                tenantContext.commit(transaction);
            } finally {
                tenantContext.rollback(transaction);
            }
        } catch (Exception e) {
            log.warn("Unable to remove the session", e);
        }
    }

    private static UserContext toUserContext(SessionRecord record, TenantInfo tenantInfo) {
        // The context carries the record's current role, name, locale, time zone and time format,
        // so setter changes show up on the next request.
        UserContext context = new UserContext(tenantInfo, new RoleInfo(record.administratorRoleID),
                new UserInfo(record.administratorID, record.username), record.locale, record.sID, record.rID, Date.from(record.created),
                record.timeZone, record.timeFormat);
        return context;
    }

    private static String getSessionCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // An empty sID cookie is skipped, so a cleared cookie that the browser still sends
                // counts as none.
                if (SESSION_COOKIE.equals(cookie.getName()) && cookie.getValue() != null && !cookie.getValue().isEmpty()) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static void setSessionCookie(HttpServletRequest request, HttpServletResponse response, String sID) {
        Cookie cookie = new Cookie(SESSION_COOKIE, sID);
        // Path "/" and HttpOnly; with no max age set the cookie ends with the browser session, and
        // Secure follows whether the request came over HTTPS.
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        response.addCookie(cookie);
    }

    private static void clearSessionCookie(HttpServletRequest request, HttpServletResponse response) {
        // API callers pass no response; there is then no cookie to clear.
        if (response == null) {
            return;
        }
        // A cookie is removed only when name and path match the one set, hence the same "/" path;
        // max age 0 tells the browser to delete it.
        Cookie cookie = new Cookie(SESSION_COOKIE, "");
        cookie.setPath("/");
        cookie.setMaxAge(0);
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        response.addCookie(cookie);
    }

    // =====================================================================================
    // Sign-in
    // =====================================================================================

    /**
     * Signs in to the web console and sets the session cookie. With rememberMe the tenant and
     * user name are kept in cookies for the next sign-in; without, those cookies are removed.
     */
    public static UserContext authenticate(LimitedHttpServletRequest request, HttpServletResponse response, String tenantName,
            String username, String password, AccessType accessType, boolean rememberMe, String mfaCode)
            throws SQLException, AccessTypeException, MaxSessionsException, CookieNotFoundException, PasswordExpiredException,
            TimeoutException, LDAPCertificateException, NamingException {
        // Cookies are set only after the sign-in succeeded; any exception leaves the response
        // without them.
        UserContext context = authenticate(tenantName, username, password, accessType, mfaCode);
        HttpServletRequest rawRequest = request.getRawRequest();
        setSessionCookie(rawRequest, response, context.getSID());
        // Without rememberMe these calls send deleting cookies, so an earlier remembered name is
        // forgotten.
        rememberCookie(rawRequest, response, LAST_ACCOUNT_NAME_COOKIE, rememberMe ? tenantName : null);
        rememberCookie(rawRequest, response, LAST_USERNAME_COOKIE, rememberMe ? username : null);
        return context;
    }

    private static void rememberCookie(HttpServletRequest request, HttpServletResponse response, String name, String value) {
        Cookie cookie;
        // A null or empty value deletes the cookie instead of storing an empty one.
        if (value == null || value.isEmpty()) {
            cookie = new Cookie(name, "");
            cookie.setMaxAge(0);
        } else {
            // The value is stored as Base64 of its UTF-8 bytes, so spaces, commas or non-ASCII
            // letters in names do not break the cookie header.
            cookie = new Cookie(name, Base64.encodeBase64String(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            cookie.setMaxAge((int) TimeUnit.DAYS.toSeconds(366));
        }
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        response.addCookie(cookie);
    }

    /**
     * Signs an administrator of the primary tenant in: used for the manager's own accounts.
     */
    public static UserContext authenticate(String username, String password, AccessType accessType, String mfaCode)
            throws SQLException, AccessTypeException, MaxSessionsException, CookieNotFoundException, PasswordExpiredException,
            TimeoutException, LDAPCertificateException, NamingException {
        // A null tenant name is passed on, which authenticate takes as the primary tenant.
        return authenticate(null, username, password, accessType, mfaCode);
    }

    /**
     * Checks the credentials and opens a session.
     *
     * @param tenantName the tenant's name; null or empty for the primary tenant
     * @throws SecurityException the tenant, user name, password or second factor is wrong, the
     *         tenant is not active or the account is locked out
     * @throws AccessTypeException the administrator's role does not allow this access type
     * @throws PasswordExpiredException the password expired (console sign-in)
     * @throws MaxSessionsException the administrator already holds as many sessions as allowed
     */
    public static UserContext authenticate(String tenantName, String username, String password, AccessType accessType, String mfaCode)
            throws SQLException, AccessTypeException, MaxSessionsException, CookieNotFoundException, PasswordExpiredException,
            TimeoutException, LDAPCertificateException, NamingException {
        // Only the user name is trimmed; the password is checked exactly as given, spaces
        // included.
        if (username == null || username.trim().isEmpty() || password == null) {
            throw new SecurityException("User name and password are required");
        }
        SystemContext tenantContext = Tenants.getTenantSystemContextByName(tenantName);
        if (tenantContext == null) {
            throw new SecurityException("Unknown tenant");
        }
        TenantInfo tenantInfo = tenantContext.getTenantInfo();
        // Primary tenants pass in any state; other tenants must be ACTIVE.
        if (!tenantInfo.isT0() && tenantInfo.getTenantState() != TenantState.ACTIVE) {
            throw new SecurityException("The tenant is not active");
        }

        Administrator administrator;
        TNTransaction transaction = null;
        try {
            transaction = tenantContext.beginTransaction();
            // API key accounts match by name here but are refused below as unknown, so they cannot
            // open sessions by password.
            administrator = findAdministrator(username.trim(), transaction);
            if (administrator == null || administrator.isAPIKey()) {
                throw new SecurityException("Unknown user name");
            }
            if (!administrator.isAbleToSignIn()) {
                throw new SecurityException("The account is locked out");
            }
            // Directory administrators bind to the directory with the password; all others are
            // checked against the stored hash.
            if (administrator.isDirectoryAdministrator() ? !verifyDirectoryPassword(administrator, password, tenantInfo, transaction)
                    : !HashService.verify(password, administrator.getPassword())) {
                recordFailedSignIn(administrator, tenantContext, transaction);
                // The failure count is committed before the throw, because the finally rollback
                // would otherwise undo it.
                tenantContext.commit(transaction);
                throw new SecurityException("Wrong password");
            }
            // A second factor is asked for only when it is enabled and not suspended until a later
            // time.
            if (administrator.getMfaType().isEnabled() && !isMfaSuspended(administrator)) {
                if (!checkMfaCode(administrator, mfaCode, transaction)) {
                    recordFailedSignIn(administrator, tenantContext, transaction);
                    tenantContext.commit(transaction);
                    throw new SecurityException("Wrong or missing authentication code");
                }
            }
            // The checks run in order: credentials, second factor, role access type, password
            // expiry for console sign-ins, session limit; each throws before the administrator row
            // is saved.
            checkAccessType(administrator, accessType, transaction);
            if (accessType == AccessType.GUI && shouldAdministratorPasswordExpire(administrator, transaction)) {
                // The password was right, but no session opens and the row is not updated, so the
                // attempt count is not reset.
                throw new PasswordExpiredException("The password has expired");
            }
            // May delete the oldest sessions in this transaction, so they go only when the sign-in
            // commits.
            checkMaxSessions(administrator, tenantContext, transaction);

            // A success resets the failure count, so failures count toward lock-out only when
            // consecutive.
            administrator.setUnsuccessfulSignInAttempts(0);
            administrator.setLastSignIn(new Date());
            // The password is known here, so an old-format hash is replaced in the same save.
            if (HashService.requiresUpgrade(administrator.getPassword())) {
                // The password is known here, so an old-format hash is replaced by a new one.
                try {
                    administrator.setPassword(HashService.hash(password));
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException("The JVM cannot hash passwords", e);
                }
            }
            administrator.save(transaction);
            tenantContext.commit(transaction);
        } finally {
            tenantContext.rollback(transaction);
        }

        // The session opens in its own transaction after the sign-in commit, so a failure here
        // leaves the new sign-in time saved but no session.
        UserContext context = openSession(tenantContext, administrator, accessType);
        ClientSecurityManager.notifyUserAuthenticated(context, administrator);
        return context;
    }

    /**
     * Whether the password is a directory administrator's: the directory that the SSO wizard
     * stored finds the administrator's entry by its unique ID with the directory's account, and the
     * entry binds with the password.
     *
     * @throws LDAPCertificateException the directory server's certificate is not accepted
     * @throws NamingException the directory cannot be read (CommunicationException: not reached)
     */
    private static boolean verifyDirectoryPassword(Administrator administrator, String password, TenantInfo tenantInfo, TNTransaction transaction)
            throws SQLException, LDAPCertificateException, NamingException {
        // The directory with host group 0 is taken as the sign-in directory; with several, the
        // first row read is used.
        List<Directory> directories = DirectoryPeer.doSelect(new Criteria(new Where("HostGroupID", Integer.valueOf(0))), transaction);
        // An empty password would make an unauthenticated LDAP bind, which directory servers may
        // accept without checking a password, so it is refused up front.
        if (directories.isEmpty() || password.isEmpty()) {
            return false;
        }
        Directory directory = directories.get(0);
        // A placeholder context with no role or user, as the naming calls need one.
        UserContext context = new UserContext(tenantInfo, RoleInfo.NO_ROLE, UserInfo.NO_USER, Locale.US, "", "", null, TimeZone.getDefault(), 24);
        try {
            // The directory's own account password is stored encrypted and is decrypted with the
            // manager's private key.
            String serverPass = Crypt.decrypt(directory.getPassword(), ManagerGlobals.getPrivateKey(transaction));
            String namingContext = NamingUtilities.getNamingContext(directory.getServerAddress(), directory.getServerPort(), directory.getAccessMethod(),
                    directory.getUserID(), serverPass, directory.isCertificateMode(), context);
            // The search runs with the directory's account and finds the entry by the
            // administrator's unique ID, so a renamed directory user still matches.
            NamingUtilities.ResultNode entry = NamingUtilities.getOneNode(directory.getServerAddress(), directory.getServerPort(), namingContext,
                    directory.getAccessMethod(), directory.getUserID(), serverPass, UserUtilities.uniqueIDFilter(administrator.getUniqueID()),
                    directory.isCertificateMode(), context);
            if (entry == null) {
                return false;
            }
            try {
                // Binding as the found entry with the typed password is the actual check; the
                // context is closed at once, as only the bind matters.
                NamingUtilities.getLDAPContext(directory.getServerAddress(), directory.getServerPort(), namingContext, directory.getAccessMethod(),
                        entry.getName(), password, directory.isCertificateMode(), context).close();
                return true;
            } catch (javax.naming.AuthenticationException e) {
                return false;
            }
        } catch (IOException e) {
            // Certificate and connection I/O failures are reported as a certificate problem.
            throw new LDAPCertificateException("The directory server's certificate is not accepted", e);
        } catch (GeneralSecurityException | DecoderException e) {
            throw new IllegalStateException("The directory's account password cannot be decrypted", e);
        }
    }

    /**
     * Signs in a user that an external identity provider (SAML) vouched for: the tenant's
     * external administrator with that user ID is found, or created (without a usable password),
     * and given the role the provider asserted; then a session is opened. The caller checked the
     * assertion.
     *
     * @param externalUserID the user's ID at the identity provider (its RoleSessionName)
     * @param administratorRoleID the tenant's role the provider asserted
     * @param locale the user's preferred locale, or null to keep the account's
     * @throws SecurityException the account is locked out or the tenant is not active
     * @throws AccessTypeException the role does not allow this access type
     * @throws MaxSessionsException the administrator already holds as many sessions as allowed
     */
    public static UserContext authenticateExternal(SystemContext tenantContext, String externalUserID, Integer administratorRoleID,
            Locale locale, AccessType accessType) throws SQLException, AccessTypeException, MaxSessionsException {
        // Blank IDs are refused before any transaction opens.
        if (externalUserID == null || externalUserID.trim().isEmpty() || administratorRoleID == null) {
            throw new SecurityException("The identity provider gave no user or role");
        }
        TenantInfo tenantInfo = tenantContext.getTenantInfo();
        if (!tenantInfo.isT0() && tenantInfo.getTenantState() != TenantState.ACTIVE) {
            throw new SecurityException("The tenant is not active");
        }
        String userID = externalUserID.trim();
        Administrator administrator;
        TNTransaction transaction = null;
        try {
            transaction = tenantContext.beginTransaction();
            // The asserted role must exist in this tenant before any account is made with it.
            if (AdministratorRolePeer.retrieveByPK(administratorRoleID, transaction) == null) {
                throw new SecurityException("Unknown role " + administratorRoleID);
            }
            // Matches only external accounts, so a local administrator with the same name is never
            // taken over.
            List<Administrator> found = AdministratorPeer.doSelect(new Criteria(new Where(Administrator.EXTERNAL, true))
                    .and(new Where(Administrator.EXTERNALUSERID, userID)), transaction);
            if (found.isEmpty()) {
                administrator = new Administrator();
                String name = userID;
                int suffix = 0;
                // The first free name wins: if "alice" is taken, "alice (1)" is tried, then "alice
                // (2)", case not counting since findAdministrator compares without case.
                while (findAdministrator(suffix == 0 ? name : name + " (" + suffix + ")", transaction) != null) {
                    suffix++;
                }
                administrator.setUsername(suffix == 0 ? name : name + " (" + suffix + ")");
                administrator.setName(userID);
                administrator.setDescription("");
                // no password of its own: a random one nobody knows
                try {
                    // The hash of 64 random hex characters that this method never keeps, so the
                    // account can only come in through the identity provider.
                    administrator.setPassword(HashService.hash(randomHex(32)));
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException("The JVM cannot hash passwords", e);
                }
                administrator.setExternal(true);
                administrator.setExternalUserID(userID);
                administrator.setType(Administrator.TYPE_NORMAL);
                administrator.setPasswordNeverExpires(true);
                administrator.setActive(true);
                administrator.setTimeAdminCreated(new Date());
                administrator.setLastPasswordChange(new Date());
                // A new account with no locale given starts in US English and the server's time
                // zone.
                Locale accountLocale = locale == null ? Locale.US : locale;
                administrator.setLanguage(accountLocale.getLanguage());
                administrator.setCountry(accountLocale.getCountry());
                administrator.setTimeZone(TimeZone.getDefault());
            } else {
                administrator = found.get(0);
                // An existing account can still be locked out locally, even though the provider
                // vouched for the user.
                if (!administrator.isAbleToSignIn()) {
                    throw new SecurityException("The account is locked out");
                }
                // A null locale keeps the account's own language and country.
                if (locale != null) {
                    administrator.setLanguage(locale.getLanguage());
                    administrator.setCountry(locale.getCountry());
                }
            }
            // The asserted role replaces the account's role at every sign-in, so role changes at
            // the provider apply at the next sign-in.
            administrator.setAdministratorRoleID(administratorRoleID);
            administrator.setLastSignIn(new Date());
            administrator.setUnsuccessfulSignInAttempts(0);
            // Taken before save, so the creation audit below is written for a first insert only.
            boolean created = administrator.isNew();
            administrator.save(transaction);
            if (created) {
                administrator.auditCreated(transaction);
            }
            // Access type and session limit are checked after the save but before commit, so a
            // refusal rolls back a new account and the role change alike.
            checkAccessType(administrator, accessType, transaction);
            checkMaxSessions(administrator, tenantContext, transaction);
            tenantContext.commit(transaction);
        } finally {
            tenantContext.rollback(transaction);
        }
        // a role change of an account that is signed in elsewhere applies there too
        setAdministratorRoleIDForAdministratorID(administrator.getAdministratorID(), administratorRoleID, tenantContext);

        UserContext context = openSession(tenantContext, administrator, accessType);
        ClientSecurityManager.notifyUserAuthenticated(context, administrator);
        return context;
    }

    /**
     * Signs the administrator of context into the tenant through a temporary account of that
     * tenant, and sets the session cookie: "sign in as tenant" from the primary tenant.
     */
    public static UserContext authenticateAs(LimitedHttpServletRequest request, HttpServletResponse response, Integer tenantID,
            AccessType accessType, UserContext context) throws Exception {
        // Only a primary tenant context may do this.
        if (!context.isT0()) {
            throw new SecurityException("Only the primary tenant may sign in as a tenant");
        }
        SystemContext asContext = Tenants.getTenantSystemContext(tenantID);
        // The target must be another tenant, not the primary one.
        if (asContext == null || asContext.isT0()) {
            throw new SecurityException("Unknown tenant " + tenantID);
        }
        String usernameBase = context.getUserInfo().getUsername();
        // E.g. "ann" signed in to a primary tenant named "Main" gets "ann@Main" in the target
        // tenant, or a numbered form when taken.
        String username = usernameBase + "@" + context.getTenantInfo().getTenantName();
        // The random password lives only for this call: it is used at once to sign in and is then
        // forgotten.
        String password = randomHex(32);
        String description = ManagerGlobals.getCoreRM(asContext).getString("all.authenticateAsTenantServiceAccountDescription");
        Administrator tempAdministrator = createTempAdministrator(context, asContext, username, password, description, usernameBase, 0);
        // The temporary account signs in through the normal path, so the target tenant's access
        // type, session and password rules apply; rememberMe false clears any remembered name
        // cookies.
        UserContext asUser = authenticate(request, response, asContext.getTenantInfo().getTenantName(), tempAdministrator.getUsername(), password,
                accessType, false, null);
        // The event is written with the primary tenant's context, naming the target tenant, so it
        // shows in the primary tenant's log.
        SystemEventPeer.saveEvent(SystemEvent.Type.ADMINISTRATOR_SIGNED_IN_AS_TENANT, Administrator.class, context.getUserInfo().getID(),
                context.getUserInfo().getUsername(), new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.administratorSignedInAsTenant",
                        new Object[] { asContext.getTenantInfo().getTenantName(), "Web console" }), context);
        return asUser;
    }

    /**
     * Creates the temporary account a primary tenant administrator uses to sign in as the tenant
     * of asContext: full access, not shown among the tenant's administrators, deleted when its
     * session ends. When the name is taken, a number is added to usernameBase's form.
     *
     * @param attempt the number to add to the name; 0 for none
     */
    public static Administrator createTempAdministrator(UserContext fromContext, Context asContext, String username, String password,
            String description, String usernameBase, int attempt) throws Exception {
        TNTransaction transaction = null;
        try {
            transaction = asContext.beginTransaction();
            String name = username;
            int suffix = attempt;
            // Counting starts at attempt, so a caller that knows the low numbers are taken can
            // skip them; e.g. attempt 2 tries "ann@Main (2)" first.
            while (findAdministrator(suffix == 0 ? name : name + " (" + suffix + ")", transaction) != null) {
                suffix++;
            }
            if (suffix != 0) {
                name = name + " (" + suffix + ")";
            }
            Administrator administrator = new Administrator();
            administrator.setUsername(name);
            // The display name is the plain user name, without the tenant suffix.
            administrator.setName(usernameBase);
            administrator.setDescription(description == null ? "" : description);
            administrator.setPassword(HashService.hash(password));
            // The tenant's full access role, so rights are those of the built-in role.
            administrator.setAdministratorRoleID(AdministratorRolePeer.getFullAccessAdministratorRoleID(transaction));
            // The temporary type is what makes endSession delete this account when its session
            // ends.
            administrator.setType(Administrator.TYPE_TEMPORARY);
            administrator.setPasswordNeverExpires(true);
            administrator.setUserEditable(false);
            administrator.setActive(true);
            // Language, country, time zone and time format come from the signing-in administrator,
            // so the tenant's screens match theirs.
            administrator.setLanguage(fromContext.getLocale().getLanguage());
            administrator.setCountry(fromContext.getLocale().getCountry());
            administrator.setTimeZone(fromContext.getTimeZone());
            administrator.setTimeFormat(fromContext.getTimeFormat());
            administrator.setLastPasswordChange(new Date());
            administrator.save(transaction);
            asContext.commit(transaction);
            return administrator;
        } finally {
            asContext.rollback(transaction);
        }
    }

    private static Administrator findAdministrator(String username, TNSession session) throws SQLException {
        List<Administrator> administrators = AdministratorPeer.doSelect(
                new Criteria(new Where(Administrator.USERNAME_COLUMN, Where.EQUAL_CASE_INSENSITIVE, username)), session);
        return administrators.isEmpty() ? null : administrators.get(0);
    }

    private static boolean isMfaSuspended(Administrator administrator) {
        Date until = administrator.getMfaDisabledUntil();
        // A null date or a past date means the second factor is required.
        return until != null && until.after(new Date());
    }

    /**
     * The code must be a time-based code of the administrator's stored secret, within one step
     * of now, and newer than the last code accepted (a code is good once).
     */
    private static boolean checkMfaCode(Administrator administrator, String mfaCode, TNTransaction transaction) throws SQLException {
        // A missing code fails without reading the secret.
        if (mfaCode == null || mfaCode.trim().isEmpty()) {
            return false;
        }
        byte[] secret = LocalTotpDataPeer.getSecret(administrator.getAdministratorID(), transaction);
        // An account with the second factor on but no stored secret cannot pass.
        if (secret == null) {
            return false;
        }
        long lastCounter = LocalTotpDataPeer.getTotpCounter(administrator.getAdministratorID(), transaction);
        // Six digits and one step of window accept codes of the previous, current and next
        // 30-second step; e.g. with lastCounter equal to the current step only the next step's
        // code can pass.
        OtpValidationResponse response = OtpGenerator.validateTotp(mfaCode.trim(), secret, 6, 1, lastCounter);
        if (!response.isValid()) {
            return false;
        }
        // The accepted step is stored, so the same code cannot be used again; the update commits
        // only with the sign-in transaction.
        LocalTotpDataPeer.updateTotpCounter(administrator.getAdministratorID(), response.getTotpCounter(), transaction);
        return true;
    }

    /**
     * Counts a failed sign-in; the account is locked out (made inactive) when the failures reach
     * the tenant's signInAttemptsAllowed (0 for no limit).
     */
    private static void recordFailedSignIn(Administrator administrator, SystemContext tenantContext, TNTransaction transaction) throws SQLException {
        int attempts = administrator.getUnsuccessfulSignInAttempts() + 1;
        administrator.setUnsuccessfulSignInAttempts(attempts);
        int allowed = Settings.loadSystemSettingAsInt(SystemSettingEditable.signInAttemptsAllowed, tenantContext);
        // E.g. with 5 allowed, the fifth consecutive failure makes the account inactive; with 0
        // allowed it is never locked out.
        boolean lockOut = allowed > 0 && attempts >= allowed;
        if (lockOut) {
            administrator.setActive(false);
        }
        administrator.save(transaction);
        // The lock-out is audited after the save that made the account inactive.
        if (lockOut) {
            administrator.auditLockedOut(transaction);
        }
    }

    private static void checkAccessType(Administrator administrator, AccessType accessType, TNSession session) throws SQLException, AccessTypeException {
        // Internal access is not limited by the role, and needs no role at all.
        if (accessType == AccessType.INTERNAL) {
            return;
        }
        AdministratorRole role = AdministratorRolePeer.retrieveByPK(administrator.getAdministratorRoleID(), session);
        if (role == null) {
            throw new AccessTypeException("The administrator has no role");
        }
        if (accessType == AccessType.GUI && !role.getAllowGUI()) {
            throw new AccessTypeException("The role does not allow the web console");
        }
        // Every web service access type needs the role's web service flag; the console needs its
        // GUI flag.
        if (accessType.isWebService() && !role.getAllowWebService()) {
            throw new AccessTypeException("The role does not allow the web services");
        }
    }

    /**
     * With the tenant's activeSessionsAllowed (0 for no limit) reached, the sign-in is refused
     * (activeSessionExceededAction 0) or the oldest session is signed out (any other value).
     */
    private static void checkMaxSessions(Administrator administrator, SystemContext tenantContext, TNTransaction transaction)
            throws SQLException, MaxSessionsException {
        int allowed = Settings.loadSystemSettingAsInt(SystemSettingEditable.activeSessionsAllowed, tenantContext);
        // A limit of 0 or less means any number of sessions.
        if (allowed <= 0) {
            return;
        }
        // Rows are ordered by creation time; the loop below signs out the first rows of that
        // order.
        List<ClientSession> open = ClientSessionPeer.doSelect(new Criteria(new Where(ClientSession.ADMINISTRATORID,
                administrator.getAdministratorID())).orderBy(ClientSession.CREATED, Types.TIMESTAMP, true), transaction);
        if (open.size() < allowed) {
            return;
        }
        int action = Settings.loadSystemSettingAsInt(SystemSettingEditable.activeSessionExceededAction, tenantContext);
        // Action 0 refuses the sign-in and leaves every open session alone.
        if (action == 0) {
            throw new MaxSessionsException("The administrator already has " + open.size() + " sessions");
        }
        // Enough sessions go that the new one fits: with 3 allowed and 3 open, i runs only 0 and
        // one goes; with 3 allowed and 5 open, i runs 0 to 2 and three go, leaving 2 plus the new
        // one.
        for (int i = 0; i <= open.size() - allowed; i++) {
            String sID = open.get(i).getSID();
            // Memory and objects go with the row, so the signed-out session stops working at once
            // in this process.
            sessions.remove(sID);
            cachedObjects.remove(sID);
            ClientSessionPeer.doDelete(new Where(ClientSession.SID, sID), transaction);
        }
    }

    private static UserContext openSession(SystemContext tenantContext, Administrator administrator, AccessType accessType) throws SQLException {
        TenantInfo tenantInfo = tenantContext.getTenantInfo();
        String sID = newSessionID(tenantInfo);
        // 32 hex characters that console posts must repeat.
        String rID = randomHex(16);
        Date now = new Date();
        TNTransaction transaction = null;
        try {
            transaction = tenantContext.beginTransaction();
            ClientSession row = new ClientSession();
            row.setSID(sID);
            row.setRID(rID);
            row.setAdministratorID(administrator.getAdministratorID());
            row.setAccessType(accessType.getValue());
            row.setCreated(now);
            row.setLastActivity(now);
            row.save(transaction);
            // The session row and the sign-in event commit together, so either both are stored or
            // neither is.
            SystemEventPeer.saveEvent(SystemEvent.Type.ADMINISTRATOR_SIGNED_IN, Administrator.class, administrator.getAdministratorID(),
                    administrator.getUsername(), transaction);
            tenantContext.commit(transaction);
        } finally {
            tenantContext.rollback(transaction);
        }
        SessionRecord record = new SessionRecord(sID, rID, tenantInfo.getID(), administrator, accessType, now.toInstant(), now.toInstant());
        // The record enters memory only after the commit, so a failed insert leaves no usable
        // session.
        sessions.put(sID, record);
        return toUserContext(record, tenantInfo);
    }

    // =====================================================================================
    // Passwords
    // =====================================================================================

    /**
     * Whether the administrator's password expired under the tenant's administratorPasswordExpiry
     * (days; 0 for never).
     */
    public static boolean shouldAdministratorPasswordExpire(Administrator administrator, TNSession session) throws SQLException {
        // The expiry rule itself is applied by ClientSecurityManager, with the tenant's setting in
        // days.
        return ClientSecurityManager.shouldAdministratorPasswordExpire(administrator, getPasswordExpiryDays(session));
    }

    /**
     * Whole days until the password expires (0 when it has expired), or -1 when it never does.
     */
    public static int getPasswordExpiryTime(Administrator administrator, TNSession session) throws SQLException {
        int expiryDays = getPasswordExpiryDays(session);
        // No expiry setting, an exempt account or no recorded password change all mean the
        // password never expires.
        if (expiryDays <= 0 || administrator.isExemptFromPasswordExpiry() || administrator.getLastPasswordChange() == null) {
            return -1;
        }
        long expiresAt = administrator.getLastPasswordChange().getTime() + TimeUnit.DAYS.toMillis(expiryDays);
        long left = expiresAt - System.currentTimeMillis();
        // Whole days are truncated: with 90 days allowed and the password changed 85.5 days ago,
        // 4.5 days are left and 4 is returned; any time past expiry gives 0.
        return left <= 0 ? 0 : (int) TimeUnit.MILLISECONDS.toDays(left);
    }

    /**
     * Whether to remind the administrator that the password expires soon: within the next 7 days.
     */
    public static boolean shouldShowPasswordExpiryAlert(Administrator administrator, TNSession session) throws SQLException {
        int daysLeft = getPasswordExpiryTime(administrator, session);
        // -1 (never expires) never shows the alert; 0, an expired password, does.
        return daysLeft >= 0 && daysLeft <= ClientSecurityManager.PASSWORD_EXPIRY_REMINDER_DAYS;
    }

    private static int getPasswordExpiryDays(TNSession session) throws SQLException {
        return Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordExpiry, session).getValueAsInt();
    }

    // =====================================================================================
    // Rights
    // =====================================================================================

    /**
     * What a role may do, as read from its rows.
     */
    private static final class RoleRights {
        /**
         * A role whose rights read as all rights, also ones that are not in the rights set.
         */
        private final boolean everything;
        /**
         * The keys of the role's rights, checked by has.
         */
        private final Set<String> rights;
        private final boolean allHosts;
        private final boolean allSecurityProfiles;
        private final boolean delegate;
        private final boolean allowGUI;
        private final boolean allowWebService;
        /** Hosts assigned directly. */
        private final Set<Integer> hostIDs;
        /** Host groups assigned directly. */
        private final Set<Integer> assignedHostGroupIDs;
        /** Host groups assigned and all their subgroups. */
        private final Set<Integer> hostGroupIDs;
        /** Policies assigned directly. */
        private final Set<Integer> assignedSecurityProfileIDs;
        /** Policies assigned and all their child policies. */
        private final Set<Integer> securityProfileIDs;

        RoleRights(boolean everything, Set<String> rights, boolean allHosts, boolean allSecurityProfiles, boolean delegate, boolean allowGUI,
                boolean allowWebService, Set<Integer> hostIDs, Set<Integer> assignedHostGroupIDs, Set<Integer> hostGroupIDs,
                Set<Integer> assignedSecurityProfileIDs, Set<Integer> securityProfileIDs) {
            this.everything = everything;
            this.rights = rights;
            this.allHosts = allHosts;
            this.allSecurityProfiles = allSecurityProfiles;
            this.delegate = delegate;
            this.allowGUI = allowGUI;
            this.allowWebService = allowWebService;
            this.hostIDs = hostIDs;
            this.assignedHostGroupIDs = assignedHostGroupIDs;
            this.hostGroupIDs = hostGroupIDs;
            this.assignedSecurityProfileIDs = assignedSecurityProfileIDs;
            this.securityProfileIDs = securityProfileIDs;
        }

        /**
         * For contexts with no role, or whose role row is gone: no rights, no computers, no
         * policies, no access types.
         */
        static final RoleRights NOTHING = new RoleRights(false, Collections.<String>emptySet(), false, false, false, false, false,
                Collections.<Integer>emptySet(), Collections.<Integer>emptySet(), Collections.<Integer>emptySet(), Collections.<Integer>emptySet(),
                Collections.<Integer>emptySet());

        /**
         * For system contexts: every right, computer and policy, with delegate off.
         */
        static final RoleRights EVERYTHING = new RoleRights(true, Collections.<String>emptySet(), true, true, false, true, true,
                Collections.<Integer>emptySet(), Collections.<Integer>emptySet(), Collections.<Integer>emptySet(), Collections.<Integer>emptySet(),
                Collections.<Integer>emptySet());

        boolean has(Rights right) {
            // A null right passes only for a role that holds all rights.
            return everything || (right != null && rights.contains(right.getID()));
        }
    }

    private static String roleKey(TenantInfo tenantInfo, Integer roleID) {
        // E.g. tenant 7 and role 12 give "7:12"; the colon keeps tenant 17 role 2 ("17:2") apart
        // from tenant 1 role 72 ("1:72").
        return tenantInfo.getID() + ":" + roleID;
    }

    private static RoleRights getRoleRights(ILimitedContext context) {
        if (context == null) {
            return RoleRights.NOTHING;
        }
        RoleInfo roleInfo = context.getRoleInfo();
        // The role check comes before the system context check, so a context without a role gets
        // nothing, system contexts included.
        if (roleInfo == null || roleInfo.getID() == null || RoleInfo.NO_ROLE.equals(roleInfo)) {
            return RoleRights.NOTHING;
        }
        if (context instanceof SystemContext) {
            return RoleRights.EVERYTHING;
        }
        String key = roleKey(context.getTenantInfo(), roleInfo.getID());
        RoleRights rights = roleRights.get(key);
        // Two threads may both miss and both load; the last put wins, and both read the same rows.
        if (rights == null) {
            try {
                rights = loadRoleRights(context.getTenantInfo(), roleInfo.getID());
            } catch (SQLException e) {
                log.error("Unable to read the rights of role " + roleInfo.getID(), e);
                // A failed read is not kept, so the next call tries again instead of leaving the
                // role with no rights until reload.
                return RoleRights.NOTHING;
            }
            roleRights.put(key, rights);
        }
        return rights;
    }

    private static RoleRights loadRoleRights(TenantInfo tenantInfo, Integer roleID) throws SQLException {
        try (TNConnection connection = Tenants.getTenantSystemContext(tenantInfo).beginConnection()) {
            AdministratorRole role = AdministratorRolePeer.retrieveByPK(roleID, connection);
            if (role == null) {
                return RoleRights.NOTHING;
            }
            // The built-in full access role gets every right but keeps its own GUI and web service
            // flags from its row.
            if (AdministratorRole.FULL_ACCESS_TBUID.equals(role.getTBUID())) {
                // The built-in full access role has every right, also those that plug-ins install later.
                return new RoleRights(true, Collections.<String>emptySet(), true, true, false, role.getAllowGUI(), role.getAllowWebService(),
                        Collections.<Integer>emptySet(), Collections.<Integer>emptySet(), Collections.<Integer>emptySet(),
                        Collections.<Integer>emptySet(), Collections.<Integer>emptySet());
            }
            Set<String> rights = new HashSet<>();
            for (Right right : role.getRights(connection)) {
                rights.add(right.getUniqueKey());
            }
            Where byRole = new Where(AdministratorRole.ADMINISTRATORROLEID, roleID);
            Set<Integer> hostIDs = new HashSet<>();
            Set<Integer> assignedHostGroupIDs = new HashSet<>();
            Set<Integer> hostGroupIDs = new HashSet<>();
            // With all computers the computer and group sets stay empty, because the allHosts flag
            // answers every check first.
            if (!role.getAllHosts()) {
                for (AdministratorRoleHost host : AdministratorRoleHostPeer.doSelect(new Criteria(byRole), connection)) {
                    hostIDs.add(host.getHostID());
                }
                for (AdministratorRoleHostGroup hostGroup : AdministratorRoleHostGroupPeer.doSelect(new Criteria(byRole), connection)) {
                    assignedHostGroupIDs.add(hostGroup.getHostGroupID());
                }
                Map<Integer, List<Integer>> children = new HashMap<>();
                // Every group of the tenant is read once to build parent ID to child IDs;
                // top-level groups sit under their parent value, null included, which HashMap
                // allows as a key.
                for (HostGroup hostGroup : HostGroupPeer.doSelect(new Criteria(), connection)) {
                    children.computeIfAbsent(hostGroup.getParentHostGroupID(), k -> new ArrayList<>()).add(hostGroup.getHostGroupID());
                }
                hostGroupIDs.addAll(withDescendants(assignedHostGroupIDs, children));
            }
            Set<Integer> assignedSecurityProfileIDs = new HashSet<>();
            Set<Integer> securityProfileIDs = new HashSet<>();
            // Policies are expanded the same way as groups: assigned ones and every policy below
            // them.
            if (!role.getAllSecurityProfiles()) {
                for (AdministratorRoleSecurityProfile profile : AdministratorRoleSecurityProfilePeer.doSelect(new Criteria(byRole), connection)) {
                    assignedSecurityProfileIDs.add(profile.getSecurityProfileID());
                }
                Map<Integer, List<Integer>> children = new HashMap<>();
                for (SecurityProfile profile : SecurityProfilePeer.doSelect(new Criteria(), connection)) {
                    children.computeIfAbsent(profile.getParentSecurityProfileID(), k -> new ArrayList<>()).add(profile.getSecurityProfileID());
                }
                securityProfileIDs.addAll(withDescendants(assignedSecurityProfileIDs, children));
            }
            return new RoleRights(false, rights, role.getAllHosts(), role.getAllSecurityProfiles(), role.getDelegate(), role.getAllowGUI(),
                    role.getAllowWebService(), hostIDs, assignedHostGroupIDs, hostGroupIDs, assignedSecurityProfileIDs, securityProfileIDs);
        }
    }

    /**
     * The IDs and all IDs below them in the tree given as parent ID to child IDs.
     */
    static Set<Integer> withDescendants(Collection<Integer> ids, Map<Integer, List<Integer>> children) {
        Set<Integer> result = new HashSet<>();
        List<Integer> todo = new ArrayList<>(ids);
        // The set doubles as the visited mark: an ID already in the result is not expanded again,
        // so repeated IDs and loops in the tree end. E.g. assigned {2} with children {2: [5, 6],
        // 6: [9]} gives {2, 5, 6, 9}.
        while (!todo.isEmpty()) {
            Integer id = todo.remove(todo.size() - 1);
            // Null IDs are skipped, so the null parent key is never entered from below.
            if (id != null && result.add(id)) {
                List<Integer> below = children.get(id);
                if (below != null) {
                    todo.addAll(below);
                }
            }
        }
        return result;
    }

    /**
     * Reads the rights of the context's role again (after the role changed).
     */
    public static void reloadRightsFor(ILimitedContext context) {
        RoleInfo roleInfo = context.getRoleInfo();
        if (roleInfo == null || roleInfo.getID() == null) {
            return;
        }
        // The entry is keyed by role, so every session of that role in the tenant reads the new
        // rights at its next check.
        roleRights.remove(roleKey(context.getTenantInfo(), roleInfo.getID()));
    }

    /**
     * Forgets the rights of every role of the tenant: hosts, groups or policies moved.
     */
    public static void reloadAllRightsForTenant(ILimitedContext context) {
        // E.g. tenant 7 gives the prefix "7:", which removes "7:12" but not "17:2".
        String prefix = context.getTenantInfo().getID() + ":";
        roleRights.keySet().removeIf(k -> k.startsWith(prefix));
    }

    public static boolean can(ILimitedContext context, Rights rights) {
        return getRoleRights(context).has(rights);
    }

    public static boolean isAllHosts(ILimitedContext context) {
        return getRoleRights(context).allHosts;
    }

    public static boolean isAllSecurityProfiles(ILimitedContext context) {
        return getRoleRights(context).allSecurityProfiles;
    }

    public static boolean isDelegate(ILimitedContext context) {
        return getRoleRights(context).delegate;
    }

    public static boolean isAllowGUI(ILimitedContext context) {
        return getRoleRights(context).allowGUI;
    }

    public static boolean isAllowWebService(ILimitedContext context) {
        return getRoleRights(context).allowWebService;
    }

    /**
     * Every registered right over every computer and policy.
     */
    public static boolean isFullAdminRights(ILimitedContext context) {
        RoleRights rights = getRoleRights(context);
        // A role holding all rights is full admin without a check of its computers or policies.
        if (rights.everything) {
            return true;
        }
        if (!rights.allHosts || !rights.allSecurityProfiles) {
            return false;
        }
        // Otherwise the role must also hold each registered right one by one, so a right added
        // later can make a role lose full admin.
        for (Rights right : Rights.getAllRights()) {
            if (!rights.has(right)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the role holds the computer: it holds all computers, or this one is assigned to it.
     */
    public static boolean isAssignedHost(ILimitedContext context, Integer hostID) {
        RoleRights rights = getRoleRights(context);
        // Only computers assigned directly count here; computers reached through groups do not.
        return hostID != null && (rights.allHosts || rights.hostIDs.contains(hostID));
    }

    public static boolean isAssignedHostGroup(ILimitedContext context, Integer hostGroupID) {
        RoleRights rights = getRoleRights(context);
        // Only groups assigned directly count; their subgroups do not.
        return hostGroupID != null && (rights.allHosts || rights.assignedHostGroupIDs.contains(hostGroupID));
    }

    public static boolean isAssignedSecurityProfile(ILimitedContext context, Integer securityProfileID) {
        RoleRights rights = getRoleRights(context);
        // Direct assignments only; canViewSecurityProfile also counts child policies.
        return securityProfileID != null && (rights.allSecurityProfiles || rights.assignedSecurityProfileIDs.contains(securityProfileID));
    }

    /**
     * Which computer lists the role may show: 0 all computers only, 1 its own computers only.
     */
    public static int hostViewAllowed(ILimitedContext context) {
        return getRoleRights(context).allHosts ? 0 : 1;
    }

    /**
     * Which policies the role may show: 3 all policies, 4 its own policies only.
     */
    public static int securityProfileViewAllowed(ILimitedContext context) {
        return getRoleRights(context).allSecurityProfiles ? 3 : 4;
    }

    public static boolean canViewHost(ILimitedContext context, Integer hostID) {
        RoleRights rights = getRoleRights(context);
        // Checks run from cheapest to dearest: all computers, direct assignment, then a database
        // count through the role's groups.
        if (rights.allHosts) {
            return true;
        }
        if (hostID == null) {
            return false;
        }
        if (rights.hostIDs.contains(hostID)) {
            return true;
        }
        try (TNConnection connection = context.beginConnection()) {
            // The count uses the same condition as getWhereForMyHosts, so it reaches computers in
            // the role's groups and subgroups, hidden ones included.
            Criteria criteria = new Criteria(new Where("HostID", hostID)).and(getWhereForMyHosts("hosts", "HostID", context));
            return com.dranotix.manager.core.db.HostPeer.doCountWithHidden(criteria, connection) > 0;
        } catch (SQLException e) {
            // A read failure denies access.
            log.error("Unable to check access to host " + hostID, e);
            return false;
        }
    }

    public static boolean canWithHost(ILimitedContext context, Rights require, Integer hostID) {
        // The right is checked first, so the computer query runs only for a role that holds the
        // right.
        return can(context, require) && canViewHost(context, hostID);
    }

    /**
     * The right over the group: the role covers every computer, or the group is one of its
     * groups or below one. The root (null) needs all computers.
     */
    public static boolean canWithHostGroup(ILimitedContext context, Rights require, Integer hostGroupID) {
        if (!can(context, require)) {
            return false;
        }
        RoleRights rights = getRoleRights(context);
        // Groups count with their subgroups here, unlike isAssignedHostGroup.
        return rights.allHosts || (hostGroupID != null && rights.hostGroupIDs.contains(hostGroupID));
    }

    /**
     * A group may be seen when the role covers it (see canWithHostGroup) or it holds, at any
     * depth, a computer the role may see.
     */
    public static boolean canViewHostGroup(Integer hostGroupID, TNSession session) {
        ILimitedContext context = session.getContext();
        RoleRights rights = getRoleRights(context);
        if (rights.allHosts) {
            return true;
        }
        if (hostGroupID == null) {
            // The root (null) is always visible here, while canWithHostGroup needs all computers
            // for it.
            return true;
        }
        if (rights.hostGroupIDs.contains(hostGroupID)) {
            return true;
        }
        try {
            // The fallback reads every group and every visible computer for each call; the other
            // overload takes that list already read.
            return getHostGroupsUserCanViewFromHostPermissions(session).contains(hostGroupID);
        } catch (SQLException e) {
            log.warn("Unable to read the computers of group " + hostGroupID + "; it is not shown", e);
            return false;
        }
    }

    /**
     * As canViewHostGroup(Integer, TNSession), with the groups' tree (parent ID to children) and
     * the groups that hold visible computers already read.
     */
    public static boolean canViewHostGroup(ILimitedContext context, Integer hostGroupID, Map<Integer, List<HostGroup>> hostGroupTree,
            List<Integer> hostGroupsUserCanViewFromHostPermissions) {
        RoleRights rights = getRoleRights(context);
        if (rights.allHosts || hostGroupID == null || rights.hostGroupIDs.contains(hostGroupID)) {
            return true;
        }
        // A null list means no group is visible through its computers.
        return hostGroupsUserCanViewFromHostPermissions != null && hostGroupsUserCanViewFromHostPermissions.contains(hostGroupID);
    }

    /**
     * The groups that hold a computer the session's role may see, and all groups above them.
     */
    public static List<Integer> getHostGroupsUserCanViewFromHostPermissions(TNSession session) throws SQLException {
        ILimitedContext context = session.getContext();
        Map<Integer, Integer> parents = new HashMap<>();
        // One read of every group gives each group's parent, so the walks below need no more
        // queries.
        for (HostGroup hostGroup : HostGroupPeer.doSelect(new Criteria(), session)) {
            parents.put(hostGroup.getHostGroupID(), hostGroup.getParentHostGroupID());
        }
        Set<Integer> result = new HashSet<>();
        for (com.dranotix.manager.core.db.Host host : com.dranotix.manager.core.db.HostPeer.doSelectWithHidden(
                new Criteria(getWhereForMyHosts("hosts", "HostID", context)), session)) {
            Integer groupID = host.getHostGroupID();
            // Each visible computer adds its group and walks up to the top; the walk stops at a
            // group already added, as its parents were added with it. E.g. a computer in group 9
            // with parents 9 to 6 to 2 to null adds 9, 6 and 2.
            while (groupID != null && result.add(groupID)) {
                groupID = parents.get(groupID);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Events and objects that are not computers may be seen by roles that cover every computer.
     */
    public static boolean canViewNonHost(ILimitedContext context) {
        // Only roles that cover every computer see what is not tied to a computer.
        return getRoleRights(context).allHosts;
    }

    public static boolean canViewSecurityProfile(ILimitedContext context, Integer securityProfileID) {
        RoleRights rights = getRoleRights(context);
        // Counts assigned policies and every policy below them; a null ID passes only with all
        // policies.
        return rights.allSecurityProfiles || (securityProfileID != null && rights.securityProfileIDs.contains(securityProfileID));
    }

    public static boolean canWithSecurityProfile(ILimitedContext context, Rights require, Integer securityProfileID) {
        // Both the right and the policy must be held.
        return can(context, require) && canViewSecurityProfile(context, securityProfileID);
    }

    /**
     * A condition that every row meets: an empty NOT IN list adds no SQL.
     */
    private static Where matchAll(String table, String column) {
        return new Where(table, column, Where.NOT_IN, Types.INTEGER, new Object[0]);
    }

    /**
     * A condition that no row meets: an empty IN list.
     */
    private static Where matchNone(String table, String column) {
        return new Where(table, column, Where.IN, Types.INTEGER, new Object[0]);
    }

    /**
     * Limits table.column (a host ID) to the computers the context's role may see: its computers
     * and those in its groups and their subgroups, as a sub-select of the hosts table.
     */
    public static Where getWhereForMyHosts(String table, String column, ILimitedContext context) {
        RoleRights rights = getRoleRights(context);
        if (rights.allHosts) {
            return matchAll(table, column);
        }
        // A role with neither computers nor groups matches no row, without a sub-select.
        if (rights.hostIDs.isEmpty() && rights.hostGroupIDs.isEmpty()) {
            return matchNone(table, column);
        }
        // A computer counts when it is listed or sits in a listed group, subgroups included; when
        // one list is empty its empty IN matches nothing, so the other alone decides.
        Where mine = new Where(new Where("HostID", Where.IN, Types.INTEGER, rights.hostIDs.toArray()), Where.OR,
                new Where("HostGroupID", Where.IN, Types.INTEGER, rights.hostGroupIDs.toArray()));
        // The outer condition compares the caller's column against the sub-select of visible
        // computers' IDs.
        return new Where(table, column, Where.IN, Select.SelectHelper.create("hosts", "HostID", mine));
    }

    public static Where getWhereForMyHosts(String column, ILimitedContext context) {
        // A null table leaves the column unqualified.
        return getWhereForMyHosts(null, column, context);
    }

    public static <T> Where getWhereForMyHosts(SchemaColumn<T> column, ILimitedContext context) {
        return getWhereForMyHosts(column.getTableName(), column.getName(), context);
    }

    /**
     * As getWhereForMyHosts; with resolveNow the host IDs are read with the session and listed,
     * rather than left to a sub-select.
     */
    public static Where getWhereForMyHosts(String table, String column, ILimitedContext context, boolean resolveNow, TNSession session)
            throws SQLException {
        Where where = getWhereForMyHosts(table, column, context);
        RoleRights rights = getRoleRights(context);
        // All computers keep the match-all condition, since listing every ID would only add SQL.
        if (!resolveNow || rights.allHosts) {
            return where;
        }
        List<Integer> ids = new ArrayList<>();
        for (com.dranotix.manager.core.db.Host host : com.dranotix.manager.core.db.HostPeer.doSelectWithHiddenNoExtensions(
                new Criteria(getWhereForMyHosts("hosts", "HostID", context)), session)) {
            ids.add(host.getHostID());
        }
        // An empty list here becomes an empty IN, which matches no row.
        return new Where(table, column, Where.IN, Types.INTEGER, ids.toArray());
    }

    /**
     * The hosts table rows the context may see.
     */
    public static Where getWhereForViewableHosts(ILimitedContext context) {
        return getWhereForMyHosts("hosts", "HostID", context);
    }

    /**
     * The hosts table rows the context may change: those it may see, when it holds HOST_UPDATE.
     */
    public static Where getWhereForEditableHosts(ILimitedContext context) {
        // Without HOST_UPDATE no computer may be changed, whatever it may be seen.
        if (!can(context, Rights.QualifiedRight.HOST_UPDATE)) {
            return matchNone("hosts", "HostID");
        }
        return getWhereForMyHosts("hosts", "HostID", context);
    }

    /**
     * Limits table.column (a policy ID) to the policies the context's role may see.
     */
    public static Where getWhereForMySecurityProfiles(String table, String column, ILimitedContext context) {
        RoleRights rights = getRoleRights(context);
        if (rights.allSecurityProfiles) {
            return matchAll(table, column);
        }
        // Child policies are included; an empty set gives an empty IN and so no row.
        return new Where(table, column, Where.IN, Types.INTEGER, rights.securityProfileIDs.toArray());
    }

    public static void appendToCriteriaSecurityProfileViewRestrictions(ILimitedContext context, Criteria criteria, String table, String column) {
        // Nothing is added for roles with all policies, so the criteria stay unchanged.
        if (!getRoleRights(context).allSecurityProfiles) {
            criteria.and(getWhereForMySecurityProfiles(table, column, context));
        }
    }

    // =====================================================================================
    // Administrator settings
    // =====================================================================================

    private static String settingsKey(ILimitedContext context) {
        // E.g. tenant 7 and administrator 3 give "7:3"; clearAdministratorSettingCacheForTenant
        // removes keys by the "7:" prefix.
        return context.getTenantInfo().getID() + ":" + context.getUserInfo().getID();
    }

    private static boolean hasUser(ILimitedContext context) {
        // NO_USER's ID marks a context without an administrator, which may read defaults but store
        // nothing.
        return context != null && context.getUserInfo() != null && context.getUserInfo().getID() != null
                && !UserInfo.NO_USER.getID().equals(context.getUserInfo().getID());
    }

    /**
     * The administrator's value of every setting: the value the administrator set, or the
     * setting's default.
     */
    private static Map<String, String> getSettings(ILimitedContext context) {
        String key = settingsKey(context);
        Map<String, String> values = administratorSettings.get(key);
        if (values != null) {
            return values;
        }
        values = new ConcurrentHashMap<>();
        try (TNConnection connection = Tenants.getTenantSystemContext(context.getTenantInfo()).beginConnection()) {
            Map<Integer, String> keysByID = new HashMap<>();
            // The defaults come first and the administrator's own values overwrite them, so an own
            // value always wins. A null default leaves the key out, so the getters fall back to
            // their own defaults.
            for (AdministratorSetting setting : AdministratorSettingPeer.doSelect(new Criteria(), connection)) {
                keysByID.put(setting.getAdministratorSettingID(), setting.getUniqueKey());
                if (setting.getValue() != null) {
                    values.put(setting.getUniqueKey(), setting.getValue());
                }
            }
            if (hasUser(context)) {
                for (AdministratorSettingValue value : AdministratorSettingValuePeer.doSelect(
                        new Criteria(new Where(AdministratorSettingValue.ADMINISTRATORID, context.getUserInfo().getID())), connection)) {
                    // Values of settings with no setting row are ignored.
                    String uniqueKey = keysByID.get(value.getAdministratorSettingID());
                    if (uniqueKey != null && value.getValue() != null) {
                        values.put(uniqueKey, value.getValue());
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Unable to read the administrator settings", e);
            // The partial map is returned but not kept, so the next call reads the database again.
            return values;
        }
        administratorSettings.put(key, values);
        return values;
    }

    public static String getAdministratorSettingAsString(ILimitedContext context, AdminSettingKey uniqueKey) {
        return getAdministratorSettingAsString(context, uniqueKey, "");
    }

    public static String getAdministratorSettingAsString(ILimitedContext context, AdminSettingKey uniqueKey, String defaultValue) {
        // The key's encoded form is the map key, the same form as each setting's unique key.
        String value = getSettings(context).get(uniqueKey.encode());
        return value == null ? defaultValue : value;
    }

    public static int getAdministratorSettingAsInt(ILimitedContext context, AdminSettingKey uniqueKey) {
        return getAdministratorSettingAsInt(context, uniqueKey, 0);
    }

    public static int getAdministratorSettingAsInt(ILimitedContext context, AdminSettingKey uniqueKey, int defaultValue) {
        String value = getAdministratorSettingAsString(context, uniqueKey, null);
        try {
            // Blank or non-numeric values give the default: " 42 " gives 42, "abc" gives the
            // default.
            return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getAdministratorSettingAsLong(ILimitedContext context, AdminSettingKey uniqueKey, long defaultValue) {
        String value = getAdministratorSettingAsString(context, uniqueKey, null);
        try {
            return value == null || value.trim().isEmpty() ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getAdministratorSettingAsBoolean(ILimitedContext context, AdminSettingKey uniqueKey) {
        return getAdministratorSettingAsBoolean(context, uniqueKey, false);
    }

    public static boolean getAdministratorSettingAsBoolean(ILimitedContext context, AdminSettingKey uniqueKey, boolean defaultValue) {
        String value = getAdministratorSettingAsString(context, uniqueKey, null);
        // Only "true", case ignored, reads as true: "yes" or "1" give false.
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static void setAdministratorSetting(ILimitedContext context, AdminSettingKey uniqueKey, int value) {
        setAdministratorSetting(context, uniqueKey, String.valueOf(value));
    }

    public static void setAdministratorSetting(ILimitedContext context, AdminSettingKey uniqueKey, long value) {
        setAdministratorSetting(context, uniqueKey, String.valueOf(value));
    }

    public static void setAdministratorSetting(ILimitedContext context, AdminSettingKey uniqueKey, boolean value) {
        setAdministratorSetting(context, uniqueKey, String.valueOf(value));
    }

    /**
     * Stores the administrator's own value of the setting; the setting is added (with an empty
     * default) when it does not exist yet. A context without an administrator stores nothing.
     */
    public static void setAdministratorSetting(ILimitedContext context, AdminSettingKey uniqueKey, String value) {
        // Contexts without an administrator store nothing and report no error.
        if (!hasUser(context)) {
            return;
        }
        SystemContext tenantContext = Tenants.getTenantSystemContext(context.getTenantInfo());
        TNTransaction transaction = null;
        try {
            transaction = tenantContext.beginTransaction();
            AdministratorSetting setting = AdministratorSettingPeer.retrieveByUniqueKey(uniqueKey.encode(), transaction);
            if (setting == null) {
                // An unknown setting is created with an empty default before the value is stored
                // against it.
                setting = AdministratorSetting.insertAdministratorSetting(transaction, uniqueKey.getNamespace(), uniqueKey.getKey(), "",
                        AdministratorSetting.getSettings(transaction), false);
            }
            List<AdministratorSettingValue> existing = AdministratorSettingValuePeer.doSelect(new Criteria(new Where(new Where(
                    AdministratorSettingValue.ADMINISTRATORSETTINGID, setting.getAdministratorSettingID()), Where.AND,
                    new Where(AdministratorSettingValue.ADMINISTRATORID, context.getUserInfo().getID()))), transaction);
            AdministratorSettingValue settingValue;
            // One value row per setting and administrator: an existing row is updated instead of a
            // second being added.
            if (existing.isEmpty()) {
                settingValue = new AdministratorSettingValue();
                settingValue.setAdministratorSettingID(setting.getAdministratorSettingID());
                settingValue.setAdministratorID(context.getUserInfo().getID());
            } else {
                settingValue = existing.get(0);
            }
            settingValue.setValue(value);
            settingValue.save(transaction);
            tenantContext.commit(transaction);
            // The memory copy changes only after the commit; a null value is kept as "" there, as
            // ConcurrentHashMap takes no null values.
            getSettings(context).put(uniqueKey.encode(), value == null ? "" : value);
        } catch (SQLException e) {
            // A failed save is logged, not thrown, and the finally rollback undoes any part
            // already written.
            log.error("Unable to save the administrator setting " + uniqueKey, e);
        } finally {
            tenantContext.rollback(transaction);
        }
    }

    /**
     * Removes the own values of every administrator of the session's tenant: all get the
     * defaults again.
     */
    public static void resetAdministratorSettingsFor(TNSession session) throws SQLException {
        AdministratorSettingValuePeer.doDelete(null, session);
        // The cache of every administrator of the tenant is dropped, so all read the defaults
        // again.
        clearAdministratorSettingCacheForTenant(session.getContext());
    }

    /**
     * Removes the namespace's settings and every administrator's values of them.
     */
    public static void dropAdministratorSettings(Namespace namespace, ILimitedContext context) throws SQLException {
        SystemContext tenantContext = Tenants.getTenantSystemContext(context.getTenantInfo());
        TNTransaction transaction = null;
        try {
            transaction = tenantContext.beginTransaction();
            for (AdministratorSetting setting : AdministratorSettingPeer.doSelect(new Criteria(), transaction)) {
                AdminSettingKey key = setting.getAdminSettingKey();
                // Settings without a key, or of other namespaces, are left alone.
                if (key != null && namespace.equals(key.getNamespace())) {
                    // Values go first, then the setting they belong to.
                    AdministratorSettingValuePeer.doDelete(new Where(AdministratorSettingValue.ADMINISTRATORSETTINGID,
                            setting.getAdministratorSettingID()), transaction);
                    setting.delete(transaction);
                }
            }
            tenantContext.commit(transaction);
        } catch (com.dranotix.persistence1.exceptions.ValidationException e) {
            // Validation failures reach the caller as SQLException.
            throw new SQLException(e);
        } finally {
            tenantContext.rollback(transaction);
        }
        // The cache is cleared after the commit, and also when the transaction failed, so the next
        // read shows what the database holds.
        clearAdministratorSettingCacheForTenant(context);
    }

    public static void clearAdministratorSettingCacheForTenant(ILimitedContext context) {
        String prefix = context.getTenantInfo().getID() + ":";
        administratorSettings.keySet().removeIf(k -> k.startsWith(prefix));
    }

    // =====================================================================================
    // Objects kept for a session
    // =====================================================================================

    private static String cacheKey(ILimitedContext context) {
        if (context instanceof UserContext) {
            String sID = ((UserContext) context).getSID();
            // Objects of a session are keyed by its sID, so ending the session drops them with it.
            if (sID != null && !sID.isEmpty()) {
                return sID;
            }
        }
        // Contexts with no sID share one store per tenant and administrator, e.g. "7:3"; ending a
        // session does not remove it.
        return settingsKey(context);
    }

    public static Object getCachedObject(ILimitedContext context, String key) {
        Map<String, Object> objects = cachedObjects.get(cacheKey(context));
        return objects == null ? null : objects.get(key);
    }

    public static boolean isCached(ILimitedContext context, String key) {
        Map<String, Object> objects = cachedObjects.get(cacheKey(context));
        return objects != null && objects.containsKey(key);
    }

    /**
     * Keeps the object until removed or the session ends. A null object removes the key.
     */
    public static void setCachedObject(ILimitedContext context, String key, Object object) {
        // ConcurrentHashMap does not take null values, so a null object removes the key instead.
        if (object == null) {
            removeCachedObject(context, key);
            return;
        }
        // The per-session map is made on first store, atomically, so two threads never get
        // separate maps for one session.
        cachedObjects.computeIfAbsent(cacheKey(context), k -> new ConcurrentHashMap<>()).put(key, object);
    }

    public static void removeCachedObject(ILimitedContext context, String key) {
        Map<String, Object> objects = cachedObjects.get(cacheKey(context));
        if (objects != null) {
            objects.remove(key);
        }
    }

    /**
     * Forgets every session, role and setting held in memory (for a restart of the core).
     */
    public static void clearAll() {
        // Clears memory only: session rows stay, so a request with a valid sID loads its session
        // again through findSession.
        sessions.clear();
        roleRights.clear();
        administratorSettings.clear();
        cachedObjects.clear();
    }
}
