/*
 * Per-host log inspection record stored in loginspectionhosts, with one row per host through a
 * unique host foreign key. It holds the host's configured state, the last event ID and fetch time,
 * and a local database GUID, each read and written as a named property against the shared schema
 * table. getEffectiveLogInspectionState turns the stored state into the one that applies: it falls
 * back to the security profile chain, and it returns 2 whenever the feature is unlicensed.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class LogInspectionHost extends HostExtension
{
    public static final String TABLE_NAME = "loginspectionhosts";
    
    public static final String LOGINSPECTIONHOSTID = "LogInspectionHostID";
    public static final String LOGINSPECTIONSTATE = "LogInspectionState";
    public static final String LASTLOGINSPECTIONEVENTID = "LastLogInspectionEventID";
    /**
     * A nullable BIGINT with no default, so a host row can exist before any event ID is recorded.
     */
    public static final SchemaColumn<Long> LASTLOGINSPECTIONEVENTID_COLUMN = new SchemaColumn<Long>( LASTLOGINSPECTIONEVENTID, Types.BIGINT, null, true );
    public static final String LASTLOGINSPECTIONEVENTFETCH = "LastLogInspectionEventFetch";
    public static final String LOCALLOGINSPECTIONDATABASEGUID = "LocalLogInspectionDatabaseGUID";
    
    /**
     * Shared by all instances; built in the static block, rebuilt by reinitialize, and rebuilt
     * lazily if it is ever null.
     */
    private static SchemaTable schemaTable;

    static {
        
        initSchemaTable();
    }

    public LogInspectionHost() {
        
        // Resource key for this object's friendly name.
        this.friendlyNameResourceKey = "all.databaseObjectNames.logInspectionHost";
    }

    public SchemaTable getSchemaTable() {
        
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        
        // The HostID foreign key is marked unique, one row per host; LogInspectionState defaults
        // to -1, the value that defers to the security profile chain, and the GUID column defaults
        // to an empty string with a limit of 254 characters.
        schemaTable = new SchemaTable( TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn( LOGINSPECTIONHOSTID ),
                DatabaseManager.getHostForeignKeyColumn().uniqueKey(),
                new SchemaColumn( LOGINSPECTIONSTATE, Types.INTEGER, Integer.valueOf(-1), false),
                LASTLOGINSPECTIONEVENTID_COLUMN,
                new SchemaColumn( LASTLOGINSPECTIONEVENTFETCH, Types.TIMESTAMP, null, true ),
                new SchemaColumn( LOCALLOGINSPECTIONDATABASEGUID, Types.VARCHAR, "", false, 254 ),
        });
    }

    /**
     * Reads the row's own LogInspectionHostID key; the host's ID is read separately by getHostID
     * from the HostID column.
     */
    public Integer getNetworkHostID() {
        
        return getPropertyAsInteger( LOGINSPECTIONHOSTID );
    }

    public void setNetworkHostID( Integer i ) {
        
        setProperty( LOGINSPECTIONHOSTID, i );
    }
    
    public Integer getHostID() {
        
        return getPropertyAsInteger( "HostID" );
    }

    public void setHostID( Integer i ) {
        
        setProperty( "HostID", i );
    }

    public int getLogInspectionState() {
        // Unboxes the stored Integer into an int; the column is non-null with a default of -1.
        return getPropertyAsInteger( LOGINSPECTIONSTATE );
    }

    public void setLogInspectionState( int logInspectionState )
    {
        setProperty( LOGINSPECTIONSTATE, logInspectionState );
    }

    public Long getLastLogInspectionEventID() {
        return getPropertyAsLong( LASTLOGINSPECTIONEVENTID );
    }

    public void setLastLogInspectionEventID( long logInspectionEventID ) {
        setProperty( LASTLOGINSPECTIONEVENTID, logInspectionEventID );
    }
    
    /**
     * The boxed overload can also store null, which the nullable column accepts, while the
     * primitive one above always stores a value.
     */
    public void setLastLogInspectionEventID( Long logInspectionEventID ) {
        setProperty( LASTLOGINSPECTIONEVENTID, logInspectionEventID );
    }

    public Date getLastLogInspectionLogFetch() {
        return getPropertyAsDate( LASTLOGINSPECTIONEVENTFETCH );
    }

    public void setLastLogInspectionLogFetch( Date logInspectionEventFetchDate ) {
        setProperty( LASTLOGINSPECTIONEVENTFETCH, logInspectionEventFetchDate );
    }

    public String getLocalLogInspectionDatabaseGUID() {
        return getPropertyAsString( LOCALLOGINSPECTIONDATABASEGUID );
    }
    
    public void setLocalLogInspectionDatabaseGUID( String guid ) {
        setProperty( LOCALLOGINSPECTIONDATABASEGUID, guid );
    }

    @Override
    public void setPropertiesToNew() 
    {
        
    }

    public int getEffectiveLogInspectionState( List<LogInspectionSecurityProfile> securityProfileChain, TNSession session ) throws SQLException
    {
        // Without a license for the LI feature, the result is 2 whatever the stored state or the
        // profiles say.
        if( !ManagerGlobals.isLicensed( LogInspectionPluginConstants.LI, session.getContext() ) )
        {
            return 2;
        }
        
        int retVal = 2;
        // -1 means the state is taken from the security profile chain
        if( getLogInspectionState() == -1 )
        {
            retVal = LogInspectionSecurityProfile.getEffectiveLogInspectionState( securityProfileChain, session.getContext() );
        }
        else
        {
            // Any stored value other than -1 is used as is and overrides the profile chain; for
            // example, a stored 1 returns 1 whatever the chain would give.
            retVal = getLogInspectionState();
        }
        
        return retVal;
    }
}
