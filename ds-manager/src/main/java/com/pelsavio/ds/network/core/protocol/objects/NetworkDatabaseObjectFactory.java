package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * <p/>
 * 
 * The type Network database object factory
 */
public class NetworkDatabaseObjectFactory {

	/**
	 * Get ssl credential db bean.
	 * 
	 * @param sslCredential
	 *            the ssl credential
	 * @param isnew
	 *            the isnew
	 * @param contextOrSession
	 *            the context or session
	 * @return the database ssl credential bean
	 * @throws GeneralSecurityException
	 *             the general security exception
	 * @throws UnsupportedEncodingException
	 *             the unsupported encoding exception
	 */
	public static com.pelsavio.ds.network.db.SSLCredential getSSLCredentialDBBean(
			final SSLCredential sslCredential, final boolean isnew,
			final ITenantInfoProvider contextOrSession)
			throws GeneralSecurityException, UnsupportedEncodingException {
		com.pelsavio.ds.network.db.SSLCredential dbSSLCredential = new com.pelsavio.ds.network.db.SSLCredential();
		dbSSLCredential.setNew(isnew);

		// New rows take no ID from the input; only updates carry the existing one.
		if (!isnew) {
			dbSSLCredential.setSSLCredentialID(sslCredential.getId());
		}
		dbSSLCredential.setName(sslCredential.getName());
		dbSSLCredential.setType(sslCredential.getCredentialType());
		dbSSLCredential.setIdentifier(sslCredential.getIdentifier());
		dbSSLCredential.setDetails(sslCredential.getDetails());

		// Credential and passphrase are stored only in encrypted form, using the key for this
		// tenant's context or session.
		if (sslCredential.getCredential() != null) {
			dbSSLCredential
					.setCredential(Crypt.encrypt(sslCredential.getCredential(),
							ManagerGlobals.getPrivateKey(contextOrSession)));
		} else {
			// A null value stays null instead of being passed to the cipher.
			dbSSLCredential.setCredential(null);
		}

		// Passphrase follows the same rule: encrypted when present, null kept as null.
		if (sslCredential.getPassphrase() != null) {
			dbSSLCredential
					.setPassphrase(Crypt.encrypt(sslCredential.getPassphrase(),
							ManagerGlobals.getPrivateKey(contextOrSession)));
		} else {
			dbSSLCredential.setPassphrase(null);
		}
		return dbSSLCredential;
	}
}
