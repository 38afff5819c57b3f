package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.events.api.eventattributes.IntegrityEventAttributes;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.IExceptionCallback;
import com.pelsavio.ds.platform.objects.db.AbstractDatabasePurger;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.profiling.TimingService;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityDatabasePurger extends AbstractDatabasePurger {
	protected static final Log log = LogFactory.getLog(IntegrityDatabasePurger.class);
	private boolean waitBeforePurging = true;
    private IFeatureFlagClient featureFlag= null;

    /**
	 * Query to be used to determine the hosts from which to purge. The value
	 * specified is a parameter for the query determining the number of entities
	 * per host that are used to get the host IDs to purge.
	 */
	private static final String hostToPurgeQuery = "SELECT HostID FROM entitys WHERE AgentEntityID is null GROUP BY HostID " + "HAVING count(*) > ";

	/**
	 * Returns true for any event type other than integrity events. For
	 * integrity events, returns whether baseline purging is skipped during
	 * event purging, or false if that cannot be determined.
	 */
	public boolean allowPurging(IContext context, String eventType) {
		// eventType must not be null. The comparison ignores case.
		if (!eventType.equalsIgnoreCase("IntegrityEvent")) {
			// we are not pruning integrity events, doesn't matter 
			return true;
		} else {
			// we are pruning integrity events, check the baseline purge setting
			try (ITNConnection connection = context.beginConnection()) {
				return IntegrityEventPeer.IntegrityEventPurgeCallback.skipBaselinePurgeDuringEventPurging((TNSession) connection);
			} catch (SQLException e) {
				log.warn("Cannot check if IM baseline purging is done during IM events pruning", e);
			}
		}
		// This is reached only when the setting check failed. Returning false makes doPurge run
		// the entity cleanup.
		return false;
	}

    @Override
	public void doPurge(Context context, int maxPerBatch, int maxPerBatchLow, ICheckShutdown cc, IExceptionCallback exceptionCallback) {		
		long itemStart = System.nanoTime();
		
        // Counters are purged at read-uncommitted isolation, first Counter3 rows and then their
        // keys.
        try (TNConnection connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
            itemStart = System.nanoTime();
            CounterIntegrityPeer.purge(connection, maxPerBatch, cc);
            CounterIntegrityKeyPeer.purge(connection, maxPerBatch, cc);
            if (log.isDebugEnabled()) {
                log.debug("Purged old Counter3 records in " + ((System.nanoTime() - itemStart) / 1000000) + " ms");
            }
        } catch (SQLException e1) {
            log.error("Exception caught while removing old counters: ", e1);
            exceptionCallback.exceptionOccurred(e1);
        }
        // Timing is recorded even after an exception, also when the connection could not be
        // opened.
        TimingService.getService().recordEventTime("Maintenance-PruneIntegrityCounters", itemStart);
        MaintenanceJob.publishMaintenanceMetricEvent("IntegrityCountersPruning", itemStart, context);

        if (!cc.canContinue()) {
            return;
        }

        // The client is created lazily unless setFeatureFlagClient supplied one first.
        if ( featureFlag == null ) {
            featureFlag = FeatureFlagClient.instance();
        }

        // Deleted-entity purging is off when the flag cannot be evaluated, because the default is
        // false.
        if ( featureFlag.boolVariation(DsmFeatureFlags.MARK_DELETE_BASELINE.getKey(), context.getTenantInfo().getID(), false)) {
            try (TNConnection connection = context.beginConnection()) {
                itemStart = System.nanoTime();
                purgeDeletedEntities(connection, cc);
                if (log.isDebugEnabled()) {
                    log.debug("Purged deleted Entity records in " + ((System.nanoTime() - itemStart) / 1000000) + " ms");
                }

                TimingService.getService().recordEventTime("Maintenance-PruneDeletedEntitys", itemStart);
                MaintenanceJob.publishMaintenanceMetricEvent("DeletedEntitysAndAttribute2sPruning", itemStart, context);
            } catch (SQLException e1) {
                log.error("Exception caught while removing deleted Entities: ", e1);
                exceptionCallback.exceptionOccurred(e1);
            }
        }

        // Old entities are purged only when baseline purging is not skipped during event purging,
        // or when that could not be determined.
        if (!allowPurging(context, "IntegrityEvent")) {
            log.debug("Pruning integrity monitoring events and cleaning up IM baselines");

            // Create the pre execution manager message, then optionally wait up to 40 seconds
            // before purging, stopping early if the job may not continue
            try {
				ManagerMessages.createManagerMessage(ManagerMessages.Type.getManagerMessageType(600), null, null, context);
				// Setting this to false skips the wait of up to 40 seconds. A return during the
				// wait also skips the post-purge message, because that finally belongs to the next
				// try.
				if(waitBeforePurging) {
					for (int i = 0; i < 40; i++) {
						Thread.sleep(1000);
						if (!cc.canContinue()) {
							return;
						}
					}
				}
            	
            } catch(InterruptedException e1) {
              Thread.currentThread().interrupt();
              return;
            } catch(Exception e1) {
              //Do nothing 
            }

            try {
            	TimingService.getService().recordEventTime("Maintenance-PruneIntegrityEvents", itemStart);
            	if (cc.canContinue()) {
            		try (TNConnection connection = context.beginConnection()) {
            			itemStart = System.nanoTime();
            			purge(connection, cc);
            			if (log.isDebugEnabled()) {
            				log.debug("Purged old Entity records in " + ((System.nanoTime() - itemStart) / 1000000) + " ms");
            			}
            			TimingService.getService().recordEventTime("Maintenance-PruneEntities", itemStart);
            			MaintenanceJob.publishMaintenanceMetricEvent("OldEntitysAndAttribute2sPruning", itemStart, context);
            		}
            		catch(SQLException e1) {
            			log.error("Exception caught while removing old Entities: ", e1);
            			exceptionCallback.exceptionOccurred(e1);
            		}
            	}
            }finally {
            	//Create the post execution manager message after purge of old Entities 
            	try {
                    // The post-purge message is created whether the purge ran, was skipped because
                    // of shutdown, or failed.
                    ManagerMessages.createManagerMessage(ManagerMessages.Type.getManagerMessageType(602), null, null, context);
            	}catch(Exception e) {
            		//Do nothing 
            	}
            }
            
        }
    }


    static void purge(TNSession session, ICheckShutdown cb)
    throws SQLException {

        if (!cb.canContinue()) {
            return;
        }

        List<Integer> hostIDs = getHostIDsToPurge(session);
        if (!cb.canContinue()) {
            return;
        }

        // Only entities with a null AgentEntityID are ever deleted, which matches the filter in
        // hostToPurgeQuery.
        Where whereAgentEntityIDisNull = new Where("AgentEntityID", Where.IS_NULL);
        // The upgrade phase is read once per pass, so every host in this pass is handled the same
        // way.
        int eventUpgradePhase = Settings.loadSystemSettingAsInt (SystemSettingHidden.integrityMonitoringEventUpgradePhase, session);

        for (Integer hostID : hostIDs) {
            // A manager message is created for each host before its entities are deleted.
            ManagerMessages.createManagerMessage(ManagerMessages.Type.getManagerMessageType(601), null, null, session.getContext());

            if (!cb.canContinue()) {
                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("Purging unused entities for host: " + hostID);
            }
            Where whereEntityForHost = new Where("HostID", hostID);
            Where whereFinal = null;
            // in event upgrade phase 2, purge without checking event references
            if( eventUpgradePhase == 2 )  {
            	whereFinal = new Where(whereEntityForHost, Where.AND, whereAgentEntityIDisNull);
            } else {
            	//Get all the mapped entities to this Host by looking at integrity Events
                // If an entity is being used in an integrity event, it should not be deleted 								
				List<IntegrityJSONEvent> eventsWasEntity = IntegrityEventPeer.doSelect(new Criteria( new Where(new Where("WasEntity",
						Where.IS_NOT_NULL), Where.AND, new Where("HostID", hostID)))
						.addPropertyToPopulate("WasEntity").setDistinct(), session);
                // IDs that events on this host use as WasEntity. Entities with these IDs are kept.
                List<Long> wasEntityIDs = eventsWasEntity.stream().map(event -> event.getWasEntity())
                                                                  .collect(Collectors.toList());
                
                // check if Entity is used as WasEntity
                Where whereNotWasEntity = new Where("EntityID", Where.NOT_IN,
                                IntegrityEventAttributes.getType("WasEntity"), wasEntityIDs);

				List<IntegrityJSONEvent> eventsIsEntity = IntegrityEventPeer
						.doSelect(new Criteria(new Where(new Where("IsEntity", Where.IS_NOT_NULL),
								Where.AND, new Where("HostID", hostID)))
										.addPropertyToPopulate("IsEntity").setDistinct(), session);
                List<Long> isEntityIDs = eventsIsEntity.stream().map(event -> event.getIsEntity())
                                                                 .collect(Collectors.toList());

                // check if Entity is used as IsEntity
                Where whereNotIsEntity = new Where("EntityID", Where.NOT_IN,
                                                   IntegrityEventAttributes.getType("IsEntity"), isEntityIDs);

                // check if Entity is used by Any Event
                Where whereNotReferencedByEvent = new Where(whereNotWasEntity, Where.AND, whereNotIsEntity);

                // entities of the given host that are not referenced by the Was/Is fields of any event
                whereFinal = new Where(new Where(whereEntityForHost, Where.AND , whereAgentEntityIDisNull),
                        Where.AND, whereNotReferencedByEvent);
            }
			// One delete per host. Shutdown is checked before and after it, so a pass can stop
			// partway through the list.
			EntityPeer.doDelete(whereFinal, session); // Delete the unused
														// entities
            if (!cb.canContinue()) {
                return;
            }
        }
    }

	static void purgeDeletedEntities(TNSession session, ICheckShutdown cb) throws SQLException {
		// Deleted entities are the ones with HostID -1. The criteria is reused below both for the
		// count and, with a row limit, as the delete subselect.
		Criteria deletedEntitiesCriteria = new Criteria(new Where(Entity.HOSTID_COLUMN, -1));

        int deletedCount = EntityPeer.doCount(deletedEntitiesCriteria, session);
        int batchSize = Settings.loadSystemSettingAsInt(IntegritySettingHidden.maxIntegrityEntitiesToPurgePerPass, session);
        deletedEntitiesCriteria.setMaxRows(batchSize);

        // Every pass deletes at most batchSize rows, so the count is turned into a number of
        // passes. For example, 2500 marked rows with a batch size of 1000 give ceil(2.5) = 3
        // deletes.
        int numberOfBatches = (int) Math.ceil((double) deletedCount / batchSize);

        Select selectForDelete = Select.SelectHelper.create(Entity.ENTITYID_COLUMN, deletedEntitiesCriteria);
        Where deleteWhere = new Where("EntityID", Where.Operator.IN, selectForDelete);

        // The count is taken once before the loop, so rows marked during the loop may wait for the
        // next run. The loop also stops as soon as shutdown is requested.
        for(int i = 0; i < numberOfBatches && cb.canContinue(); i++) {
            EntityPeer.doDelete(deleteWhere, session);
        }
	}

	/**
	 * This method will return the host IDs that meet the criteria of having
	 * more entities per host than the specified number.
	 */
	private static List<Integer> getHostIDsToPurge(TNSession session)
	throws SQLException {
		List<Integer> returnList = new ArrayList<>();
		// The minimum is an int setting appended after "HAVING count(*) >". Only hosts with more
		// entities than the setting are returned, so a setting of 500 selects hosts with 501 or
		// more.
		String query = hostToPurgeQuery +  Settings.loadSystemSettingAsInt (IntegritySettingHidden.minIntegrityEntitiesToPurge, session);
                PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, query);
		ResultSet rs = p.executeQuery();
		try {
			// A null result set yields an empty list, and purge then deletes nothing.
			if (rs == null) {
				return returnList;
			}
			while (rs.next()) {
				returnList.add(rs.getInt(1));
			}
		} finally {
      if(rs!= null) 
        rs.close();
		}
		return returnList;
	}

        /**
	 * Sets whether to wait before purging integrity entities
	 */
	public void setWaitBeforePurging(boolean wait) {
		this.waitBeforePurging = wait;
	}
	
	public void setFeatureFlagClient(IFeatureFlagClient featureFlag) {
        this.featureFlag = featureFlag;
    }
}
