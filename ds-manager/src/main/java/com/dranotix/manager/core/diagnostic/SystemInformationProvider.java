/*
 * Builds the tree of labelled key/value groups shown as system information, and can flatten it to
 * indented text. getSystemInformation fills the manager's own groups first: product, tenant and
 * runtime details, then one item per manager node, then an empty extensions group. It then calls
 * every registered handler with the root list and the extensions group, so handlers can add items
 * there or find any group by key with findGroup. The handler registry is static, so a handler
 * stays registered for every later call until it is removed.
 */
package com.dranotix.manager.core.diagnostic;

import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.diagnostic.SystemInformation.ManagerNodeInformation;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.NonLocalizableResource;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractSystemInformationHandler;
import com.pelsavio.ds.platform.objects.diagnostics.SystemInformationGroup;
import com.pelsavio.ds.platform.objects.diagnostics.SystemInformationItem;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.lang.management.ManagementFactory;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The groups of the system information screen (and of the manager diagnostic package): the
 * manager's own ("system", "managerNodes", "extensions") and what the plugins' handlers add.
 */
public class SystemInformationProvider
{
    public static final String GROUP_SYSTEM = "system";
    public static final String GROUP_MANAGER_NODES = "managerNodes";
    public static final String GROUP_EXTENSIONS = "extensions";

    /**
     * Keyed by namespace so a plugin can remove its own handlers, or all of them at once, without
     * touching other plugins' handlers.
     */
    private static final ThingsByNamespace<AbstractSystemInformationHandler> handlers = new ThingsByNamespace<AbstractSystemInformationHandler>();

    public static void addHandler(Namespace namespace, AbstractSystemInformationHandler handler)
    {
        handlers.addTo(namespace, handler);
    }

    public static void removeHandler(Namespace namespace, AbstractSystemInformationHandler handler)
    {
        handlers.removeFrom(namespace, handler);
    }

    public static void removeAllHandlers(Namespace namespace)
    {
        handlers.removeAllFrom(namespace);
    }

    public static List<AbstractSystemInformationHandler> getHandlers()
    {
        // The caller gets a new ArrayList, so adding to or removing from it leaves the registry as
        // it was.
        return new ArrayList<AbstractSystemInformationHandler>(handlers.getAll());
    }

    /**
     * The group with this key among the groups and, depth first, their sub-groups; null when
     * there is none.
     */
    public static SystemInformationGroup findGroup(String key, List<SystemInformationGroup> groups)
    {
        // A group with no sub-groups may return null here, which ends that branch of the recursion
        // instead of throwing; key itself must not be null because key.equals is called on it.
        if (groups == null)
        {
            return null;
        }
        for (SystemInformationGroup group : groups)
        {
            // A group is checked before its descendants, and a whole branch is searched before the
            // next sibling: for roots [A(A1), B], the order is A, A1, B, so the first match in
            // that order wins.
            if (key.equals(group.getKey()))
            {
                return group;
            }
            SystemInformationGroup found = findGroup(key, group.getSubGroups());
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    public static void addItemValueFromString(Namespace namespace, SystemInformationGroup targetGroup, String targetKey,
            Resource keyLabelResource, String value)
    {
        targetGroup.addItem(new SystemInformationItem(namespace, targetKey, keyLabelResource, new NonLocalizableResource(value)));
    }

    /**
     * An item whose value is a resource of the plugin (e.g. the versions its agents support).
     */
    public static void addItemValueFromResourceProperties(Namespace namespace, SystemInformationGroup targetGroup,
            String targetKey, Resource keyLabelResource, Resource value)
    {
        targetGroup.addItem(new SystemInformationItem(namespace, targetKey, keyLabelResource, value));
    }

    private static void add(SystemInformationGroup group, String key, String value)
    {
        // The label resource key comes from the item key, e.g. "memory" gives
        // "systemInformation.item.memory", so every item added here needs a matching resource; a
        // null value is shown as an empty string.
        addItemValueFromString(CoreNamespace.CNS, group, key, new Resource(CoreNamespace.CNS, "systemInformation.item." + key),
                value == null ? "" : value);
    }

    /**
     * The groups shown for these nodes. Each handler may add items to any group (it finds them
     * with findGroup) or to the extensions group.
     *
     * @param t0Only leave out the groups that only the primary tenant may see when the context is
     *            not T0
     * @param verbose add the Java runtime details
     */
    public static List<SystemInformationGroup> getSystemInformation(List<ManagerNodeInformation> nodes, ILimitedContext context,
            boolean t0Only, boolean verbose) throws SQLException
    {
        List<SystemInformationGroup> roots = new ArrayList<SystemInformationGroup>();

        SystemInformationGroup system = new SystemInformationGroup(GROUP_SYSTEM,
                new Resource(CoreNamespace.CNS, "systemInformation.group.system"), PlatformAssetPaths.ICON_MANAGER);
        add(system, "productVersion", Version.productVersionString());
        // A context without tenant info gets an empty tenant value instead of a
        // NullPointerException.
        add(system, "tenant", context.getTenantInfo() == null ? "" : context.getTenantInfo().getTenantName());
        // The runtime details are left out only when t0Only is set and the context is not T0; with
        // t0Only false every context gets them.
        if (context.isT0() || !t0Only)
        {
            Runtime runtime = Runtime.getRuntime();
            add(system, "javaVersion", System.getProperty("java.version"));
            add(system, "operatingSystem", System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
                    + System.getProperty("os.arch") + ")");
            add(system, "processors", String.valueOf(runtime.availableProcessors()));
            // Used memory is total minus free, in whole MiB by integer division, over the maximum:
            // total 512 MiB, free 128 MiB and max 2048 MiB give "384 / 2048 MB".
            add(system, "memory", (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024) + " / "
                    + runtime.maxMemory() / (1024 * 1024) + " MB");
            if (verbose)
            {
                add(system, "javaVendor", System.getProperty("java.vendor"));
                add(system, "javaHome", System.getProperty("java.home"));
                // The uptime is in milliseconds and is truncated to whole seconds, so 5999 ms
                // shows as "5 s".
                add(system, "uptime", ManagementFactory.getRuntimeMXBean().getUptime() / 1000 + " s");
                add(system, "threads", String.valueOf(ManagementFactory.getThreadMXBean().getThreadCount()));
            }
        }
        roots.add(system);

        // Same rule as the runtime details: a non-T0 context with t0Only set sees only the system
        // group, which then holds just the version and tenant, and the extensions group.
        if (context.isT0() || !t0Only)
        {
            SystemInformationGroup nodeGroup = new SystemInformationGroup(GROUP_MANAGER_NODES,
                    new Resource(CoreNamespace.CNS, "systemInformation.group.managerNodes"), PlatformAssetPaths.ICON_MANAGER);
            for (ManagerNodeInformation node : nodes)
            {
                // An entry without a manager node has no hostname to use as a key, so it is
                // skipped.
                if (node.getManagerNode() == null)
                {
                    continue;
                }
                // The item key is "node_" plus the hostname and the label is the bare hostname;
                // the value is the node's status for this context followed by its total activity
                // cast to int, in parentheses.
                addItemValueFromString(CoreNamespace.CNS, nodeGroup, "node_" + node.getManagerNode().getManagerHostname(),
                        new NonLocalizableResource(node.getManagerNode().getManagerHostname()),
                        node.getStatus(context) + " (" + (int) node.getTotalActivity() + ")");
            }
            roots.add(nodeGroup);
        }

        SystemInformationGroup extensions = new SystemInformationGroup(GROUP_EXTENSIONS,
                new Resource(CoreNamespace.CNS, "systemInformation.group.extensions"), PlatformAssetPaths.ICON_PLUGIN_START);
        // The extensions group is added to the roots before the handlers run, so findGroup also
        // finds it in the list the handlers get.
        roots.add(extensions);
        for (AbstractSystemInformationHandler handler : handlers.getAll())
        {
            // Handlers run in the order getAll returns them, and all of them share the same roots
            // list, so a later handler sees what earlier ones added. A context that is not a
            // Context fails here with a ClassCastException.
            handler.systemInformationCallback(roots, extensions, (Context) context);
        }
        return roots;
    }

    /**
     * The groups as text, "group / item: value" per line, for the diagnostic package.
     */
    public static String toText(List<SystemInformationGroup> groups, Locale locale)
    {
        StringBuilder sb = new StringBuilder();
        // The top-level groups start with no indent.
        appendText(sb, groups, "", locale);
        return sb.toString();
    }

    private static void appendText(StringBuilder sb, List<SystemInformationGroup> groups, String indent, Locale locale)
    {
        if (groups == null)
        {
            return;
        }
        for (SystemInformationGroup group : groups)
        {
            // Each group line carries its depth's indent, and its items get two more spaces: a
            // root group "System" is printed unindented, with its items below as "  Memory: 384 /
            // 2048 MB".
            sb.append(indent).append(group.getName(locale)).append('\n');
            for (SystemInformationItem item : group.getItems())
            {
                sb.append(indent).append("  ").append(item.getName(locale)).append(": ").append(item.getValue(locale)).append('\n');
            }
            // Sub-groups are printed after all of their parent's items, two spaces deeper, and a
            // null sub-group list ends the recursion.
            appendText(sb, group.getSubGroups(), indent + "  ", locale);
        }
    }
}
