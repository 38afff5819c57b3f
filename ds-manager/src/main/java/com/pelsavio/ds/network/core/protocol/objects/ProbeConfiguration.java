package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

/**
 * Class ProbeConfiguration.
 */
public class ProbeConfiguration extends ProtocolObject {

	// ProbeConfiguration BlockAttackerSeconds property
	private int m_BlockAttackerSeconds = 0;

	// ProbeConfiguration NotifyImmediately property
	private boolean m_NotifyImmediately = false;

	// ProbeConfiguration ProbeId property
	private int m_ProbeId = 0;

	/**
	 * Get the value of BlockAttackerSeconds.
	 * 
	 * @return The value of BlockAttackerSeconds.
	 */
	public int getBlockAttackerSeconds() {
		return m_BlockAttackerSeconds;
	}

	/**
	 * Check if BlockAttackerSeconds is defined.
	 * 
	 * @return True if BlockAttackerSeconds is defined.
	 */
	public boolean hasBlockAttackerSeconds() {
		// No separate defined flag exists. Zero or a negative value reads as undefined.
		if (m_BlockAttackerSeconds > 0)
			return true;
		else
			return false;
	}

	/**
	 * Set the value of BlockAttackerSeconds.
	 * 
	 * @param blockAttackerSeconds
	 *            The value of the parameter.
	 */
	public void setBlockAttackerSeconds(int blockAttackerSeconds) {
		m_BlockAttackerSeconds = blockAttackerSeconds;
	}

	/**
	 * Get the value of NotifyImmediately.
	 * 
	 * @return The value of NotifyImmediately.
	 */
	public boolean getNotifyImmediately() {
		return m_NotifyImmediately;
	}

	/**
	 * Check if NotifyImmediately is defined.
	 * 
	 * @return True if NotifyImmediately is defined.
	 */
	public boolean hasNotifyImmediately() {
		// Mirrors the value, so false means both "off" and "undefined".
		if (m_NotifyImmediately)
			return true;
		else
			return false;
	}

	/**
	 * Set the value of NotifyImmediately.
	 * 
	 * @param notifyImmediately
	 *            The value of the parameter.
	 */
	public void setNotifyImmediately(boolean notifyImmediately) {
		m_NotifyImmediately = notifyImmediately;
	}

	/**
	 * Get the value of ProbeId.
	 * 
	 * @return The value of ProbeId.
	 */
	public int getProbeId() {
		return m_ProbeId;
	}

	/**
	 * Set the value of ProbeId.
	 * 
	 * @param probeId
	 *            The value of the parameter.
	 */
	public void setProbeId(int probeId) {
		// Accepts 0 through ATTACK_LIMIT - 1. Any other value throws and leaves the previous id in
		// place.
		if ((probeId >= 0) && (probeId < FirewallSettingEditable.ATTACK_LIMIT))
			m_ProbeId = probeId;
		else
			throw new IllegalArgumentException(
					"Parameter 'probeId' out of range.");
	}

}
