/*
 * Loads a host's viewable baseline entities that are not yet superseded, optionally also covering
 * its cached child host, by adding a host-and-exclusion filter to a caller-supplied Criteria.
 * Before a host is baselined again, the static supersede methods clear its old baseline rows. An
 * upgrade-phase setting and a feature flag pick between detaching, marking for delete, and
 * deleting.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.EntityPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container class for the @Entitys stored for a @Host's configured baseline Selection criteria.
 */

public class HostBaseline {
    protected static final Log log=LogFactory.getLog(HostBaseline.class);
    
    /**
     * The query runs inside the constructor, and the filter is ANDed into the caller's crit, so
     * reusing that Criteria object makes conditions pile up.
     */
    public HostBaseline(Host configurationHost, boolean baselineIncludeStateHost, Criteria crit, TNSession session) throws SQLException {
        Where whereHost = new Where("HostID",configurationHost.getHostID());
        Host childHost=null;
        //BaselineIncludeStateHost handling...
        if (baselineIncludeStateHost) {
            childHost=configurationHost.getCachedChildHost(session);
            // The filter widens to the child host only when one is cached; otherwise only the
            // configuration host's rows match.
            if (childHost!=null)
                whereHost = new Where(new Where("HostID",configurationHost.getHostID()),Where.OR,new Where("HostID",childHost.getHostID()));
        }

        //Only viewable baselines are returned through this API
        Where whereViewable = new Where("ViewableBaseline",true); 
        Where whereHostAndViewable = new Where(whereHost,Where.AND,whereViewable);

        // 1. Get the list of superseded Wases including any Was that are ancilliary baselines.
        Where whereSupersededHost = null;
        if(baselineIncludeStateHost && childHost != null) {
            whereSupersededHost = new Where(new Where("HostID",configurationHost.getHostID()),Where.OR,new Where("HostID",childHost.getHostID()));
        } else {
            whereSupersededHost = new Where("HostID",configurationHost.getHostID());
        }
        // Subselect of the WasEntityID values recorded in supersededentitys for the same host set,
        // used to drop superseded entities.
        Select wasEntityIDs = Select.SelectHelper.create("supersededentitys","WasEntityID",whereSupersededHost);

        // 2. Filter those Was from the set of Boes
        crit.where(Where.AND,new Where(whereHostAndViewable,Where.AND,new Where("EntityID",Where.NOT_IN,wasEntityIDs)));
        entities = EntityPeer.doSelect(crit, session);

    }

    public List<Entity> getEntities() {
        return entities;
    }

    private List<Entity> entities;

    /**
     * Removes the old baseline information for the passed in host (when we are about to baseline it).
     */
    public static void supersedOldBaseline(Host host, TNSession session) throws SQLException {
        supersedOldBaseline(host, session, FeatureFlagClient.instance());
    }

    public static void supersedOldBaseline(Host host, TNSession session, IFeatureFlagClient featureFlag) throws SQLException {
       long t = System.currentTimeMillis();
       int updatePhase = Settings.loadSystemSettingAsInt(SystemSettingHidden.integrityMonitoringEventUpgradePhase, session);
       // Only the configuration host is checked, without its child host. An empty result skips
       // every change and both counters.
       List<Entity> entities = new HostBaseline(host, false, new Criteria(), session).getEntities();

       if(!entities.isEmpty()) {
           Stats.get().totalAgentReactivationsOnEntityDeletionCounter.incrementAndGet();
           try {
               Where hostIdWhere = new Where("HostID", host.getHostID());
               // Phase 0 detaches rows but keeps them. Any other phase marks them for delete when
               // the tenant's flag is on, and deletes them otherwise. Each branch acts on every
               // row with this HostID, not only the viewable ones just loaded.
               if (updatePhase == 0) {
                   //Set the AgentEntity id to null and ViewableBaseline to false.
                   //This will remove the associations, but leave the data in the db.
                   Values values = new Values();
                   values.add("AgentEntityID", Types.Type.BIGINT, null);
                   values.add("ViewableBaseline", Types.Type.BOOLEAN, new Boolean(false));
                   EntityPeer.doUpdate(values, hostIdWhere, session);
               } else if(featureFlag.boolVariation(DsmFeatureFlags.MARK_DELETE_BASELINE.getKey(), session.getTenantInfo().getID(), false)) {
                   EntityPeer.markForDelete(hostIdWhere, session);
               } else {
                   EntityPeer.doDelete(hostIdWhere, session);
               }
           } catch (SQLException ex) {
               // Only SQLExceptions are counted and logged here before being rethrown to the
               // caller.
               Stats.get().agentReactivationFailureOnEntityDeletionCounter.incrementAndGet();
               log.error("Unable to clear old baseline for host "+host.getHostID(), ex);
               throw(ex);
           }
       }
       // The logged count is the number of entities loaded, not the number of rows the update or
       // delete changed.
       log.debug("Superseded "+entities.size()+ " in " + (System.currentTimeMillis() - t) + " ms for host: "+host.getHostname());
    }
}
