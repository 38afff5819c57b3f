/*
 * Deletes one or more payload filters by ID through the DeleteCommand flow. authorize requires the
 * payload filter delete right, getDeleteObject loads each filter by primary key, and
 * preDeleteValidation rejects deletion of an authoritative filter whose version is not "0".
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class PayloadFilter2DeleteCommand extends DeleteCommand<Integer> {
	public PayloadFilter2DeleteCommand(Integer id, ILimitedContext contextObject) {
		super(id, contextObject);
	}

	public PayloadFilter2DeleteCommand(List<Integer> ids, ILimitedContext contextObject) {
		super(ids, contextObject);
	}

	/**
	 * The success branch is empty on purpose; only a missing right has an effect, which is to
	 * throw.
	 */
	protected void authorize() throws AuthorizationException {
		if (can(NetworkPluginConstants.PAYLOAD_FILTER_DELETE)) {
		} else {
			throw new AuthorizationException();
		}
	}

	@Override
	protected PayloadFilter2 getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
		return PayloadFilter2Peer.retrieveByPK(id, transaction);
	}

	/**
	 * Filters that are not authoritative pass whatever their version. Calling equals on the "0"
	 * literal avoids a null dereference, and a null version fails the check for an authoritative
	 * filter.
	 */
	protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException {
		// authoritative filters may only be deleted while at version "0"
		if (((PayloadFilter2) deleteObject).isAuthoritative() && !"0".equals(((PayloadFilter2) deleteObject).getVersion())) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilter2NotAbleToDelete"));
		}

	}

}
