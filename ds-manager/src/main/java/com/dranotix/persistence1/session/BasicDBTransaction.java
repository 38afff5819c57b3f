package com.dranotix.persistence1.session;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Transaction;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.TransactionUtilities;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.Connection;
import java.sql.SQLException;

/** 
 * A convenience implementation represents a DB transaction.
 * This implementation will open the database connection
 * and execute begin() at construction time, and rollback the 
 * transaction at close time.
 *
 */
public class BasicDBTransaction extends BasicDBSession implements ITNTransaction, IT0Transaction {

    
    protected Connection connection;
    /**
     * Starts at 0 and changes only through the setter; commit and rollback do not reset it.
     */
    private int temporaryTableInstance = 0;
    
    
    /** 
     * Constructor for use only by the IContext
     */
    BasicDBTransaction(IContext context,  ITenantInfo tinfo, Persistence1Interface p1, EnumIsolationLevel isolationLevel, ConnectionParameters cp) throws SQLException {
        super(context, tinfo, p1);
        // Set before initializeConnection() so that begin sees the LOCK timeout type. A null cp
        // fails here with NullPointerException.
        cp.withTimeoutType(ConnectionParameters.TimeoutType.LOCK);
        this.cp = cp;
        initializeConnection(p1, isolationLevel, tinfo, cp);
    }

    protected void initializeConnection(Persistence1Interface p1, EnumIsolationLevel isolationLevel, ITenantInfo tinfo, ConnectionParameters cp) throws SQLException {
        connection = TransactionUtilities.begin(p1, isolationLevel.getIntValue(), tinfo, cp);
    }
    
    /**
     * Returns the Connection opened at construction time, or null
     * once the transaction has been committed or rolled back.
     * @return Returns the Connection instance.
     */
    @Override
    public java.sql.Connection getConnection() throws SQLException {
        return connection;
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
     * Close the transaction by calling rollback().  This should be safe 
     * since commit() should have been called already if the transaction
     * is supposed to complete.
     */
    @Override
    public void close() throws SQLException {
        // After commit() the connection is null, so this rollback does nothing, and repeated
        // close() calls also do nothing.
        rollback();
    }
    
    /**
     * rolls back the transaction associated with this 
     * IDBSession instance
     */
    @Override
    public void rollback() throws SQLException {
        // The connection is cleared only after the utility returns. If it throws, the field keeps
        // the Connection and a later rollback() or close() tries again.
        if( connection==null ) return; 
        TransactionUtilities.rollback(getPersistenceInstance(), connection, cp, getTenantInfo());
        connection = null;
    }

    /**
     * commits the transaction associated with this 
     * IDBSession instance
     */
    @Override
    public void commit() throws SQLException {
        if( connection==null ) return; 
        TransactionUtilities.commit(getPersistenceInstance(), connection, cp, getTenantInfo());
        // If commit throws, the connection stays set, so a following close() rolls it back.
        connection = null;
    }
    
}
