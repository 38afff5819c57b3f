/*
 * Validates and saves a connection type override, with optional metadata overrides, inside one
 * transaction. transactionBody first checks that the referenced connection type, security profile,
 * host and port list exist, and requires a host or a security profile before anything is saved.
 * After saving, it audits the profile or host it found and marks their hosts as needing an update.
 * postTransactionBody then pokes the host scheduler and alerts.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionTypeOverrideSaveCommand extends TransactionalCommand implements ISaveCommand
{
	protected final static Log log  = LogFactory.getLog(ConnectionTypeOverrideSaveCommand.class);
	
	/**
	 * Set from the override at construction, before any save, so isNew reports whether this
	 * command inserted the override.
	 */
	private boolean                          isNew           = false;
	private ConnectionTypeOverride           connectionTypeOverride    = null;
	/**
	 * Null when the two-argument constructor is used, in which case no metadata overrides are
	 * saved.
	 */
	private List<ConnectionTypeMetadataOverride>   connectionTypeMetadatas = null;
	
	public ConnectionTypeOverrideSaveCommand(ConnectionTypeOverride connectionTypeOverride, ILimitedContext context)
	{
		super(context);
		this.connectionTypeOverride     = connectionTypeOverride;
		this.isNew             = this.connectionTypeOverride.isNew();
	}
	
	public ConnectionTypeOverrideSaveCommand(ConnectionTypeOverride connectionTypeOverride, List<ConnectionTypeMetadataOverride> connectionTypeMetadatas, ILimitedContext context)
	{
		super(context);
		this.connectionTypeOverride     = connectionTypeOverride;
		this.connectionTypeMetadatas		= connectionTypeMetadatas;
		this.isNew             = this.connectionTypeOverride.isNew();
	}
	
	public ConnectionTypeOverride getSaved() 
	{
		return connectionTypeOverride;
	}
	
	public boolean isNew()
	{
		return isNew;
	}
	
	protected void authorize() throws AuthorizationException 
	{
		if(!can(NetworkPluginConstants.CONNECTION_TYPE_UPDATE))
		{
			throw new AuthorizationException();
		}
	}

	protected void transactionBody(TNTransaction transaction) throws SQLException, Exception 
	{
		try
		{
			/* Do some error checking */
			connectionTypeOverride.validate();

			/* Check that the connectiontypeid exists */
			try
			{
				// The returned row is discarded; the lookup only proves the connection type
				// exists, and any SQLException from it is reported as no such connection type.
				ConnectionTypePeer.retrieveByPK(connectionTypeOverride.getConnectionTypeID(), transaction);
			}
			catch(SQLException se)
			{
				ValidationException ve = new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidConnectionTypeNoSuch" ));
				throw ve;
			}
			
			// securityProfile and host stay null unless their IDs are set, and the check below
			// needs at least one of them. For example, a null host ID with profile ID 7 found
			// leaves only securityProfile set, so the save proceeds.
			SecurityProfile securityProfile = null;
			if(connectionTypeOverride.getSecurityProfileID()!=null)
			{
				/* Check the SecurityProfileID exists */
				try
				{
					securityProfile = SecurityProfilePeer.retrieveByPK(connectionTypeOverride.getSecurityProfileID(), transaction);
				}
				catch(SQLException se)
				{
					ValidationException ve = new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSecurityProfileID"));
					throw ve;
				}
			}

			/* Check that the Host - optional */
			Host host = null;
			if(connectionTypeOverride.getHostID()!=null)
			{
				/* Check the HostID exists */
				try
				{
					host = HostPeer.retrieveByPKNoExtensions(connectionTypeOverride.getHostID(), transaction);
				}
				catch(SQLException se)
				{
					ValidationException ve = new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidComputerID"));
					throw ve;
				}
			}
			
			/* If necessary, check and make sure that the Port List Id is valid */
			if (connectionTypeOverride.getOverridePorts() && connectionTypeOverride.getPortType() == 3)
			{
				try
				{
					// This is checked only when the override replaces ports and its port type is
					// 3; otherwise the port list ID is not looked at.
					PortListPeer.retrieveByPK( connectionTypeOverride.getPortListID() , transaction);
				} 
				catch(SQLException se)
				{
					ValidationException ve = new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPortListNoSuch"));
					throw ve;
				}
			}
			
			if(host==null && securityProfile==null)
			{
				ValidationException ve = new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidInputNoHostOrSecurityProfile"));
				throw ve;
			}
			
			/* Save the connectionTypeOverride */
			this.connectionTypeOverride.save(transaction);

			/* Save the connectionTypeMetadatas */
			if( connectionTypeMetadatas != null )
			{
				// Metadata overrides are saved after the override, in list order, in the same
				// transaction.
				for(ConnectionTypeMetadataOverride ctm : connectionTypeMetadatas)
				{
					ctm.save(transaction);
				}
			}
			
			/* Set the flag to get all the hosts updated */
			if(securityProfile != null)
			{
				// Only the profile or host actually found is audited and flagged; when both are
				// set, both branches run.
				securityProfile.auditUpdated(transaction);
				HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfile.getSecurityProfileID(),transaction);
			}
			if(host != null)
			{
				host.auditUpdated(transaction);
				HostPeer.requireUpdateOnHost(host.getHostID(),transaction);
			}
		}
		catch(Exception e)
		{
			// Validation errors are rethrown without logging because they report bad input. Any
			// other exception is logged as a save failure and rethrown unchanged.
			if(!(e instanceof ValidationException))
			{
				log.error("Unable to save: ", e);
			}
			throw e;
		}
	}

	protected void postTransactionBody() throws Exception
	{
		// Unlike ConnectionTypeSaveCommand, this pokes the host scheduler and alerts for new
		// overrides as well as updated ones.
		this.pokeScheduler(JobScheduler.Type.HOST);
		Alerts.poke(this.context);
	}
}
