/*
 * Mirrors the eager context but hands out LazyDBConnection and LazyDBTransaction sessions, whose
 * constructors only store a factory. The connection or transaction is opened the first time
 * getConnection() is called on the returned session. Begin overloads default to
 * TRANSACTION_READ_COMMITTED and a new ConnectionParameters, as in the eager context, and close,
 * commit and rollback forward to the session after null and type checks. The context itself holds
 * only the persistence instance and tenant info.
 */
package com.dranotix.persistence1.session;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.IT0Transaction;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.SQLException;

/**
 * This is a convenience implementation of IContext.  This 
 * implementation will not open a connection or transaction until
 * getConnection() is first called on it.
 * 
 * @exclude
 */
public class LazyDBContext implements IContext { 
        
    /**
     * Captured by each session's factory lambda, so a session opens against these values whenever
     * its connection is first requested.
     */
    private Persistence1Interface p1;
    private ITenantInfo tinfo;

     /**
      * Constructor.
      * @param p1 A Persistence1Interface reference.
      * @param tinfo An ITenantInfo instance for this DB session.
      */    
    public LazyDBContext(Persistence1Interface p1, ITenantInfo tinfo) {
        // Null values are accepted here and only reach the database call when a session first asks
        // for its connection.
        this.p1 = p1;
        this.tinfo = tinfo;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ITNConnection beginConnection() throws SQLException {
        return beginConnection(EnumIsolationLevel.TRANSACTION_READ_COMMITTED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITNConnection beginConnection( EnumIsolationLevel isolationLevel ) throws SQLException {
        // Creating the session does no database work, so errors in opening the connection appear
        // at the first getConnection() call rather than here.
        return new LazyDBConnection(this, tinfo, p1, isolationLevel, new ConnectionParameters());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ITNConnection beginConnection( ConnectionParameters cp ) throws SQLException {
        // The caller's cp is captured by the factory and also kept by the session for close().
        return new LazyDBConnection(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, cp);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void close(ITNConnection connection) throws SQLException {
        // This goes through BasicDBConnection.close, which passes the current connection field to
        // ConnectionUtilities.close. For a session whose getConnection() was never called, that
        // field is still null.
        if( connection!=null ) {
            connection.close();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ITNTransaction beginTransaction() throws SQLException {
        return beginTransaction(EnumIsolationLevel.TRANSACTION_READ_COMMITTED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITNTransaction beginTransaction( EnumIsolationLevel isolationLevel ) throws SQLException {
        // The constructor sets the LOCK timeout type on the parameters, before the factory later
        // uses them.
        return new LazyDBTransaction(this, tinfo, p1, isolationLevel, new ConnectionParameters());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ITNTransaction beginTransaction( ConnectionParameters cp ) throws SQLException {
        return new LazyDBTransaction(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, cp);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void commit(ITNTransaction transaction) throws SQLException {
        if( transaction==null ) {
            return;
        }
        // Only a LazyDBTransaction passes, so a plain BasicDBTransaction from the eager context is
        // rejected. The eager context, by contrast, accepts lazy transactions, because the lazy
        // class extends the eager one.
        if( !(transaction instanceof LazyDBTransaction)) {
            throw new IllegalArgumentException("LazyDBContext can only close transactions it created");
        }
        // If getConnection() was never called, the connection field is still null and commit
        // returns without a database call.
        transaction.commit();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void rollback(ITNTransaction transaction) throws SQLException {
        if( transaction==null ) {
            return;
        }
        if( !(transaction instanceof LazyDBTransaction)) {
            throw new IllegalArgumentException("LazyDBContext can only close transactions it created");
        }
        // An unused lazy transaction also rolls back without a database call. After a real
        // rollback the field is null again, so a later getConnection() would begin a new
        // transaction through the factory.
        transaction.rollback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IT0Connection beginT0Connection() throws SQLException {
        // Always TRANSACTION_READ_COMMITTED with fresh parameters; nothing is opened until
        // getConnection().
        return new LazyDBConnection(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, new ConnectionParameters());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IT0Connection beginT0Connection(ConnectionParameters cp) throws SQLException {
        return new LazyDBConnection(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, cp);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void close(IT0Connection connection) throws SQLException {
        if( connection!=null ) {
            connection.close();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IT0Transaction beginT0Transaction() throws SQLException {
        // Built like beginTransaction(), with the LOCK timeout type applied to the fresh
        // parameters.
        return new LazyDBTransaction(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, new ConnectionParameters());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IT0Transaction beginT0Transaction(ConnectionParameters cp) throws SQLException {
        return new LazyDBTransaction(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, cp);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void commit(IT0Transaction transaction) throws SQLException {
        if( transaction==null ) {
            return;
        }
        if( !(transaction instanceof LazyDBTransaction)) {
            // The same strict type rule as the ITNTransaction overload: only lazy transactions are
            // committed here.
            throw new IllegalArgumentException("LazyDBContext can only close transactions it created");
        }
        transaction.commit();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void rollback(IT0Transaction transaction) throws SQLException {
        if( transaction==null ) {
            return;
        }
        if( !(transaction instanceof LazyDBTransaction)) {
            throw new IllegalArgumentException("LazyDBContext can only close transactions it created");
        }
        transaction.rollback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITenantInfo getTenantInfo() {
        // Returns the tenant given to the constructor, the same one each lazy session uses when it
        // opens.
        return tinfo;
    }
    
    /**
     * @return the Persistence1Interface passed to the constructor.
     */
    public Persistence1Interface getPersistenceInstance() {
        return p1;
    }    
}
