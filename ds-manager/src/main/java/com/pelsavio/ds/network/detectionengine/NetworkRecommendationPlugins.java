/*
 * Plugs network connection types (element type APPLICATIONTYPE) and payload filters
 * (PAYLOADFILTER) into the detection and recommendation engine by registering retrievers,
 * factories, providers and callbacks with a RecommendationsManager. Assignment delegates cache a
 * host's direct, per-interface and profile-chain rule rows, so the engine can ask whether a rule
 * is assigned and can add or remove rows through the same cache. Execution delegates load every
 * light rule row plus the host and profile overrides, then decide whether recommendations are
 * effectively off; a payload filter counts as off whenever its connection type is. After actions
 * run, payload-filter dependencies are repaired, and the string generator counts what is assigned,
 * what is to be assigned and what is to be unassigned. PortsConcrete and PortRange turn a
 * connection type's port settings into inclusive ranges that can be queried by port and protocol.
 */
package com.pelsavio.ds.network.detectionengine;

import com.dranotix.commoncore.detectionengine.Rule;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.detectionengine.scriptinterface.Ports;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
import com.dranotix.manager.core.detectionengine.EvaluationContextConcrete;
import com.dranotix.manager.core.detectionengine.HostAssignmentInterface;
import com.dranotix.manager.core.detectionengine.HostConfigurationConcrete;
import com.dranotix.manager.core.detectionengine.HostExecutionContext;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentActionImplementation;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentDelegate;
import com.dranotix.manager.core.util.RecommendationUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.DetectionRulePropertiesBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.HostConnectionType;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfaceConnectionType;
import com.pelsavio.ds.network.db.HostInterfaceConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2Peer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingHidden;
import com.pelsavio.ds.network.db.view.LightRecommendationConnectionType;
import com.pelsavio.ds.network.db.view.LightRecommendationConnectionTypePeer;
import com.pelsavio.ds.network.db.view.LightRecommendationPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightRecommendationPayloadFilter2Peer;
import com.pelsavio.ds.platform.api.RecommendationsManager;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkRecommendationPlugins {
    /**
     * Shared by all nested classes. Every debug call is guarded by isDebugEnabled, so the string
     * concatenation is skipped when debug logging is off.
     */
    protected static final Log log = LogFactory.getLog(NetworkRecommendationPlugins.class);
    
    /**
     * Connection types are registered under NetworkPluginConstants.APPLICATIONTYPE and payload
     * filters under PAYLOADFILTER. The same constants are what getElementType returns in the
     * execution delegates and detection-rule providers, so they must stay in step with the keys
     * used here. Only the payload-filter element type gets a recommendation string generator.
     */
    public static void registerPlugins( RecommendationsManager recommendationsManager )
    {
        recommendationsManager.registerRuleRetriever(new ConnectionTypeRuleRetriever());
        recommendationsManager.registerRuleRetriever(new PayloadFilter2RuleRetriever());
        recommendationsManager.registerFlagUpdater(new FlagUpdater());
        recommendationsManager.registerSecurityConfigurationElementAssignmentDelegateFactory(NetworkPluginConstants.APPLICATIONTYPE, new ApplicationTypeDelegateFactory());
        recommendationsManager.registerSecurityConfigurationElementAssignmentDelegateFactory(NetworkPluginConstants.PAYLOADFILTER, new PayloadFilterDelegateFactory());
        // Four host-assignment factories: host level and interface level for connection types,
        // then the same two levels for payload filters.
        recommendationsManager.registerHostAssignmentInterfaceDelegateFactory(new HostConnectionTypeAssignmentDelegateFactory());
        recommendationsManager.registerHostAssignmentInterfaceDelegateFactory(new HostInterfaceConnectionTypeAssignmentDelegateFactory());
        recommendationsManager.registerHostAssignmentInterfaceDelegateFactory(new HostPayloadFilter2AssignmentDelegateFactory());
        recommendationsManager.registerHostAssignmentInterfaceDelegateFactory(new HostInterfacePayloadFilter2AssignmentDelegateFactory());
        // The payload-filter execution delegate reads connection-type rows from the cache of the
        // same execution context, so both factories are registered together.
        recommendationsManager.registerHostExecutionContextDelegateFactory(new HostExecutionConnectionTypeDelegateFactory());
        recommendationsManager.registerHostExecutionContextDelegateFactory(new HostExecutionPayloadFilterDelegateFactory());
        recommendationsManager.registerHostConfigurationProvider(new HostConfigurationConcreteProvider());
        recommendationsManager.registerResolvedStatusCallback(new DPIResolvedStatusCallback());
        recommendationsManager.registerRecommendationStringGenerator(NetworkPluginConstants.PAYLOADFILTER, new PayloadFilterRecommendationStringGenerator());
        recommendationsManager.registerDectionRuleProvider(new ConnectionTypeDetectionRuleProvider());
        recommendationsManager.registerDectionRuleProvider(new PayloadFilterDetectionRuleProvider());
        
        // These are static registrations on EvaluationContextConcrete, separate from the manager
        // instance passed in. Payload filters are tied to IPS filter TBUIDs and connection types
        // to application type TBUIDs.
        EvaluationContextConcrete.registerForIpsFilterTBUID(NetworkPluginConstants.PAYLOADFILTER);
        EvaluationContextConcrete.registerForApplicationTypeTBUID(NetworkPluginConstants.APPLICATIONTYPE);
    }
    
    /**
     * Updates recommendation-mode flags for both rule kinds in a fixed order: connection types
     * first, then payload filters. The payload-filter updater is built from the connection-type
     * updater's id map, which is read only after that updater's own update call has returned, so
     * the two steps must keep this order.
     */
    static class FlagUpdater extends DetectionEngineFactory.FlagUpdater {
        public void updateRecommendationModeFlags(Collection<Rule> rules, TNSession session) throws SQLException {
            RecommendationModeUpdaterConnectionType rmuct = new RecommendationModeUpdaterConnectionType(session);
            rmuct.updateRecommendationModeFlags(rules, session);
            RecommendationModeUpdaterPayloadFilter2 rmupf = new RecommendationModeUpdaterPayloadFilter2(rmuct.getIdMap(), session);
            rmupf.updateRecommendationModeFlags(rules, session);
        }
    }
    
    /**
     * Returns every row of the light connection-type view. The empty Criteria applies no filter,
     * so the result grows with the table.
     */
    static class ConnectionTypeRuleRetriever extends DetectionEngineFactory.RuleRetriever<LightRecommendationConnectionType> {
        public List <LightRecommendationConnectionType> getAllRules(TNSession session) throws SQLException {
            return LightRecommendationConnectionTypePeer.doSelect(new Criteria(), session);
        }
    }
    
    /**
     * Same whole-view select for the light payload-filter rows.
     */
    static class PayloadFilter2RuleRetriever extends DetectionEngineFactory.RuleRetriever<LightRecommendationPayloadFilter2> {
        public List <LightRecommendationPayloadFilter2> getAllRules(TNSession session) throws SQLException {
            return LightRecommendationPayloadFilter2Peer.doSelect(new Criteria(), session);
        }
    }
    
    /**
     * Hands each assignment action for the application-type element type to a new connection-type
     * delegate, passing the action through unchanged.
     */
    static class ApplicationTypeDelegateFactory extends SecurityConfigurationElementAssignmentActionImplementation.DelegateFactory {
        public SecurityConfigurationElementAssignmentDelegate createDelegate(SecurityConfigurationElementAssignmentAction action) {
            return new SecurityConfigurationElementAssignmentDelegateApplicationType(action);
        }
    }
    
    /**
     * Payload-filter counterpart: each action gets its own new delegate.
     */
    static class PayloadFilterDelegateFactory extends SecurityConfigurationElementAssignmentActionImplementation.DelegateFactory {
        public SecurityConfigurationElementAssignmentDelegate createDelegate(SecurityConfigurationElementAssignmentAction action) {
            return new SecurityConfigurationElementAssignmentDelegatePayloadFilter(action);
        }
    }
    
    /**
     * Builds a fresh delegate, and so a fresh empty cache, for each host and security profile pair
     * it is asked for.
     */
    static class HostConnectionTypeAssignmentDelegateFactory extends HostAssignmentInterface.HostAssignmentInterfaceDelegateFactory<HostConnectionType> {
		@Override
		public HostConnectionTypeAssignmentDelegate createDelegate(Integer hostID, Integer securityProfileID) {
			return new HostConnectionTypeAssignmentDelegate(hostID, securityProfileID);
		}
    }
    
    /**
     * Caches one host's direct connection-type rows and the connection-type IDs assigned anywhere
     * in its security profile chain. loadData must run before the query methods; until then both
     * caches are empty and every isRuleAssigned and isRuleAssignedToSecurityProfile call returns
     * false. assignRule and deleteRuleAssignment keep the host cache in step with the rows they
     * write, so answers stay current during one run without reloading.
     */
    static class HostConnectionTypeAssignmentDelegate extends HostAssignmentInterface.HostAssignmentInterfaceDelegate<HostConnectionType> {
    	/**
    	 * Keyed by connection-type ID with one row per key. If the host has two rows for the same
    	 * ID, the row read last replaces the other.
    	 */
    	private Map<Integer, HostConnectionType> hostConnectionTypes = new HashMap<Integer, HostConnectionType>();
    	/**
    	 * Only IDs are kept, because profile-level rows are never changed through this delegate.
    	 */
    	private Set<Integer> profileConnectionTypes = new HashSet<Integer>();

		public HostConnectionTypeAssignmentDelegate(Integer hostID, Integer securityProfileID) {
			super(hostID, securityProfileID);
		}

		@Override
		public void loadData(TNConnection con) throws SQLException {
			// Selects only the rows whose HostID equals this delegate's host.
			for (HostConnectionType c: HostConnectionTypePeer.doSelect(new Criteria().where("HostID", getHostID()), con)) {
				hostConnectionTypes.put(c.getConnectionTypeID(), c);
			}
			// With no security profile, the profile set stays empty, so
			// isRuleAssignedToSecurityProfile answers false for every ID.
			if (getSecurityProfileID() != null) {
				// The query matches SecurityProfileID against every ID in the inheritance chain,
				// so an assignment made on any profile of the chain counts. An ID assigned on
				// several profiles is stored once in the set.
				LinkedList<Integer> inheritenceChain = SecurityProfileChainUtils.getProfileInheritanceChain(getSecurityProfileID(), con);
				List<SecurityProfileConnectionType> profileAssignments = SecurityProfileConnectionTypePeer.doSelect(
						new Criteria(new Where("SecurityProfileID", Where.IN, Types.INTEGER, inheritenceChain.toArray())), con);
				for (SecurityProfileConnectionType t: profileAssignments) {
					profileConnectionTypes.add(t.getConnectionTypeID());
				}
			}
		}

		@Override
		public void assignRule(Integer connectionTypeID, TNSession con) throws SQLException {
			// The row is saved before it is cached, so if save throws, the cache does not report
			// the ID as assigned. Assigning an ID that is already cached replaces the cached entry
			// with the new row.
			HostConnectionType hostConnectionType = new HostConnectionType();
			hostConnectionType.setHostID(getHostID());
			hostConnectionType.setConnectionTypeID(connectionTypeID);
			hostConnectionType.save(con);
			hostConnectionTypes.put(connectionTypeID, hostConnectionType);
		}

		@Override
		public boolean isRuleAssigned(Integer connectionTypeID) {
			// Looks only at host-level rows; profile-level assignments are answered separately by
			// isRuleAssignedToSecurityProfile.
			return hostConnectionTypes.containsKey(connectionTypeID);
		}

		@Override
		public boolean isRuleAssignedToSecurityProfile(Integer connectionTypeID) {
			return profileConnectionTypes.contains(connectionTypeID);
		}

		@Override
		public void deleteRuleAssignment(Integer connectionTypeID, TNSession con) throws Exception {
			// An ID with no cached host row is ignored, including one assigned only through a
			// profile. Otherwise the cache entry is dropped first and the row is then deleted
			// through the session.
			HostConnectionType hi = hostConnectionTypes.get(connectionTypeID);
			if (hi != null) {
				hostConnectionTypes.remove(connectionTypeID);
				hi.delete(con);
			}
		}

		@Override
		public Class<HostConnectionType> getRuleClass() {
			return HostConnectionType.class;
		}
    } 
    
    static class HostInterfaceConnectionTypeAssignmentDelegateFactory extends HostAssignmentInterface.HostAssignmentInterfaceDelegateFactory<HostInterfaceConnectionType> {
		@Override
		public HostInterfaceConnectionTypeAssignmentDelegate createDelegate(Integer hostID, Integer securityProfileID) {
			return new HostInterfaceConnectionTypeAssignmentDelegate(hostID, securityProfileID);
		}
    }
    
    /**
     * Caches the connection-type rows of all the host's network interfaces, grouped by
     * connection-type ID, so one ID maps to several rows when more than one interface carries it.
     * This level supports reading and deleting only.
     */
    static class HostInterfaceConnectionTypeAssignmentDelegate extends HostAssignmentInterface.HostAssignmentInterfaceDelegate<HostInterfaceConnectionType> {
    	private Map<Integer,List<HostInterfaceConnectionType>> hostInterfaceConnectionTypes = new HashMap<Integer, List<HostInterfaceConnectionType>>();

		public HostInterfaceConnectionTypeAssignmentDelegate(Integer hostID, Integer securityProfileID) {
			super(hostID, securityProfileID);
		}

		@Override
		public void loadData(TNConnection con) throws SQLException {
			// The sub-select takes HostInterfaceID from the hostinterfaces table where HostID
			// matches, so the rows for every interface of this host come back in one query.
			for (HostInterfaceConnectionType c: HostInterfaceConnectionTypePeer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, 
					Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", getHostID()))), con)) {
				// Get-or-create of the per-ID list. Putting the same list back is harmless, and it
				// is also how a newly created list gets stored.
				List<HostInterfaceConnectionType> l = hostInterfaceConnectionTypes.get(c.getConnectionTypeID());
				if (l == null) {
					l = new ArrayList<HostInterfaceConnectionType>();
				}
				l.add(c);
				hostInterfaceConnectionTypes.put(c.getConnectionTypeID(), l);
			}
		}

		@Override
		public void assignRule(Integer connectionTypeID, TNSession con) throws SQLException {
			// Interface-level rows are never created here; every call fails with
			// UnsupportedOperationException. Host-level assignment goes through
			// HostConnectionTypeAssignmentDelegate.
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isRuleAssigned(Integer connectionTypeID) {
			return hostInterfaceConnectionTypes.containsKey(connectionTypeID);
		}

		@Override
		public boolean isRuleAssignedToSecurityProfile(Integer connectionTypeID) {
			// Interface rows are not linked to security profiles, so this is always false and no
			// profile data is loaded.
			return false;
		}

		@Override
		public void deleteRuleAssignment(Integer connectionTypeID, TNSession con) throws Exception {
			// Deletes every interface row for the ID before removing the cache entry. If one
			// delete throws, the cache entry is left in place.
			List<HostInterfaceConnectionType> hi = hostInterfaceConnectionTypes.get(connectionTypeID);
			if (hi != null) {
				for (HostInterfaceConnectionType h: hi) {
					h.delete(con);
				}
				hostInterfaceConnectionTypes.remove(connectionTypeID);
			}
		}

		@Override
		public Class<HostInterfaceConnectionType> getRuleClass() {
			return HostInterfaceConnectionType.class;
		}
    } 
    
    /**
     * Builds a fresh payload-filter delegate, with an empty cache, for each host and profile pair.
     */
    static class HostPayloadFilter2AssignmentDelegateFactory extends HostAssignmentInterface.HostAssignmentInterfaceDelegateFactory<HostPayloadFilter2> {
		@Override
		public HostPayloadFilter2AssignmentDelegate createDelegate(Integer hostID, Integer securityProfileID) {
			return new HostPayloadFilter2AssignmentDelegate(hostID, securityProfileID);
		}
    }
    
    /**
     * Same caching scheme as HostConnectionTypeAssignmentDelegate, keyed by payload-filter ID:
     * direct host rows in a map and profile-chain assignments in an ID set, both filled by
     * loadData. getRuleClass returns HostPayloadFilter2.class, the same class postPerformActions
     * passes to HostAssignmentInterface when it assigns or unassigns a filter.
     */
    static class HostPayloadFilter2AssignmentDelegate extends HostAssignmentInterface.HostAssignmentInterfaceDelegate<HostPayloadFilter2> {
    	private Map<Integer, HostPayloadFilter2> hostPayloadFilter2s = new HashMap<Integer, HostPayloadFilter2>();
    	private Set<Integer> profilePayloadFilter2s = new HashSet<Integer>();

		public HostPayloadFilter2AssignmentDelegate(Integer hostID, Integer securityProfileID) {
			super(hostID, securityProfileID);
		}

		@Override
		public void loadData(TNConnection con) throws SQLException {
			// One row is kept per filter ID; when the host has duplicates, the row read last wins.
			for (HostPayloadFilter2 c: HostPayloadFilter2Peer.doSelect(new Criteria().where("HostID", getHostID()), con)) {
				hostPayloadFilter2s.put(c.getPayloadFilter2ID(), c);
			}
			// A null security profile leaves the profile set empty, so no filter counts as
			// assigned through a profile.
			if (getSecurityProfileID() != null) {
				LinkedList<Integer> inheritenceChain = SecurityProfileChainUtils.getProfileInheritanceChain(getSecurityProfileID(), con);
				List<SecurityProfilePayloadFilter2> profileAssignments = SecurityProfilePayloadFilter2Peer.doSelect(
						new Criteria(new Where("SecurityProfileID", Where.IN, Types.INTEGER, inheritenceChain.toArray())), con);
				for (SecurityProfilePayloadFilter2 t: profileAssignments) {
					profilePayloadFilter2s.add(t.getPayloadFilter2ID());
				}
			}
		}

		@Override
		public void assignRule(Integer payloadFilter2ID, TNSession con) throws SQLException {
			// Saved before caching, so a failed save leaves the ID reported as unassigned.
			HostPayloadFilter2 hostPayloadFilter2 = new HostPayloadFilter2();
			hostPayloadFilter2.setHostID(getHostID());
			hostPayloadFilter2.setPayloadFilter2ID(payloadFilter2ID);
			hostPayloadFilter2.save(con);
			hostPayloadFilter2s.put(payloadFilter2ID, hostPayloadFilter2);
		}

		@Override
		public boolean isRuleAssigned(Integer payloadFilter2ID) {
			return hostPayloadFilter2s.containsKey(payloadFilter2ID);
		}

		@Override
		public boolean isRuleAssignedToSecurityProfile(Integer payloadFilter2ID) {
			return profilePayloadFilter2s.contains(payloadFilter2ID);
		}

		@Override
		public void deleteRuleAssignment(Integer payloadFilter2ID, TNSession con) throws Exception {
			// An uncached ID, such as one assigned only through a profile, is a no-op.
			HostPayloadFilter2 hi = hostPayloadFilter2s.get(payloadFilter2ID);
			if (hi != null) {
				hostPayloadFilter2s.remove(payloadFilter2ID);
				hi.delete(con);
			}
		}

		@Override
		public Class<HostPayloadFilter2> getRuleClass() {
			return HostPayloadFilter2.class;
		}
    } 
    
    static class HostInterfacePayloadFilter2AssignmentDelegateFactory extends HostAssignmentInterface.HostAssignmentInterfaceDelegateFactory<HostInterfacePayloadFilter2> {
		@Override
		public HostInterfacePayloadFilter2AssignmentDelegate createDelegate(Integer hostID, Integer securityProfileID) {
			return new HostInterfacePayloadFilter2AssignmentDelegate(hostID, securityProfileID);
		}
    }
    
    /**
     * Caches the payload-filter rows of all the host's interfaces, grouped by filter ID, with one
     * list per ID. Like the connection-type interface delegate, it reads and deletes but never
     * assigns.
     */
    static class HostInterfacePayloadFilter2AssignmentDelegate extends HostAssignmentInterface.HostAssignmentInterfaceDelegate<HostInterfacePayloadFilter2> {
    	private Map<Integer,List<HostInterfacePayloadFilter2>> hostInterfacePayloadFilter2s = new HashMap<Integer, List<HostInterfacePayloadFilter2>>();

		public HostInterfacePayloadFilter2AssignmentDelegate(Integer hostID, Integer securityProfileID) {
			super(hostID, securityProfileID);
		}

		@Override
		public void loadData(TNConnection con) throws SQLException {
			// Uses the same hostinterfaces sub-select as the connection-type interface delegate,
			// so the rows of every interface of this host load at once.
			for (HostInterfacePayloadFilter2 c: HostInterfacePayloadFilter2Peer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, 
					Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", getHostID()))), con)) {
				List<HostInterfacePayloadFilter2> l = hostInterfacePayloadFilter2s.get(c.getPayloadFilter2ID());
				if (l == null) {
					l = new ArrayList<HostInterfacePayloadFilter2>();
				}
				l.add(c);
				hostInterfacePayloadFilter2s.put(c.getPayloadFilter2ID(), l);
			}
		}

		@Override
		public void assignRule(Integer payloadFilter2ID, TNSession con) throws SQLException {
			// Always throws UnsupportedOperationException; filters are assigned at host level
			// instead.
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isRuleAssigned(Integer payloadFilter2ID) {
			return hostInterfacePayloadFilter2s.containsKey(payloadFilter2ID);
		}

		@Override
		public boolean isRuleAssignedToSecurityProfile(Integer payloadFilter2ID) {
			// Interface rows carry no profile link, so this is always false.
			return false;
		}

		@Override
		public void deleteRuleAssignment(Integer payloadFilter2ID, TNSession con) throws Exception {
			// Removes every interface row for the filter ID, then drops the cached list; if a
			// delete throws, the list stays cached.
			List<HostInterfacePayloadFilter2> hi = hostInterfacePayloadFilter2s.get(payloadFilter2ID);
			if (hi != null) {
				for (HostInterfacePayloadFilter2 h: hi) {
					h.delete(con);
				}
				hostInterfacePayloadFilter2s.remove(payloadFilter2ID);
			}
		}

		@Override
		public Class<HostInterfacePayloadFilter2> getRuleClass() {
			return HostInterfacePayloadFilter2.class;
		}
    } 
    
    static class HostExecutionConnectionTypeDelegateFactory extends HostExecutionContext.HostExecutionContextDelegateFactory<LightRecommendationConnectionType> {
    	@Override
    	public HostExecutionConnectionTypeDelegate createDelegate(HostExecutionContext hostExecutionContext) {
    		return new HostExecutionConnectionTypeDelegate(hostExecutionContext);
    	}
    }
    
    /**
     * Prepares connection-type data for one host execution. loadData returns every light
     * connection-type row for the context to cache and, as a side effect, fills the two override
     * maps that isRecommendationsEffectiveOff reads. Before loadData has run, both maps are empty
     * and null is passed for both overrides.
     */
    static class HostExecutionConnectionTypeDelegate extends HostExecutionContext.HostExecutionContextDelegate<LightRecommendationConnectionType> {
    	/**
    	 * Profile-level overrides keyed by connection-type ID. If several profiles in the chain
    	 * override the same ID, the one read last is kept, so the order returned by
    	 * getConnectionTypeOverridesFor decides which wins.
    	 */
    	private Map<Integer, ConnectionTypeOverride> connectionTypeProfileOverrides = new HashMap<Integer, ConnectionTypeOverride>();
    	/**
    	 * Overrides whose SecurityProfileID is null, keyed and replaced the same way.
    	 */
    	private Map<Integer, ConnectionTypeOverride> connectionTypeHostOverrides = new HashMap<Integer, ConnectionTypeOverride>();
    	
		public HostExecutionConnectionTypeDelegate(HostExecutionContext hostExecutionContext) {
			super(hostExecutionContext);
		}

		@Override
		public List<LightRecommendationConnectionType> loadData(TNSession con) throws SQLException {
			Criteria crit = new Criteria();
			// Loads the whole view with an empty Criteria; the returned list is the data the
			// execution context caches for this rule class.
			List<LightRecommendationConnectionType> cacheConnectionTypes = LightRecommendationConnectionTypePeer.doSelect(crit, con);
 			
 			// The chain is used only to fetch the overrides for this host and its profiles.
 			LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(getSecurityProfileID(), con);

 			for (ConnectionTypeOverride o: ConnectionTypeOverridePeer.getConnectionTypeOverridesFor(getHostID(), profileChain, con)) {
 				Integer id = o.getConnectionTypeID();
 				// A null SecurityProfileID marks a host-level override; any other value marks a
 				// profile-level one.
 				if (o.getSecurityProfileID() == null) {
 					connectionTypeHostOverrides.put(id, o);
 				} else {
 					connectionTypeProfileOverrides.put(id, o);
 				}
 			}
			return cacheConnectionTypes;
		}

		@Override
		public Class<LightRecommendationConnectionType> getRuleClass() {
			return LightRecommendationConnectionType.class;
		}

		@Override
		public SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
			return NetworkPluginConstants.APPLICATIONTYPE;
		}

		@Override
		public boolean isRecommendationsEffectiveOff(LightRecommendationConnectionType obj) {
			// Starts from the row's own mode and lets getEffectiveRecommendationModeFor combine it
			// with the profile and host overrides for the same ID; either override may be null
			// when none exists.
			Integer id = obj.getConnectionTypeID();
			int r = obj.getRecommendationsMode();
			r = getEffectiveRecommendationModeFor(r, connectionTypeProfileOverrides.get(id), connectionTypeHostOverrides.get(id));
			return RecommendableVCPersistentObject.isRecommendationsOff(r);
		}
		
		/**
		 * Reads the DPI auto-apply setting for this host and its profile. The payload-filter
		 * delegate reads the same setting, so one value controls both rule kinds.
		 */
		public Setting getAutoApplySetting(TNSession con) throws SQLException {
			return Settings.loadHostSettingWithSecurityProfile(DeepPacketInspectionSettingEditable.detectionEngineStateAutoApplyDPIRules, getHostID(), getSecurityProfileID(), con);
		}
		
		/**
		 * Unlike the payload-filter delegate, this reads the hidden setting for application types.
		 */
		public Setting getUndoAllowedWhenNoRecommendationsExistSetting(TNSession con) throws SQLException {
			return Settings.loadHostSettingWithSecurityProfile(SystemSettingHidden.undoSecurityConfigurationElementApplicationIfNoRecoAppTypes, getHostID(), getSecurityProfileID(), con);
		}
		
		/**
		 * Fixed to false here, while the payload-filter delegate returns true.
		 */
		public boolean isUndoAllowedWhenNoRecommendationsExist() {
			return false;
		}
		
		@Override
		public void postPerformActions(Context context) {
			// nothing to do, not assigning any dependencies for applications
		}
    }
    
    static class HostExecutionPayloadFilterDelegateFactory extends HostExecutionContext.HostExecutionContextDelegateFactory<LightRecommendationPayloadFilter2> {
    	@Override
    	public HostExecutionPayloadFilterDelegate createDelegate(HostExecutionContext hostExecutionContext) {
    		return new HostExecutionPayloadFilterDelegate(hostExecutionContext);
    	}
    }
    
    /**
     * Payload-filter counterpart of HostExecutionConnectionTypeDelegate, with two additions. A
     * filter counts as off whenever its connection type is effectively off, and postPerformActions
     * repairs filter dependencies after the engine has acted.
     */
    static class HostExecutionPayloadFilterDelegate extends HostExecutionContext.HostExecutionContextDelegate<LightRecommendationPayloadFilter2> {
    	/**
    	 * Same last-wins keying by payload-filter ID as the connection-type delegate. Unlike that
    	 * delegate's maps, these two are package-private.
    	 */
    	Map<Integer, PayloadFilter2Override> payloadFilterProfileOverrides = new HashMap<Integer, PayloadFilter2Override>();
    	Map<Integer, PayloadFilter2Override> payloadFilterHostOverrides = new HashMap<Integer, PayloadFilter2Override>();

		public HostExecutionPayloadFilterDelegate(HostExecutionContext hostExecutionContext) {
			super(hostExecutionContext);
		}

		@Override
		public List<LightRecommendationPayloadFilter2> loadData(TNSession con) throws SQLException {
			Criteria crit = new Criteria();
			// Loads the whole light payload-filter view for the context to cache.
			List<LightRecommendationPayloadFilter2> cachePayloadFilters = LightRecommendationPayloadFilter2Peer.doSelect(crit, con);
 			LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(getSecurityProfileID(), con);

 			for (PayloadFilter2Override o: PayloadFilter2OverridePeer.getPayloadFilter2OverridesFor(getHostID(), profileChain, con)) {
 				Integer id = o.getPayloadFilter2ID();
 				// A null SecurityProfileID marks a host-level override.
 				if (o.getSecurityProfileID() == null) {
 					payloadFilterHostOverrides.put(id, o);
 				} else {
 					payloadFilterProfileOverrides.put(id, o);
 				}
 			}
			return cachePayloadFilters;
		}

		@Override
		public Class<LightRecommendationPayloadFilter2> getRuleClass() {
			return LightRecommendationPayloadFilter2.class;
		}

		@Override
		public SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
			return NetworkPluginConstants.PAYLOADFILTER;
		}

		@Override
		public boolean isRecommendationsEffectiveOff(LightRecommendationPayloadFilter2 obj) {
			// Reads connection-type rows from the context's cache, so connection-type data must
			// already be loaded in the same context. The filter's connection type is looked up
			// there by ID.
			HostExecutionContext.PersistentObjectCache<LightRecommendationConnectionType> ctCache = 
				hostExecutionContext.getCachedData(LightRecommendationConnectionType.class);
			LightRecommendationConnectionType ct = ctCache.getByID(obj.getConnectionTypeID());
			// Whatever the filter's own mode and overrides say, a filter whose connection type is
			// effectively off returns true here, and its own overrides are never consulted.
			if( hostExecutionContext.isRecommendationsEffectiveOff(LightRecommendationConnectionType.class, ct)) {
				if (log.isDebugEnabled()) {
					log.debug("Recommendations mode of this filter is as Off due to the application type. Current RECO mode:" + obj.getRecommendationsMode()
							+ " ConnectionTypeID:" + obj.getConnectionTypeID() + " FilterID:" + obj.getPayloadFilter2ID());
				}
				return true;
			}
			Integer id = obj.getPayloadFilter2ID();
			int r = obj.getRecommendationsMode();
			// Reached only when the connection type is not off. This is the same override
			// combination as for connection types, keyed by filter ID.
			r = getEffectiveRecommendationModeFor(r, payloadFilterProfileOverrides.get(id), payloadFilterHostOverrides.get(id));
			return RecommendableVCPersistentObject.isRecommendationsOff(r);
		}
		
		public Setting getAutoApplySetting(TNSession con) throws SQLException  {
			// The same auto-apply setting the connection-type delegate reads.
			return Settings.loadHostSettingWithSecurityProfile(DeepPacketInspectionSettingEditable.detectionEngineStateAutoApplyDPIRules, getHostID(), getSecurityProfileID(), con);
		}
		
		public Setting getUndoAllowedWhenNoRecommendationsExistSetting(TNSession con) throws SQLException {
			// Reads the DPI-specific hidden setting rather than the application-type one.
			return Settings.loadHostSettingWithSecurityProfile(SystemSettingHidden.undoSecurityConfigurationElementApplicationIfNoRecoDPI, getHostID(), getSecurityProfileID(), con);
		}
		
		public boolean isUndoAllowedWhenNoRecommendationsExist() {
			return true;
		}
		
		/**
		 * Runs after the engine's actions, on its own connection from the context. The first pass
		 * takes each filter in the dependency list that is assigned to the host and assigns at
		 * host level every child not yet assigned. The second pass keeps each assigned filter
		 * flagged as needing a dependent filter only if at least one of its parents is assigned;
		 * otherwise its host assignment is deleted. Because of this order, children added in the
		 * first pass are checked in the second. Any exception ends the work and is logged, not
		 * rethrown.
		 */
		@Override
		public void postPerformActions(Context context) {
			TNConnection connection = null;
			try {
				connection = context.beginConnection();
				PayloadFilterDependencyCache.PayloadFilterDependency dependency = PayloadFilterDependencyCache.getPayloadFilterDependency(connection);
				HostAssignmentInterface hostAI = hostExecutionContext.getHostAssignmentInterface();
				
				//automatically assign any required filters
				for( LightRecommendationPayloadFilter2 parent : dependency.getFilterList()) {
					// A parent counts only if isPayloadFilterAssignedToHost reports it as assigned
					// for this host through the context's assignment interface.
					if (SecurityConfigurationElementAssignmentDelegatePayloadFilter.isPayloadFilterAssignedToHost(getHost(), hostAI, parent.getPayloadFilter2ID(), connection)) {
						Set<Integer> childList = dependency.getChildren(parent.getPayloadFilter2ID());
						// A filter with no children yields null and is skipped.
						if (childList != null) {
							for (Integer child: childList) {
								if (!SecurityConfigurationElementAssignmentDelegatePayloadFilter.isPayloadFilterAssignedToHost(getHost(), hostAI, child, connection)) {
									// Assigns the child as a HostPayloadFilter2, that is, at host
									// level.
									hostAI.assignRuleID(HostPayloadFilter2.class, child, connection);		
									if (log.isDebugEnabled()) {
										log.debug("Auto-assigned payload filter " + child + " to host " + getHost().getName() + " as required by payload filter " + parent.getPayloadFilter2ID());
									}
								} else {
									if (log.isDebugEnabled()) {
										log.debug("Found child payload filter " + child + " as required by " + parent.getPayloadFilter2ID());
									}

								}
							}
						}
					}
				}
				
				//automatically unassign any filters that cannot be assigned due to missing dependencies
				for( LightRecommendationPayloadFilter2 child : dependency.getFilterList()) {
					// For example, take filter 11, flagged, with parents {10}. If 10 is assigned,
					// 11 is kept; if no parent is assigned, 11's host assignment is deleted.
					// Unflagged filters are never removed here.
					if (SecurityConfigurationElementAssignmentDelegatePayloadFilter.isPayloadFilterAssignedToHost(getHost(), hostAI, child.getPayloadFilter2ID(), connection) 
							&& child.getFlagRequiresDependentFilterForAssignment()) {
						Integer parentID = null;
						// A null parent set leaves parentID null and so leads to deletion.
						Set<Integer> parentList = dependency.getParents(child.getPayloadFilter2ID());
						if (parentList != null) {
							for (Integer parent: parentList) {
								if (SecurityConfigurationElementAssignmentDelegatePayloadFilter.isPayloadFilterAssignedToHost(getHost(), hostAI, parent, connection)) {
									parentID = parent;
									// The first assigned parent is enough, so the remaining
									// parents are not checked.
									break;
								}
							}
						}
						if (parentID == null) {
							// Removes only the host-level HostPayloadFilter2 assignment.
							hostAI.deleteRuleAssignment(HostPayloadFilter2.class, child.getPayloadFilter2ID(), connection);
							if (log.isDebugEnabled()) {
								log.debug("Auto-unassigned payload filter " + child.getPayloadFilter2ID() + " from host " + getHost().getName() + " because it cannot be assigned alone");
							}
						} else {
							if (log.isDebugEnabled()) {
								log.debug("Found parent payload filter " + parentID + " as required by " + child.getPayloadFilter2ID());
							}
						}
					}
				}

			} catch (Exception ex) {
				// Errors are only logged, so the caller cannot tell that dependency repair stopped
				// partway.
				log.error("Error assigning dependencies", ex);
			} finally {
				// The connection is closed whether or not both passes completed.
				context.close(connection);
			}
		}
    }
    
    /**
     * Unpacks the host ID, profile chain, index infos and connection from the callback data and
     * hands them to NetworkRecommendationUtilities. Any SQLException from that call propagates to
     * the caller.
     */
    static class DPIResolvedStatusCallback implements IVoidCallback<RecommendationUtilities.ResolvedStatusCallbackData, SQLException> {

		@Override
		public void performVoidCallback(RecommendationUtilities.ResolvedStatusCallbackData callbackData) throws SQLException {
			NetworkRecommendationUtilities.updateResolvedStatusOfHostRecommendationsForDPI(callbackData.getHostID(), callbackData.getSecurityProfileChain(), 
					callbackData.getIndexInfos(), callbackData.getConnection());
		}
    	
    }

	/**
	 * Builds the summary string: the assigned count, then the to-assign and to-unassign phrases,
	 * an optional policy-level segment, and last the number recommended for assignment, with
	 * segments separated by "#". Suppose A, B and C are the localized texts for 5 assigned, 2 to
	 * assign and 1 to unassign, there are no policy-level rows, and 7 are recommended; the result
	 * is "A#B. C#7". With nothing to assign or unassign, the middle segment is empty: "A##7".
	 */
	public static class PayloadFilterRecommendationStringGenerator extends RecommendationUtilities.RecommendationStringGenerator {
    	public String generateRecommendationInfoString(Locale locale, SecurityConfigurationElementAssignmentAction.ElementType t, SecurityConfigurationElementAssignmentAction.ElementType[] types, Integer hostID, Integer hostSecurityProfileID, TNSession session) throws SQLException {
    		// The chain is computed once and shared by the assigned-set query and
    		// generateRecommendationInfo.
    		LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(hostSecurityProfileID, session);
    		Set<Integer> assigned = getAssignedPayloadFilter2s(hostID, profileChain, session);
   			Set<Integer> toAssign = new HashSet<Integer>();
   			Set<Integer> toUnassign = new HashSet<Integer>();
    		Set<Integer> toUnassignAtPolicyLevel = new HashSet<Integer>();
    		// Fills the three sets in place; the returned count is appended at the very end of the
    		// string.
    		int recommendedForAssignmentCount = generateRecommendationInfo(types, hostID, hostSecurityProfileID, assigned, profileChain, 
    				toAssign, toUnassign, toUnassignAtPolicyLevel, session);
    			
    		StringBuilder result = new StringBuilder();
    		result.append(new Resource(NetworkPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.deepPacketInspection.assigned", new Object[]{Integer.valueOf(assigned.size())}).getString(locale));
    		// This separator is written even when the next segment is empty, so segment positions
    		// stay fixed.
    		result.append("#");
    		if (!toAssign.isEmpty()) {
    			result.append(new Resource(NetworkPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.deepPacketInspection.toAssign", new Object[]{Integer.valueOf(toAssign.size())}).getString(locale));
    		}
			if (!toUnassign.isEmpty()) {
				// The ". " joiner appears only when the to-assign phrase was written before it.
				result.append(toAssign.isEmpty() ? "" : ". ");
				result.append(new Resource(NetworkPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.deepPacketInspection.toUnassign", new Object[]{Integer.valueOf(toUnassign.size())}).getString(locale));
			}
			
			if (!toUnassignAtPolicyLevel.isEmpty()) {
				result.append("#");
				// The singular resource takes no count argument.
				if (toUnassignAtPolicyLevel.size() == 1) {
					result.append(new Resource(NetworkPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.deepPacketInspection.toUnassignAtPolicyLevel.one").getString(locale));
				} else {
					result.append(new Resource(NetworkPluginConstants.NAMESPACE, "all.recommendation.recommendationInfo.deepPacketInspection.toUnassignAtPolicyLevel", new Object[]{Integer.valueOf(toUnassignAtPolicyLevel.size())})
						.getString(locale));
				}
			}
			
			result.append("#");
			result.append(Integer.toString(recommendedForAssignmentCount));
			
    		return result.toString();
    	}
    	
		/**
		 * Computes recommendation sets for a host when hostID is non-null, otherwise for the
		 * security profile hostSecurityProfileID. toAssign, toUnassign and toUnassignAtPolicyLevel
		 * are filled in place, and their existing entries are kept. The return value is the size
		 * of the effective set recommended for assignment, which also counts IDs already assigned.
		 * assigned should hold the IDs assigned to the host and profile chain, as built by
		 * getAssignedPayloadFilter2s.
		 */
		public static int generateRecommendationInfo(SecurityConfigurationElementAssignmentAction.ElementType[] types, Integer hostID, Integer hostSecurityProfileID, Set<Integer> assigned, LinkedList<Integer> profileChain, 
				Set<Integer> toAssign, Set<Integer> toUnassign, Set<Integer> toUnassignAtPolicyLevel, TNSession session) throws SQLException {
			boolean forHost = hostID != null;
			Set<Integer> idsRecommendedForAssignment = new HashSet<Integer>();
			Set<Integer> idsRecommendedForUnassignment = new HashSet<Integer>();
			// Overrides for the host and chain are read once and applied to both loaded lists
			// below.
			List<ConnectionTypeOverride> ctos = ConnectionTypeOverridePeer.getConnectionTypeOverridesFor(hostID, profileChain, session);
			List<PayloadFilter2Override> pfos = PayloadFilter2OverridePeer.getPayloadFilter2OverridesFor(hostID, profileChain, session);
			
			//Include filters' connection types into the list of the connection types recommended for assignment. 
			//This will take care of recommendations which have only PayloadFilter2IDs but no ConnectionTypeIDs.
			Set<Integer> ctsRecommended = null; Set<Integer> pfsRecommended = null;
			// The source of recommended IDs is chosen by forHost: recommendations stored for the
			// host, or for the security profile.
			if (forHost) {
				ctsRecommended = HostRecoMemQuery.getHostObjIDsForHost(hostID, NetworkPluginConstants.APPLICATIONTYPE, session);
				pfsRecommended = HostRecoMemQuery.getHostObjIDsForHost(hostID, NetworkPluginConstants.PAYLOADFILTER, session);
			} else {
				ctsRecommended = HostRecoMemQuery.getHostObjIDsForSecurityProfile(hostSecurityProfileID, NetworkPluginConstants.APPLICATIONTYPE, session);
				pfsRecommended = HostRecoMemQuery.getHostObjIDsForSecurityProfile(hostSecurityProfileID, NetworkPluginConstants.PAYLOADFILTER, session);
			}
			// Selects filters recommended by their own ID or belonging to a recommended connection
			// type, populating only the four columns the later code reads.
			Criteria payloadFilter2Criteria = new Criteria(
					new Where(
						new Where(
							"PayloadFilter2ID", Where.IN, Types.Type.INTEGER, pfsRecommended.toArray()),
						Where.OR,
						new Where("ConnectionTypeID", Where.IN, Types.Type.INTEGER, ctsRecommended.toArray())))
			.addPropertiesToPopulate(
					new String[] { "PayloadFilter2ID", "ConnectionTypeID", "RecommendationsMode", "Type" });
			List<PayloadFilter2> payloadFilter2s = PayloadFilter2Peer.doSelectForOverride(payloadFilter2Criteria, session);
			// Adds each loaded filter's connection type, so that the connection-type load below
			// covers every filter that connectionTypeMap is later asked about.
			for (PayloadFilter2 pf : payloadFilter2s) {
				Integer ct = pf.getConnectionTypeID();
				if (!ctsRecommended.contains(ct)) {
					ctsRecommended.add(ct);
				}
			}
			Criteria connectionTypeCriteria = new Criteria(
					new Where(
						"ConnectionTypeID", Where.IN, Types.Type.INTEGER, ctsRecommended.toArray())
					)
				.addPropertiesToPopulate(
					new String[] { "ConnectionTypeID", "RecommendationsMode" });
			// Overrides are applied to the loaded objects in place before any recommendation logic
			// reads their modes.
			List<ConnectionType> connectionTypes = ConnectionTypePeer.doSelectForOverride(connectionTypeCriteria, session);
			ConnectionTypeOverridePeer.apply(connectionTypes, ctos, false, profileChain);
			PayloadFilter2OverridePeer.apply(payloadFilter2s, pfos, false, profileChain);
			if (forHost) {
				// Takes the host's recommendations, limited to the index infos masked by the
				// requested element types.
				Collection<HostRecoMemQuery.Recommendation> recommendations = HostRecoMemQuery.getRecommendations(hostID, HostRecoMemQuery.getMaskedIndexInfos(types, session), session);
				// The raw Collection cast lets host recommendations here and profile summaries
				// below go through the same utility methods.
				idsRecommendedForAssignment = NetworkRecommendationUtilities.getEffectiveIPSFilterIDsRecommendedForAssignment((Collection) recommendations , connectionTypes , payloadFilter2s);
				idsRecommendedForUnassignment = NetworkRecommendationUtilities.getEffectiveIPSFilterIDsRecommendedForUnassignment((Collection) recommendations , connectionTypes , payloadFilter2s);
				
				// Index by ID so each filter can find its connection type in one lookup.
				Map<Integer, ConnectionType> connectionTypeMap = new HashMap<Integer, ConnectionType>();
				for( ConnectionType ct : connectionTypes) {
					connectionTypeMap.put(ct.getConnectionTypeID(), ct);
				}
				for( PayloadFilter2 pf : payloadFilter2s) {
					ConnectionType ct = connectionTypeMap.get(pf.getConnectionTypeID());
					// A filter is added to the unassignment candidates when its own mode or its
					// connection type's mode equals 2 after overrides; every other filter is
					// skipped by continue. For example, connection-type mode 2 with filter mode 0
					// adds the filter, while modes 0 and 1 do not.
					if( ct.getRecommendationsMode() == 2 
							|| pf.getRecommendationsMode() == 2) {
						if (log.isDebugEnabled()) {
							log.debug("This filter is included into the candidate for unassignment list due to the application type. FilterID:" + pf.getPayloadFilter2ID() + " RecommendationsMode:" + pf.getRecommendationsMode()
									+ " ConnectionTypeID:" + ct.getConnectionTypeID() + " RecommendationsMode:" + ct.getRecommendationsMode());
						}
					}
					else {
						continue;
					}
					idsRecommendedForUnassignment.add(pf.getPayloadFilter2ID());
				}
			} else {
				// In the profile branch, a hidden system setting gates the work. When it is false,
				// both sets stay empty, nothing is added to toAssign or toUnassign, and the method
				// returns 0.
				boolean populateRecommendedRuleInfo = Settings.loadSystemSettingAsBoolean(DeepPacketInspectionSettingHidden.showUnresolvedRecommendationsInfoInPolicyPage, session);
				if (populateRecommendedRuleInfo) {
					// Profile-level summaries filtered by the requested element types replace the
					// per-host recommendations.
					Collection<HostRecoMemQuery.RecommendationSummary> recommendations = HostRecoMemQuery.getRecommendationSummarys(hostSecurityProfileID, types, session);
					idsRecommendedForAssignment = NetworkRecommendationUtilities.getEffectiveIPSFilterIDsRecommendedForAssignment((Collection) recommendations , connectionTypes , payloadFilter2s);
					idsRecommendedForUnassignment = NetworkRecommendationUtilities.getEffectiveIPSFilterIDsRecommendedForUnassignment((Collection) recommendations , connectionTypes , payloadFilter2s);
				} else {
					idsRecommendedForAssignment = new HashSet<Integer>();
					idsRecommendedForUnassignment = new HashSet<Integer>();
				}
			}
			
			// Loaded before the loops because the unassign loop checks each candidate's parents.
			PayloadFilterDependencyCache.PayloadFilterDependency dependency = PayloadFilterDependencyCache.getPayloadFilterDependency(session);
				
		   	// toAssign becomes the recommended IDs minus those already assigned. For example,
		   	// recommended {1, 2, 3} and assigned {2} give toAssign {1, 3}.
		   	if (forHost || !idsRecommendedForAssignment.isEmpty()) {
		   		for (Integer id : idsRecommendedForAssignment) {
		   			if (!assigned.contains(id)) {
		   				toAssign.add(id);
		   			}
		   		}
		   	}
		   	// A candidate joins toUnassign only if it is assigned, not also recommended for
		   	// assignment, and has no parent that is assigned or in toAssign. Because of that last
		   	// check, toAssign must be filled first. For example, filter 4 assigned with parents
		   	// {9} stays out of toUnassign when 9 is in toAssign.
		   	if (forHost || !idsRecommendedForUnassignment.isEmpty()) {
	   			for (Integer id : idsRecommendedForUnassignment) {
	   				if (assigned.contains(id) && !idsRecommendedForAssignment.contains(id)) {
		   				boolean foundParent = false;
		   				Set<Integer> parentList = dependency.getParents(id);
		   				if (parentList != null) {
			   				for (Integer parent: parentList) {
			   					if (assigned.contains(parent) || toAssign.contains(parent)) {
			   						foundParent = true;
			   						break;
			   					}
			   				}
		   				}
		   				if (!foundParent) {
			   				toUnassign.add(id);
		   				}
	   				}
	   			}
		   	}
			// Host only: looks up the profile-chain rows that assign filters in toUnassign. It
			// collects row IDs, not filter IDs, so a filter assigned on two profiles of the chain
			// adds two entries.
			if (forHost && !toUnassign.isEmpty()) {
				Where w1 = new Where("securityprofilepayloadfilter2s", "PayloadFilter2ID", Where.IN, Types.INTEGER, toUnassign.toArray());
				Where w2 = new Where("securityprofilepayloadfilter2s", "SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
				List<SecurityProfilePayloadFilter2> ruleList = SecurityProfilePayloadFilter2Peer.doSelect(new Criteria().where(w1, Where.AND, w2), session);
				for (SecurityProfilePayloadFilter2 rule : ruleList) {
					toUnassignAtPolicyLevel.add(rule.getSecurityProfilePayloadFilter2ID());
				}
			}
			// Includes IDs that are recommended but already assigned, so it can exceed toAssign's
			// size.
			return idsRecommendedForAssignment.size();
    	}
    	
    	/**
    	 * Returns the union of filter IDs assigned directly to the host and through any profile in
    	 * the chain. A null hostID skips the host rows and an empty chain skips the profile query;
    	 * with both, the set is empty.
    	 */
    	public static Set<Integer> getAssignedPayloadFilter2s(Integer hostID, List<Integer> profileChain, TNSession session) throws SQLException {
    		Set<Integer> assigned = new HashSet<Integer>();
   			if (hostID != null) {
   				Criteria criteria = new Criteria().where("HostID", hostID);
   				List<HostPayloadFilter2> list = HostPayloadFilter2Peer.doSelect(criteria, session);
   				for (HostPayloadFilter2 hostPayloadFilter : list) {
   					assigned.add(hostPayloadFilter.getPayloadFilter2ID());
   				}
   			}
   			if (!profileChain.isEmpty()) {
   				Criteria criteria = new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
   				List<SecurityProfilePayloadFilter2> list = SecurityProfilePayloadFilter2Peer.doSelect(criteria, session);
   				for (SecurityProfilePayloadFilter2 securityProfilePayloadFilter : list) {
   					assigned.add(securityProfilePayloadFilter.getPayloadFilter2ID());
   				}
   			}
   			
   			return assigned;
    	}
    	
    	/**
    	 * Maps the assigned filter IDs from getAssignedPayloadFilter2s to the distinct connection
    	 * types those filters belong to.
    	 */
    	public static Set<Integer> getAssignedConnectionTypes(Integer hostID, List<Integer> profileChain, TNSession session) throws SQLException {
    		Set<Integer> ruleIDs = getAssignedPayloadFilter2s(hostID, profileChain, session);
    		Criteria criteria = new Criteria().where(new Where("PayloadFilter2ID", Where.IN, Types.INTEGER, ruleIDs));
    		List<PayloadFilter2> ruleList = PayloadFilter2Peer.doSelect(criteria, session);
    		Set<Integer> connectionTypeIDs = new HashSet<Integer>();
    		for (PayloadFilter2 rule : ruleList) {
    			connectionTypeIDs.add(rule.getConnectionTypeID());
    		}
    		return connectionTypeIDs;
    	}
    }
    
    /**
     * Resolves ports for an application type by matching its GUID against the ConnectionType
     * TBUID. Only the first match is used; no match gives an empty PortsConcrete whose contains
     * always returns false.
     */
    static class HostConfigurationConcreteProvider extends HostConfigurationConcrete.HostConfigurationConcreteProvider {
    	@Override
    	public Ports getPortsForApplicationType(Host host, String applicationTypeGUID, TNSession con) throws Exception {
    		Criteria crit = new Criteria();
			crit.where("TBUID", applicationTypeGUID);
			List <ConnectionType> cts = ConnectionTypePeer.doSelect(crit, con);
			if( ( cts != null ) && !cts.isEmpty() )
    			return getEffectivePortsForHostConnectionType(host, cts.get(0), con);
    		
    		return new PortsConcrete();
    	}
    	
        /**
         * Applies the overrides for this host, its chain and this one connection type to the
         * object in place, then reads port type, ports and protocol from the overridden object.
         */
        private static Ports getEffectivePortsForHostConnectionType(Host host, ConnectionType connectionType, TNSession connection) throws SQLException {
            Integer hostID = host.getHostID();
    		LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), connection);
    		List<ConnectionTypeOverride> connectionTypeOverrides = ConnectionTypeOverridePeer.getConnectionTypeOverridesFor(hostID, profileChain, connectionType.getConnectionTypeID(), connection);
            ConnectionTypeOverridePeer.apply(connectionType, connectionTypeOverrides, false, profileChain);
            int portType = connectionType.getPortType();
            // 1: quick port list, 3: port list reference
            if (portType == 1) {
            	return new PortsConcrete(connectionType.getPorts(), connectionType.getProtocol());
            } else if (portType == 3 && connectionType.getPortListID() != null) {
            	// Loads the port list by primary key; its short items are parsed like a quick port
            	// list.
            	return new PortsConcrete(PortListPeer.retrieveByPK(connectionType.getPortListID(), connection).getShortItems(), connectionType.getProtocol());
            }
            // Any other port type, or type 3 without a port list ID, falls back to the whole range
            // 0-65535 for the connection type's protocol.
            return new PortsConcrete("0-65535",connectionType.getProtocol());
        }
    }
    
    /**
     * Supplies the detection-rule properties screen with connection types and their labels. The
     * label Resources are built once as statics and localized on each call.
     */
    static class ConnectionTypeDetectionRuleProvider extends DetectionRulePropertiesBean.DetectionRuleProvider<ConnectionType> {
    	private static Resource assignmentLabelResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.actionType.applicationTypeAssignmentlabel");
    	private static Resource selectLabelResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.applicationType");
    	private static Resource selectPromptResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.selectApplicationType");
    	private static Resource tbuidPromptResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.applicationTypeTBUID");
    	
		@Override
		public List<ConnectionType> loadAllRules(TNConnection connection) throws SQLException {
			Criteria crit = new Criteria();
			crit.orderBy(ConnectionType.getSchemaTableStatic().get("Name"), true);
			crit.addPropertyToPopulate("Name");
			crit.addPropertyToPopulate("TBUID");
			crit.where("TBUID", Where.NOT_EQUAL, Types.VARCHAR,"");
			return ConnectionTypePeer.doSelect(crit, connection);
		}

		@Override
		public String getActionTypeParameterValue() {
			return "applicationtypeassignment";
		}

		@Override
		public SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
			return NetworkPluginConstants.APPLICATIONTYPE;
		}

		@Override
		public String validateObjectWithTBUIDExists(String tbuidString, TNSession con) throws ValidationException, SQLException {
			List<ConnectionType> conTypeList = ConnectionTypePeer.doSelect(new Criteria(new Where("TBUID",tbuidString)), con);
            if( ( conTypeList == null ) || conTypeList.isEmpty())
                throw new ValidationException( new Resource(NetworkPluginConstants.NAMESPACE, "error.detectionRuleBadApplicationType") );
            return conTypeList.get(0).getTBUID();
		}

		@Override
		public String getAssignmentLabel(Locale locale) {
			return assignmentLabelResource.getString(locale);
		}

		@Override
		public String getSelectLabel(Locale locale) {
			return selectLabelResource.getString(locale);
		}

		@Override
		public String getSelectPrompt(Locale locale) {
			return selectPromptResource.getString(locale);
		}

		@Override
		public String getTBUIDPrompt(Locale locale) {
			return tbuidPromptResource.getString(locale);
		}
    }
    
    /**
     * Payload-filter provider; among the providers shown, it is the only one that overrides
     * supportsExplicitUnassign, and it returns true.
     */
    static class PayloadFilterDetectionRuleProvider extends DetectionRulePropertiesBean.DetectionRuleProvider<PayloadFilter2> {
    	private static Resource assignmentLabelResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.actionType.payloadFilterAssignmentlabel");
    	private static Resource selectLabelResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.payloadFilter");
    	private static Resource selectPromptResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.selectPayloadFilter");
    	private static Resource tbuidPromptResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.payloadFilterTBUID");
    	
		public boolean supportsExplicitUnassign() {
			return true;
		}
		
		@Override
		public List<PayloadFilter2> loadAllRules(TNConnection connection) throws SQLException {
			// Same query shape as for connection types: Name and TBUID only, ordered by Name, with
			// empty TBUIDs excluded.
			Criteria crit = new Criteria();
			crit.orderBy(PayloadFilter2.getSchemaTableStatic().get("Name"), true);
			crit.addPropertyToPopulate("Name");
			crit.addPropertyToPopulate("TBUID");
			crit.where("TBUID", Where.NOT_EQUAL, Types.VARCHAR,"");
			return PayloadFilter2Peer.doSelect(crit, connection);
		}

		@Override
		public String getActionTypeParameterValue() {
			return "payloadfilterassignment";
		}
		
		@Override
		public SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
			return NetworkPluginConstants.PAYLOADFILTER;
		}
		
		@Override
		public String validateObjectWithTBUIDExists(String tbuidString, TNSession con) throws ValidationException, SQLException {
			// The first matching filter's stored TBUID is returned; no match throws with the
			// bad-IPS-filter message.
			List<PayloadFilter2> pldfList = PayloadFilter2Peer.doSelect(new Criteria(new Where("TBUID",tbuidString)), con);
            if( ( pldfList == null ) || pldfList.isEmpty())
                throw new ValidationException( new Resource(NetworkPluginConstants.NAMESPACE, "error.detectionRuleBadIPSFilter") );
            
            return pldfList.get(0).getTBUID();
		}
		
		@Override
		public String getAssignmentLabel(Locale locale) {
			return assignmentLabelResource.getString(locale);
		}
		
		@Override
		public String getSelectLabel(Locale locale) {
			return selectLabelResource.getString(locale);
		}
		
		@Override
		public String getSelectPrompt(Locale locale) {
			return selectPromptResource.getString(locale);
		}
		
		@Override
		public String getTBUIDPrompt(Locale locale) {
			return tbuidPromptResource.getString(locale);
		}
    }
    
    @SuppressWarnings("unused")
	static class PacketFilterDetectionRuleProvider extends DetectionRulePropertiesBean.DetectionRuleProvider<PacketFilter> {
    	private static Resource assignmentLabelResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.actionType.firewallRuleAssignmentlabel");
    	private static Resource selectLabelResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.firewallRule");
    	private static Resource selectPromptResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.selectFirewallRule");
    	private static Resource tbuidPromptResource = new Resource(NetworkPluginConstants.NAMESPACE, "detectionRuleProperties.firewallRuleTBUID");
    	
		@Override
		public List<PacketFilter> loadAllRules(TNConnection connection) throws SQLException {
			Criteria crit = new Criteria();
			crit.orderBy(PacketFilter.getSchemaTableStatic().get("Name"), true);
			crit.addPropertyToPopulate("Name");
			crit.addPropertyToPopulate("TBUID");
			crit.where("TBUID", Where.NOT_EQUAL, Types.VARCHAR,"");
			return PacketFilterPeer.doSelect(crit, connection);
		}
		
		@Override
		public String getActionTypeParameterValue() {
			return "firewallruleassignment";
		}
		
		@Override
		public SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
			return NetworkPluginConstants.FIREWALLRULE;
		}

		@Override
		public String validateObjectWithTBUIDExists(String tbuidString, TNSession con) throws ValidationException, SQLException {
			List<PacketFilter> list = PacketFilterPeer.doSelect(new Criteria(new Where("TBUID",tbuidString)), con);
            if( ( list == null ) || list.isEmpty())
                throw new ValidationException( new Resource(NetworkPluginConstants.NAMESPACE, "error.detectionRuleBadFirewallRule") );
            
            return list.get(0).getTBUID();
		}

		@Override
		public String getAssignmentLabel(Locale locale) {
			return assignmentLabelResource.getString(locale);
		}
		
		@Override
		public String getSelectLabel(Locale locale) {
			return selectLabelResource.getString(locale);
		}
		
		@Override
		public String getSelectPrompt(Locale locale) {
			return selectPromptResource.getString(locale);
		}
		
		@Override
		public String getTBUIDPrompt(Locale locale) {
			return tbuidPromptResource.getString(locale);
		}
    }
    
	/**
	 * Holds inclusive port ranges plus TCP and UDP flags. The no-argument constructor gives no
	 * ranges and enables neither protocol.
	 */
	public static class PortsConcrete implements Ports {

		protected List<PortRange> portRanges = new ArrayList<PortRange>();
        protected boolean tcp = false;
        protected boolean udp = false;

        public PortsConcrete() {}
        
        // protocol: 6 = TCP, 17 = UDP, 4358 = both
        public PortsConcrete( String quickPortList, int connectionTypeProtocol) {
            // Protocol 4358 sets both flags. Any value other than 6, 17 or 4358 sets neither, and
            // contains then returns false for every port.
            if (connectionTypeProtocol == 6 || connectionTypeProtocol == 4358)
                tcp = true;
            if (connectionTypeProtocol == 17 || connectionTypeProtocol == 4358)
                udp = true;
            // A null or empty list leaves the ranges empty, though the protocol flags are already
            // set.
            if (quickPortList == null || quickPortList.length() == 0)
                return;
            
            // For example, "80, 443,1000-2000" loses its spaces and splits into "80", "443" and
            // "1000-2000", giving ranges 80-80, 443-443 and 1000-2000.
            quickPortList = quickPortList.replaceAll(" ", "");
            String[] segments = quickPortList.split(",");   
            for (String s: segments) {
                try {
                    // A segment that does not parse is dropped silently: "abc" and "-5" fail
                    // parseInt, and "5-" splits into one part and fails on parts[1]. Text after a
                    // second dash is ignored, so "1-2-3" becomes 1-2.
                    if (s.indexOf("-") >= 0) {
                        String[] parts = s.split("-");
                        int lp = Integer.parseInt(parts[0]);
                        int hp = Integer.parseInt(parts[1]);
                        portRanges.add(new PortRange(lp,hp));
                    } else {
                        int p = Integer.parseInt(s);
                        portRanges.add(new PortRange(p,p));
                    }
                } catch (NumberFormatException e) {} catch (ArrayIndexOutOfBoundsException e) {}
            }
        }
        
        /**
         * A null port gives false. Otherwise the protocol must name, ignoring case, a protocol
         * this object has enabled, and the port matches if any range contains it. For example,
         * with TCP only and range 80-80, contains(80, "TCP") is true and contains(80, "udp") is
         * false.
         */
        public boolean contains(Integer port, String protocol) {
            if (port == null)
                return false;
            if (("tcp".compareToIgnoreCase(protocol) != 0 || !tcp)
                    && ("udp".compareToIgnoreCase(protocol) != 0 || !udp))
                return false;
            try {
                int p = port.intValue();
                for (PortRange r: portRanges) {
                    if (r.contains(p))
                        return true;
                }
            } catch (NumberFormatException e) {}
            return false;
        }
 
        public List<PortRange> getPortRanges() {
            return portRanges;
        }

        @Override
        public String toString() {
            // Sizes the builder at 12 characters per range line plus 7 for "Ports:\n"; the builder
            // grows if the guess is short.
            StringBuilder s = new StringBuilder((portRanges.size() * 12) + 7);
            s.append("Ports:\n");
            for (PortRange r: portRanges) {
                s.append(r.lowPort + "-" + r.highPort + "\n");
            }
            return s.toString();
        }
        
    }
    
    /**
     * Both ends are inclusive. A range built with its low end above its high end contains no port.
     */
    public static class PortRange {
        protected int lowPort = 0;
        protected int highPort = 0;
 
        public PortRange(int l, int h) {
            lowPort = l;
            highPort = h;
        }

        /**
         * For example, range 1000-2000 contains 1000 and 2000 but not 999 or 2001.
         */
        public boolean contains(int port) {
            return (lowPort <= port && highPort >= port);
        }

        public int getHighPort() {
            return highPort;
        }

        public int getLowPort() {
            return lowPort;
        }
    }
}
