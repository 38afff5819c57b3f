package com.pelsavio.ds.platform.objects;

/**
 * The key of a column that a namespace adds to a list screen.
 */
public class ColumnKey extends NamespaceKey {
    private static final long serialVersionUID = 1L;

    public ColumnKey(Namespace namespace, String key) {
        super(namespace, key);
    }
}
