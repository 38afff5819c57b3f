package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.ConnectionUtilities;
import com.dranotix.persistence1.IWhenVisibleAction;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.TransactionUtilities;
import com.dranotix.persistence1.session.BasicDBSession;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A database session opened by a {@link Context}: a plain connection (auto-commit) or a
 * transaction, on the tenant's database (TN) or the primary tenant's (T0). The connection is
 * opened when the session is begun and given back when it is closed, committed or rolled back;
 * the context keeps the sessions that are still open so that a request can warn about leaks.
 */
public abstract class DBSession extends BasicDBSession implements ITenantInfoProvider, ITimeZoneAndLocaleProvider, AutoCloseable {
    private static final Log log = LogFactory.getLog(DBSession.class);

    private final Context context;
    private final TenantInfo sessionTenantInfo;
    private final boolean transaction;
    private final String sessionName;
    private final long threadID;
    private final long created = System.currentTimeMillis();
    private Connection connection;
    private int temporaryTableInstance = 0;
    /**
     * Actions waiting for a commit of this transaction; they are dropped on rollback.
     */
    private final List<IWhenVisibleAction> onCommit = new ArrayList<>();
    private final List<IWhenVisibleAction> onCommitAsync = new ArrayList<>();

    protected DBSession(Context context, TenantInfo tenantInfo, Persistence1Interface p1, boolean transaction,
                    String sessionName, EnumIsolationLevel isolationLevel, ConnectionParameters cp) throws SQLException {
        super(context, tenantInfo, p1);
        this.context = context;
        this.sessionTenantInfo = tenantInfo;
        this.transaction = transaction;
        this.sessionName = sessionName;
        this.threadID = Thread.currentThread().getId();
        this.cp = cp == null ? new ConnectionParameters() : cp;
        if (transaction) {
            this.cp.withTimeoutType(ConnectionParameters.TimeoutType.LOCK);
            connection = TransactionUtilities.begin(p1, isolationLevel.getIntValue(), tenantInfo, this.cp);
        } else {
            connection = ConnectionUtilities.begin(p1, isolationLevel.getIntValue(), tenantInfo, this.cp);
        }
    }

    /**
     * @return the context that began this session
     */
    @Override
    public ILimitedContext getContext() {
        return context;
    }

    Context getOwningContext() {
        return context;
    }

    @Override
    public TenantInfo getTenantInfo() {
        return sessionTenantInfo;
    }

    /**
     * @return the JDBC connection, or null once the session is closed, committed or rolled back
     */
    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    @Override
    public Locale getLocale() {
        return context.getLocale();
    }

    @Override
    public Locale getDefaultLocale() {
        return context.getDefaultLocale();
    }

    @Override
    public TimeZone getTimeZone() {
        return context.getTimeZone();
    }

    @Override
    public int getTimeFormat() {
        return context.getTimeFormat();
    }

    public RoleInfo getRoleInfo() {
        return context.getRoleInfo();
    }

    public UserInfo getUserInfo() {
        return context.getUserInfo();
    }

    /**
     * @return true when the context acts for the primary tenant
     */
    public boolean isT0Context() {
        return context.isT0();
    }

    /**
     * @return true when this session is on the primary tenant's database
     */
    public boolean isT0Session() {
        return sessionTenantInfo != null && sessionTenantInfo.isT0();
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * @return the ID of the thread that began the session
     */
    public long getThreadID() {
        return threadID;
    }

    long getCreated() {
        return created;
    }

    boolean isTransaction() {
        return transaction;
    }

    /**
     * @return true once the connection has been given back
     */
    public boolean isConnectionClear() {
        return connection == null;
    }

    @Override
    public int getTemporaryTableInstance() {
        return temporaryTableInstance;
    }

    @Override
    public void setTemporaryTableInstance(int temporaryTableInstance) {
        this.temporaryTableInstance = temporaryTableInstance;
    }

    /**
     * In a transaction the action runs after the commit, and not at all after a rollback; on a
     * plain connection, whose changes are visible at once, it runs now.
     */
    @Override
    public void performWhenChangesVisible(IWhenVisibleAction action) {
        synchronized (onCommit) {
            if (transaction && connection != null) {
                onCommit.add(action);
                return;
            }
        }
        action.doAction();
    }

    /**
     * As {@link #performWhenChangesVisible(IWhenVisibleAction)}, but the action runs on its own
     * thread, with this session's context as log context.
     */
    @Override
    public void performWhenChangesVisibleAsync(IWhenVisibleAction action) {
        synchronized (onCommit) {
            if (transaction && connection != null) {
                onCommitAsync.add(action);
                return;
            }
        }
        runAsync(action);
    }

    private void runAsync(final IWhenVisibleAction action) {
        DSMLogThread t = new DSMLogThread(context) {
            @Override
            public void run() {
                try {
                    action.doAction();
                } catch (RuntimeException e) {
                    log.error("Deferred action of session " + sessionName + " failed", e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Ends the session: a connection is given back, a transaction that was not committed is rolled
     * back. Ending a session twice does nothing.
     */
    @Override
    public abstract void close() throws SQLException;

    /**
     * Gives the connection of a plain session back to the pool. Closing twice does nothing.
     */
    protected void closeConnection() throws SQLException {
        Connection c = connection;
        if (c == null) {
            return;
        }
        connection = null;
        try {
            ConnectionUtilities.close(getPersistenceInstance(), c, cp, getTenantInfo());
        } finally {
            context.sessionEnded(this);
        }
    }

    /**
     * Commits the transaction and gives its connection back, then runs the actions that waited
     * for the commit. Does nothing once the transaction has ended.
     */
    protected void commitTransaction() throws SQLException {
        Connection c = connection;
        if (c == null) {
            return;
        }
        // If the commit throws, the connection stays so that a later rollback or close ends it.
        TransactionUtilities.commit(getPersistenceInstance(), c, cp, getTenantInfo());
        connection = null;
        context.sessionEnded(this);
        List<IWhenVisibleAction> sync;
        List<IWhenVisibleAction> async;
        synchronized (onCommit) {
            sync = new ArrayList<>(onCommit);
            async = new ArrayList<>(onCommitAsync);
            onCommit.clear();
            onCommitAsync.clear();
        }
        for (IWhenVisibleAction a : sync) {
            a.doAction();
        }
        for (IWhenVisibleAction a : async) {
            runAsync(a);
        }
    }

    /**
     * Rolls the transaction back and gives its connection back; the actions waiting for a commit
     * are dropped. Does nothing once the transaction has ended.
     */
    protected void rollbackTransaction() throws SQLException {
        Connection c = connection;
        if (c == null) {
            return;
        }
        synchronized (onCommit) {
            onCommit.clear();
            onCommitAsync.clear();
        }
        TransactionUtilities.rollback(getPersistenceInstance(), c, cp, getTenantInfo());
        connection = null;
        context.sessionEnded(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + sessionName + ", " + sessionTenantInfo + ", thread " + threadID + "]";
    }
}
