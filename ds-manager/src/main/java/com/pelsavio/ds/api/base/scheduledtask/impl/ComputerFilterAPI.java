/*
 * Converts between a scheduled task row's host filter columns and the API's ComputerFilter object.
 * convert copies the filter type and the four target IDs off the row as they are. apply writes a
 * request's filter onto the row: it settles the type first, from the request or else from the row,
 * and then checks each supplied ID against that type. It also clears every ID column the final
 * type does not use.
 */
package com.pelsavio.ds.api.base.scheduledtask.impl;

import com.dranotix.manager.core.db.ScheduledTask;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.scheduledtask.objects.ComputerFilter;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.platform.objects.Resource;

public class ComputerFilterAPI {
	public static ComputerFilter convert(ScheduledTask dbScheduledTask) {
		return new ComputerFilter()
				.withType(ComputerFilter.Type.forValue(dbScheduledTask.getHostFilterType()))
				.withComputerID(dbScheduledTask.getHostID())
				.withComputerGroupID(dbScheduledTask.getHostGroupID())
				.withPolicyID(dbScheduledTask.getSecurityProfileID())
				.withSmartFolderID(dbScheduledTask.getSmartFolderID());
	}

	/**
	 * A null filter leaves the row untouched. The type is written before any ID is checked, so
	 * each ID is validated against the type the row will end up with, not the old one.
	 */
	public static void apply(ScheduledTask dbScheduledTask, ComputerFilter computerFilter) {
		if (computerFilter == null) {
			return;
		}

		if (computerFilter.getType() != null) {
			dbScheduledTask.setHostFilterType(computerFilter.getType().getValue());
		}

		// The request may omit the type only when the row already has one; a missing type on both
		// sides is rejected.
		if (dbScheduledTask.getHostFilterType() == null) {
			throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] {"taskType"}));
		}
		ComputerFilter.Type type = ComputerFilter.Type.forValue(dbScheduledTask.getHostFilterType());

		if (computerFilter.getComputerID() != null) {
			if (!type.usesComputerID()) {
				throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] {"computerID"}));
			}
			dbScheduledTask.setHostID(computerFilter.getComputerID());
		}
		if (computerFilter.getComputerGroupID() != null) {
			if (!type.usesComputerGroupID()) {
				throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] {"computerGroupID"}));
			}
			dbScheduledTask.setHostGroupID(computerFilter.getComputerGroupID());
		}
		if (computerFilter.getPolicyID() != null) {
			if (!type.usesPolicyID()) {
				throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] {"policyID"}));
			}
			dbScheduledTask.setSecurityProfileID(computerFilter.getPolicyID());
		}
		if (computerFilter.getSmartFolderID() != null) {
			if (!type.usesSmartFolderID()) {
				throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.scheduledTask.invalid", new Object[] {"smartFolderID"}));
			}
			dbScheduledTask.setSmartFolderID(computerFilter.getSmartFolderID());
		}

		// These clears run after the writes so that changing the type also wipes leftovers. For
		// example, if the row held a computer group ID and the new type's usesComputerGroupID is
		// false, the group ID is nulled even though the request never mentioned it.
		if (!type.usesComputerID()) {
			dbScheduledTask.setHostID(null);
		}
		if (!type.usesComputerGroupID()) {
			dbScheduledTask.setHostGroupID(null);
		}
		if (!type.usesPolicyID()) {
			dbScheduledTask.setSecurityProfileID(null);
		}
		if (!type.usesSmartFolderID()) {
			dbScheduledTask.setSmartFolderID(null);
		}
	}
}
