package com.dranotix.manager.core.db;

import com.dranotix.commoncore.detectionengine.Rule;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The indexes of the detection rules (table detectionruletoindexes) and what each rule
 * recommends. A rule gets its index the first time it is asked for (getIndexForTBUID) and keeps
 * it. The IndexInfo of an index tells what the rule's action recommends: the element type (an
 * intrusion prevention rule, application type, ...), assign or unassign, and the element's TBUID
 * and object ID. Rules whose action is not a security element assignment have no IndexInfo.
 *
 * Both are cached per tenant: the indexes for good (they never change), the IndexInfos for a
 * minute, or until clearCache, as rules are edited and updated by security updates.
 */
public class DetectionRuleToIndexPeer extends PersistentPeer
{
    private static final Log log = LogFactory.getLog(DetectionRuleToIndexPeer.class);

    /** How long the IndexInfos of a tenant are used before the rules are read again. */
    static final long INDEX_INFO_LIFETIME_MS = 60 * 1000L;

    /**
     * What one detection rule recommends.
     */
    public static class IndexInfo
    {
        private final int index;

        private final Integer detectionRuleID;

        private final String detectionRuleTBUID;

        private final String detectionRuleName;

        private final SecurityConfigurationElementAssignmentAction.ElementType elementType;

        private final boolean assign;

        private final String assignTBUID;

        private final Integer assignObjectID;

        public IndexInfo(int index, Integer detectionRuleID, String detectionRuleTBUID, String detectionRuleName,
            SecurityConfigurationElementAssignmentAction.ElementType elementType, boolean assign, String assignTBUID, Integer assignObjectID)
        {
            this.index = index;
            this.detectionRuleID = detectionRuleID;
            this.detectionRuleTBUID = detectionRuleTBUID;
            this.detectionRuleName = detectionRuleName;
            this.elementType = elementType;
            this.assign = assign;
            this.assignTBUID = assignTBUID;
            this.assignObjectID = assignObjectID;
        }

        public int getIndex()
        {
            return index;
        }

        public Integer getDetectionRuleID()
        {
            return detectionRuleID;
        }

        public String getDetectionRuleTBUID()
        {
            return detectionRuleTBUID;
        }

        public String getDetectionRuleName()
        {
            return detectionRuleName;
        }

        public SecurityConfigurationElementAssignmentAction.ElementType getElementType()
        {
            return elementType;
        }

        /**
         * True when the rule recommends assigning the element, false for unassigning it.
         */
        public boolean isAssign()
        {
            return assign;
        }

        /**
         * The TBUID of the recommended element, null when the rule names it by ID.
         */
        public String getAssignTBUID()
        {
            return assignTBUID;
        }

        /**
         * The ID of the recommended element; null when no element has the rule's TBUID.
         */
        public Integer getAssignObjectID()
        {
            return assignObjectID;
        }

        public String toString()
        {
            return "IndexInfo[" + index + " rule " + detectionRuleID + " " + (assign ? "assign " : "unassign ") + elementType + " "
                + (assignObjectID != null ? assignObjectID.toString() : assignTBUID) + "]";
        }
    }

    /**
     * The cached indexes and IndexInfos of one tenant.
     */
    private static final class TenantIndexes
    {
        final Map<String, Integer> indexByTBUID = new HashMap<String, Integer>();

        boolean indexesLoaded = false;

        Map<Integer, IndexInfo> infoByIndex = null;

        long infosLoadedAt = 0;
    }

    private static final Map<Integer, TenantIndexes> tenants = new ConcurrentHashMap<Integer, TenantIndexes>();

    /** Element type name to {table, ID column}: where the TBUID of an element is looked up. */
    private static final Map<String, String[]> elementTables = new ConcurrentHashMap<String, String[]>();

    static
    {
        registerElementTable("APPLICATIONTYPE", "connectiontypes", "ConnectionTypeID");
        registerElementTable("PAYLOADFILTER", "payloadfilter2s", "PayloadFilter2ID");
        registerElementTable("FIREWALLRULE", "packetfilters", "PacketFilterID");
        registerElementTable("INTEGRITYRULE", "integrityrules", "IntegrityRuleID");
        registerElementTable("LOGINSPECTIONRULE", "loginspectionrules", "LogInspectionRuleID");
    }

    /**
     * Tells where the elements of a type are, so that a rule naming its element by TBUID gets the
     * element's ID. The table needs a TBUID column.
     */
    public static void registerElementTable(String elementTypeName, String tableName, String idColumn)
    {
        elementTables.put(elementTypeName, new String[] { tableName, idColumn });
    }

    private static TenantIndexes getTenant(TNSession session)
    {
        return tenants.computeIfAbsent(session.getTenantInfo().getID(), id -> new TenantIndexes());
    }

    /**
     * Forgets the tenant's IndexInfos, so that the next request reads the rules again. Call after
     * detection rules change.
     */
    public static void clearCache(ILimitedContext context)
    {
        TenantIndexes tenant = tenants.get(context.getTenantInfo().getID());
        if (tenant != null)
        {
            synchronized (tenant)
            {
                tenant.infoByIndex = null;
            }
        }
    }

    /**
     * Forgets everything cached for every tenant.
     */
    public static void clearAllCaches()
    {
        tenants.clear();
    }

    /**
     * The index of the detection rule with this TBUID, given out now when the rule has none yet.
     * A new index is stored in a transaction of its own, so it stays when the caller's
     * transaction rolls back.
     */
    public static int getIndexForTBUID(String tbuid, TNSession session)
        throws SQLException
    {
        TenantIndexes tenant = getTenant(session);
        synchronized (tenant)
        {
            if (!tenant.indexesLoaded)
            {
                loadIndexes(tenant, session);
            }
            Integer index = tenant.indexByTBUID.get(tbuid);
            if (index != null)
            {
                return index.intValue();
            }
            DetectionRuleToIndex row = new DetectionRuleToIndex();
            row.setTBUID(tbuid);
            TNTransaction transaction = session.getContext().beginTransaction();
            try
            {
                row.save(transaction);
                session.getContext().commit(transaction);
            }
            catch (SQLException e)
            {
                // Another node may have given the TBUID its index at the same time.
                log.debug("Could not store an index for detection rule " + tbuid + ", reading it again: " + e);
            }
            finally
            {
                session.getContext().rollback(transaction);
            }
            loadIndexes(tenant, session);
            index = tenant.indexByTBUID.get(tbuid);
            if (index == null)
            {
                throw new SQLException("No index could be stored for detection rule " + tbuid);
            }
            return index.intValue();
        }
    }

    private static void loadIndexes(TenantIndexes tenant, TNSession session)
        throws SQLException
    {
        List<DetectionRuleToIndex> rows = PersistentPeer.doSelect(DetectionRuleToIndex.class, new Criteria(), session);
        tenant.indexByTBUID.clear();
        for (DetectionRuleToIndex row : rows)
        {
            tenant.indexByTBUID.put(row.getTBUID(), row.getDetectionRuleToIndexID());
        }
        tenant.indexesLoaded = true;
    }

    /**
     * The indexes of all detection rules, giving indexes to rules that have none yet.
     */
    public static int[] getAllIndexesArray(ILimitedContext context, TNSession session)
        throws SQLException
    {
        List<DetectionRule> rules = DetectionRulePeer.doSelect(new Criteria(), session);
        int[] indexes = new int[rules.size()];
        int i = 0;
        for (DetectionRule rule : rules)
        {
            indexes[i++] = getIndexForTBUID(rule.getTBUID(), session);
        }
        java.util.Arrays.sort(indexes);
        return indexes;
    }

    /**
     * The IndexInfo of an index; null when no detection rule has the index or the rule recommends
     * no security element.
     */
    public static IndexInfo getIndexInfo(int index, TNSession session)
        throws SQLException
    {
        return getIndexInfosByIndex(session).get(Integer.valueOf(index));
    }

    /**
     * The IndexInfos of all detection rules that recommend a security element, by index.
     */
    public static List<IndexInfo> getAllIndexInfos(TNSession session)
        throws SQLException
    {
        return new ArrayList<IndexInfo>(getIndexInfosByIndex(session).values());
    }

    /**
     * The IndexInfos of all detection rules that recommend a security element, keyed and ordered
     * by index. The map is not to be changed.
     */
    public static Map<Integer, IndexInfo> getIndexInfosByIndex(TNSession session)
        throws SQLException
    {
        TenantIndexes tenant = getTenant(session);
        synchronized (tenant)
        {
            long now = System.currentTimeMillis();
            if (tenant.infoByIndex == null || now - tenant.infosLoadedAt > INDEX_INFO_LIFETIME_MS || now < tenant.infosLoadedAt)
            {
                tenant.infoByIndex = Collections.unmodifiableMap(loadIndexInfos(session));
                tenant.infosLoadedAt = now;
            }
            return tenant.infoByIndex;
        }
    }

    private static Map<Integer, IndexInfo> loadIndexInfos(TNSession session)
        throws SQLException
    {
        Map<Integer, IndexInfo> infos = new TreeMap<Integer, IndexInfo>();
        Map<String, Map<String, Integer>> idsByTBUIDByTable = new HashMap<String, Map<String, Integer>>();
        for (DetectionRule rule : DetectionRulePeer.doSelect(new Criteria(), session))
        {
            Rule parsed = rule.parseRule();
            if (parsed == null || !(parsed.getAction() instanceof SecurityConfigurationElementAssignmentAction))
            {
                continue;
            }
            SecurityConfigurationElementAssignmentAction action = (SecurityConfigurationElementAssignmentAction)parsed.getAction();
            int index = getIndexForTBUID(rule.getTBUID(), session);
            Integer objectID = action.getId();
            String tbuid = action.getTBUID();
            if (objectID == null && tbuid != null && action.getElementType() != null)
            {
                String[] table = elementTables.get(action.getElementType().toString());
                if (table != null)
                {
                    Map<String, Integer> idsByTBUID = idsByTBUIDByTable.get(table[0]);
                    if (idsByTBUID == null)
                    {
                        idsByTBUID = loadIDsByTBUID(table[0], table[1], session);
                        idsByTBUIDByTable.put(table[0], idsByTBUID);
                    }
                    objectID = idsByTBUID.get(tbuid);
                }
            }
            infos.put(index, new IndexInfo(index, rule.getDetectionRuleID(), rule.getTBUID(), rule.getName(), action.getElementType(),
                action.isAssign(), tbuid, objectID));
        }
        return infos;
    }

    private static Map<String, Integer> loadIDsByTBUID(String tableName, String idColumn, TNSession session)
        throws SQLException
    {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        String sql = "SELECT " + dbInstance.getDatabaseIdentifier("TBUID") + ", " + dbInstance.getDatabaseIdentifier(idColumn) + " FROM "
            + dbInstance.getDatabaseIdentifier(tableName);
        try (PreparedStatement statement = session.getConnection().prepareStatement(sql); ResultSet rows = statement.executeQuery())
        {
            while (rows.next())
            {
                ids.put(rows.getString(1), Integer.valueOf(rows.getInt(2)));
            }
        }
        return ids;
    }
}
