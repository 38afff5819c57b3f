package com.pelsavio.ds.platform.objects;

/**
 * The key of an administrator's own setting (sort column, page size, visible columns ...), stored
 * encoded as the setting's unique key.
 */
public class AdminSettingKey extends NamespaceKey {
    private static final long serialVersionUID = 1L;

    public AdminSettingKey(Namespace namespace, String key) {
        super(namespace, key);
    }

    public static AdminSettingKey decode(String encoded) {
        return new AdminSettingKey(decodeNamespace(encoded), decodeKey(encoded));
    }

    public static boolean isEncodedNamespaceKey(String encoded) {
        return NamespaceKey.isEncodedNamespaceKey(encoded);
    }
}
