/*
 * Creates or updates a connection type, with optional metadata, in one transaction. authorize
 * picks the create or update permission from the new flag. transactionBody either fills in a
 * missing GUID and version or refuses authoritative types, then validates, enforces a unique name
 * and an existing port list, saves, audits, and for updates flags every host using the type.
 * postTransactionBody pokes the host scheduler and alerts only for updates.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionTypeSaveCommand extends TransactionalCommand implements ISaveCommand
{
	protected final static Log log  = LogFactory.getLog(ConnectionTypeSaveCommand.class);
	
	private boolean isNew     = false;
	private ConnectionType connectionType = null;
	private List<ConnectionTypeMetadata> connectionTypeMetadatas = null;
	/**
	 * When true, the body fills in identifiers instead of refusing authoritative types. When
	 * false, an authoritative type cannot be saved.
	 */
	private boolean doHashingAndVersioning = false;
	
	public ConnectionTypeSaveCommand(ConnectionType connectionType, boolean doHashingAndVersioning, ILimitedContext context)
	{
		super(context);
		this.connectionType    = connectionType;
		// Fixed at construction, before save runs, so authorize, the audit choice and the post
		// step all see whether the type was new on entry.
		this.isNew             = this.connectionType.isNew();
		this.doHashingAndVersioning	= doHashingAndVersioning;
	}
	
	public ConnectionTypeSaveCommand(ConnectionType connectionType, List<ConnectionTypeMetadata> connectionTypeMetadatas, boolean doHashingAndVersioning, ILimitedContext context)
	{
		super(context);
		this.connectionType    = connectionType;
		this.connectionTypeMetadatas = connectionTypeMetadatas;
		this.isNew             = this.connectionType.isNew();
		this.doHashingAndVersioning	= doHashingAndVersioning;
	}
	
	public ConnectionType getSaved() 
	{
		return connectionType;
	}
	
	public boolean isNew()
	{
		return isNew;
	}

	protected void authorize() throws AuthorizationException 
	{
		// A new type needs the create permission and an existing one the update permission;
		// holding only the other permission is not enough.
		if(isNew() && (!can(NetworkPluginConstants.CONNECTION_TYPE_CREATE)))
			throw new AuthorizationException();
		else if((!isNew()) && (!can(NetworkPluginConstants.CONNECTION_TYPE_UPDATE)))
			throw new AuthorizationException();
	}

	protected void transactionBody(TNTransaction transaction) throws SQLException, Exception 
	{
		try
		{
			if (doHashingAndVersioning)
			{
				// An empty TBUID gets a fresh GUID and an empty version becomes "0", while values
				// already set are kept. The authoritative check is skipped on this path.
				if(connectionType.getTBUID().length() == 0) // if guid not set, then set it
				{
					connectionType.setTBUID(new GUIDGenerator().toString());
				}
				if (connectionType.getVersion().length() == 0)
					connectionType.setVersion("0");
	        }
			else if ( connectionType.isAuthoritative() )
			{
				ValidationException ve = new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
						"error.connectionTypeReadOnly"));
				throw ve;
			}

			connectionType.validate();
			
			/* Check if the ConnectionType name is in use */
			Criteria crit = new Criteria().where("Name", connectionType.getName() );
			// Excludes this type's own ID, so only other rows with the same name are counted. For
			// example, saving type 5 under its current name counts 0 and passes, while renaming it
			// to the name of type 8 counts 1 and fails.
			crit.where(Where.AND,new Where("ConnectionTypeID", Where.NOT_EQUAL, Types.INTEGER, connectionType.getConnectionTypeID()));
			int count = ConnectionTypePeer.doCount(crit,transaction);
			if (count != 0)
			{
				ValidationException ve = new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.connectionTypeNameInUse" ));
				throw ve;
			}

			/* If necessary, check and make sure that the Port List Id is valid */
			if (connectionType.getPortListID() != null)
			{
				try
				{
					// The row is discarded, and an SQLException from the lookup becomes the no
					// such port list error.
					PortListPeer.retrieveByPK( connectionType.getPortListID() , transaction);
				}
				catch(SQLException se)
				{
					ValidationException ve = new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPortListNoSuch"));
					throw ve;
				}
			}
			
			/* save the ConnectionType */
			this.connectionType.save(transaction);

			/* Save the ConnectionTypeMetadata */
			if( connectionTypeMetadatas != null )
			{
				for(ConnectionTypeMetadata ctm : connectionTypeMetadatas)
				{
					ctm.save(transaction);
				}
			}
			
			// The audit runs after the type and its metadata are saved, recording a create or an
			// update from the flag captured at construction.
			if(isNew())
			{
				this.connectionType.auditCreated(transaction);
			}
			else
			{
				this.connectionType.auditUpdated(transaction);
			}
			
			/* set the flag to get all the hosts updated */
			if(!isNew())
			{
				// New types skip this step, so no host is flagged for a type just created.
				NetworkHostPeer.requireUpdateOnAllHostsUsingConnectionType(connectionType.getConnectionTypeID(),transaction);
			}
		}
		catch(Exception e)
		{
			if(!(e instanceof ValidationException))
			{
				log.error("Unable to save: ", e);
			}
			throw e;
		}
	}
	
	protected void postTransactionBody() throws Exception
	{
		if(!isNew())
		{
			this.pokeScheduler(JobScheduler.Type.HOST);
			Alerts.poke(this.context);
		}
	}
}
