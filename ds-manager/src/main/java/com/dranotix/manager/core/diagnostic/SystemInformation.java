/*
 * Collects the manager nodes with their state and an hourly count of their system events over the
 * last day, and turns that list into bar graphs for the system information screen.
 * getManagerNodeInformationList builds one ManagerNodeInformation per node. The generate methods
 * read those objects and pass a BarGraph to render, which sizes it and stores it through
 * GraphCache. Graph descriptors registered by plugins are kept in one static list shared by all
 * callers.
 */
package com.dranotix.manager.core.diagnostic;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.ui.AbstractGraphDescriptor;
import com.pelsavio.ds.platform.objects.ui.GraphInformation;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * The manager nodes as the system information screen shows them, with their activity over the
 * last day, and the graphs drawn from it. Plugins may add graphs of their own.
 */
public class SystemInformation
{
    /** Hours of activity kept per node (one value per hour, oldest first). */
    public static final int SPARK_HOURS = 24;

    /**
     * Colours are chosen by node index modulo the array length, so the seventh node (index 6)
     * reuses the first colour.
     */
    static final Color[] NODE_COLORS = { new Color(0x3b, 0x7d, 0xd8), new Color(0xe8, 0x8b, 0x2e), new Color(0x4c, 0xaf, 0x50),
            new Color(0x9c, 0x27, 0xb0), new Color(0x79, 0x55, 0x48), new Color(0x60, 0x7d, 0x8b) };

    /**
     * CopyOnWriteArrayList lets plugins register or deregister while other threads read, and
     * getGraphDescriptor hands out a copy. The same descriptor can be added twice, and remove
     * drops only its first occurrence.
     */
    private static final List<AbstractGraphDescriptor> graphDescriptors = new CopyOnWriteArrayList<AbstractGraphDescriptor>();

    public static void registerGraphDescriptor(AbstractGraphDescriptor descriptor)
    {
        graphDescriptors.add(descriptor);
    }

    public static void deregisterGraphDescriptor(AbstractGraphDescriptor descriptor)
    {
        graphDescriptors.remove(descriptor);
    }

    public static List<AbstractGraphDescriptor> getGraphDescriptor()
    {
        return new ArrayList<AbstractGraphDescriptor>(graphDescriptors);
    }

    /**
     * One manager node and its activity: the system events it recorded in each of the last
     * SPARK_HOURS hours.
     */
    public static class ManagerNodeInformation
    {
        private ManagerNode managerNode;
        private boolean offline = false;
        private boolean upgradeRequired = false;
        private boolean real = true;
        /**
         * Index 0 is the hour that began 24 hours ago, and index SPARK_HOURS - 1 is the most
         * recent hour.
         */
        private float[] sparkData = new float[SPARK_HOURS];

        public ManagerNode getManagerNode()
        {
            return managerNode;
        }

        public void setManagerNode(ManagerNode managerNode)
        {
            this.managerNode = managerNode;
        }

        public boolean isOffline()
        {
            return offline;
        }

        public void setOffline(boolean offline)
        {
            this.offline = offline;
        }

        public boolean isUpgradeRequired()
        {
            return upgradeRequired;
        }

        public void setUpgradeRequired(boolean upgradeRequired)
        {
            this.upgradeRequired = upgradeRequired;
        }

        /** False for the placeholder nodes the screen adds in demo mode. */
        public boolean isReal()
        {
            return real;
        }

        public void setReal(boolean real)
        {
            this.real = real;
        }

        public float[] getSparkData()
        {
            return sparkData;
        }

        public void setSparkData(float[] sparkData)
        {
            this.sparkData = sparkData;
        }

        /** Activity that looks plausible, for the placeholder nodes. */
        public void generateFakeData()
        {
            for (int i = 0; i < sparkData.length; i++)
            {
                // Offline placeholders stay at zero; the others get whole numbers from 5 to 59,
                // since the upper bound of nextInt is exclusive.
                sparkData[i] = offline ? 0 : ThreadLocalRandom.current().nextInt(5, 60);
            }
        }

        public float getTotalActivity()
        {
            float total = 0;
            for (float f : sparkData)
            {
                total += f;
            }
            return total;
        }

        /** "Offline", "Upgrade required" or "Online". */
        public String getStatus(ILimitedContext context)
        {
            // Offline takes precedence over upgradeRequired, so an offline node that needs an
            // upgrade shows as offline.
            String key = offline ? "offline" : upgradeRequired ? "upgradeRequired" : "online";
            return new Resource(CoreNamespace.CNS, "systemInformation.status." + key).getString(context.getLocale());
        }
    }

    /**
     * Every manager node, with its state and activity.
     */
    public static List<ManagerNodeInformation> getManagerNodeInformationList(ILimitedContext context) throws SQLException
    {
        List<ManagerNodeInformation> list = new ArrayList<ManagerNodeInformation>();
        List<ManagerNode> nodes;
        try (T0Connection t0Connection = context.beginT0Connection())
        {
            // Nodes come from the T0 connection in ascending ManagerNodeID order. That connection
            // is closed before the tenant connection used for the counts is opened.
            nodes = ManagerNodePeer.doSelect(new Criteria().orderBy("ManagerNodeID", true), t0Connection);
        }
        String productVersion = Version.productVersionString();
        long now = System.currentTimeMillis();
        try (TNConnection connection = context.beginConnection())
        {
            for (ManagerNode node : nodes)
            {
                ManagerNodeInformation information = new ManagerNodeInformation();
                information.setManagerNode(node);
                information.setOffline(node.isOffline());
                // A node with no recorded version is never flagged; any other version text that
                // differs from this manager's version is.
                information.setUpgradeRequired(node.getVersion() != null && !node.getVersion().equals(productVersion));
                float[] spark = new float[SPARK_HOURS];
                for (int i = 0; i < SPARK_HOURS; i++)
                {
                    // Hour i covers [now - (24 - i) h, now - (23 - i) h): i = 0 spans 24 to 23
                    // hours ago, and i = 23 the last hour up to now. The lower bound is inclusive
                    // and the upper exclusive, so no event falls into two hours.
                    Date from = new Date(now - TimeUnit.HOURS.toMillis(SPARK_HOURS - i));
                    Date to = new Date(now - TimeUnit.HOURS.toMillis(SPARK_HOURS - i - 1));
                    Criteria criteria = new Criteria(new Where("ManagerNodeID", node.getManagerNodeID()))
                            .where(Where.AND, new Where("Time", Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from))
                            .where(Where.AND, new Where("Time", Where.LESS_THAN, Types.TIMESTAMP, to));
                    // One count query per node per hour, so three nodes make 72 queries.
                    spark[i] = SystemEventPeer.doCount(criteria, connection);
                }
                information.setSparkData(spark);
                list.add(information);
            }
        }
        return list;
    }

    private static String nodeName(ManagerNodeInformation node)
    {
        // A node without a ManagerNode gets an empty label.
        return node.getManagerNode() == null ? "" : node.getManagerNode().getManagerHostname();
    }

    static final int GRAPH_HEIGHT = 240;

    private static GraphInformation render(BarGraph graph, int bars, String name, ILimitedContext context) throws Exception
    {
        // At least 300 pixels, and 40 per bar above that: 24 hourly bars give 960, three node bars
        // give 300, and an empty list still gives 300.
        int width = Math.max(300, 40 * Math.max(1, bars));
        graph.setWidth(width);
        graph.setHeight(GRAPH_HEIGHT);
        String key = GraphCache.render(graph, context);
        return new GraphInformation(width, GRAPH_HEIGHT, key, graph.getImageMap(name, ""));
    }

    /** One bar per node: its activity over the last day. */
    public static GraphInformation generateBarGraph(List<ManagerNodeInformation> nodes, ILimitedContext context) throws Exception
    {
        BarGraph graph = new BarGraph(context.getLocale());
        for (int n = 0; n < nodes.size(); n++)
        {
            ManagerNodeInformation node = nodes.get(n);
            // The tooltip shows the total truncated to a whole number.
            graph.addBar(new MultiValueBar(nodeName(node), new float[] { node.getTotalActivity() },
                    new Color[] { NODE_COLORS[n % NODE_COLORS.length] },
                    new String[] { nodeName(node) + ": " + (int) node.getTotalActivity() }, new String[] { "" }));
        }
        return render(graph, nodes.size(), "barGraph", context);
    }

    /** One bar per hour, split by node. */
    public static GraphInformation generateLineGraphNode(List<ManagerNodeInformation> nodes, ILimitedContext context) throws Exception
    {
        BarGraph graph = new BarGraph(context.getLocale());
        Color[] colors = new Color[nodes.size()];
        for (int n = 0; n < nodes.size(); n++)
        {
            colors[n] = NODE_COLORS[n % NODE_COLORS.length];
        }
        // Each node's spark data must hold at least SPARK_HOURS values. The bars are labelled h -
        // 24, running from "-24" for the oldest hour to "-1" for the latest.
        for (int h = 0; h < SPARK_HOURS; h++)
        {
            float[] values = new float[nodes.size()];
            String[] tips = new String[nodes.size()];
            String[] links = new String[nodes.size()];
            for (int n = 0; n < nodes.size(); n++)
            {
                values[n] = nodes.get(n).getSparkData()[h];
                tips[n] = nodeName(nodes.get(n)) + ": " + (int) values[n];
                links[n] = "";
            }
            graph.addBar(new MultiValueBar(String.valueOf(h - SPARK_HOURS), values, colors, tips, links));
        }
        return render(graph, SPARK_HOURS, "lineGraphNode", context);
    }

    /** One bar per hour with the activity of all nodes together. */
    public static GraphInformation generateLineGraphType(List<ManagerNodeInformation> nodes, ILimitedContext context) throws Exception
    {
        BarGraph graph = new BarGraph(context.getLocale());
        for (int h = 0; h < SPARK_HOURS; h++)
        {
            float total = 0;
            for (ManagerNodeInformation node : nodes)
            {
                // Sums all nodes for the hour into one bar, drawn in the first node colour.
                total += node.getSparkData()[h];
            }
            graph.addBar(new MultiValueBar(String.valueOf(h - SPARK_HOURS), new float[] { total }, new Color[] { NODE_COLORS[0] },
                    new String[] { String.valueOf((int) total) }, new String[] { "" }));
        }
        return render(graph, SPARK_HOURS, "lineGraphType", context);
    }
}
