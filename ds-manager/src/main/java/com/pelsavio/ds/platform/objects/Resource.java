package com.pelsavio.ds.platform.objects;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * A localizable string: a key in a namespace's strings, with the objects its pattern is formatted
 * with. A Resource is immutable: {@link #setFormatObjects(Object...)} and {@link #with(Object...)}
 * give a new one, so shared constants (see {@link PlatformResources}) can be used freely.
 * <p>
 * Encoded as {@code <namespace prefix><key>} (see {@link Namespace#asDatabasePrefix()}); the
 * format objects are not part of the encoding.
 */
public class Resource implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Object[] NO_OBJECTS = new Object[0];

    private final Namespace namespace;
    private final String key;
    private final Object[] formatObjects;

    public Resource(Namespace namespace, String key) {
        this(namespace, key, (Object[]) null);
    }

    public Resource(Namespace namespace, String key, Object... formatObjects) {
        this.namespace = namespace == null ? CoreNamespace.CNS : namespace;
        this.key = key;
        this.formatObjects = formatObjects == null ? null : formatObjects.clone();
    }

    /**
     * @return the string under the key in the namespace's strings for the locale
     */
    public static String getString(Namespace namespace, Locale locale, String key) {
        return new Resource(namespace, key).getString(locale);
    }

    /**
     * @return the resource of an encoded key (see {@link #encode()})
     */
    public static Resource decode(String encoded) {
        return new Resource(NamespaceKey.decodeNamespace(encoded), NamespaceKey.decodeKey(encoded));
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the objects the pattern is formatted with; empty when there are none
     */
    public Object[] getFormatObjects() {
        return formatObjects == null ? NO_OBJECTS : formatObjects.clone();
    }

    /**
     * @return a resource of the same key formatted with these objects
     */
    public Resource setFormatObjects(Object... formatObjects) {
        return copy(formatObjects);
    }

    /**
     * @return a resource of the same key formatted with these objects
     */
    public Resource with(Object... formatObjects) {
        return copy(formatObjects);
    }

    /**
     * @return a resource of the same key formatted with its objects followed by these
     */
    public Resource addFormatObjects(Object... moreObjects) {
        Object[] current = getFormatObjects();
        Object[] more = moreObjects == null ? NO_OBJECTS : moreObjects;
        Object[] all = new Object[current.length + more.length];
        System.arraycopy(current, 0, all, 0, current.length);
        System.arraycopy(more, 0, all, current.length, more.length);
        return copy(all);
    }

    /**
     * Subclasses that hold more than the namespace and key give a copy of themselves here.
     */
    protected Resource copy(Object[] newFormatObjects) {
        return new Resource(namespace, key, newFormatObjects);
    }

    protected ResourceManager getResourceManager(Locale locale) {
        return ResourceManager.getInstance(locale, namespace.getResourceBundleKey());
    }

    /**
     * @return the localized string, formatted with the format objects when there are some
     */
    public String getString(Locale locale) {
        if (formatObjects != null) {
            return format(locale, formatObjects);
        }
        return getResourceManager(locale).getString(key);
    }

    public String getString(ITimeZoneAndLocaleProvider localeProvider) {
        return getString(localeProvider.getLocale());
    }

    /**
     * @return the localized pattern formatted with the objects given here
     */
    public String format(Locale locale, Object... objects) {
        return getResourceManager(locale).format(key, objects);
    }

    public String format(ITimeZoneAndLocaleProvider localeProvider, Object... objects) {
        return format(localeProvider.getLocale(), objects);
    }

    public String encode() {
        return namespace.asDatabasePrefix() + key;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Resource other = (Resource) o;
        return namespace.equals(other.namespace) && Objects.equals(key, other.key)
                        && Arrays.equals(getFormatObjects(), other.getFormatObjects());
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key) * 31 + Arrays.hashCode(getFormatObjects());
    }

    @Override
    public String toString() {
        return encode() + (formatObjects == null ? "" : Arrays.toString(formatObjects));
    }
}
