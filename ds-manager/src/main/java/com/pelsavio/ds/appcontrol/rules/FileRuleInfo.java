package com.pelsavio.ds.appcontrol.rules;

import java.util.Objects;

/**
 * What identifies a file rule of a ruleset: the file's SHA-256, path, size and file name. Used as
 * a key, so two infos with the same four values are equal.
 */
public class FileRuleInfo {

	private final String sha256;
	private final String path;
	private final Long size;
	private final String fileName;

	public FileRuleInfo(String sha256, String path, Long size, String fileName) {
		this.sha256 = sha256;
		this.path = path;
		this.size = size;
		this.fileName = fileName;
	}

	/**
	 * A file rule needs a non-empty SHA-256, path and file name, and a positive size.
	 */
	public static boolean isValidFileRuleInfo(String sha256, String path, Long size, String fileName) {
		return HashRuleInfo.isValidHashRuleInfo(sha256, size)
				&& path != null && !path.isEmpty()
				&& fileName != null && !fileName.isEmpty();
	}

	public String getSha256() {
		return sha256;
	}

	public String getPath() {
		return path;
	}

	public Long getSize() {
		return size;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		FileRuleInfo other = (FileRuleInfo) obj;
		return Objects.equals(sha256, other.sha256) && Objects.equals(path, other.path)
				&& Objects.equals(size, other.size) && Objects.equals(fileName, other.fileName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sha256, path, size, fileName);
	}

	@Override
	public String toString() {
		return "FileRuleInfo[sha256=" + sha256 + ", path=" + path + ", size=" + size + ", fileName=" + fileName + "]";
	}
}
