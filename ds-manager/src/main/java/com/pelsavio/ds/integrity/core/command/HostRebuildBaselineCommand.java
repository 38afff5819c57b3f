/*
 * Integrity command that requests a baseline rebuild. For every host kept by the base class
 * filters it writes RebuildBaselineState 1 to the integrity host row. For each host that has an
 * event host, it saves the rebuild-requested audit event. It inherits the default that lets
 * heartbeats be queued.
 */
package com.pelsavio.ds.integrity.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.sql.SQLException;
import java.util.List;

public class HostRebuildBaselineCommand extends HostIntegrityScanCommand {

	public HostRebuildBaselineCommand(ILimitedContext context) {
		super(context);
	}

	public HostRebuildBaselineCommand(Integer id, ILimitedContext context) {
		super(id, context);
	}

	public HostRebuildBaselineCommand(List<Integer> ids, ILimitedContext context) {
		super(ids, context);
	}

	@Override
	protected SystemEventType getAuditEventType() {
		return IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_REQUESTED;
	}

	@Override
	protected void updateValues(Values values) {
		values.add("integrityhosts", "RebuildBaselineState", Types.INTEGER, new Integer(1));
	}

	@Override
	protected boolean shouldPerformScan(Host curHost, Host parentHost) throws SQLException {
		// Accepting every host leaves the selection to the base class checks for capability,
		// activation, certificate and integrity state.
		return true;
	}

}
