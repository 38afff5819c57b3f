/*
 * Holds who acts (tenant, role, user) and how they see text and times, and opens every database
 * session for them: TN sessions on this context's tenant and T0 sessions on the primary tenant.
 * Every public begin method passes through one private open method that finds the tenant's
 * persistence, names the session and records it in openSessions. The record lasts until
 * sessionEnded is called, and that set drives both the second-session debug warning and
 * warnIfOpenConnections. Locale and time zone fall back from the context to its tenant and then to
 * a global default.
 */
package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.IT0Transaction;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base of the manager's contexts: a tenant, the role and user acting in it, and how text and
 * times are shown to them. It begins the database sessions of that tenant ({@link TNSession}) and
 * of the primary tenant ({@link T0Session}), and keeps the sessions that are still open so that a
 * request can warn about the ones it forgot to end.
 * <p>
 * A thread that already holds an open session of a context and begins another one without a name
 * is logged at debug level: two connections held by one thread can exhaust the pool. A second
 * session that is meant names itself with {@link #suggestSecondaryConnectionName()}.
 */
public abstract class Context implements ILimitedContext {
    private static final Log log = LogFactory.getLog(Context.class);

    /**
     * Marks names made by suggestSecondaryConnectionName; no code in this class reads the prefix
     * back.
     */
    private static final String SECONDARY_PREFIX = "secondary:";
    /**
     * One counter shared by secondary names and automatic session names, so every suffix made in
     * this JVM is unique whatever the kind or context.
     */
    private static final AtomicLong sessionCounter = new AtomicLong();

    private final TenantInfo tenantInfo;
    private final RoleInfo roleInfo;
    private final UserInfo userInfo;
    private final Locale locale;
    private final TimeZone timeZone;
    private final int timeFormat;
    /**
     * Sessions begun through this context and not yet passed to sessionEnded; the set is
     * concurrent because several threads may use one context at once.
     */
    private final Set<DBSession> openSessions = ConcurrentHashMap.newKeySet();

    protected Context(TenantInfo tenantInfo, RoleInfo roleInfo, UserInfo userInfo, Locale locale, TimeZone timeZone,
                    int timeFormat) {
        this.tenantInfo = tenantInfo;
        // A null role or user is replaced by the NO_ROLE and NO_USER values, so the getters and
        // toString, which calls getID on both, never meet null.
        this.roleInfo = roleInfo == null ? RoleInfo.NO_ROLE : roleInfo;
        this.userInfo = userInfo == null ? UserInfo.NO_USER : userInfo;
        // Locale and time zone may stay null; the getters resolve them at each call, so a later
        // change to the tenant's settings still shows.
        this.locale = locale;
        this.timeZone = timeZone;
        this.timeFormat = timeFormat;
    }

    /**
     * @return a name for a session that a thread opens on purpose while it holds another one
     */
    public static String suggestSecondaryConnectionName() {
        // Example: a thread named worker-3 with the counter at 41 gets "secondary:worker-3#42".
        // Because the name is not null, nameSession skips its held-session check for this session.
        return SECONDARY_PREFIX + Thread.currentThread().getName() + "#" + sessionCounter.incrementAndGet();
    }

    /**
     * @return a context of the same kind acting with another role (for example to reload the
     *         rights of that role)
     */
    public abstract Context impersonateRole(RoleInfo role);

    @Override
    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    @Override
    public boolean isT0() {
        TenantInfo t = getTenantInfo();
        // A context without a tenant counts as not T0 instead of failing.
        return t != null && t.isT0();
    }

    @Override
    public RoleInfo getRoleInfo() {
        return roleInfo;
    }

    @Override
    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public Locale getLocale() {
        // Order: the context's own locale, then the tenant's, then the global T0 default.
        return locale != null ? locale : getDefaultLocale();
    }

    @Override
    public Locale getDefaultLocale() {
        TenantInfo t = getTenantInfo();
        if (t != null && t.getLocale() != null) {
            return t.getLocale();
        }
        return Globals.get().getT0DefaultLocale();
    }

    @Override
    public TimeZone getTimeZone() {
        if (timeZone != null) {
            return timeZone;
        }
        TenantInfo t = getTenantInfo();
        // Order: the context's zone, then the tenant's, then the JVM default zone.
        return (t != null && t.getTimeZone() != null) ? t.getTimeZone() : TimeZone.getDefault();
    }

    @Override
    public int getTimeFormat() {
        // Only an exact 12 gives the 12-hour format; 0, 24 or any other stored value falls back to
        // 24.
        return timeFormat == 12 ? 12 : 24;
    }

    // ---- TN sessions ----

    @Override
    public TNConnection beginConnection() throws SQLException {
        return openTNConnection(null, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, null);
    }

    @Override
    public TNConnection beginConnection(EnumIsolationLevel isolationLevel) throws SQLException {
        return openTNConnection(null, isolationLevel, null);
    }

    @Override
    public TNConnection beginConnection(ConnectionParameters connectionParameters) throws SQLException {
        return openTNConnection(null, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, connectionParameters);
    }

    @Override
    public TNConnection beginConnection(String name) throws SQLException {
        return openTNConnection(name, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, null);
    }

    @Override
    public TNConnection beginConnection(String name, EnumIsolationLevel isolationLevel) throws SQLException {
        return openTNConnection(name, isolationLevel, null);
    }

    @Override
    public TNConnection beginConnection(String name, boolean readOnly) throws SQLException {
        TNConnection c = openTNConnection(name, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, null);
        // Read-only is set after the session is opened and recorded; setReadOnly closes it again
        // if setting fails.
        setReadOnly(c, readOnly);
        return c;
    }

    @Override
    public TNTransaction beginTransaction() throws SQLException {
        return openTNTransaction(null, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, null);
    }

    @Override
    public TNTransaction beginTransaction(EnumIsolationLevel isolationLevel) throws SQLException {
        return openTNTransaction(null, isolationLevel, null);
    }

    @Override
    public TNTransaction beginTransaction(ConnectionParameters connParams) throws SQLException {
        return openTNTransaction(null, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, connParams);
    }

    @Override
    public TNTransaction beginTransaction(String name) throws SQLException {
        return openTNTransaction(name, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, null);
    }

    @Override
    public TNTransaction beginTransaction(String name, boolean readOnly) throws SQLException {
        TNTransaction t = openTNTransaction(name, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, null);
        setReadOnly(t, readOnly);
        return t;
    }

    /**
     * On failure the caller never gets the session, so it is closed here before the exception goes
     * on; otherwise the caller would have no way to release the connection.
     */
    private static void setReadOnly(DBSession session, boolean readOnly) throws SQLException {
        try {
            session.setReadOnly(readOnly);
        } catch (SQLException e) {
            session.close();
            throw e;
        }
    }

    // ---- T0 sessions ----

    @Override
    public T0Connection beginT0Connection() throws SQLException {
        return openT0Connection(null, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, null);
    }

    @Override
    public T0Connection beginT0Connection(EnumIsolationLevel isolationLevel) throws SQLException {
        return openT0Connection(null, isolationLevel, null);
    }

    @Override
    public T0Connection beginT0Connection(ConnectionParameters connParams) throws SQLException {
        return openT0Connection(null, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, connParams);
    }

    @Override
    public T0Connection beginT0Connection(String name) throws SQLException {
        return openT0Connection(name, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, null);
    }

    @Override
    public T0Connection beginT0Connection(String name, EnumIsolationLevel isolationLevel) throws SQLException {
        return openT0Connection(name, isolationLevel, null);
    }

    @Override
    public T0Transaction beginT0Transaction() throws SQLException {
        // T0 transactions have no isolation overload; openT0Transaction always uses read
        // committed.
        return openT0Transaction(null, null);
    }

    @Override
    public T0Transaction beginT0Transaction(ConnectionParameters connParams) throws SQLException {
        return openT0Transaction(null, connParams);
    }

    @Override
    public T0Transaction beginT0Transaction(String name) throws SQLException {
        return openT0Transaction(name, null);
    }

    // ---- ending sessions; null is ignored ----

    @Override
    public void close(ITNConnection conn) {
        if (conn != null) {
            try {
                // Close and rollback log an SQLException and swallow it, so they can run in
                // finally blocks without hiding the first error; commit lets its exception
                // through, so the caller learns the work was not saved.
                conn.close();
            } catch (SQLException e) {
                log.error("Unable to close " + conn, e);
            }
        }
    }

    @Override
    public void commit(ITNTransaction transaction) throws SQLException {
        if (transaction != null) {
            transaction.commit();
        }
    }

    @Override
    public void rollback(ITNTransaction transaction) {
        if (transaction != null) {
            try {
                transaction.rollback();
            } catch (SQLException e) {
                log.error("Unable to roll back " + transaction, e);
            }
        }
    }

    @Override
    public void close(IT0Connection t0Conn) {
        if (t0Conn != null) {
            try {
                t0Conn.close();
            } catch (SQLException e) {
                log.error("Unable to close " + t0Conn, e);
            }
        }
    }

    @Override
    public void commit(IT0Transaction transaction) throws SQLException {
        if (transaction != null) {
            transaction.commit();
        }
    }

    @Override
    public void rollback(IT0Transaction transaction) {
        if (transaction != null) {
            try {
                transaction.rollback();
            } catch (SQLException e) {
                log.error("Unable to roll back " + transaction, e);
            }
        }
    }

    /**
     * Logs a warning for each session of this context that is still open, for example at the end
     * of a request, and returns how many there were.
     */
    public int warnIfOpenConnections() {
        // Copies the set first, so the count returned matches the sessions warned about even if
        // other threads end or begin sessions during the loop.
        List<DBSession> open = new ArrayList<>(openSessions);
        long now = System.currentTimeMillis();
        for (DBSession s : open) {
            // The age is the current time minus the session's creation time, for example 1,700 ms
            // for a session created 1.7 seconds earlier.
            log.warn("Database session left open: " + s + " open for " + (now - s.getCreated()) + " ms in context " + this);
        }
        return open.size();
    }

    /**
     * @return the sessions of this context that have not been ended yet
     */
    public List<DBSession> getOpenSessions() {
        return new ArrayList<>(openSessions);
    }

    /**
     * A missing persistence instance becomes an SQLException before any session object is made, so
     * nothing is added to openSessions.
     */
    protected Persistence1Interface getPersistence(TenantInfo t) throws SQLException {
        Persistence1Interface p1 = Persistence1.getInstance(t);
        if (p1 == null) {
            throw new SQLException("No persistence instance for tenant " + t);
        }
        return p1;
    }

    /**
     * Only unnamed sessions are checked: if this thread already holds an open session of this
     * context, one debug line is logged with a stack trace of the new caller, and the loop stops
     * at the first match. A named session, including a secondary one, skips the check and keeps
     * its name.
     */
    private String nameSession(String name, String kind) {
        if (name == null) {
            long thread = Thread.currentThread().getId();
            for (DBSession s : openSessions) {
                if (s.getThreadID() == thread && log.isDebugEnabled()) {
                    log.debug("Thread " + Thread.currentThread().getName() + " begins a second " + kind
                                    + " while it holds " + s, new Throwable("opened here"));
                    break;
                }
            }
            // Example: an unnamed connection with the counter at 42 is named "connection#43".
            return kind + "#" + sessionCounter.incrementAndGet();
        }
        return name;
    }

    /**
     * A session is recorded only after its constructor returns, so a constructor that throws
     * leaves nothing in the open set.
     */
    private <S extends DBSession> S opened(S session) {
        openSessions.add(session);
        return session;
    }

    private TNConnection openTNConnection(String name, EnumIsolationLevel level, ConnectionParameters cp) throws SQLException {
        TenantInfo t = getTenantInfo();
        return opened(new TNConnection(this, t, getPersistence(t), nameSession(name, "connection"), level, cp));
    }

    private TNTransaction openTNTransaction(String name, EnumIsolationLevel level, ConnectionParameters cp) throws SQLException {
        TenantInfo t = getTenantInfo();
        return opened(new TNTransaction(this, t, getPersistence(t), nameSession(name, "transaction"), level, cp));
    }

    private T0Connection openT0Connection(String name, EnumIsolationLevel level, ConnectionParameters cp) throws SQLException {
        // T0 sessions always use the primary tenant's persistence, whatever this context's tenant
        // is.
        return opened(new T0Connection(this, getPersistence(TenantInfo.getT0()), nameSession(name, "T0 connection"), level, cp));
    }

    private T0Transaction openT0Transaction(String name, ConnectionParameters cp) throws SQLException {
        return opened(new T0Transaction(this, getPersistence(TenantInfo.getT0()), nameSession(name, "T0 transaction"),
                        EnumIsolationLevel.TRANSACTION_READ_COMMITTED, cp));
    }

    /**
     * Package-private; until it is called for a session, that session still counts for
     * warnIfOpenConnections, getOpenSessions and the held-session check in nameSession.
     */
    void sessionEnded(DBSession session) {
        openSessions.remove(session);
    }

    @Override
    public String toString() {
        // Safe from null role or user because the constructor replaced them; a null tenant prints
        // as "null".
        return getClass().getSimpleName() + "[" + getTenantInfo() + ", role " + getRoleInfo().getID() + ", user "
                        + getUserInfo().getID() + "]";
    }
}
