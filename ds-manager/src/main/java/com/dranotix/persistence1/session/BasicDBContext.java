/*
 * Creates eager connection and transaction sessions for one persistence instance and tenant, and
 * each session opens its database connection as soon as it is constructed. Every begin method
 * builds a new BasicDBConnection or BasicDBTransaction and passes itself, so the session's
 * getContext() returns this context. Overloads without an isolation level use
 * TRANSACTION_READ_COMMITTED, and overloads without parameters use a fresh ConnectionParameters.
 * The close, commit and rollback methods forward to the session after null and type checks, and
 * the context keeps no record of the sessions it has handed out.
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
 * This is a convenience implementation of IContext that opens connections and
 * transactions immediately, with the default isolation level TRANSACTION_READ_COMMITTED
 * unless another isolation level is given.
 * 
 * @exclude
 */
public class BasicDBContext implements IContext { 
        
    /**
     * Shared by every session this context creates; neither field is reassigned after
     * construction.
     */
    private Persistence1Interface p1;
    private ITenantInfo tinfo;

     /**
      * Constructor.
      * @param p1 A Persistence1Interface reference.
      * @param tinfo An ITenantInfo instance for this DB session.
      */    
    public BasicDBContext(Persistence1Interface p1, ITenantInfo tinfo) {
        // There is no null check here: a null tenant is passed on to each session, whose
        // getTenantInfo() then returns null.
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
        // Each call gets its own ConnectionParameters. The connection is opened before this
        // returns, so a failure surfaces as SQLException from the constructor.
        return new BasicDBConnection(this, tinfo, p1, isolationLevel, new ConnectionParameters());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ITNConnection beginConnection( ConnectionParameters cp ) throws SQLException {
        // The caller's cp is kept by the connection and read again by close(), so it stays tied to
        // this session.
        return new BasicDBConnection(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, cp);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void close(ITNConnection connection) throws SQLException {
        // Null is ignored, and no type check is made here, unlike commit and rollback; any
        // ITNConnection is closed through its own close().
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
        // BasicDBTransaction's constructor calls withTimeoutType(LOCK) on the parameters before
        // beginning the transaction.
        return new BasicDBTransaction(this, tinfo, p1, isolationLevel, new ConnectionParameters());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ITNTransaction beginTransaction( ConnectionParameters cp ) throws SQLException {
        // Here the withTimeoutType(LOCK) call is made on the caller's own cp object.
        return new BasicDBTransaction(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, cp);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void commit(ITNTransaction transaction) throws SQLException {
        if( transaction==null ) {
            return;
        }
        // The instanceof check also accepts a LazyDBTransaction, since it extends
        // BasicDBTransaction. Any other implementation gets IllegalArgumentException before
        // anything is committed.
        if( !(transaction instanceof BasicDBTransaction)) {
            throw new IllegalArgumentException("BasicDBContext can only close transactions it created");
        }
        // BasicDBTransaction.commit() sets its connection to null afterwards, so committing the
        // same transaction a second time does nothing.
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
        if( !(transaction instanceof BasicDBTransaction)) {
            throw new IllegalArgumentException("BasicDBContext can only close transactions it created");
        }
        // After rollback the transaction's connection is null, so a later commit, rollback or
        // close returns without a database call.
        transaction.rollback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IT0Connection beginT0Connection() throws SQLException {
        // T0 sessions have no isolation-level overload: they always use TRANSACTION_READ_COMMITTED
        // and the same BasicDBConnection class as beginConnection.
        return new BasicDBConnection(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, new ConnectionParameters());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IT0Connection beginT0Connection(ConnectionParameters cp) throws SQLException {
        return new BasicDBConnection(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, cp);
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
        // Built like beginTransaction(), so the LOCK timeout type is applied to the fresh
        // parameters.
        return new BasicDBTransaction(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, new ConnectionParameters());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IT0Transaction beginT0Transaction(ConnectionParameters cp) throws SQLException {
        return new BasicDBTransaction(this, tinfo, p1, EnumIsolationLevel.TRANSACTION_READ_COMMITTED, cp);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void commit(IT0Transaction transaction) throws SQLException {
        if( transaction==null ) {
            return;
        }
        if( !(transaction instanceof BasicDBTransaction)) {
            // The same type rule as the ITNTransaction overload applies: a LazyDBTransaction
            // passes here too.
            throw new IllegalArgumentException("BasicDBContext can only close transactions it created");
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
        if( !(transaction instanceof BasicDBTransaction)) {
            throw new IllegalArgumentException("BasicDBContext can only close transactions it created");
        }
        transaction.rollback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITenantInfo getTenantInfo() {
        // Returns the tenant given to the constructor, the same one every session from this
        // context reports.
        return tinfo;
    }
    
    /**
     * @return the Persistence1Interface passed to the constructor.
     */
    public Persistence1Interface getPersistenceInstance() {
        return p1;
    }    
}
