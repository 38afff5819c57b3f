/*
 * Static data-access helpers for the entitys table, each delegating to the generic PersistentPeer
 * with the Entity class, the table name or a fresh Entity. Deletion has two forms. doDelete
 * removes rows, and on SQL Server first clears the matching attribute rows unless the
 * cascade-delete setting is on. markForDelete only rewrites HostID to MARKED_DELETED. The class
 * also registers search column mappings and fills Entity display fields for a whole list.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.db.SqlServerInstance;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The PersistentPeer for the Entitys table
 *
 */
public class EntityPeer extends PersistentPeer {
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(EntityPeer.class);
    
    /**
     * This is the HostID value that markForDelete writes in place of the real host ID, so the row
     * stays in the table but is flagged.
     */
    public static final int MARKED_DELETED = -1;
    
    /**
     * Ctor
     */
    public EntityPeer() {
    }

    /**
     * Retrieves a single Entity.
     * 
     * @param primaryKeyID
     * @return Entity
     * @throws SQLException
     */
    public static Entity retrieveByPK(Long primaryKeyID, TNSession session) throws SQLException {
        // A new Entity is handed to the generic lookup, and the result is cast back to Entity.
        return (Entity) PersistentPeer.retrieveByPK(new Entity(), primaryKeyID, session);
    }

    /**
     * @param criteria
     * @return
     * @throws SQLException
     */
    public static List<Entity> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(Entity.class, criteria, session);
    }

    /**
     * @param criteria
     * @return
     * @throws SQLException
     */
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(Entity.class, criteria, session);
    }

    /**
     * @param values
     * @param where
     * @throws SQLException
     */
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(Entity.TABLE_NAME, values, where, session);
    }

    /**
     * On SQL Server, unless cascade delete is enabled, the matching attributes are deleted first.
     * 
     * @param where
     * @throws SQLException
     */
    public static void doDelete(Where where, TNSession session) throws SQLException {
        if (session.getPersistenceInstance().getDBInstance() instanceof SqlServerInstance
                && !Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.useCascadeDeleteToPruneAttribute2s, session)) {
            // The attribute delete uses a subquery that selects EntityID from entitys under the
            // same where clause. It must therefore run before the entity rows are deleted, because
            // afterward the subquery would match nothing. Example: a where on HostID 5 deletes the
            // attributes of host 5's entities first, then the entities.
            Where whereForAttribute2s = new Where("EntityID", Where.IN,
                Select.SelectHelper.create(Entity.TABLE_NAME, Entity.ENTITYID, where));
            Attribute2Peer.doDeleteWithRowLock(whereForAttribute2s, session);
        }
        // Runs on every database; on other databases, or when the setting is on, no attribute rows
        // are deleted here.
        PersistentPeer.doDelete(Entity.TABLE_NAME, where, session);
    }
    
    /**
     * Lightweight deletion. Just mark the entity as deleted by changing the hostId status.
     */
    public static void markForDelete(Where where, TNSession session) throws SQLException{
        // Updates only HostID, leaving every other column and any attribute rows in place.
        PersistentPeer.doUpdate(Entity.TABLE_NAME, 
                    new Values().add(Entity.HOSTID_COLUMN, MARKED_DELETED) , 
                        where, session);
    }

    /**
     * @param items
     * @param writer
     * @param session
     * @throws Exception
     */
    public static void toXML(Collection<Entity> items, XMLWriter writer, ITNSession session) throws Exception {
        PersistentPeer.toXML(Entity.class, items, writer, session);
    }

    // Search2 Helper
    public static void addSearchColumnMaps(Search2<Entity> search) {
        search.addSearchColumnMap("type", Entity.TABLE_NAME, Entity.TYPE, Types.VARCHAR);
        search.addSearchColumnMap("key", Entity.TABLE_NAME, Entity.KEY, Types.VARCHAR);
        // Registered through the single-argument overload, with no table or column, because this
        // field is filled by populateSummaryFields rather than stored in entitys.
        search.addSearchColumnMap("summaryIMRuleName");
    }
    
    public static void populateSummaryFields(List<Entity> entities, Locale locale, TNSession session) {
        // One resource manager and one name provider are built here and shared by every entity in
        // the list.
        ResourceManager rm = ResourceManager.getInstance(locale, IntegrityPluginConstants.NAMESPACE);
        IntegrityMonitoringNameProvider imNp;
        try {
            imNp = new IntegrityMonitoringNameProvider(session);
            for (Entity entity : entities) {
                entity.populateSummaryFields(rm, imNp, session);
            }
        } catch (Exception ex) {
            // Any exception, including one thrown partway through the loop, is logged and
            // swallowed. Entities already processed keep their filled fields, the rest keep their
            // earlier values, and the caller gets no error.
            log.error("Unable to load entity:", ex);
        }
        
    }

}
