/*
 * Builds the model for a system information screen. processRequest first requires the view right
 * on the T0 context. It then settles the graph type from a stored administrator setting, which a
 * posted value can replace. Next it loads tenant database servers on a T0 connection and manager
 * node information on a tenant connection, appending synthetic nodes. It renders one graph and
 * fills informationGroups. After processRequest, the page reads the graph fields through the
 * getters and builds a tree from informationGroups with getInfoTreeRoot, whose addGroup recursion
 * gives every group and item a unique id.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.images.FontSpec;
import com.dranotix.commoncore.images.Graph;
import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.images.NetworkGraph;
import com.dranotix.commoncore.images.NetworkNode;
import com.dranotix.commoncore.util.FontUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantDatabaseServerPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.diagnostic.SystemInformation;
import com.dranotix.manager.core.diagnostic.SystemInformation.ManagerNodeInformation;
import com.dranotix.manager.core.diagnostic.SystemInformationProvider;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.diagnostics.SystemInformationGroup;
import com.pelsavio.ds.platform.objects.diagnostics.SystemInformationItem;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AbstractGraphDescriptor;
import com.pelsavio.ds.platform.objects.ui.GraphInformation;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemInformationBean extends ScreenBean {

    /**
     * Replaced at the end of processRequest. Until then it is empty, so getInfoTreeRoot returns a
     * root with no children.
     */
    private List<SystemInformationGroup> informationGroups = new ArrayList<SystemInformationGroup>();
    private String graphType = "";
    /**
     * The graph fields keep their empty or zero values when no graph is produced. Otherwise they
     * are set either from a GraphInformation or directly by generateNetworkGraph.
     */
    private String graphImageMap = "";
    private String graphImageKey = "";
    private int graphWidth = 0;
    private int graphHeight = 0;
    private boolean verbose = false;

    public final static String GRAPH_TYPE_NETWORK_GRAPH = "NetworkGraph";
    public final static String GRAPH_TYPE_LINE_GRAPH_NODE = "LineGraph";
    public final static String GRAPH_TYPE_BAR_GRAPH = "BarGraph";
    public final static String GRAPH_TYPE_LINE_GRAPH_TYPE = "LineGraphType";
    /**
     * Built-in type names used to validate the stored graph type. Graph descriptors can supply
     * further valid types.
     */
    public final static String[] ALL_GRAPH_TYPES = new String[] { GRAPH_TYPE_NETWORK_GRAPH, GRAPH_TYPE_LINE_GRAPH_NODE, GRAPH_TYPE_LINE_GRAPH_TYPE, GRAPH_TYPE_BAR_GRAPH };

    protected static final Log log = LogFactory.getLog(SystemInformationBean.class);

    /**
     * Both conditions must hold, so a user with the right but outside the T0 context is still
     * refused.
     */
    public static boolean hasRightToView(UserContext context) {
        return Security.can(context, Rights.Right.SYSTEM_INFORMATION_VIEW) && context.isT0();
    }

    @Override
    public boolean processRequest() throws ModelException {
        verbose = getParameterAsBoolean("verbose");
        try {
            // Ensure user is allowed to view
            if (!hasRightToView(context)) {
                // The catch at the bottom wraps this in a ModelException like every other failure.
                throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
            }

            // Open the system information browser
            if (isCommand("OPENSYSTEMINFORMATION")) {
                // Persists the setting only; nothing else in this bean reads it.
                setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "systemInformation.systemInformation"), true);
            }

            // Load user preferences
            this.graphType = getAdministratorSettingAsString(new AdminSettingKey(namespace, "systemInformation.graphType"));

            // Store a graph type chosen on the page
            if (isPostback()) {
                String g = getParameterAsString("graphType");
                // The setting is rewritten only when the posted value differs. A missing parameter
                // keeps the stored type.
                if (g != null && !g.equals(graphType)) {
                    graphType = g;
                    setAdministratorSettingAsString(new AdminSettingKey(namespace, "systemInformation.graphType"), g);
                }
            }

            List<TenantDatabaseServer> tenantDatabaseServerList;
            T0Connection t0Connection = null;
            try {
                t0Connection = context.beginT0Connection();
                // The database does the ordering. This order decides the left-to-right placement
                // of secondary database nodes in the network graph.
                tenantDatabaseServerList = TenantDatabaseServerPeer.doSelect(
                    (new Criteria()).orderBy("IpAddress", Types.VARCHAR, true),
                    t0Connection
                );
            } finally {
                // Closed before the tenant connection opens, so the two connections are never held
                // at once.
                context.close(t0Connection);
            }

            List<ManagerNodeInformation> managerNodeInformationList;
            TNConnection con = null;
            try {
                con = context.beginConnection();
                // Node information is fetched through the context. The connection is used only by
                // addFakeNodes to read the demo-mode setting.
                managerNodeInformationList = SystemInformation.getManagerNodeInformationList(context);
                addFakeNodes(managerNodeInformationList, con);
            } finally {
                context.close(con);
            }

            // Validation has two stages: the type is valid if it matches a built-in name or any
            // descriptor's type.
            boolean found = false;
            for (String s : ALL_GRAPH_TYPES) {
                if (s.equals(graphType)) {
                    found = true;
                    break;
                }
            }
            GraphInformation g = null;
            List< AbstractGraphDescriptor > descriptorList = SystemInformation.getGraphDescriptor();
            for (AbstractGraphDescriptor gd : descriptorList) {
                // The first matching descriptor wins and takes precedence over the built-in
                // generators, even for a built-in name.
                if (gd.getGraphType().equals(graphType)) {
                    found = true;
                    g = gd.handle(managerNodeInformationList, context);
                    break;
                }
            }

            // An unknown stored type, for example one no longer offered, falls back to the network
            // graph. The fallback is persisted, so the next request finds a valid type directly.
            if (!found) {
                graphType = GRAPH_TYPE_NETWORK_GRAPH;
                setAdministratorSettingAsString(new AdminSettingKey(namespace, "systemInformation.graphType"), graphType);
            }

            // g is still null for the network graph, or when a descriptor's handle returned null.
            // In the second case, a descriptor type that is not built-in ends in the network-graph
            // branch.
            if (g == null) {
                if (GRAPH_TYPE_BAR_GRAPH.equals(graphType)) {
                    g = SystemInformation.generateBarGraph(managerNodeInformationList, context);
                } else if (GRAPH_TYPE_LINE_GRAPH_NODE.equals(graphType)) {
                    g = SystemInformation.generateLineGraphNode(managerNodeInformationList, context);
                } else if (GRAPH_TYPE_LINE_GRAPH_TYPE.equals(graphType)) {
                    g = SystemInformation.generateLineGraphType(managerNodeInformationList, context);
                } else { // GRAPH_TYPE_NETWORK_GRAPH or fallback option
                    generateNetworkGraph(tenantDatabaseServerList, managerNodeInformationList);
                }
            }

            // Skipped for the network graph, because generateNetworkGraph has already written
            // these fields itself.
            if (g != null) {
                this.graphHeight = g.getHeight();
                this.graphWidth = g.getWidth();
                this.graphImageKey = g.getImageKey();
                this.graphImageMap = g.getImageMap();
            }

            // verbose comes from the request parameter read at the start.
            this.informationGroups = SystemInformationProvider.getSystemInformation(managerNodeInformationList, context, false, verbose);
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }

        return true;
    }

    /**
     * The count defaults to 0, becomes 2 when the demoMode system setting is on, and is overridden
     * by a fakeNodes request parameter. It is then clamped to 0..20, so 25 becomes 20 and -3
     * becomes 0. Synthetic nodes are appended after the real ones.
     */
    private void addFakeNodes(List<ManagerNodeInformation> managerNodeInformationList, TNSession con) {
        int fakeNodes = 0;
        // Demo mode increase the fake nodes
        if(Settings.loadSystemSettingAsBoolean(SystemSettingEditable.demoMode, con)) {
            fakeNodes = 2;
        }
        if (!isParameterNull("fakeNodes")) {
            fakeNodes = getParameterAsInt("fakeNodes");
        }
        if (fakeNodes > 20) fakeNodes = 20;
        if (fakeNodes < 0) fakeNodes = 0;

        if (fakeNodes > 0){
                String fakeNodeHostName = "";
                for(int i=0; i < fakeNodes; i++) {
                    ManagerNode fakeManagerNode = new ManagerNode();
                    fakeNodeHostName = "";
                    if(!ProductInfo.isProductID("VP")){
                        // Suffixes start at 2, so three nodes are named _2, _3 and _4. The prefix
                        // depends on ProductInfo.isProductID("VP").
                        fakeNodeHostName = "dsm_"+(i+2);
                    }else{
                        fakeNodeHostName = "vpm_"+(i+2);
                    }
                    fakeManagerNode.setManagerHostname(fakeNodeHostName);
                    fakeManagerNode.setManagerPort(4119);
                    fakeManagerNode.setHeartbeatPort(4120);
                    ManagerNodeInformation fakeNode = new ManagerNodeInformation();
                    fakeNode.setManagerNode(fakeManagerNode);
                    // Only the second synthetic node is marked offline and upgrade-required. At
                    // least two nodes are needed to show that state, and the demo-mode default of
                    // 2 includes it.
                    if(i==1){
                        fakeNode.setOffline(true);
                        fakeNode.setUpgradeRequired(true);
                    }
                    fakeNode.setReal(false);
                    // Marked not real, then given generated values, including spark data that
                    // feeds sparkMax.
                    fakeNode.generateFakeData();
                    managerNodeInformationList.add(fakeNode);
                }
            }
    }

    private void generateNetworkGraph(List<TenantDatabaseServer> tenantDatabaseServerList, List<ManagerNodeInformation> managerNodeInformationList) throws Exception{

        // The largest spark value across all nodes, shared by every node so all sparklines use one
        // scale. It stays 0 when every array is empty or holds no positive value.
        float sparkMax = 0;
        for (ManagerNodeInformation n : managerNodeInformationList) {
            for (int i = 0; i < n.getSparkData().length; i++) {
                if (n.getSparkData()[i] > sparkMax) {
                    sparkMax = n.getSparkData()[i];
                }
            }
        }

        NetworkGraph graph = new NetworkGraph(locale);
        graph.setRemoveFromCacheAfterRetrieve(true);
        List<NetworkNode> databaseServerList = new ArrayList<NetworkNode>();

        // Primary Database Node
        NetworkNode rootNode = new NetworkNode(true);
        rootNode.setIcon(servletContext.getRealPath("/images/icons/sql_server.svg"), 48, 48);
        TenantDatabaseServer defaultServer = Core.getDefaultTenantDatabaseServer();
        rootNode.setAddressLabel(defaultServer.getServerTypeDescription(locale));
        rootNode.setNameLabel(defaultServer.getAddressAndInstanceDescription(locale));
        rootNode.setNameFont(FontUtilities.getFont(new FontSpec(Font.BOLD, 11)));
        rootNode.setStatusLabel(rm.getString("systemInformation.primary"));

        for (TenantDatabaseServer tenantDatabaseServer : tenantDatabaseServerList) {
            NetworkNode node = new NetworkNode(true);
            node.setIcon(servletContext.getRealPath("/images/icons/sql_server.svg"), 48, 48);
            node.setAddressLabel(tenantDatabaseServer.getServerTypeDescription(locale));
            node.setNameLabel(tenantDatabaseServer.getAddressAndInstanceDescription(locale));
            node.setNameFont(FontUtilities.getFont(new FontSpec(Font.BOLD, 11)));
            node.setStatusLabel(rm.getString("systemInformation.secondary"));
            // Clicking a secondary node calls a page script with that server's ID.
            node.setLink("javascript:doOpenDatabaseServer(" + tenantDatabaseServer.getTenantDatabaseServerID().intValue() + ");");
            databaseServerList.add(node);
        }
        // Places the primary in the middle of the row. With 3 secondaries, 3/2 = 1 gives S0, P,
        // S1, S2. With none, the primary is the only node.
        databaseServerList.add(databaseServerList.size() / 2, rootNode);
        graph.setDatabaseServerList(databaseServerList);

        List<NetworkNode> managerNodeList = new ArrayList<NetworkNode>();
        for (ManagerNodeInformation managerNodeInformation : managerNodeInformationList) {
            ManagerNode managerNode = managerNodeInformation.getManagerNode();
            NetworkNode node = new NetworkNode(false);
            node.setStatusLabel(managerNodeInformation.getStatus(context));

            // Only nodes with a positive ID get a link and tooltip.
            if (managerNodeInformation.getManagerNode().getManagerNodeID() > 0) {
                node.setLink("javascript:doOpenManagerNode(" + managerNodeInformation.getManagerNode().getManagerNodeID().intValue() + ");");
                node.setTooltip(managerNodeInformation.getManagerNode().getManagerHostname() +" ("+ managerNodeInformation.getStatus(context) +")");
            }
            // Offline nodes get a warning icon, orange status text and line, and the disabled
            // manager icon. The FIPS flag picks the FIPS icon variant in both branches.
            if (managerNodeInformation.isOffline()) {
                node.setStatusIcon(servletContext.getRealPath("/"+PlatformAssetPaths.ICON_WARNING.getEffectivePath()), 18, 18);
                node.setStatusFont(FontUtilities.getFont(new FontSpec(Font.BOLD, 12)));
                node.setStatusColor(Graph.COLOR_ORANGE);
                node.setLineColor(Graph.COLOR_ORANGE);
                if (managerNode != null && (managerNode.getIsFIPS())) {
                    node.setIcon(PlatformAssetPaths.ICON_MANAGER_FIPS_DISABLED.getResourcePath(), 48, 48);
                } else {
                    node.setIcon(PlatformAssetPaths.ICON_MANAGER_DISABLED.getResourcePath(), 48, 48);
                }
            } else { // Normal
                if (managerNode != null && (managerNode.getIsFIPS())) {
                    node.setIcon(PlatformAssetPaths.ICON_MANAGER_FIPS.getResourcePath(), 48, 48);
                } else {
                    node.setIcon(PlatformAssetPaths.ICON_MANAGER.getResourcePath(), 48, 48);
                }
            }
            node.setNameLabel(managerNodeInformation.getManagerNode().getManagerHostname());
            node.setNameFont(FontUtilities.getFont(new FontSpec(Font.BOLD, 11)));
            node.setAddressLabel(rm.getString("systemInformation.manager"));
            node.setSparkData(managerNodeInformation.getSparkData());
            node.setSparkMax(sparkMax);

            try {
                // An optional resource. If it is missing, not positive, or throws, the node keeps
                // its default padding.
                int padding = rm.getInt("dimensions.screen.systemInformation.totalHeightPadding", false);
                if (padding > 0) {
                    node.setTotalHeightPadding(padding);
                }
            } catch (Exception ignore) {}


            managerNodeList.add(node);
        }
        graph.setManagerNodeList(managerNodeList);

        // Each column is 240 pixels, sized for the longer of the two rows. For example, 3 managers
        // and 5 database nodes give 240 * 5 = 1200. The height is fixed at 320.
        graphWidth = 240 *  Math.max(managerNodeList.size(), databaseServerList.size());
        graphHeight = 320;
        graph.setWidth(graphWidth);
        graph.setHeight(graphHeight);

        // The graph is rendered into GraphCache, and the returned key lets the page fetch the
        // image. The image map is named "graph".
        graphImageKey = GraphCache.render(graph, context);
        graphImageMap = graph.getImageMap("graph", "");

    }

    /**
     * @return the graphType
     */
    public String getGraphType() {
        return graphType;
    }

    /**
     * @return the graphImageMap
     */
    public String getGraphImageMap() {
        return graphImageMap;
    }

    /**
     * @return the graphImageKey
     */
    public String getGraphImageKey() {
        return graphImageKey;
    }

    /**
     * @return the graphWidth
     */
    public int getGraphWidth() {
        return graphWidth;
    }

    /**
     * @return the graphHeight
     */
    public int getGraphHeight() {
        return graphHeight;
    }

    /**
     * Top-level groups get ids group_0, group_1 and so on, in list order.
     */
    public TreeviewItem getInfoTreeRoot() {
        TreeviewItem root = new TreeviewItem();
        root.setId("root");
        root.setText(rm.getString("systemInformation.systemInformation"));
        root.setHref("#");
        root.setIcon(PlatformAssetPaths.ICON_HOST.getEffectivePath());
        root.setRoot(true);
        int x = 0; // A counter for the top level groups to be used in the ID for the group
        for (SystemInformationGroup infoGroup : informationGroups) {
            addGroup(infoGroup, root, "group_" + x);
            x++;
        }
        return root;
    }


    /**
     * Recurses through sub-groups. Items get "<id>_item_<n>" and sub-groups "<id>_<n>". For
     * example, the third item of the second sub-group of group_0 is group_0_1_item_2, so ids stay
     * unique at any depth.
     */
    public void addGroup(SystemInformationGroup infoGroup, TreeviewItem toNode, String id) {
        TreeviewItem group = new TreeviewItem();
        group.setId(id);
        group.setText(infoGroup.getName(locale));
        group.setHref("#");

        group.setIcon(infoGroup.getIcon().toString());
        toNode.addChild(group);

        int y = 0; // A counter for the items in the group
        for (SystemInformationItem infoItem : infoGroup.getItems()) {
            TreeviewItem item = new TreeviewItem();
            item.setId(id + "_item_" + y);
            item.setText(infoItem.getName(locale));
            item.setHref("#");
            item.setIcon(null);

            item.setDescription(infoItem.getValue(locale));
            item.setDescriptionOffset(615);

            group.addChild(item);
            y++;
        }

        int x = 0; // A counter for the sub-groups of the current group
        for (SystemInformationGroup subInfoGroup : infoGroup.getSubGroups()) {
            addGroup(subInfoGroup, group, id + "_" + x);
            x++;
        }
    }

    /**
     * Returns the available graph descriptors.
     *
     * @return list of graph descriptors
     */
    public List<AbstractGraphDescriptor> getGraphDescriptor() {
        // Queries SystemInformation afresh on each call, from the same source processRequest
        // matches against.
        return SystemInformation.getGraphDescriptor();
    }

    /**
     * Reflects the verbose parameter read by the last processRequest.
     */
    public boolean isVerbose() {
        return verbose;
    }
}
