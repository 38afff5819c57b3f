/*
 * A block-list image entry that carries a numeric reason and fails validation unless that reason
 * equals one of three codes from ContainerControlImageUtilities.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.pelsavio.ds.containercontrol.util.ContainerControlImageUtilities;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

public class ContainerControlBlockImageProtocolObject extends ContainerControlImageProtocolObject {

	/**
	 * A primitive int, so a reason that was never set reads as 0 rather than null.
	 */
	private int reason;

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	@Override
	public void validate() throws ProtocolValidationException {
		// Runs the inherited image checks first, so their failures are reported before any reason
		// error.
		super.validate();
		// The constants are boxed, so each is unboxed with intValue() and compared by value, not
		// by reference.
		if (getReason() != ContainerControlImageUtilities.REASON_MALWARE_DETECTED.intValue() &&
				getReason() != ContainerControlImageUtilities.REASON_VULNERABILITY_EXCEEDED_THRESHOLD.intValue() &&
				getReason() != ContainerControlImageUtilities.REASON_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED.intValue()) {
			throw new ProtocolValidationException("ContainerControlBlockImageProtocolObject.validate() - Reason " + getReason() + " is not reconginzed.");
		}
	}
	
	
}
