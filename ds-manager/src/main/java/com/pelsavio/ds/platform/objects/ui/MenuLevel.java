package com.pelsavio.ds.platform.objects.ui;

import java.io.Serializable;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.NamespaceKey;

/**
 * The menu a menu handler is asked to add to: the computer editor (HOST, or LIMITED_HOST for a
 * computer that cannot run an agent), the policy editor (SECURITY_PROFILE) or one of the main
 * indexes. Modules may define levels of their own (top navigation bar entries). Levels are
 * compared by identity; {@link #toString()} is the level's name (namespace-encoded for a module's
 * level), which the "menu.preference.&lt;level&gt;" settings use.
 */
public class MenuLevel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final MenuLevel HOST = new MenuLevel("HOST");
    public static final MenuLevel LIMITED_HOST = new MenuLevel("LIMITED_HOST");
    public static final MenuLevel SECURITY_PROFILE = new MenuLevel("SECURITY_PROFILE");
    public static final MenuLevel COMPUTERS_INDEX = new MenuLevel("COMPUTERS_INDEX");
    public static final MenuLevel POLICY_INDEX = new MenuLevel("POLICY_INDEX");
    public static final MenuLevel EVENTS_INDEX = new MenuLevel("EVENTS_INDEX");
    public static final MenuLevel ADMINISTRATION_INDEX = new MenuLevel("ADMINISTRATION_INDEX");

    private final NamespaceKey name;

    protected MenuLevel(String name) {
        this(CoreNamespace.CNS, name);
    }

    /**
     * A level of a module.
     */
    public MenuLevel(Namespace namespace, String name) {
        this.name = new NamespaceKey(namespace, name);
    }

    public Namespace getNamespace() {
        return name.getNamespace();
    }

    public String getName() {
        return name.getKey();
    }

    /** True for the two computer editor levels. */
    public boolean isHostLevel() {
        return this == HOST || this == LIMITED_HOST;
    }

    @Override
    public String toString() {
        return name.encode();
    }

    private Object readResolve() {
        for (MenuLevel level : new MenuLevel[] { HOST, LIMITED_HOST, SECURITY_PROFILE, COMPUTERS_INDEX,
                POLICY_INDEX, EVENTS_INDEX, ADMINISTRATION_INDEX }) {
            if (level.toString().equals(toString())) {
                return level;
            }
        }
        return this;
    }
}
