package com.pelsavio.ds.platform.objects;

/**
 * The key of a right that a namespace defines, stored encoded as the right's unique key.
 */
public class RightKey extends NamespaceKey {
    private static final long serialVersionUID = 1L;

    public RightKey(Namespace namespace, String key) {
        super(namespace, key);
    }
}
