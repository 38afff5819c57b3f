package com.dranotix.persistence1.session;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.TransactionUtilities;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.Connection;
import java.sql.SQLException;

/** 
 * A convenience implementation represents a DB transaction.
 * This implementation will open the database connection 
 * <em>only when the getConnection() method is first called</em>.
 */
public class LazyDBTransaction extends BasicDBTransaction {

    /** 
     * Used for on-demand instantiation 
     */
    private ConnectionFactory connectionFactory;
 
    /** 
     * Constructor for use only by the IContext
     */
    LazyDBTransaction(IContext context,  ITenantInfo tinfo, Persistence1Interface p1, EnumIsolationLevel isolationLevel, ConnectionParameters cp) throws SQLException {
        // The super constructor calls the overridden initializeConnection(), so connectionFactory
        // is set before this body runs. Giving that field an initializer would reset it to null.
        super(context, tinfo, p1, isolationLevel, cp);
    }

    /**
     * Does not open the connection; only prepares the factory
     * that getConnection() uses on first call.
     */
    @Override
    protected void initializeConnection( Persistence1Interface p1, EnumIsolationLevel isolationLevel, ITenantInfo tinfo, ConnectionParameters cp) throws SQLException {
        connection = null;
        connectionFactory = () -> {
                // cp already has the LOCK timeout type here, set in BasicDBTransaction before this
                // method is called.
                return TransactionUtilities.begin(p1, isolationLevel.getIntValue(), tinfo, cp);
            };
    }
    
    /**
     * Returns a Connection. If the Connection has not already been opened,
     * this method will open a new Connection against the database and begin
     * a transaction using the parameters passed to the constructor.
     * @return Returns the Connection instance.
     */
    @Override
    public Connection getConnection() throws SQLException {
        if( connection==null ) {
            // After commit() or rollback() clears connection, the next call begins a new
            // transaction with the same parameters instead of returning null.
            connection = connectionFactory.openConnection();
        }
        return connection;
    }

}
