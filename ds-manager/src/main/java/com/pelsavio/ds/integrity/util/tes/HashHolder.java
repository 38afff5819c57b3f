package com.pelsavio.ds.integrity.util.tes;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps a hash (a CMK) so that it can be used as a key in sets and maps: two holders are equal when
 * their bytes are.
 */
public class HashHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] hash;

	private final int hashCode;

	public HashHolder(byte[] hash) {
		this.hash = hash;
		this.hashCode = Arrays.hashCode(hash);
	}

	public byte[] getHash() {
		return hash;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HashHolder)) {
			return false;
		}
		return Arrays.equals(hash, ((HashHolder) obj).hash);
	}
}
