package com.dranotix.persistence1.session;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ISavepoint;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.IWhenVisibleAction;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.Savepoint;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Base implementation of IDBSession.  This implementation leaves the connection creation
 * and close methods to subclasses.  This implementation provides many methods that are
 * called from within those subclasses.
 * 
 * @exclude
 */
public abstract class BasicDBSession implements IDBSession {

    private ITenantInfo tinfo;
    private IContext context;
    private Persistence1Interface p1;
    /**
     * Protected and left null here. Each subclass constructor assigns it before opening a
     * connection, and close, commit and rollback read it.
     */
    protected ConnectionParameters cp;

    /**
     * Constructor for use only by subclasses
     * @param context An IContext instance for this DB session.
     * @param tinfo An ITenantInfo instance for this DB session.
     * @param p1 An Persistence1Interface reference.
     */
    protected BasicDBSession( IContext context,  ITenantInfo tinfo, Persistence1Interface p1 ) {
        this.context = context;
        this.tinfo = tinfo;
        this.p1 = p1;
    }
    
    /**
     * @throws UnsupportedOperationException always.
     */
    @Override
    public Locale getLocale() {
        throw new UnsupportedOperationException("BasicDBSession getLocale()");
    }
    
    /**
     * @throws UnsupportedOperationException always.
     */
    @Override
    public Locale getDefaultLocale() {
        throw new UnsupportedOperationException("BasicDBSession getDefaultLocale()");
    }
    
    /**
     * @return Returns the ITenantInfo instance passed to the
     * constructor, or null if no tenant info was passed.
     */
    @Override
    public ITenantInfo getTenantInfo() {
        return tinfo;
    }

    /**
     * Not supported by this implementation.
     * @param action An IWhenVisibleAction instance that will 
     *  be the subject of the callback.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public void performWhenChangesVisible(IWhenVisibleAction action) {
        throw new UnsupportedOperationException("BasicDBSession performWhenChangesVisible");
    }

    /**
     * Not supported by this implementation.
     * @param action An IWhenVisibleAction instance that will 
     *  be the subject of the callback.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public void performWhenChangesVisibleAsync(IWhenVisibleAction action) {
        throw new UnsupportedOperationException("BasicDBSession performWhenChangesVisibleAsync");
    }
    
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public IContext getContext() {
        // The context that created this session, returned as given.
        return context;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public ISavepoint createSavepoint() throws SQLException {
        // This calls getConnection(), so in the lazy subclasses creating a savepoint opens the
        // connection and, for transactions, begins the transaction.
        return new Savepoint(getPersistenceInstance().getDBInstance(), getConnection());
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Persistence1Interface getPersistenceInstance() {
        return p1;
    }

    
    /**
     * @param b Set parameter in connection
     */
    @Override
    public void setReadOnly(boolean b) throws SQLException {
        // Needs a live connection. The lazy subclasses open one here, and after a
        // BasicDBTransaction commits or rolls back, getConnection() returns null.
        getConnection().setReadOnly(b);
    }
    
    
    /**
     * Return the connection parameters that were specified in the object constructor.
     * @return instance of ConnectionParameters that was specified in the object constructor. 
     */
    @Override
    public ConnectionParameters getConnectionParameters() {
        return cp;
    }

    
    
}
