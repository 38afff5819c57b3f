/*
 * Keeps, for each core feature, the plug-in modules that currently provide it, and answers
 * licence, update and visibility questions by asking ManagerGlobals about each of those modules in
 * turn. A plug-in calls a feature's enable method with its namespace and module code, and for some
 * features a visibility tester, then calls the matching disable method with the same namespace to
 * withdraw it. Each query walks the feature's providers and returns true at the first one that
 * passes. A feature that no plug-in has enabled answers false to every query. The state is static,
 * so it is shared by the whole process.
 */
package com.dranotix.manager.core;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Core features that exist only while a plug-in provides them (component updates, the
 * interfaces list, port scans and port lists, schedules, smart feedback, connected threat
 * defense, the fast path driver, the registry scanner). A plug-in enables a feature for its
 * module, optionally with its own visibility rule; the feature is licensed when one of the
 * modules that provide it is, and visible when one of them is.
 */
public class FeatureGlobals
{
    /** One module that provides a feature. */
    static final class Provider
    {
        /**
         * The module whose licence, update right and visibility stand for this provider.
         */
        final ModuleCode moduleCode;
        /**
         * The plug-in's extra visibility rule. It is null for the features whose enable method
         * takes none: component update, apply latest rule, smart feedback and connected threat
         * defense.
         */
        final AbstractVisibilityTester visibilityTester;

        Provider(ModuleCode moduleCode, AbstractVisibilityTester visibilityTester)
        {
            this.moduleCode = moduleCode;
            this.visibilityTester = visibilityTester;
        }

        boolean isLicensed(ILimitedContext context)
        {
            return ManagerGlobals.isLicensed(moduleCode, context);
        }

        /**
         * Both checks must pass: the plug-in's tester, which is skipped when null, and
         * ManagerGlobals.isVisible for the module. That second check applies the tenant's module
         * restrictions and, when unlicensed modules are hidden, the licence. The &&
         * short-circuits, so a tester that says no spares the ManagerGlobals lookup.
         */
        boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context)
        {
            return (visibilityTester == null || visibilityTester.isVisible(hideUnlicensedModules, context))
                    && ManagerGlobals.isVisible(moduleCode, hideUnlicensedModules, context);
        }
    }

    /** The modules that provide one feature, by the namespace of the plug-in that enabled it. */
    static final class Feature
    {
        /**
         * Entries are keyed by the namespace passed to enable. Disable takes only that namespace,
         * so a plug-in must disable with the same namespace it enabled with.
         */
        private final ThingsByNamespace<Provider> providers = new ThingsByNamespace<Provider>();

        /**
         * Nothing about licence or visibility is checked here. Those are asked only when a query
         * runs, so a licence change takes effect without enabling the feature again.
         */
        void enable(Namespace namespace, ModuleCode moduleCode, AbstractVisibilityTester visibilityTester)
        {
            providers.addTo(namespace, new Provider(moduleCode, visibilityTester));
        }

        void disable(Namespace namespace)
        {
            providers.removeAllFrom(namespace);
        }

        /**
         * For example, with providers for module A (unlicensed) and module B (licensed), the loop
         * returns true at B. With no providers it returns false.
         */
        boolean isLicensed(ILimitedContext context)
        {
            for (Provider provider : providers.getAll())
            {
                if (provider.isLicensed(context))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only the module's update right is asked. The provider's visibility tester plays no part
         * here, unlike in isVisible.
         */
        boolean canUpdate(ILimitedContext context)
        {
            for (Provider provider : providers.getAll())
            {
                if (ManagerGlobals.canUpdate(provider.moduleCode, context))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * True at the first provider visible in the context. The hideUnlicensedModules flag
         * reaches both the tester and ManagerGlobals unchanged.
         */
        boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context)
        {
            for (Provider provider : providers.getAll())
            {
                if (provider.isVisible(hideUnlicensedModules, context))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One instance per feature, shared by every caller in the process. Each public method below
     * forwards to one of them.
     */
    static final Feature componentUpdate = new Feature();
    /**
     * Held apart from componentUpdate, so the providers of updates and the providers of the
     * apply-latest-rule action can differ.
     */
    static final Feature componentUpdateApplyLatestRule = new Feature();
    static final Feature interfacesBean = new Feature();
    static final Feature portScan = new Feature();
    static final Feature portList = new Feature();
    static final Feature schedules = new Feature();
    static final Feature smartFeedback = new Feature();
    static final Feature connectedThreatDefense = new Feature();
    static final Feature fastPathDriver = new Feature();
    static final Feature registryScanner = new Feature();

    // ------------------------------------------------------------------ component update

    public static void componentUpdateEnable(Namespace namespace, ModuleCode moduleCode)
    {
        componentUpdate.enable(namespace, moduleCode, null);
    }

    public static void componentUpdateDisable(Namespace namespace)
    {
        componentUpdate.disable(namespace);
    }

    public static boolean componentUpdateIsLicensed(ILimitedContext context)
    {
        return componentUpdate.isLicensed(context);
    }

    /** Whether component updates may be downloaded: a providing module's license allows updates. */
    public static boolean componentUpdateCanUpdate(ILimitedContext context)
    {
        return componentUpdate.canUpdate(context);
    }

    public static void componentUpdateApplyLatestRuleEnable(Namespace namespace, ModuleCode moduleCode)
    {
        componentUpdateApplyLatestRule.enable(namespace, moduleCode, null);
    }

    public static void componentUpdateApplyLatestRuleDisable(Namespace namespace)
    {
        componentUpdateApplyLatestRule.disable(namespace);
    }

    /** Whether the latest rules may be applied: a providing module's license allows updates. */
    public static boolean componentUpdateCanApplyLatestRule(ILimitedContext context)
    {
        // Asks the apply-latest-rule providers, not componentUpdate's, so this answer can differ
        // from componentUpdateCanUpdate.
        return componentUpdateApplyLatestRule.canUpdate(context);
    }

    public static boolean componentUpdateIsShowApplyLatestRuleButton(boolean hideUnlicensedModules, ILimitedContext context)
    {
        // These providers never carry a tester, because their enable method passes null. The
        // button therefore shows when ManagerGlobals.isVisible passes for any of their modules.
        return componentUpdateApplyLatestRule.isVisible(hideUnlicensedModules, context);
    }

    // ------------------------------------------------------------------ interfaces list

    public static void interfacesBeanEnable(Namespace namespace, ModuleCode moduleCode, AbstractVisibilityTester visibilityTester)
    {
        interfacesBean.enable(namespace, moduleCode, visibilityTester);
    }

    public static void interfacesBeanDisable(Namespace namespace)
    {
        interfacesBean.disable(namespace);
    }

    public static boolean interfacesBeanIsLicensed(ILimitedContext context)
    {
        // Only the licence decides this. The tester passed to interfacesBeanEnable has no effect
        // on the answer.
        return interfacesBean.isLicensed(context);
    }

    // ------------------------------------------------------------------ port scan, port list, schedules

    public static void portScanEnable(Namespace namespace, ModuleCode moduleCode, AbstractVisibilityTester visibilityTester)
    {
        portScan.enable(namespace, moduleCode, visibilityTester);
    }

    public static void portScanDisable(Namespace namespace)
    {
        portScan.disable(namespace);
    }

    public static void portListEnable(Namespace namespace, ModuleCode moduleCode, AbstractVisibilityTester visibilityTester)
    {
        portList.enable(namespace, moduleCode, visibilityTester);
    }

    public static void portListDisable(Namespace namespace)
    {
        portList.disable(namespace);
    }

    public static void schedulesEnable(Namespace namespace, ModuleCode moduleCode, AbstractVisibilityTester visibilityTester)
    {
        schedules.enable(namespace, moduleCode, visibilityTester);
    }

    public static void schedulesDisable(Namespace namespace)
    {
        schedules.disable(namespace);
    }

    // ------------------------------------------------------------------ smart feedback, connected threat defense

    public static void smartFeedbackEnable(Namespace namespace, ModuleCode moduleCode)
    {
        smartFeedback.enable(namespace, moduleCode, null);
    }

    public static void smartFeedbackDisable(Namespace namespace)
    {
        smartFeedback.disable(namespace);
    }

    public static void connectedThreatDefenseEnable(Namespace namespace, ModuleCode moduleCode)
    {
        connectedThreatDefense.enable(namespace, moduleCode, null);
    }

    public static void connectedThreatDefenseDisable(Namespace namespace)
    {
        connectedThreatDefense.disable(namespace);
    }

    // ------------------------------------------------------------------ fast path driver, registry scanner

    public static void fastPathDriverEnable(Namespace namespace, ModuleCode moduleCode, AbstractVisibilityTester visibilityTester)
    {
        fastPathDriver.enable(namespace, moduleCode, visibilityTester);
    }

    public static void fastPathDriverDisable(Namespace namespace)
    {
        fastPathDriver.disable(namespace);
    }

    /**
     * The tester given to fastPathDriverEnable takes part here. A provider counts only when both
     * its tester and its module's visibility pass.
     */
    public static boolean fastPathDriverIsVisible(boolean hideUnlicensedModules, ILimitedContext context)
    {
        return fastPathDriver.isVisible(hideUnlicensedModules, context);
    }

    public static void registryScannerEnable(Namespace namespace, ModuleCode moduleCode, AbstractVisibilityTester visibilityTester)
    {
        registryScanner.enable(namespace, moduleCode, visibilityTester);
    }

    public static void registryScannerDisable(Namespace namespace)
    {
        registryScanner.disable(namespace);
    }
}
