package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.protocol.objects.Response;

/**
 * Class SetSSLCredentialResponse.
 */
public class SetSSLCredentialResponse extends Response {

	/**
	 * Null until setSSLCredential is called.
	 */
	private SSLCredential credential;

	/**
	 * Get the value of SSLCredential.
	 * 
	 * @return The value of SSLCredential.
	 */
	public SSLCredential getSSLCredential() {
		return credential;
	}

	public void setSSLCredential(SSLCredential credential) {
		this.credential = credential;
	}
}
