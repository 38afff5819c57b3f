package com.pelsavio.ds.platform.objects;

import com.dranotix.commoncore.resources.ResourceManager;

import java.util.Locale;

/**
 * A width in pixels that a locale may change (longer labels need wider buttons): the integer
 * under the key in the namespace's strings, or the default when the strings give none.
 */
public class WidthKey extends NamespaceKey {
    private static final long serialVersionUID = 1L;

    private final int defaultWidth;

    public WidthKey(Namespace namespace, String key, int defaultWidth) {
        super(namespace, key);
        this.defaultWidth = defaultWidth;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public int getWidth(Locale locale) {
        return getLocalizedInt(getNamespace(), getKey(), locale, defaultWidth);
    }

    /**
     * @return the integer under the key, or the default when it is missing, 0 or not a number
     */
    static int getLocalizedInt(Namespace namespace, String key, Locale locale, int defaultValue) {
        try {
            String value = ResourceManager.getInstance(locale, namespace.getResourceBundleKey()).get(key, false);
            if (value == null) {
                return defaultValue;
            }
            int i = Integer.parseInt(value.trim());
            return i == 0 ? defaultValue : i;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
