package com.pelsavio.manager.mt;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.TenantFeatureState;
import com.dranotix.manager.core.db.TenantFeatureStatePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantFeature;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Which tenant features a tenant has. A feature that can be enabled is off until the primary
 * tenant enables it for the tenant; one that can be disabled is on until it is disabled. The
 * states stored for each tenant are cached until {@link #reset()}, which every node does when
 * another node reports a change.
 */
public final class TenantFeatureStateEvaluator {
    private static final Log log = LogFactory.getLog(TenantFeatureStateEvaluator.class);

    private static final TenantFeatureStateEvaluator instance = new TenantFeatureStateEvaluator();

    static {
        ManagerMessages.Type.NOTIFY_TENANTS_FEATURES_CHANGED.setMessageProcessor((message, tenantContext) -> instance.reset());
    }

    private final Map<Integer, Map<String, TenantFeatureState.FeatureState>> statesByTenant = new ConcurrentHashMap<>();

    private final AtomicLong generation = new AtomicLong();

    private TenantFeatureStateEvaluator() {
    }

    public static TenantFeatureStateEvaluator getInstance() {
        return instance;
    }

    /**
     * Whether the tenant has the feature. A feature that is not registered (its plug-in is not
     * running) is not visible.
     */
    public boolean isFeatureVisible(TenantFeature feature, Integer tenantID) {
        String featureName = feature.getFeatureName();
        if (TenantFeature.getFeatureByName(featureName) == null) {
            return false;
        }
        TenantFeatureState.FeatureState state;
        try {
            state = getStates(tenantID).get(featureName);
        } catch (SQLException e) {
            log.error("Unable to read the feature states of tenant " + tenantID, e);
            return false;
        }
        return isVisible(feature, state);
    }

    static boolean isVisible(TenantFeature feature, TenantFeatureState.FeatureState state) {
        if (feature.getFeatureOptions() == TenantFeature.FeatureOptions.CAN_BE_ENABLED) {
            return state == TenantFeatureState.FeatureState.ENABLED;
        }
        return state != TenantFeatureState.FeatureState.DISABLED;
    }

    /**
     * The state stored for the tenant (read now, not from the cache), or null when the feature
     * has its default.
     */
    public TenantFeatureState.FeatureState getFeatureStateForTenant(TenantFeature feature, Integer tenantID, IT0Session t0Session)
            throws SQLException {
        return load(tenantID, t0Session).get(feature.getFeatureName());
    }

    /**
     * Brings the stored states of one kind (enabled or disabled) in line with the features the
     * administrator ticked: a ticked feature of that kind without the state gets a new row to
     * save, an unticked one with the state has its row to delete.
     *
     * @param checkedFeatureNames the ticked features, or null when none is
     */
    public void reconcileStates(Integer tenantID, String[] checkedFeatureNames, TenantFeatureState.FeatureState state,
            List<TenantFeatureState> featureStates, List<TenantFeatureState> statesToSave, List<TenantFeatureState> statesToDelete) {
        TenantFeature.FeatureOptions options = state == TenantFeatureState.FeatureState.ENABLED ? TenantFeature.FeatureOptions.CAN_BE_ENABLED
                : TenantFeature.FeatureOptions.CAN_BE_DISABLED;
        Set<String> checked = checkedFeatureNames == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(checkedFeatureNames));
        for (TenantFeature feature : TenantFeature.getAllFeatures()) {
            if (feature.getFeatureOptions() != options) {
                continue;
            }
            TenantFeatureState stored = null;
            for (TenantFeatureState featureState : featureStates) {
                if (feature.getFeatureName().equals(featureState.getFeatureName()) && featureState.getStateAsFeatureState() == state) {
                    stored = featureState;
                    break;
                }
            }
            if (checked.contains(feature.getFeatureName())) {
                if (stored == null) {
                    TenantFeatureState newState = new TenantFeatureState();
                    newState.setTenantID(tenantID);
                    newState.setFeatureName(feature.getFeatureName());
                    newState.setState(state);
                    statesToSave.add(newState);
                }
            } else if (stored != null) {
                statesToDelete.add(stored);
            }
        }
    }

    /**
     * Forgets the cached states, so that they are read again.
     */
    public void reset() {
        generation.incrementAndGet();
        statesByTenant.clear();
    }

    private Map<String, TenantFeatureState.FeatureState> getStates(Integer tenantID) throws SQLException {
        Map<String, TenantFeatureState.FeatureState> states = statesByTenant.get(tenantID);
        if (states == null) {
            long loadGeneration = generation.get();
            try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection()) {
                states = load(tenantID, connection);
            }
            statesByTenant.put(tenantID, states);
            if (generation.get() != loadGeneration) {
                statesByTenant.remove(tenantID, states);
            }
        }
        return states;
    }

    private static Map<String, TenantFeatureState.FeatureState> load(Integer tenantID, IT0Session t0Session) throws SQLException {
        Criteria criteria = new Criteria();
        criteria.where("TenantID", tenantID);
        Map<String, TenantFeatureState.FeatureState> states = new HashMap<>();
        for (TenantFeatureState featureState : TenantFeatureStatePeer.doSelect(criteria, t0Session)) {
            states.put(featureState.getFeatureName(), featureState.getStateAsFeatureState());
        }
        return states;
    }
}
