/*
 * A detect-list image entry with a numeric reason that, like the block entry, must match one of
 * three ContainerControlImageUtilities codes to validate.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.pelsavio.ds.containercontrol.util.ContainerControlImageUtilities;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

public class ContainerControlDetectImageProtocolObject extends ContainerControlImageProtocolObject {

	/**
	 * Primitive int, so an unset reason is 0 and must itself match a known code to pass
	 * validate().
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
		// Inherited image checks run first; only when they pass is the reason examined.
		super.validate();
		// The reason must match at least one code, so three inequalities joined by && are all true
		// only for an unknown value.
		if (getReason() != ContainerControlImageUtilities.REASON_MALWARE_DETECTED.intValue() &&
				getReason() != ContainerControlImageUtilities.REASON_VULNERABILITY_EXCEEDED_THRESHOLD.intValue() &&
				getReason() != ContainerControlImageUtilities.REASON_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED.intValue()) {
			throw new ProtocolValidationException("ContainerControlDetectImageProtocolObject.validate() - Reason " + getReason() + " is not reconginzed.");
		}
	}
	
}
