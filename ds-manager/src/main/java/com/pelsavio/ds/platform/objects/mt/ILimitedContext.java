package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.IT0Transaction;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNTransaction;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Who is acting (tenant, role, user, locale) and the database sessions opened for them: TN
 * sessions on the tenant's database, T0 sessions on the primary tenant's. Each begin has a matching
 * close, commit or rollback.
 */
public interface ILimitedContext extends IContext, ITenantInfoProvider, ITimeZoneAndLocaleProvider {

    @Override
    TNConnection beginConnection() throws SQLException;

    @Override
    TNConnection beginConnection(EnumIsolationLevel isolationLevel) throws SQLException;

    @Override
    TNConnection beginConnection(ConnectionParameters connectionParameters) throws SQLException;

    /**
     * @param name names the session in logs and in open-connection warnings
     */
    TNConnection beginConnection(String name) throws SQLException;

    TNConnection beginConnection(String name, EnumIsolationLevel isolationLevel) throws SQLException;

    /**
     * @param readOnly whether the connection is opened read-only
     */
    TNConnection beginConnection(String name, boolean readOnly) throws SQLException;

    @Override
    TNTransaction beginTransaction() throws SQLException;

    @Override
    TNTransaction beginTransaction(EnumIsolationLevel isolationLevel) throws SQLException;

    @Override
    TNTransaction beginTransaction(ConnectionParameters connParams) throws SQLException;

    TNTransaction beginTransaction(String name) throws SQLException;

    /**
     * @param readOnly whether the transaction is opened read-only
     */
    TNTransaction beginTransaction(String name, boolean readOnly) throws SQLException;

    @Override
    T0Connection beginT0Connection() throws SQLException;

    T0Connection beginT0Connection(EnumIsolationLevel isolationLevel) throws SQLException;

    @Override
    T0Connection beginT0Connection(ConnectionParameters connParams) throws SQLException;

    T0Connection beginT0Connection(String name) throws SQLException;

    T0Connection beginT0Connection(String name, EnumIsolationLevel isolationLevel) throws SQLException;

    @Override
    T0Transaction beginT0Transaction() throws SQLException;

    @Override
    T0Transaction beginT0Transaction(ConnectionParameters connParams) throws SQLException;

    T0Transaction beginT0Transaction(String name) throws SQLException;

    /**
     * Closes the connection; null is ignored. A failure to close is logged, not thrown, so that
     * the call can end a finally block.
     */
    @Override
    void close(ITNConnection conn);

    @Override
    void close(IT0Connection conn);

    /**
     * Rolls the transaction back unless it has ended (committed or rolled back); null is ignored.
     * A failure is logged, not thrown, so that the call can end a finally block.
     */
    @Override
    void rollback(ITNTransaction transaction);

    @Override
    void rollback(IT0Transaction transaction);

    @Override
    TenantInfo getTenantInfo();

    /**
     * @return true when the context acts for the primary tenant
     */
    boolean isT0();

    /**
     * @return the default locale of the tenant (the locale of its system messages)
     */
    Locale getDefaultLocale();

    RoleInfo getRoleInfo();

    UserInfo getUserInfo();
}
