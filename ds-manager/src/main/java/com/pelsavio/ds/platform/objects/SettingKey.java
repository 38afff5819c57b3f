package com.pelsavio.ds.platform.objects;

/**
 * The key of a system setting of a namespace, stored encoded as the setting's name.
 */
public class SettingKey extends NamespaceKey {
    private static final long serialVersionUID = 1L;

    public SettingKey(Namespace namespace, String key) {
        super(namespace, key);
    }

    public static SettingKey getSettingKey(Namespace namespace, String key) {
        return new SettingKey(namespace, key);
    }

    public static SettingKey decode(String encoded) {
        return new SettingKey(decodeNamespace(encoded), decodeKey(encoded));
    }
}
