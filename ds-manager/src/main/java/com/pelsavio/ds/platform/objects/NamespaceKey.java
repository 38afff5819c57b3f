package com.pelsavio.ds.platform.objects;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key within a namespace. Encoded as {@code <namespace prefix><key>} (see
 * {@link Namespace#asDatabasePrefix()}): the key alone in the core namespace,
 * {@code <namespace>:<key>} in others.
 */
public class NamespaceKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Namespace namespace;
    private final String key;

    public NamespaceKey(Namespace namespace, String key) {
        this.namespace = namespace == null ? CoreNamespace.CNS : namespace;
        this.key = key;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    public String encode() {
        return namespace.asDatabasePrefix() + key;
    }

    /**
     * @return true when the encoded key names a namespace other than the core's
     */
    public static boolean isEncodedNamespaceKey(String encoded) {
        return encoded != null && encoded.indexOf(Namespace.DATABASE_SEPARATOR) > 0;
    }

    /**
     * @return the namespace named by the encoded key
     */
    protected static Namespace decodeNamespace(String encoded) {
        if (!isEncodedNamespaceKey(encoded)) {
            return CoreNamespace.CNS;
        }
        return Namespace.getNamespace(encoded.substring(0, encoded.indexOf(Namespace.DATABASE_SEPARATOR)));
    }

    /**
     * @return the key part of the encoded key
     */
    protected static String decodeKey(String encoded) {
        if (!isEncodedNamespaceKey(encoded)) {
            return encoded;
        }
        return encoded.substring(encoded.indexOf(Namespace.DATABASE_SEPARATOR) + 1);
    }

    public static NamespaceKey decode(String encoded) {
        return new NamespaceKey(decodeNamespace(encoded), decodeKey(encoded));
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        NamespaceKey other = (NamespaceKey) o;
        return namespace.equals(other.namespace) && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return encode();
    }
}
