package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.Response;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p/>
 * The type Get SSL credential info response
 */
public class GetSSLCredentialInfoResponse extends Response {

	/** The M ssl credential list. */
	private ArrayList<SSLCredential> m_sslCredentialList;
	
	/**
	 * Instantiates a new Get SSL credential info response.
	 */
	public GetSSLCredentialInfoResponse() {
		m_sslCredentialList = new ArrayList<SSLCredential>();
	}
	
    public void addSSLCredential(SSLCredential sslCredential) {
        m_sslCredentialList.add(sslCredential);        
    }

    /**
     * Returns the backing list itself, so changes made by the caller show up in this response.
     */
    public Collection<SSLCredential> getSSLCredentials() {
        return m_sslCredentialList;
    }
    
    /**
     * Remove all ssl credentials.
     */
    public void removeAllSSLCredentials() {
    	m_sslCredentialList.clear();
    }
    
    /**
     * Appends to the current list rather than replacing it; call removeAllSSLCredentials first to
     * replace.
     */
    public void setSSLCredentials(Collection<SSLCredential> sslCredentials) {
        m_sslCredentialList.addAll(sslCredentials);
    }

}
