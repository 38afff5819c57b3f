package com.dranotix.manager.core.au;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.Component;
import com.dranotix.manager.core.db.ComponentPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One update component (a pattern, an engine, a rule update, ...) for one platform, as stored in
 * the components table: each row is one version of a component, and hostcomponents says which
 * computers (relays, agents, appliances) have which version. The info carries the newest version
 * known and, once populated, how many computers have it (deployed) or an older one (needDeployed).
 */
public class ComponentInfo implements Comparable<ComponentInfo>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** Agent types (hosts.AgentType) counted by populateiAuUpdateRate. */
    static final int AGENT_TYPE_AGENT = 0;
    static final int AGENT_TYPE_APPLIANCE = 3;
    static final int AGENT_TYPE_RELAY = 4;

    private int klass;
    private int type;
    private int id;
    private String name = "";
    private String shortName = "";
    private String className = "";
    private String platformName = "";
    private String productName = "";
    private String currentVer = "";
    private String latestVer = "";
    private Date lastUpdateDate = new Date(0);
    private int deployed = 0;
    private int needDeployed = 0;
    private boolean latest = true;
    private boolean enableUpdate = true;
    private final List<Integer> componentIDs = new ArrayList<Integer>();
    private Integer latestComponentID = null;

    public static Date getEpochdate()
    {
        return new Date(0);
    }

    public int getKlass() { return klass; }

    public int getType() { return type; }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getShortName() { return shortName; }

    public String getClassName() { return className; }

    public String getPlatformName() { return platformName; }

    public String getProductName() { return productName; }

    public void setProductName(String productName) { this.productName = productName == null ? "" : productName; }

    /** The version shown: the computer's own for a computer's list, else the newest known. */
    public String getCurrentVer() { return currentVer; }

    public String getLatestVer() { return latestVer; }

    public Date getLastUpdateDate() { return lastUpdateDate; }

    public int getDeployed() { return deployed; }

    public int getNeedDeployed() { return needDeployed; }

    public boolean isLatest() { return latest; }

    /** Product manifests are not updated through component updates. */
    public boolean isEnableUpdate() { return enableUpdate; }

    /** Share of the counted computers that have the newest version, 0 to 100; 100 when none is counted. */
    public int getUpdateRateValue()
    {
        int total = deployed + needDeployed;
        return total == 0 ? 100 : (int) Math.floor(deployed * 100.0 / total);
    }

    private String rateBar(int width)
    {
        int rate = getUpdateRateValue();
        int filled = width * rate / 100;
        return "<span style='display:inline-block;width:" + width + "px;background:#ddd'><span style='display:inline-block;width:"
                + filled + "px;background:" + (rate == 100 ? "#4caf50" : "#e8a33d") + "'>&nbsp;</span></span> " + rate + "%";
    }

    public String getUpdateRateWithoutAnchor(int width)
    {
        return rateBar(width);
    }

    /** The rate, linked to the list of computers that still lack the newest version. */
    public String getUpdateRateWithAnchor(String href, int width)
    {
        return "<a href=\"" + href.replace("\"", "&quot;") + "\">" + rateBar(width) + "</a>";
    }

    /** Equal to an AuComponent of its class and type, or to the info of the same component and platform. */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ComponentSignature.AuComponent)
        {
            return ((ComponentSignature.AuComponent) o).matches(klass, type);
        }
        if (!(o instanceof ComponentInfo))
        {
            return false;
        }
        ComponentInfo other = (ComponentInfo) o;
        return klass == other.klass && type == other.type && id == other.id && Objects.equals(platformName, other.platformName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(Integer.valueOf(klass), Integer.valueOf(type), Integer.valueOf(id), platformName);
    }

    /** By group, then name, then platform. */
    @Override
    public int compareTo(ComponentInfo o)
    {
        int c = className.compareToIgnoreCase(o.className);
        if (c == 0)
        {
            c = name.compareToIgnoreCase(o.name);
        }
        if (c == 0)
        {
            c = platformName.compareToIgnoreCase(o.platformName);
        }
        return c;
    }

    static String groupKey(Component c)
    {
        return c.getKlass() + "/" + c.getType() + "/" + c.getId() + "/" + (c.getPlatform() == null ? "" : c.getPlatform());
    }

    static boolean newer(String a, String b)
    {
        if (b == null || b.isEmpty())
        {
            return a != null && !a.isEmpty();
        }
        return a != null && StringUtilities.compareSoftwareVersionStrings(a, b) > 0;
    }

    /**
     * One info per component and platform, from its version rows: the newest version and the
     * latest update date.
     *
     * @param session where the components were read
     * @param tenantSession the tenant the names are shown to
     */
    public static List<ComponentInfo> getIAuList(List<Component> components, TNSession session, TNSession tenantSession)
    {
        Locale locale = tenantSession.getContext().getLocale();
        Map<String, ComponentInfo> byGroup = new LinkedHashMap<String, ComponentInfo>();
        for (Component c : components)
        {
            ComponentInfo info = byGroup.get(groupKey(c));
            if (info == null)
            {
                info = new ComponentInfo();
                info.klass = c.getKlass();
                info.type = c.getType();
                info.id = c.getId();
                info.platformName = c.getPlatform() == null ? "" : c.getPlatform();
                ComponentSignature.AuComponent known = ComponentSignature.AuComponent.find(info.klass, info.type);
                info.name = known != null ? known.getNameStr().getString(locale) : c.getName();
                info.shortName = c.getName();
                info.className = new Resource(CoreNamespace.CNS, "iau.comp.grp." + ComponentSignature.getGroupKey(info.klass)).getString(locale);
                info.enableUpdate = info.klass != ComponentSignature.CLASS_PRODUCT;
                byGroup.put(groupKey(c), info);
            }
            info.componentIDs.add(c.getComponentID());
            if (newer(c.getVersion(), info.latestVer))
            {
                info.latestVer = c.getVersion();
                info.currentVer = c.getVersion();
                info.latestComponentID = c.getComponentID();
            }
            if (c.getLastUpdated() != null && c.getLastUpdated().after(info.lastUpdateDate))
            {
                info.lastUpdateDate = c.getLastUpdated();
            }
        }
        return new ArrayList<ComponentInfo>(byGroup.values());
    }

    /** The components on any computer of the tenant. */
    public static List<ComponentInfo> getList(TNSession session) throws SQLException
    {
        return getIAuList(ComponentPeer.doSelect(new Criteria(), session), session, session);
    }

    /**
     * The components of a computer. An agentless virtual machine has none of its own: those of the
     * appliance protecting it are shown. Each is marked latest when the computer has the newest
     * version the manager knows.
     */
    public static List<ComponentInfo> getComponentInfosForHostOrProtectingAppliance(Host host, TNSession session) throws SQLException
    {
        Integer hostID = host.getHostID();
        if (host.getApplianceHostID() != null && !hostHasComponents(hostID, session))
        {
            hostID = host.getApplianceHostID();
        }
        List<Component> own = ComponentPeer.doSelect(new Criteria(new Where("ComponentID", Where.Operator.IN,
                Select.SelectHelper.create("hostcomponents", "ComponentID", new Where("HostID", hostID)))), session);
        List<ComponentInfo> all = getList(session);
        List<ComponentInfo> result = new ArrayList<ComponentInfo>();
        for (ComponentInfo info : getIAuList(own, session, session))
        {
            // getIAuList gives the newest of the computer's versions; compare with the newest known
            for (ComponentInfo known : all)
            {
                if (known.equals(info))
                {
                    info.latestVer = known.latestVer;
                    info.latest = !newer(known.latestVer, info.currentVer);
                    break;
                }
            }
            result.add(info);
        }
        return result;
    }

    private static boolean hostHasComponents(Integer hostID, TNSession session) throws SQLException
    {
        try (PreparedStatement ps = session.getConnection().prepareStatement("SELECT COUNT(*) FROM hostcomponents WHERE HostID = ?"))
        {
            ps.setInt(1, hostID.intValue());
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    public static void populateiAuUpdateRate(List<ComponentInfo> list, TNSession session) throws SQLException
    {
        populateiAuUpdateRate(list, true, true, true, true, session);
    }

    public static void populateUpdateRate(List<ComponentInfo> list, TNSession session) throws SQLException
    {
        populateiAuUpdateRate(list, session);
    }

    /**
     * Counts, for each component, the computers that have its newest version (deployed) and those
     * that have an older one (needDeployed), among the kinds of computer asked for (relays,
     * agents, appliances, or computers of any kind).
     */
    public static void populateiAuUpdateRate(List<ComponentInfo> list, boolean relays, boolean agents, boolean appliances,
            boolean allAgentTypes, TNSession session) throws SQLException
    {
        List<Integer> agentTypes = new ArrayList<Integer>();
        if (relays)
        {
            agentTypes.add(Integer.valueOf(AGENT_TYPE_RELAY));
        }
        if (agents)
        {
            agentTypes.add(Integer.valueOf(AGENT_TYPE_AGENT));
        }
        if (appliances)
        {
            agentTypes.add(Integer.valueOf(AGENT_TYPE_APPLIANCE));
        }
        for (ComponentInfo info : list)
        {
            info.deployed = 0;
            info.needDeployed = 0;
            if ((agentTypes.isEmpty() && !allAgentTypes) || info.latestComponentID == null)
            {
                continue;
            }
            StringBuilder sql = new StringBuilder("SELECT hc.ComponentID, COUNT(DISTINCT hc.HostID) FROM hostcomponents hc"
                    + " JOIN hosts h ON h.HostID = hc.HostID WHERE hc.ComponentID IN (");
            appendPlaceholders(sql, info.componentIDs.size());
            sql.append(")");
            if (!allAgentTypes)
            {
                sql.append(" AND h.AgentType IN (");
                appendPlaceholders(sql, agentTypes.size());
                sql.append(")");
            }
            sql.append(" GROUP BY hc.ComponentID");
            try (PreparedStatement ps = session.getConnection().prepareStatement(sql.toString()))
            {
                int p = 1;
                for (Integer id : info.componentIDs)
                {
                    ps.setInt(p++, id.intValue());
                }
                if (!allAgentTypes)
                {
                    for (Integer t : agentTypes)
                    {
                        ps.setInt(p++, t.intValue());
                    }
                }
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        if (info.latestComponentID.intValue() == rs.getInt(1))
                        {
                            info.deployed += rs.getInt(2);
                        }
                        else
                        {
                            info.needDeployed += rs.getInt(2);
                        }
                    }
                }
            }
        }
    }

    private static void appendPlaceholders(StringBuilder sql, int n)
    {
        for (int i = 0; i < n; i++)
        {
            sql.append(i == 0 ? "?" : ",?");
        }
    }

    /**
     * The product each component is for, as the relays that distribute it show it
     * (iau.product.CLASS.TYPE); components of no particular product keep an empty name.
     */
    public static void populateProductName(List<ComponentInfo> list, ResourceManager rm, TNSession session, TNSession tenantSession)
    {
        for (ComponentInfo info : list)
        {
            String key = "iau.product." + info.klass + "." + info.type;
            String name = rm.getString(key);
            info.setProductName(name == null || name.equals(key) ? "" : name);
        }
    }

    /** A number that changes when a component, its version or its status changes. */
    public static int getComponentHash(Collection<ComponentInfo> list)
    {
        if (list == null)
        {
            return 0;
        }
        int hash = 1;
        for (ComponentInfo info : list)
        {
            hash = 31 * hash + Objects.hash(Integer.valueOf(info.klass), Integer.valueOf(info.type), info.platformName, info.currentVer,
                    Boolean.valueOf(info.latest));
        }
        return hash;
    }
}
