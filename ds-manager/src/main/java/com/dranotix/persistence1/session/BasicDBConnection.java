/*
 * Wraps one JDBC Connection for a tenant. It is opened eagerly in the constructor through
 * ConnectionUtilities.begin and released in close() through ConnectionUtilities.close, using the
 * same persistence instance, parameters and tenant. Subclasses change when the connection opens by
 * overriding initializeConnection, which the constructor calls once the shared fields are set.
 */
package com.dranotix.persistence1.session;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.ConnectionUtilities;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.Connection;
import java.sql.SQLException;

/** 
 * A convenience implementation represents a DB connection.
 * This implementation will open the database connection at 
 * construction time, and close it at close time.
 *
 */
public class BasicDBConnection extends BasicDBSession implements ITNConnection, IT0Connection, AutoCloseable {
    protected Connection connection;

    /** 
     * Constructor for use only by the IContext
     */
    BasicDBConnection(IContext context,  ITenantInfo tinfo, Persistence1Interface p1, EnumIsolationLevel isolationLevel, ConnectionParameters cp) throws SQLException {
        super(context, tinfo, p1);
        // cp is stored before initializeConnection runs so that close() and any override can rely
        // on it. Because the call happens inside this constructor, a subclass field initializer
        // would run afterwards and overwrite whatever the override assigned.
        this.cp = cp;
        initializeConnection(p1, isolationLevel, tinfo, cp);
    }

    protected void initializeConnection(Persistence1Interface p1, EnumIsolationLevel isolationLevel, ITenantInfo tinfo, ConnectionParameters cp) throws SQLException {
        connection = ConnectionUtilities.begin(p1, isolationLevel.getIntValue(), tinfo, cp);
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    @Override
    public int getTemporaryTableInstance() {
        // A plain connection tracks no temporary table instance: the getter always returns 0 and
        // the setter below discards its argument.
        return 0;
    }

    @Override
    public void setTemporaryTableInstance(int temporaryTableInstance) {
        return;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void close() throws SQLException {
        // Uses the same persistence instance, parameters and tenant that opened the connection.
        // The connection field itself is left as it was.
        ConnectionUtilities.close(getPersistenceInstance(), connection, cp, getTenantInfo());
    }
}
