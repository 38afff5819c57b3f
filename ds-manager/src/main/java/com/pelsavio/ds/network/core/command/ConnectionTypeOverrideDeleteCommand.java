/*
 * Deletes one or a list of connection type overrides by integer ID through the DeleteCommand base,
 * looking each override up by primary key in the given transaction.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class ConnectionTypeOverrideDeleteCommand extends DeleteCommand<Integer>
{
	public ConnectionTypeOverrideDeleteCommand(Integer deleteID, ILimitedContext theContext) 
	{
		super(deleteID, theContext);
	}

	public ConnectionTypeOverrideDeleteCommand(List<Integer> deleteIDs, ILimitedContext theContext)
	{
		super(deleteIDs, theContext);
	}

	/**
	 * Deleting an override is gated on the connection type update permission, the same one
	 * ConnectionTypeOverrideSaveCommand checks, not on a delete permission.
	 */
	protected void authorize() throws AuthorizationException 
	{
		if( ! can(NetworkPluginConstants.CONNECTION_TYPE_UPDATE) )
			throw new AuthorizationException();
	}

	protected ConnectionTypeOverride getDeleteObject(Integer checkPK, TNTransaction transaction) throws SQLException 
	{
		return ConnectionTypeOverridePeer.retrieveByPK(checkPK, transaction);
	}

}
