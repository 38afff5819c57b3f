/*
 * Deletes one or a list of MAC lists by integer ID through the DeleteCommand base. Deletion is
 * gated on the MAC list delete permission, and each list is looked up by primary key within the
 * transaction.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class MACListDeleteCommand extends DeleteCommand<Integer>
{
	public MACListDeleteCommand(Integer deleteID, ILimitedContext theContext)
	{
		super(deleteID, theContext);
	}

	public MACListDeleteCommand(List<Integer> deleteIDs, ILimitedContext theContext)
	{
		super(deleteIDs, theContext);
	}

	protected void authorize() throws AuthorizationException
	{
		if( ! can(NetworkPluginConstants.MAC_LIST_DELETE) )
			throw new AuthorizationException();
	}

	/**
	 * Looks the MAC list up by primary key with MACListPeer in the supplied transaction.
	 */
	protected MACList getDeleteObject(Integer checkPK, TNTransaction transaction) throws SQLException
	{
		return MACListPeer.retrieveByPK(checkPK, transaction);
	}

}
