package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

/**
 * Class SSLHostConfiguration.
 */
public class SSLHostConfiguration extends ProtocolObject {
	private int m_id;
	private boolean m_has_id;
	private String m_name;
	private AddressInfo m_addressInfo;
	private int m_sslCredentialId;
	private boolean m_has_sslCredentialId;
	private boolean m_allInterfaces;
	private boolean m_has_allInterfaces;
	private String m_specificIP;
	/**
	 * m_has_specificIP is driven by setAllIPs, not by setSpecificIP.
	 */
	private boolean m_has_specificIP;
	
	/**
	 * Delete Id.
	 */
	public void deleteId() {
		this.m_has_id = false;
	}

	/**
	 * Delete SslCredential ID.
	 */
	public void deleteSslCredentialId() {
		// Only the flag is cleared. getSslCredentialId still returns the last id.
		this.m_has_sslCredentialId = false;
	}

	/**
	 * Delete AllInterfaces
	 */
	public void deleteAllInterfaces() {
		this.m_has_allInterfaces = false;
	}
	
	/**
	 * Get the value of AddressInfo.
	 * 
	 * @return The value of AddressInfo.
	 */
	public AddressInfo getAddressInfo() {
		return m_addressInfo;
	}

	/**
	 * Get the value of Id.
	 * 
	 * @return The value of Id.
	 */
	public int getId() {
		return m_id;
	}

	/**
	 * Get the value of SslCredentialId.
	 * 
	 * @return The value of SslCredentialId.
	 */
	public int getSslCredentialId() {
		return m_sslCredentialId;
	}

	/**
	 * Get the value of Name.
	 * 
	 * @return The value of Name.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Get the value of AllInterfaces.
	 * 
	 * @return The value of allinterfaces.
	 */
	public boolean getAllInterfaces() {
		return m_allInterfaces;
	}

	/**
	 * Get the value of SpecificIP.
	 * 
	 * @return The value of specificip.
	 */
	public String getSpecificIP() {
		return m_specificIP;
	}

	/**
	 * Set the value of SpecificIP.
	 * 
	 * @param ip
	 *            The value of the parameter.
	 */
	public void setSpecificIP(String ip) {
		// Leaves hasSpecificIP unchanged. It becomes true only through setAllIPs(false).
		this.m_specificIP = ip;
	}

	/**
	 * Check if SpecificIP is defined.
	 * 
	 * @return True if SpecificIP is defined.
	 */
	public boolean hasSpecificIP() {
		return (this.m_has_specificIP);
	}

	/**
	 * Set if AllIPs
	 * 
	 * @param allIPs to set value to
	 */
	public void setAllIPs(boolean allIPs) {
		// setAllIPs(true) makes hasSpecificIP false. It does not touch the allInterfaces fields.
		this.m_has_specificIP = !allIPs;
	}

	/**
	 * Check if Id is defined.
	 * 
	 * @return True if Id is defined.
	 */
	public boolean hasId() {
		return (m_has_id);
	}

	/**
	 * Check if SSL Credential Id is defined.
	 * 
	 * @return True if SSL Credential Id is defined.
	 */
	public boolean hasSslCredentialId() {
		return (m_has_sslCredentialId);
	}

	/**
	 * Check if AllInterfaces is defined.
	 * 
	 * @return True if allinterfaces is defined.
	 */
	public boolean hasAllInterfaces() {
		return (m_has_allInterfaces);
	}

	/**
	 * Set the value of AddressInfo.
	 * 
	 * @param addressInfo
	 *            The value of the parameter.
	 */
	public void setAddressInfo(AddressInfo addressInfo) {
		this.m_addressInfo = addressInfo;
	}

	/**
	 * Set the value of Id.
	 * 
	 * @param id
	 *            The value of the parameter.
	 */
	public void setId(int id) {
		this.m_id = id;
		this.m_has_id = true;
	}

	/**
	 * Set the value of SSLCred Id.
	 * 
	 * @param id
	 *            The value of the parameter.
	 */
	public void setSslCredentialId(int id) {
		this.m_sslCredentialId = id;
		this.m_has_sslCredentialId = true;
	}

	/**
	 * Set the value of Name.
	 * 
	 * @param name
	 *            The value of the parameter.
	 */
	public void setName(String name) {
		this.m_name = name;
	}

	public void setAllInterfaces(boolean all) {
		this.m_allInterfaces = all;
		// The defined flag is raised whether all is true or false.
		this.m_has_allInterfaces = true;
	}

    public void validate() throws ProtocolValidationException {
		if (getName() == null || getName().trim().length() == 0) {
            throw new ProtocolValidationException("SSLHostConfiguration.validate() - name can not be blank.");
        }
		// AddressInfo must be set before validate, or this call throws NullPointerException.
		getAddressInfo().validate();
	}
}
