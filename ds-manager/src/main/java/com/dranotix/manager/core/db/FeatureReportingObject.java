package com.dranotix.manager.core.db;

import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object that reports the state of each protection module (a computer, a policy): for every
 * module a light (the coloured dot of the lists), a status text, a short tooltip and whether the
 * object overrides the module's inherited settings. The plug-ins fill these through setSummary
 * while the object's summary fields are populated.
 *
 * Beside the module summaries the object keeps summary properties by namespace and name: the
 * values of the list columns a plug-in adds (HostsBeanColumn with a namespace reads
 * getSummaryProperty(namespace, column name)). A module's summary is also stored there under
 * its namespace as "module-&lt;module&gt;-icon", "-tooltip", "-merged-icon" and "-merged-tooltip".
 */
public abstract class FeatureReportingObject extends TNPersistentObject
{
    private static final long serialVersionUID = 1L;

    /**
     * The state a module is shown in.
     */
    public enum Light
    {
        /** On and working. */
        GREEN(PlatformAssetPaths.ICON_GREEN, "1"),
        /** On with warnings. */
        ORANGE(PlatformAssetPaths.ICON_ORANGE, "2"),
        /** On with errors. */
        RED(PlatformAssetPaths.ICON_RED, "3"),
        /** Off, not installed or not activated. */
        GREY(PlatformAssetPaths.ICON_GREY, "0"),
        /** Nothing to show (the object cannot run the module). */
        NONE(PlatformAssetPaths.BLANK, " "),
        /** The object's platform does not support the module. */
        NOT_SUPPORTED(PlatformAssetPaths.ICON_NOT_SUPPORTED, "-");

        private final AssetPath icon;

        private final String sortValue;

        private Light(AssetPath icon, String sortValue)
        {
            this.icon = icon;
            this.sortValue = sortValue;
        }

        public AssetPath getIcon()
        {
            return icon;
        }

        /**
         * The icon's path below the core assets ("images/dots/green.svg"), the form the lists and
         * the API compare icons in.
         */
        public String getIconPath()
        {
            return icon.getPath();
        }

        /**
         * The light whose icon path this is; null for any other path.
         */
        public static Light fromIconPath(String iconPath)
        {
            if (iconPath != null)
            {
                for (Light light : values())
                {
                    if (light.getIconPath().equals(iconPath) || light.icon.getEffectivePath().equals(iconPath))
                    {
                        return light;
                    }
                }
            }
            return null;
        }

        /**
         * A value that orders the lights: errors first when sorted in reverse.
         */
        public String getSortValue()
        {
            return sortValue;
        }
    }

    /**
     * What is shown for one module.
     */
    public static class ModuleSummary implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        private final Light light;

        private final String status;

        private final String tooltipShort;

        private final boolean override;

        public ModuleSummary(Light light, String status, String tooltipShort, boolean override)
        {
            this.light = light == null ? Light.NONE : light;
            this.status = status == null ? "" : status;
            this.tooltipShort = tooltipShort == null ? "" : tooltipShort;
            this.override = override;
        }

        public Light getLight()
        {
            return light;
        }

        public String getIcon()
        {
            return light.getIconPath();
        }

        public String getStatus()
        {
            return status;
        }

        public String getTooltipShort()
        {
            return tooltipShort;
        }

        public boolean isOverride()
        {
            return override;
        }
    }

    private static final ModuleSummary NO_SUMMARY = new ModuleSummary(Light.NONE, "", "", false);

    /** The module summaries of the object itself. */
    private transient Map<ModuleCode, ModuleSummary> moduleSummaries = new LinkedHashMap<ModuleCode, ModuleSummary>();

    /** The module summaries merged with those of related objects (a computer's child). */
    private transient Map<ModuleCode, ModuleSummary> mergedModuleSummaries = new LinkedHashMap<ModuleCode, ModuleSummary>();

    /** Summary properties by namespace (its string form) and name. */
    private transient Map<String, Map<String, Object>> summaryProperties = new HashMap<String, Map<String, Object>>();

    /** Namespace string of each module, for the summary properties. */
    private static final Map<ModuleCode, Namespace> moduleNamespaces = new java.util.concurrent.ConcurrentHashMap<ModuleCode, Namespace>();

    /**
     * Tells in which namespace the summary properties of a module are stored (the plug-in's).
     */
    public static void registerModuleNamespace(ModuleCode module, Namespace namespace)
    {
        moduleNamespaces.put(module, namespace);
    }

    public static void deregisterModuleNamespaces(Namespace namespace)
    {
        moduleNamespaces.values().removeIf(ns -> ns.equals(namespace));
    }

    /**
     * The namespace string under which the module's summary properties are kept.
     */
    protected static String getModuleNamespaceString(ModuleCode module)
    {
        Namespace namespace = moduleNamespaces.get(module);
        return namespace == null ? String.valueOf(module) : namespace.toString();
    }

    private Map<ModuleCode, ModuleSummary> summaries()
    {
        if (moduleSummaries == null)
        {
            moduleSummaries = new LinkedHashMap<ModuleCode, ModuleSummary>();
        }
        return moduleSummaries;
    }

    private Map<ModuleCode, ModuleSummary> mergedSummaries()
    {
        if (mergedModuleSummaries == null)
        {
            mergedModuleSummaries = new LinkedHashMap<ModuleCode, ModuleSummary>();
        }
        return mergedModuleSummaries;
    }

    private Map<String, Map<String, Object>> properties()
    {
        if (summaryProperties == null)
        {
            summaryProperties = new HashMap<String, Map<String, Object>>();
        }
        return summaryProperties;
    }

    /**
     * Sets what is shown for the module. The status and the short tooltip are the tooltip text;
     * the merged summary starts as the same.
     *
     * @param overrides true when the object overrides the module's inherited settings
     */
    public void setSummary(ModuleCode module, String tooltip, Light light, boolean overrides, TNSession session)
    {
        ModuleSummary summary = new ModuleSummary(light, tooltip, tooltip, overrides);
        summaries().put(module, summary);
        setMergedSummary(module, summary);
        String ns = getModuleNamespaceString(module);
        addSummaryProperty(ns, "module-" + module + "-icon", summary.getIcon());
        addSummaryProperty(ns, "module-" + module + "-tooltip", summary.getStatus());
    }

    /**
     * Sets the module's summary as merged with related objects (shown in the lists).
     */
    protected void setMergedSummary(ModuleCode module, ModuleSummary summary)
    {
        mergedSummaries().put(module, summary);
        String ns = getModuleNamespaceString(module);
        addSummaryProperty(ns, "module-" + module + "-merged-icon", summary.getIcon());
        addSummaryProperty(ns, "module-" + module + "-merged-tooltip", summary.getStatus());
    }

    public ModuleSummary getModuleSummary(ModuleCode module)
    {
        ModuleSummary summary = summaries().get(module);
        return summary == null ? NO_SUMMARY : summary;
    }

    public ModuleSummary getMergedModuleSummary(ModuleCode module)
    {
        ModuleSummary summary = mergedSummaries().get(module);
        return summary == null ? getModuleSummary(module) : summary;
    }

    public Map<ModuleCode, ModuleSummary> getModuleSummaries()
    {
        return Collections.unmodifiableMap(summaries());
    }

    public Light getSummaryLight(ModuleCode module)
    {
        return getModuleSummary(module).getLight();
    }

    public String getSummaryIcon(ModuleCode module)
    {
        return getModuleSummary(module).getIcon();
    }

    public String getSummaryStatus(ModuleCode module)
    {
        return getModuleSummary(module).getStatus();
    }

    public String getSummaryTooltipShort(ModuleCode module)
    {
        return getModuleSummary(module).getTooltipShort();
    }

    public boolean getSummaryOverride(ModuleCode module)
    {
        return getModuleSummary(module).isOverride();
    }

    public Light getSummaryMergedLight(ModuleCode module)
    {
        return getMergedModuleSummary(module).getLight();
    }

    public String getSummaryMergedIcon(ModuleCode module)
    {
        return getMergedModuleSummary(module).getIcon();
    }

    public String getSummaryMergedStatus(ModuleCode module)
    {
        return getMergedModuleSummary(module).getStatus();
    }

    /**
     * Keeps a summary value for a list column of the namespace.
     */
    public void addSummaryProperty(Namespace namespace, String name, Object value)
    {
        addSummaryProperty(namespace.toString(), name, value);
    }

    public void addSummaryProperty(String namespace, String name, Object value)
    {
        Map<String, Object> values = properties().get(namespace);
        if (values == null)
        {
            values = new HashMap<String, Object>();
            properties().put(namespace, values);
        }
        values.put(name, value);
    }

    /**
     * A summary value of the namespace (its string form), null when none was added.
     */
    public Object getSummaryProperty(String namespace, String name)
    {
        Map<String, Object> values = properties().get(namespace);
        return values == null ? null : values.get(name);
    }

    public Object getSummaryProperty(Namespace namespace, String name)
    {
        return getSummaryProperty(namespace.toString(), name);
    }

    public Map<String, Object> getSummaryProperties(String namespace)
    {
        Map<String, Object> values = properties().get(namespace);
        return values == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(values);
    }

    /**
     * Forgets every summary (before they are populated again).
     */
    protected void clearSummaries()
    {
        summaries().clear();
        mergedSummaries().clear();
        properties().clear();
    }

    /**
     * A sortable value for a light's icon path (as stored in the summary properties): the lists
     * sort module columns by it. Unknown or null paths sort as no light.
     */
    public static String getLightValue(String iconPath)
    {
        Light light = Light.fromIconPath(iconPath);
        return (light == null ? Light.NONE : light).getSortValue();
    }
}
