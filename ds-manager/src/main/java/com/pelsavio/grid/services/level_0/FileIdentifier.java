/*
 * Holds a file's SHA-1 and MD5 hex digests and its byte size as one serializable value. Equality
 * and the hash both use all three fields, so identifiers can key maps and sets.
 */
package com.pelsavio.grid.services.level_0;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a file by its hashes (hexadecimal SHA-1 and MD5) and size.
 */
public class FileIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sha1;
    private String md5;
    /**
     * Boxed, so a size can be left unset; two identifiers whose sizes are both null still compare
     * equal through Objects.equals.
     */
    private Long size;

    public FileIdentifier() {
    }

    public FileIdentifier(String sha1, String md5, Long size) {
        this.sha1 = sha1;
        this.md5 = md5;
        this.size = size;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so equals gives false. A subclass instance can still
        // compare equal on the three fields.
        if (!(o instanceof FileIdentifier)) {
            return false;
        }
        FileIdentifier f = (FileIdentifier) o;
        return Objects.equals(sha1, f.sha1) && Objects.equals(md5, f.md5) && Objects.equals(size, f.size);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal identifiers always give
        // equal hash codes.
        return Objects.hash(sha1, md5, size);
    }

    @Override
    public String toString() {
        return "FileIdentifier[sha1=" + sha1 + ", md5=" + md5 + ", size=" + size + "]";
    }
}
