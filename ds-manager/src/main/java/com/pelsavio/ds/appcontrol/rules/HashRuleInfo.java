package com.pelsavio.ds.appcontrol.rules;

import java.util.Objects;

/**
 * What identifies a hash rule of a ruleset: the file's SHA-256 and size. Used as a key, so two
 * infos with the same hash and size are equal.
 */
public class HashRuleInfo {

	private final String sha256;
	private final Long size;

	public HashRuleInfo(String sha256, Long size) {
		this.sha256 = sha256;
		this.size = size;
	}

	/**
	 * A hash rule needs a non-empty SHA-256 and a positive size.
	 */
	public static boolean isValidHashRuleInfo(String sha256, Long size) {
		return sha256 != null && !sha256.isEmpty() && size != null && size > 0;
	}

	public String getSha256() {
		return sha256;
	}

	public Long getSize() {
		return size;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		HashRuleInfo other = (HashRuleInfo) obj;
		return Objects.equals(sha256, other.sha256) && Objects.equals(size, other.size);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sha256, size);
	}

	@Override
	public String toString() {
		return "HashRuleInfo[sha256=" + sha256 + ", size=" + size + "]";
	}
}
