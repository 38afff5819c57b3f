/*
 * Deletes one or a list of connection types by integer ID through the DeleteCommand base. It
 * supplies the permission check, a primary-key lookup of the type within the transaction, and a
 * pre-delete check that refuses authoritative types.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class ConnectionTypeDeleteCommand extends DeleteCommand<Integer>
{
	public ConnectionTypeDeleteCommand(Integer deleteID, ILimitedContext theContext) 
	{
		super(deleteID, theContext);
	}

	public ConnectionTypeDeleteCommand(List<Integer> deleteIDs, ILimitedContext theContext)
	{
		super(deleteIDs, theContext);
	}

	/**
	 * Requires the connection type delete permission; without it an AuthorizationException stops
	 * the command.
	 */
	protected void authorize() throws AuthorizationException 
	{
		if( ! can(NetworkPluginConstants.CONNECTION_TYPE_DELETE) )
			throw new AuthorizationException();
	}

	/**
	 * Resolves the given ID with ConnectionTypePeer.retrieveByPK inside the supplied transaction.
	 */
	protected ConnectionType getDeleteObject(Integer checkPK, TNTransaction transaction) throws SQLException 
	{
		return ConnectionTypePeer.retrieveByPK(checkPK, transaction);
	}

	/**
	 * Rejects any object marked authoritative with the read-only error, so such types cannot be
	 * deleted. The cast expects a ConnectionType, such as getDeleteObject returns.
	 */
	protected void preDeleteValidation(TNPersistentObject toBeDeletedObj,TNTransaction transaction) throws com.dranotix.commoncore.exceptions.ValidationException, SQLException 
	{
		ConnectionType toBeDeleted = (ConnectionType)toBeDeletedObj;
		if (toBeDeleted.isAuthoritative())
		{
			com.dranotix.commoncore.exceptions.ValidationException ve = new com.dranotix.commoncore.exceptions.ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.connectionTypeReadOnly"));
			throw ve;
		}	
	}
}
