package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

/**
 * An image in one of the allow, detect or block lists sent to the agent, named by its digest.
 */
public class ContainerControlImageProtocolObject extends ProtocolObject {

	private String digest;

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	/**
	 * The agent matches images by digest, so an entry without one is refused.
	 */
	@Override
	public void validate() throws ProtocolValidationException {
		if (digest == null || digest.trim().isEmpty()) {
			throw new ProtocolValidationException(getClass().getSimpleName() + ".validate() - the image has no digest.");
		}
	}
}
