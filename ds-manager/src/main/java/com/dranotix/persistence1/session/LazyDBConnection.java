package com.dranotix.persistence1.session;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.ConnectionUtilities;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.Connection;
import java.sql.SQLException;

/** 
 * A convenience implementation represents a DB connection.
 * This implementation will open the database connection 
 * <em>only when the getConnection() method is first called</em>.
 */
public class LazyDBConnection extends BasicDBConnection {
    /** 
     * Used for on-demand instantiation 
     */
    private ConnectionFactory connectionFactory;
 
    /** 
     * Constructor for use only by the IContext
     */
    LazyDBConnection(IContext context,  ITenantInfo tinfo, Persistence1Interface p1, EnumIsolationLevel isolationLevel, ConnectionParameters cp ) throws SQLException {
        // The super constructor calls the overridden initializeConnection(), so connectionFactory
        // is set before this body runs. Giving that field an initializer would reset it to null.
        super(context, tinfo , p1, isolationLevel, cp);
    }

    /**
     * Does not open the connection; only prepares the factory
     * that getConnection() uses on first call.
     */
    @Override
    protected void initializeConnection( Persistence1Interface p1, EnumIsolationLevel isolationLevel, ITenantInfo tinfo, ConnectionParameters cp ) throws SQLException {
        connection = null;
        // Captures the constructor arguments; nothing reaches the database until the factory is
        // called.
        connectionFactory = () -> {
            return ConnectionUtilities.begin(p1, isolationLevel.getIntValue(), tinfo, cp);
        };
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        if( connection==null ) {
            // If begin throws, connection stays null and the next call tries again.
            connection = connectionFactory.openConnection();
        }
        return connection;
    }

}
