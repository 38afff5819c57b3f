package com.pelsavio.ds.platform.objects;

import java.util.Locale;

/**
 * A height in pixels that a locale may change: the integer under the key in the namespace's
 * strings, or the default when the strings give none.
 */
public class HeightKey extends NamespaceKey {
    private static final long serialVersionUID = 1L;

    private final int defaultHeight;

    public HeightKey(Namespace namespace, String key, int defaultHeight) {
        super(namespace, key);
        this.defaultHeight = defaultHeight;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    public int getHeight(Locale locale) {
        return WidthKey.getLocalizedInt(getNamespace(), getKey(), locale, defaultHeight);
    }
}
