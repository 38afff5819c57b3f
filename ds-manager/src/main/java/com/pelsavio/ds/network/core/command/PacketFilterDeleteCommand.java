/*
 * Deletes one or a list of packet filters by integer ID through the DeleteCommand base. It
 * supplies the packet filter delete permission check and a primary-key lookup of each filter in
 * the transaction.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class PacketFilterDeleteCommand extends DeleteCommand<Integer>
{
	public PacketFilterDeleteCommand(Integer deleteID, ILimitedContext theContext)
	{
		super(deleteID, theContext);
	}

	public PacketFilterDeleteCommand(List<Integer> deleteIDs,	ILimitedContext theContext)
	{
		super(deleteIDs, theContext);
	}

	protected void authorize() throws AuthorizationException
	{
		// Callers lacking the packet filter delete permission get an AuthorizationException from
		// this check.
		if( ! can(NetworkPluginConstants.PACKET_FILTER_DELETE) )
			throw new AuthorizationException();
	}

	/**
	 * Resolves the given ID with PacketFilterPeer.retrieveByPK inside the supplied transaction.
	 */
	protected PacketFilter getDeleteObject(Integer checkPK, TNTransaction transaction) throws SQLException
	{
	    return PacketFilterPeer.retrieveByPK(checkPK, transaction);
	}
}
