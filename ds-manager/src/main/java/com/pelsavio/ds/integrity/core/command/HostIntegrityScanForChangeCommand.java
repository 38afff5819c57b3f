/*
 * Integrity scan command whose scan type, manual or scheduled, decides three things. It picks the
 * IntegrityScanState value written to each remaining host (1 for manual, 3 for scheduled). It also
 * decides whether an audit event is saved and whether heartbeats are triggered, both of which
 * happen for manual scans only. shouldPerformScan accepts every host, so only the base class
 * filters apply.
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

public class HostIntegrityScanForChangeCommand extends HostIntegrityScanCommand {

	public enum IMScanType {
		IM_MANUAL_SCAN,
		IM_SCHEDULED_SCAN
	}
	
	/**
	 * Every constructor overwrites this default with the scanType it is given.
	 */
	IMScanType scanType = IMScanType.IM_MANUAL_SCAN;

	public HostIntegrityScanForChangeCommand(IMScanType scanType, ILimitedContext context) {
		super(context);
		this.scanType = scanType;
	}

	public HostIntegrityScanForChangeCommand(Integer id, IMScanType scanType, ILimitedContext context) {
		super(id, context);
		this.scanType = scanType;
	}

	public HostIntegrityScanForChangeCommand(List<Integer> ids, IMScanType scanType, ILimitedContext context) {
		super(ids, context);
		this.scanType = scanType;
	}

	@Override
	protected SystemEventType getAuditEventType() {
		// Returning null for scheduled scans makes the base class skip saving a system event for
		// each host.
		switch (scanType) {
			case IM_MANUAL_SCAN:
				return IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_REQUESTED;
			case IM_SCHEDULED_SCAN:
				return null;
			default:
				return null;
		}
	}

	@Override
	protected void updateValues(Values values) {
		// Any scan type not listed here adds no columns to the values used in the bulk update.
		switch (scanType) {
        case IM_MANUAL_SCAN:
            values.add("integrityhosts", "IntegrityScanState", Types.INTEGER, new Integer(1));
            break;
        case IM_SCHEDULED_SCAN:
            values.add("integrityhosts", "IntegrityScanState", Types.INTEGER, new Integer(3));
            break;
		}
	}

	@Override
	protected boolean shouldPerformScan(Host curHost, Host parentHost) throws SQLException {
		return true;
	}
	
	@Override
    boolean canTriggerHeartbeat() {
        // Only manual scans queue an agent heartbeat; scheduled scans just set the state and
        // trigger no heartbeat.
        return IMScanType.IM_MANUAL_SCAN.equals(scanType);
    }
}
