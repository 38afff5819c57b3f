/*
 * Runs after a host status query and decides whether to raise or clear the packet-driver and
 * payload-driver offline errors through the host updater job. performVoidCallback first filters
 * hosts on power state and license. For appliance-based virtual agents whose configuration host
 * fails isNSX, it then compares the interfaces the agent reports with the stored available
 * interfaces of its parent host, rebuilding fastpath bindings and re-reading at most once. A
 * mismatch spools an interface-mismatch error. An agent that reports none of its stored interfaces
 * instead resolves that error and forces both driver errors with no-interfaces text. A per-tenant
 * cache shared across calls remembers when a VM without boot or suspend times was first seen, so
 * its startup grace period keeps a fixed start.
 */
package com.pelsavio.ds.network.jobs;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.ActiveHostErrorPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.VirtualVMPeer;
import com.dranotix.manager.core.db.general.DriverState;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.protocol.objects.INicShim;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetStatusEvents;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.virtual.AgentlessVcloudShim;
import com.dranotix.manager.core.virtual.VirtualConnection;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.VsphereToolkit;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.NetworkActiveHostError;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.MultiTenantCache;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkHostUpdaterStatusChecker implements IVoidCallback<HostUpdaterCommandGetStatusEvents.CallbackData, RuntimeException> {

	protected final static Log log = LogFactory.getLog(NetworkHostUpdaterStatusChecker.class);

	/**
	 * Per-tenant map from virtual VM ID to the first time getInterfacesAvailableDate needed a
	 * fallback date. This class only adds entries, and the lambda reports the entry count of a
	 * tenant's map to the cache.
	 */
	final static MultiTenantCache<HashMap<Integer,Date>> interfacesAvailableDateMapCache = new MultiTenantCache <HashMap<Integer,Date>> ( 
			"interfacesAvailableTimeCache", 
			-1, 
			map -> map.size()
		);
	
	@Override
	public void performVoidCallback(HostUpdaterCommandGetStatusEvents.CallbackData callbackData) throws RuntimeException {
		// When shouldCheckDriverAndInterfaces returns false, nothing is spooled, so existing
		// driver errors are left as they are.
		if ( shouldCheckDriverAndInterfaces(callbackData.getConfigurationHost(), callbackData.getStateHost(), callbackData.getConnection()) ) {
			// Only the interface comparison sets this. When true, it overrides the reported driver
			// state and forces both driver errors with the no-interfaces descriptions.
			boolean expectedToHaveButHasZeroVirtualInterfaces = false;
			if ( shouldCompareVirtualInterfaces(callbackData.getConfigurationHost(), callbackData.getStateHost(), callbackData.getConnection().getContext()) ) {
				try {
					
					Host stateHost = callbackData.getStateHost();
					Host configurationHost = callbackData.getConfigurationHost();
					// These three may be replaced below by a child host, its parent and a T0
					// system connection, so the callback's originals are copied into locals first.
					TNConnection connectionToPass = callbackData.getConnection();
					
					// Repeats the appliance-type test of shouldCompareVirtualInterfaces; the else
					// branch only logs a warning.
					if ( Host.isDSVABasedType( stateHost.getVirtualType() )) {

						boolean swappedToVCenter = false;
						
						Context t0Context = Tenants.getT0SystemContext();
						try {
							boolean vCloudNSX = false;
							// For virtual type 5, the work moves onto a new connection from the T0
							// system context. The state host becomes the child loaded through
							// AgentlessVcloudShim, and the configuration host becomes that child's
							// parent. If isNSX holds for the child, the comparison is skipped.
							if (stateHost.getVirtualType() == 5){
								swappedToVCenter = true;
								connectionToPass = t0Context.beginConnection();
								stateHost = AgentlessVcloudShim.loadChildVCenterHostFromChildVCloudHost(stateHost, connectionToPass);
								configurationHost = HostPeer.retrieveByPK(stateHost.getParentHostID(), connectionToPass);
								if (log.isDebugEnabled()) {
									log.debug("NetworkHostUpdaterStatusChecker.performVoidCallback vCloud stateHost: " + stateHost.getHostname() +
											", checking if NSX context");
								}
								if (stateHost.isNSX(connectionToPass)){
									if (log.isDebugEnabled()) {
										log.debug("vCloud is NSX, bypassing interface check");
									}
									vCloudNSX = true;
								} else {
									if (log.isDebugEnabled()) {
										log.debug("vCloud is not NSX, proceeding with interface check");
									}
								}
							}
							
							// Interfaces are only compared when a fast path driver is present
							if ( ! vCloudNSX ) {
								// A null fastpath driver version for the configuration host leaves
								// the flag false, so the driver errors then follow the agent
								// status alone.
								if (VirtualVMPeer.getFastPathDriverVersion(configurationHost, connectionToPass) != null) {
									expectedToHaveButHasZeroVirtualInterfaces = compareVirtualAgentInterfacesAndCheckForZeroVirtualInterfaces( stateHost, configurationHost, callbackData.getJob(), connectionToPass );
								}
							}
						} finally {
							// Only the connection opened above is closed; the callback's own
							// connection stays with the caller.
							if (swappedToVCenter) t0Context.close( connectionToPass );
						}
					} else {
						log.warn("Asked to sync virtual agent but not a virtual agent: " + callbackData.getJob().getHostname() );
					}
				} catch (Exception e) {
					// Any failure, SQL errors included, is rethrown unchecked, so the driver-state
					// errors below are not spooled in this run.
					log.warn("Exception caught comparing virtual interfaces for host " + callbackData.getJob().getHostname() + ", re-throwing.", e);
					throw new RuntimeException(e);
				}
			}

			// Each error type is decided separately. A true getStateForDriver result with the flag
			// clear resolves the error, the flag forces the no-interfaces text, and otherwise the
			// plain offline text is spooled.
			int driverState = callbackData.getAgentStatus().getDriverState();
			if ( !expectedToHaveButHasZeroVirtualInterfaces && DriverState.getStateForDriver( DriverState.DriverType.DRIVER_MPF, driverState ) ){
				callbackData.getJob().spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.PACKET_DRIVER_OFFLINE, null, null );
			} else if (expectedToHaveButHasZeroVirtualInterfaces){
				callbackData.getJob().spoolActiveErrorsOnError(NetworkActiveHostError.Type.PACKET_DRIVER_OFFLINE, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.packetDriverOfflineNoVirtualInterfaces"), "", null);
			} else {
				callbackData.getJob().spoolActiveErrorsOnError(NetworkActiveHostError.Type.PACKET_DRIVER_OFFLINE, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.packetDriverOffline"), "", null);
			}
			if ( !expectedToHaveButHasZeroVirtualInterfaces && DriverState.getStateForDriver( DriverState.DriverType.DRIVER_STREAM, driverState ) ){
				callbackData.getJob().spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.PAYLOAD_DRIVER_OFFLINE, null, null );
			} else if (expectedToHaveButHasZeroVirtualInterfaces){
				callbackData.getJob().spoolActiveErrorsOnError(NetworkActiveHostError.Type.PAYLOAD_DRIVER_OFFLINE, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.payloadDriverOfflineNoVirtualInterfaces"), "", null);
			} else {
				callbackData.getJob().spoolActiveErrorsOnError(NetworkActiveHostError.Type.PAYLOAD_DRIVER_OFFLINE, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.payloadDriverOffline"), "", null);
			}

		}
	}

	/**
	 * Returns false for virtual type 1 hosts whose power state is not 2. It also returns false for
	 * appliance-based agents that pass isVirtualMachineWithAMOnlyNSXLicense. Every other host is
	 * checked.
	 */
	private boolean shouldCheckDriverAndInterfaces(Host configurationHost, Host stateHost, TNSession session ) {
		if ( configurationHost.getVirtualType() == 1 ) {
			if ( configurationHost.getVirtualPowerState() != 2 ) {
				// We don't check drivers when we think the VM is powered off
				return false;
			}
		}
		if( (stateHost.isDSVA() || Host.isDSVABasedType(stateHost.getVirtualType()) ) && stateHost.isVirtualMachineWithAMOnlyNSXLicense(session)  ) {
			// dsva with AM only NSX license shouldn't generate System Event for driver offline
			return false;
		}
		return true;
	}
	
	/**
	 * Comparison applies only to appliance-based virtual types, and only when the configuration
	 * host fails isNSX in the given context.
	 */
	private boolean shouldCompareVirtualInterfaces(Host configurationHost, Host stateHost, ILimitedContext context) {
		return Host.isDSVABasedType( stateHost.getVirtualType() ) && !configurationHost.isNSX( context );
	}

	/**
	 * Get the most recent of boot and suspend time. When neither is known,
	 * the date the VM was first seen here is cached per tenant and used instead.
	 * 
	 * @param virtualVM
	 * @param tenantInfo
	 * @return the date from which the interfaces are taken to be available
	 */
	private static Date getInterfacesAvailableDate(VirtualVM virtualVM, TenantInfo tenantInfo ) {
		Date bootTime = virtualVM.getBootTime();
		Date suspendTime = virtualVM.getSuspendTime();
		if ( bootTime != null && suspendTime != null ) {
			// Example: a boot time T and a suspend time 30 minutes later returns the suspend time,
			// because the later of the two wins.
			if (  bootTime.compareTo(suspendTime) < 0 ) return suspendTime;
			return bootTime;
		} else if ( bootTime != null ) {
			return bootTime;
		} else if ( suspendTime != null ) {
			return suspendTime;
		} else {
			HashMap<Integer, Date> interfacesAvailableDateMap = interfacesAvailableDateMapCache.get( tenantInfo );
			if ( interfacesAvailableDateMap == null ) {
				interfacesAvailableDateMap = new HashMap<Integer, Date>();
				// putIfAbsent settles a race between two threads creating the tenant's map. The
				// thread that loses adopts the stored map, so both then lock and update the same
				// instance.
				HashMap<Integer, Date> currentMap = interfacesAvailableDateMapCache.putIfAbsent( tenantInfo, interfacesAvailableDateMap );
				if ( currentMap != null ) interfacesAvailableDateMap = currentMap;
			}
			Date interfacesAvailableDate;
			// Locking the map makes the get-then-put step atomic. The first caller's date is kept,
			// and later calls for the same VM ID receive that same date.
			synchronized ( interfacesAvailableDateMap ) {
				interfacesAvailableDate = interfacesAvailableDateMap.get( virtualVM.getVirtualVMID() );
				if ( interfacesAvailableDate == null ) {
					interfacesAvailableDate = new Date();
					interfacesAvailableDateMap.put( virtualVM.getVirtualVMID(), interfacesAvailableDate );
				}
			}
			if (log.isDebugEnabled()) {
				log.debug( "Have no boot or suspend times for virtualVM: " + virtualVM.getVirtualVMID() + ", hostID: " + virtualVM.getHostID() + ", using cache date of: " + interfacesAvailableDate );
			}
			return interfacesAvailableDate;
		}
	}
	
	/**
	 * Returns true only when all of these hold: the parent host exists, it has a VirtualVM record,
	 * its power state is 2, it is on the agent's virtual appliance, and the grace period since
	 * getInterfacesAvailableDate has passed. The power-state and appliance branches also spool
	 * resolution of any interface-mismatch error, since no comparison will follow.
	 */
	private static boolean shouldCompareInterfacesAndClearErrorsIfNecessary(Host stateHost, HostUpdaterJob job, TNSession session) throws SQLException {
		
		Criteria parentHostsCrit = new Criteria();
		parentHostsCrit.where("HostID", stateHost.getParentHostID() );
		List<Host> parentHosts = HostPeer.doSelectNoHiddenNoExtensions( parentHostsCrit, session );
		
		if ( parentHosts.isEmpty() ) {
			log.warn("Could not find virtual VM for host " + stateHost.getHostname() + ", cannot compare virtual agent interfaces, parentHostID: " + stateHost.getParentHostID() );
			return false;
		} else {
			// Only the first match is used, because the criteria select on the single parent host
			// ID.
			Host parentHost = parentHosts.get(0);
	
			VirtualVM vm = VirtualVMPeer.retrieveByHostID( parentHost.getHostID(), session );
			if ( vm == null ) {
				log.warn("Coudldn't find virtualVM record for virtual agent " + stateHost.getHostname() );
				return false;
			} else {
				if ( parentHost.getVirtualPowerState() != 2 ) {
					log.debug("VM is deemed to be off, clearing any virtual agent interface errors, va: " + stateHost.getHostname() );
					//VM Is not on check for past errors and clear them
					job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.VIRTUAL_AGENT_INTERFACE_MISMATCH, 
													new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatchResolvedOff"), 
													null );
					return false;
				} else if ( ! stateHost.getVirtualApplianceID().equals( parentHost.getVirtualApplianceID() ) ) {
					//Parent on different DSVA  check for past errors and clear them
					Host dsva = HostPeer.retrieveByPK(stateHost.getVirtualApplianceID(), session );
					log.debug("Not comparing interfaces during virtual agent sync " + stateHost.getHostname() + " on appliance " + dsva.getDisplayname() + ", parent is on different virtual appliance.");
					
					job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.VIRTUAL_AGENT_INTERFACE_MISMATCH, 
													new Resource(NetworkPluginConstants.NAMESPACE,
															"all.systemEvents.descriptions.virtualInterfaceMismatchResolvedOldDsva", new Object[] { dsva.getDisplayname() }), 
													null);
					return false;
				}
			}

			Date date  = getInterfacesAvailableDate( vm, session.getTenantInfo() );
			// The default grace period is 600000 ms; a non-empty hidden system setting replaces
			// it.
			long deltams=600000; //10 minutes

			String override = null; 
			// If loading or parsing the override fails, only a warning is logged. deltams is
			// assigned only after a successful parse, so the default stays.
			try {
				override =  Settings.loadSystemSetting(SystemSettingHidden.virtualInterfaceOutOfSyncStartupGraceTimeMilliSecondOverride, session).getValueAsString();
				if (override != null && override.length() > 0 )
					deltams = Long.parseLong(override);
			} catch (Exception e ) {
				log.warn("Exception caught loading interfaces out of sync override value: " + override);				
			}
			
			// Example: interfaces available at T with the default delta gives T plus 10 minutes.
			// Any check before then returns false and skips the comparison.
			Date startupPlusDelta = new Date(date.getTime() + deltams );
			Date now = new Date();
			
			//If we happen to apply a 0 value setting this won't bypass the compare
			if ( deltams != 0 && startupPlusDelta.compareTo( now ) > 0 ) {
				log.debug("Not comparing interfaces during virtual agent sync " + stateHost.getHostname() + ", its been booted or came out of suspend recently: " + date );
				return false;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Comparing interfaces for " + stateHost.getHostname() + ", time check is disabled or its been booted for longer than delta: " + deltams + "ms: " + startupPlusDelta + " < " + now );
				}
				return true;
			}
		}
	}
	
	private static void loadReportedAndStoredInterfaces(
			Host virtualAgent, HostUpdaterJob job,
			List<INicShim> virtualAgentReportedInterfaces,
			List<HostInterface> storedInterfaces, TNSession session)
			throws ProtocolException, SQLException {
		
		// Reported interfaces come from the agent session query. Stored ones are the parent host's
		// interfaces that are available and have a virtual device key. Both lists are appended to,
		// so callers pass empty lists, and both are sorted before returning.
		virtualAgentReportedInterfaces.addAll( INicShim.shim( job.getSession().virtualAgentQueryBindings() ) );
		Where whereHostID = new Where("HostID", virtualAgent.getParentHostID() );
		Where whereAvailable = new Where("NotAvailable", false );
		Where whereHasDeviceID = new Where("VirtualDeviceKey", Where.IS_NOT_NULL );
		Criteria interfaceCrit = new Criteria(whereHostID);
		interfaceCrit.where(Where.AND, new Where(whereAvailable, Where.AND, whereHasDeviceID ) );
		storedInterfaces.addAll( HostInterfacePeer.doSelect( interfaceCrit, session ) );
		Collections.sort(virtualAgentReportedInterfaces);
		Collections.sort(storedInterfaces);
	}
	
	/**
	 * Returns true only when stored interfaces exist but the agent reports none after any rebind
	 * attempt. Mismatches and matches return false after spooling the error or its resolution. A
	 * ProtocolException from the agent query spools the error with the exception message.
	 */
	private static boolean compareVirtualAgentInterfacesAndCheckForZeroVirtualInterfaces(Host stateHost, Host configurationHost, HostUpdaterJob job, TNSession session) throws SQLException {
		try {
			if ( shouldCompareInterfacesAndClearErrorsIfNecessary(stateHost, job, session) ) {
				
				List<INicShim> virtualAgentReportedInterfaces = new ArrayList<INicShim>();
				List<HostInterface> storedInterfaces = new ArrayList<HostInterface>();
	
				loadReportedAndStoredInterfaces(stateHost, job, virtualAgentReportedInterfaces, storedInterfaces, session);
				
				// containsAll only requires every stored interface to be reported; extra reported
				// interfaces do not count as a mismatch.
				boolean equalOnFirstTry = virtualAgentReportedInterfaces.containsAll( storedInterfaces );
				
				// After a miss, bindings are rebuilt at most once and both lists are re-read.
				// equalOnFirstTry keeps its first value, so the test below re-checks containment
				// on the fresh lists.
				if ( !equalOnFirstTry && addFastpathBindingsIfNecessary(stateHost, configurationHost, session) ) {
					//Recheck
					virtualAgentReportedInterfaces.clear();
					storedInterfaces.clear();
					loadReportedAndStoredInterfaces(stateHost, job, virtualAgentReportedInterfaces, storedInterfaces, session);
				}
				
				Host dsva = HostPeer.retrieveByPK(stateHost.getVirtualApplianceID(), session );
				
				boolean driverOffline = false;
				
				boolean foundShouldBeMonitoredInterface = false;
				StringBuilder sb  = new StringBuilder();
				
				// A match on the first try skips this block and ends in the resolved branch.
				if ( !equalOnFirstTry &&  !virtualAgentReportedInterfaces.containsAll( storedInterfaces ) ) {
					// Example: three stored interfaces and zero reported sets driverOffline. The
					// mismatch error is then resolved, and the caller raises the driver-offline
					// errors instead.
					driverOffline = (storedInterfaces.size() > 0) && virtualAgentReportedInterfaces.isEmpty() ;
	
					if (!driverOffline) {
						// Each stored interface missing from the reported list adds one localized
						// descriptor with its MAC and device key to the event text.
						for ( HostInterface hi : storedInterfaces ) { 
							if ( ! virtualAgentReportedInterfaces.contains( hi ) ) {
								foundShouldBeMonitoredInterface  = true;
								log.debug("Found an interface not in the recorded set, but in the stored set: " + hi + ", ");
								sb.append( new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatchInterfaceDescriptor").format(
										session.getDefaultLocale(),
										new Object[] {
										hi.getMAC(), 
										hi.getVirtualDeviceKey(),
										new Resource(NetworkPluginConstants.NAMESPACE, "all.manager").getString(session.getDefaultLocale()) } ) );
							}
						}
						// Reported interfaces are appended after a heading, so the event text
						// shows both sides of the mismatch.
						if ( foundShouldBeMonitoredInterface && ! virtualAgentReportedInterfaces.isEmpty() ) {
							sb.append(new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatchInterfacesFromAppliance").getString( session.getDefaultLocale() ) );
							for ( INicShim hi : virtualAgentReportedInterfaces )  {
								log.debug("Virtual interfaces for virtual agent hostID: " + stateHost.getHostID() + ", " + hi.asINicString() );
								sb.append( new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatchInterfaceDescriptor").format(
										session.getDefaultLocale(),
										new Object[] {
										hi.getMAC(), 
										hi.getVirtualDeviceKey(),
										new Resource(NetworkPluginConstants.NAMESPACE, "all.manager").getString(session.getDefaultLocale()) } ) );
							}
						}
					}
				}
				
				if ( driverOffline ) {
					job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.VIRTUAL_AGENT_INTERFACE_MISMATCH, 
													new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatchResolved",  new Object[] { dsva.getDisplayname()} ) , 
													null);
					return true; //expect to see 0 interfaces on next instrument
				} else if ( foundShouldBeMonitoredInterface ) {
					job.spoolActiveErrorsOnError( NetworkActiveHostError.Type.VIRTUAL_AGENT_INTERFACE_MISMATCH, 
												  null, 
												  new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatch", new Object[] { dsva.getDisplayname(), sb.toString() } ),
												  "", null );
				} else {
					job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.VIRTUAL_AGENT_INTERFACE_MISMATCH, 
													new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatchResolved",  new Object[] { dsva.getDisplayname()} ), 
													null);
				}
			}
		} catch (ProtocolException e) {
			// The error is raised rather than resolved, because the agent's bindings could not be
			// read at all.
			log.debug("ProtocolException caught processing virtual agent interface comparison, will raise the active host error.", e );
			job.spoolActiveErrorsOnError( NetworkActiveHostError.Type.VIRTUAL_AGENT_INTERFACE_MISMATCH, 
					  					  null, 
					  					  new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatchProtocolException",  new Object[] { e.getMessage() } ), "", null );
		}
		return false;
	}
	
	/**
	 * Returns true only when bindings were re-added. It declines when the host already has an
	 * active interface-mismatch or packet-driver-offline error, when that lookup throws, or when
	 * isNSX holds. A failure to add is logged and returns false, and the finally block disconnects
	 * the virtual connection.
	 */
	private static boolean addFastpathBindingsIfNecessary(Host host, Host configurationHost, TNSession session) {
		try {
			if ( ActiveHostErrorPeer.getCurrentActiveHostErrorsForErrorType(host.getHostID(), NetworkActiveHostError.Type.VIRTUAL_AGENT_INTERFACE_MISMATCH.getCode(), session ).size() > 0 ||
				ActiveHostErrorPeer.getCurrentActiveHostErrorsForErrorType(host.getHostID(), NetworkActiveHostError.Type.PACKET_DRIVER_OFFLINE.getCode(), session ).size() > 0 ) {
				//virtual agent out of sync error exists for host.
				log.debug("Virtual agent out of sync error condition is active on host " + host.getHostname() + ", hence we won't try to reconfigure bindings.");
				return false;
			}
		} catch (SQLException e) {			
			log.warn("Exception caught checking parent dsva or if virtual interfaces out of sync error exists for host " + host.getHostname() + ", ignoring, assuming not active.", e);
			return false;
		}
		log.debug("About to add fastpath bindings for host: " + host.getHostname() + ", configuration host: " + configurationHost.getHostname() );
		VirtualConnection virtualConnection = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("addFastpathBindingsIfNecessary checking if NSX for host:" + host.getHostname() +
						", virtual ID:" + host.getVirtualID());
			}
			if ( host.isNSX( session ) ) return false; //Does not operate on NSX hosts.
			
			Virtual virtual = VirtualPeer.retrieveByPK( configurationHost.getVirtualID(), session );
			virtualConnection = new VirtualConnection( virtual, true, session.getContext() );
			try {
				// Removal runs before adding. A failure here is only logged at debug level, and
				// the add still runs.
				VsphereToolkit.removeFastPathBindings(configurationHost.getVirtualUuid(), virtualConnection);
			} catch (Exception e) {
				log.debug("Failure to remove bindings before adding for UUID: "  + configurationHost.getVirtualID() + ", host: " +  host.getHostname() + ", expected, next will try to add.", e );
			}
			
			VsphereToolkit.addFastPathBindings(configurationHost.getVirtualUuid(), virtualConnection, configurationHost.getVirtualType());
			log.debug("Added fastpath bindings for host: " + configurationHost.getHostname());
			return true;
		} catch (Exception e) {
			log.error("Exception caught adding fastpath bindings during resync of host " + host.getHostname() + ", ignoring.", e );
		} finally {
			VirtualUtilities.disconnect(virtualConnection);
		}
		return false;
	}


}
