package com.pelsavio.ds.platform.objects;

import java.io.Serializable;
import java.util.Objects;

/**
 * A screen of a namespace with the query string to open it with. The screen servlet reads
 * {@code <Screen>.screen} as a core screen and {@code <namespace>--<Screen>.screen} as a screen of
 * that namespace.
 */
public class ScreenPath implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Separates the namespace from the screen or RPC name in a URL. */
    public static final String NAMESPACE_SEPARATOR = "--";

    private final Namespace namespace;
    private final String screen;
    protected String queryString;

    public ScreenPath(Namespace namespace, String screen) {
        this(namespace, screen, "");
    }

    public ScreenPath(Namespace namespace, String screen, String queryString) {
        this.namespace = namespace == null ? CoreNamespace.CNS : namespace;
        this.screen = screen;
        this.queryString = queryString == null ? "" : queryString;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public String getScreen() {
        return screen;
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * @return the screen's name as the screen servlet sees it: the screen for a core screen,
     *         {@code <namespace>--<Screen>} for others
     */
    public String getEffectiveScreenName() {
        return namespace.isCore() ? screen : namespace.getNamespace() + NAMESPACE_SEPARATOR + screen;
    }

    /**
     * @return the URL of the screen with its query string, relative to the web application's root
     */
    public String getEffectivePath() {
        String path = getEffectiveScreenName() + ".screen";
        return queryString.isEmpty() ? path : path + "?" + queryString;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScreenPath)) {
            return false;
        }
        ScreenPath other = (ScreenPath) o;
        return namespace.equals(other.namespace) && Objects.equals(screen, other.screen)
                        && Objects.equals(queryString, other.queryString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, screen, queryString);
    }

    @Override
    public String toString() {
        return getEffectivePath();
    }
}
