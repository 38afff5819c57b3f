package com.dranotix.manager.webclient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keep a cache of URI to ETag mappings.  The ETag for a URI is a weak tag
 * built from the SHA-1 digest of the resource contents.
 *
 * The cache is global to the application.
 */
public class ETagCache {
	private static final Log log = LogFactory.getLog(ETagCache.class);
	/**
	 * One instance serves the whole application. The ConcurrentHashMap lets concurrent requests
	 * read and update tags.
	 */
	private static final ETagCache instance = new ETagCache();
	private ConcurrentHashMap<String, String> uriToTagMap;

	public static ETagCache get() {
		return instance;
	}

	private ETagCache() {
		uriToTagMap = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Returns true and sets 304 only when If-None-Match equals the stored tag exactly. A URI with
	 * no tag yet returns false and adds no header.
	 */
	public boolean resourceNotModified(HttpServletRequest request, HttpServletResponse response, String uri) {
		String etagFromHeader = request.getHeader("If-None-Match");
		String etagForUri = uriToTagMap.get(uri);
		if (etagForUri == null)
			return false;  //never seen this URI before

		if (ObjectUtils.equals(etagFromHeader, etagForUri))
		{
			//The ETag header sent by the client matches what we have.  Return
			//a special response code instructing the client to use its
			//cached copy.
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			//For good measure, attch the ETag header.  Possibly redundant
			//depending on client.
			response.addHeader("ETag", etagForUri);
			return true;
		}

		if (log.isDebugEnabled())
		{
			if (etagFromHeader == null)
				log.debug("ETag miss for URI " + uri +
						" because the client did not send If-None-Match header");
			else
				log.debug("ETag miss URI " + uri +
						" because client has incorrect ETag header");
		}
		// On a miss the current tag is sent so the client can present it on its next request.
		response.addHeader("ETag", etagForUri);
		return false;
	}

	public void createETag(String uri, byte[] uriContents) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-1 algorithm not available", e);
		}
		md.update(uriContents);
		byte[] digest = md.digest();
		// Weak tag of the form W/"..." holding 40 hex characters, because SHA-1 gives 20 bytes.
		String eTagString = "W/\"" + Hex.encodeHexString(digest) + "\"";
		// Replaces any earlier tag, so new contents make clients' older tags miss.
		uriToTagMap.put(uri, eTagString);
		if (log.isDebugEnabled())
			log.debug("Created ETag " + eTagString + " for URI " + uri);
	}
}
