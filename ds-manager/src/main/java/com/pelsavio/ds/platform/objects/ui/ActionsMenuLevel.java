package com.pelsavio.ds.platform.objects.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * The "Actions" tab of the computer editor. Modules register a condition under which it shows;
 * the tab shows when any registered condition holds.
 */
public class ActionsMenuLevel extends MenuLevel {

    private static final long serialVersionUID = 1L;

    public static final ActionsMenuLevel ACTIONS = new ActionsMenuLevel();

    private static final Map<Namespace, AbstractVisibilityTester> conditions = new ConcurrentHashMap<Namespace, AbstractVisibilityTester>();

    private ActionsMenuLevel() {
        super("ACTIONS");
    }

    /**
     * Registers (or replaces) the namespace's condition.
     */
    public static void registerVisibilityCondition(Namespace namespace, AbstractVisibilityTester visibilityTester) {
        if (namespace == null || visibilityTester == null) {
            throw new IllegalArgumentException("namespace and tester are required");
        }
        conditions.put(namespace, visibilityTester);
    }

    public static void deregisterVisibilityCondition(Namespace namespace) {
        if (namespace != null) {
            conditions.remove(namespace);
        }
    }

    /**
     * True when a registered condition holds for the context.
     */
    public static boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        for (AbstractVisibilityTester tester : conditions.values()) {
            if (tester.isVisible(hideUnlicensedModules, context)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVisible(ILimitedContext context) {
        for (AbstractVisibilityTester tester : conditions.values()) {
            if (tester.isVisible(context)) {
                return true;
            }
        }
        return false;
    }
}
