package com.pelsavio.ds.integrity.jobs;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.entities.IntegrityEvent;
import com.pelsavio.ds.integrity.db.Attribute2;
import com.pelsavio.ds.integrity.db.Attribute2Peer;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.EntityPeer;
import com.pelsavio.ds.integrity.util.IntegrityUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImEventsMigrationJob {
    /**
     * This job is to migrate im events to have the entities duplicated in the events table and clean up the stale
     * entities. This job has 2 phases.
     *   Phase 1: IM events migration: Scan for all the unmigrated integrity monitoring events and duplicate the entities
     *     info to the events.
     *   Phase 2: IM entities pruning: After the migraton is done, the entities table has redundant entries that
     *     should be deleted as they have no usage. They belong in 2 categories: 1. stale derived entities; 2. short-lived
     *     entities - scanner discovered entities that no longer exist in the agent.
     * The upgrade information is kept in the system settings' integrityMonitoringEventUpgradePhase:
     *    0: IM Events Migration is not done.
     *    1: IM Events Migration is done. Entities Pruning is on progress.
     *    2: IM Entities Pruning is done.
     */
    
    private static int maxRowsPerBatch = 10000;
    private static final Log log = LogFactory.getLog(MaintenanceJob.class);
    
    /**
     * Each call handles at most 10 batches of maxRowsPerBatch rows, which is up to 100,000 events
     * or entities, and then returns. Later calls pick up whatever rows still match, and the saved
     * phase decides which step they run.
     */
    public static void run(ILimitedContext context) throws SQLException {
        int phase;
        try (TNConnection con = context.beginConnection("migration phase fetch")) {
            phase = Settings.loadSystemSettingAsInt(SystemSettingHidden.integrityMonitoringEventUpgradePhase, con);
            String startTimeStr = Settings.loadSystemSettingAsString(SystemSettingHidden.integrityMonitoringEventUpgradeStart, con);
            long current = System.currentTimeMillis();
            // The first call stores its start time, and later calls measure the elapsed time
            // against it.
            if (startTimeStr.isEmpty()) {
                Settings.saveSystemSetting(SystemSettingHidden.integrityMonitoringEventUpgradeStart, String.format("%d", current), null, con);
            } else if (phase != 2 && current - Long.valueOf(startTimeStr) >= 604800000L) {
                log.error("The IM events/entities migration has been running for more than 7 days. It is most likely not normal. Investigation should be done.");
            }
        }
        // Phase 2 matches neither branch, so once pruning is done a call only does the time check
        // above.
        if (phase == 0) {
            // Phase 1: IM events migration
            Where where = new Where(
                    new Where(IntegrityEvent.ISENTITY_COLUMN, Where.Operator.IS_NOT_NULL)
                        .and(new Where(IntegrityEvent.ISKEY_COLUMN, Where.Operator.IS_NULL)),
                    Where.OR,
                    new Where(IntegrityEvent.WASENTITY_COLUMN, Where.Operator.IS_NOT_NULL)
                        .and(new Where(IntegrityEvent.WASKEY_COLUMN, Where.Operator.IS_NULL)));
            for (int round = 0; round < 10; ++round) {
                // Fetch a batch of events
                List<IntegrityEvent> events = null;
                try (TNConnection con = context.beginConnection("fetch im events")) {
                    // Only the event ID and the two entity references are populated. These are all
                    // the migration reads from an event.
                    events = IntegrityEventPeer.doSelect(new Criteria()
                            .addPropertiesToPopulate(new String[] { "IntegrityEventID", "IsEntity", "WasEntity" })
                            .where(where)
                            .maxRows(maxRowsPerBatch),
                            con);
                }
                // An empty batch ends phase 1. A missing events table also produces an empty batch
                // here.
                if (CollectionUtils.isEmpty(events)) {
                    // Finished all events
                    try (TNConnection con = context.beginConnection("migration phase update")) {
                        Settings.saveSystemSetting(SystemSettingHidden.integrityMonitoringEventUpgradePhase, 1, null, con);
                    }
                    log.info("IM Events Upgrade: IM events migration is done. Now proceeding to phase 2: entities pruning.");
                    return;
                } else {
                    // Fetch a batch of related entities' attributes and duplicate the attributes to an events' respective fields
                    Set<Long> entityIds = new HashSet<>();
                    for (IntegrityEvent event : events) {
                        entityIds.add(event.getIsEntity());
                        entityIds.add(event.getWasEntity());
                    }
                    // There may be many attributes for one entity
                    Where getAttributesWhere = new Where(Attribute2.ENTITYID_COLUMN, Where.Operator.IN, entityIds);
                    List<Attribute2> attributes = null;
                    try (TNConnection con = context.beginConnection("fetch im entity's attributes")) {
                        attributes = Attribute2Peer.doSelect(new Criteria().where(getAttributesWhere), con);
                    }
                    // There is only one key for one entity
                    Where getEntityWhere = new Where(Entity.ENTITYID_COLUMN, Where.Operator.IN, entityIds);
                    List<Entity> entities = null;
                    try (TNConnection con = context.beginConnection("fetch im entitys' key")) {
                        entities = EntityPeer.doSelect(new Criteria()
                                .where(getEntityWhere)
                                .addPropertiesToPopulate(new String[] { "EntityID", "Keyy" }), con);
                    }
                    // Translate some of the entity fields to the event's properties
                    Map<Long, String> attributesMap = new HashMap<>(); // Entity id, attribute json
                    Map<Long, String> keyMap = new HashMap<>(); // Entity id, key
                    if (attributes != null) {
                        // Attribute rows are grouped per entity and folded into one JSON string
                        // per entity.
                        attributesMap = attributes.stream().collect(
                                Collectors.groupingBy(Attribute2::getEntityID,
                                Collectors.collectingAndThen(Collectors.toList(),
                                list -> IntegrityUtilities.getAttributesJsonFromAttribute2List(list))));
                    }
                    if (entities != null) {
                        // Collectors.toMap throws IllegalStateException on a duplicate entity ID,
                        // so this depends on each entity having a single key row.
                        keyMap = entities.stream().collect(Collectors.toMap(Entity::getEntityID, Entity::getKey));
                    }
                    for (IntegrityEvent event : events) {
                        if (event.getIsEntity() != null) {
                            // An entity with no attribute row or no key row yields null here.
                            event.setIsAttributesJson(attributesMap.get(event.getIsEntity()));
                            event.setIsKey(keyMap.get(event.getIsEntity()));
                        }
                        if (event.getWasEntity() != null) {
                            event.setWasAttributesJson(attributesMap.get(event.getWasEntity()));
                            event.setWasKey(keyMap.get(event.getWasEntity()));
                        }
                    }
                    // Write the migration into events table
                    try (TNConnection con = context.beginConnection("update im events")) {
                        IntegrityEventPeer.doUpdate(events, con);
                    }
                    // If this is the last batch, IM events migration is done
                    if (events.size() < maxRowsPerBatch) {
                        try (TNConnection con = context.beginConnection("migration phase update")) {
                            Settings.saveSystemSetting(SystemSettingHidden.integrityMonitoringEventUpgradePhase, 1, null, con);
                        }
                        log.info("IM Events Upgrade: IM events migration is done. Now proceeding to phase 2: entities pruning.");
                        return;
                    }
                }
            }
        } else if (phase == 1) {
            // Phase 2: Clean up the entities
            Where where = new Where(Entity.AGENTENTITYID_COLUMN, Where.Operator.IS_NULL)
                    .or(new Where(Entity.VIEWABLEBASELINE_COLUMN, Boolean.valueOf(false)));
            for (int round = 0; round < 10; ++round) {
                // Unlike phase 1, the select, the delete and the phase update share one connection
                // for each round.
                try (TNConnection con = context.beginConnection("delete unused entities")) {
                    List<Entity> entities = EntityPeer.doSelect(
                            new Criteria()
                                .addPropertiesToPopulate(new String[] { "EntityID" })
                                .where(where)
                                .maxRows(maxRowsPerBatch),
                            con);
                    if (CollectionUtils.isEmpty(entities)) {
                        // Finished all entities
                        Settings.saveSystemSetting(SystemSettingHidden.integrityMonitoringEventUpgradePhase, 2, null, con);
                        log.info("IM Events Upgrade: IM entities pruning is done. The upgrade is completed.");
                        return;
                    } else { 
                        List<Long> ids = entities.stream().map(entity -> entity.getEntityID()).collect(Collectors.toList());
                        Where deleteWhere = new Where(Entity.ENTITYID_COLUMN, Where.Operator.IN, ids.toArray(new Long[ids.size()]));
                        EntityPeer.doDelete(deleteWhere, con);
                        // If this is the last batch, IM entities pruning is done
                        if (entities.size() < maxRowsPerBatch) {
                            Settings.saveSystemSetting(SystemSettingHidden.integrityMonitoringEventUpgradePhase, 2, null, con);
                            log.info("IM Events Upgrade: IM entities pruning is done. The upgrade is completed.");
                            return;
                        }
                    }
                }
            }
        }
    }
}
