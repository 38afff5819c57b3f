package com.pelsavio.ds.network.notifications.nsxtagging;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.virtualization.vmware.INSXRequest;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingHidden;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process-wide singleton that merges payload severities per tenant, host and payload type. Those
 * severities are tagged onto NSX VMs by at most one background thread.
 */
public class NSXPayloadLogTaggingWorker
{
	protected static int PAYLOAD_TYPE_PREVENT = 0;
	protected static int PAYLOAD_TYPE_DETECT = 1;

	private static NSXPayloadLogTaggingWorker instance = null;
	protected final Log log = LogFactory.getLog(NSXPayloadLogTaggingWorker.class);

	// tenantID --> hostID --> payloadType --> Set of severities
	// This "Map of a Map of a Map of a Set" holds events to process, grouping them by host
	// and then by payloadType (PREVENT, DETECT), and then a distinct SET<Integer> of previously encountered severity events.
	protected Map<Integer, Map<Integer, Map<Integer, Set<Integer>>>> tenantIDToHostIDToPayloadTypeToSeverityMap = new LinkedHashMap<Integer, Map<Integer, Map<Integer, Set<Integer>>>>();
	
	// Single thread to process the Map in an orderly fashion.
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new NSXPayloadLogTaggingThreadFactory(Tenants.getT0SystemContext()));


	/**
	 * Static and shared with the worker thread. It guards the map and the check that decides
	 * whether to start a thread.
	 */
	protected static final Object lock = new Object();
	
	
	protected NSXPayloadLogTaggingWorker() throws SQLException
	{
	}

	// create singleton
	public static synchronized NSXPayloadLogTaggingWorker getInstance() throws SQLException
	{
		if (instance == null)
		{
			instance = new NSXPayloadLogTaggingWorker();
		}
		return instance;
	}
	
	/**
	 * Group up the incoming Payload events.  One entry for each tenant, for each host, for each payload type, with the growing
	 * set of severities encountered.  If no worker task is waiting to run, one is queued.  If a worker task is waiting, then this
	 * only puts the severity into the appropriate map.
	 * 
	 * @param tenantID
	 * @param hostID
	 * @param isDetectionOnly
	 * @param severity
	 */
	public void addPayloadSeverity(Integer tenantID, Integer hostID, boolean isDetectionOnly, Integer severity)
	{
		if (log.isDebugEnabled())
		{
			log.debug("addPayloadSeverity called: tenantID: " + tenantID + ", hostID: " + hostID + ", isDetectionOnly:" + isDetectionOnly + ", severity:" + severity);
		}

		// isDetectionOnly false maps to PREVENT (0), and true maps to DETECT (1).
		Integer payloadType = new Integer(PAYLOAD_TYPE_PREVENT);
		if (isDetectionOnly)
		{
			payloadType = new Integer(PAYLOAD_TYPE_DETECT);
		}


		synchronized (lock)
		{
			Map<Integer, Map<Integer, Set<Integer>>> hostIDToPayloadTypeToSeverityMap = tenantIDToHostIDToPayloadTypeToSeverityMap.get(tenantID);
			if (hostIDToPayloadTypeToSeverityMap == null)
			{
				hostIDToPayloadTypeToSeverityMap = new HashMap<Integer, Map<Integer, Set<Integer>>>();
				tenantIDToHostIDToPayloadTypeToSeverityMap.put(tenantID, hostIDToPayloadTypeToSeverityMap);
			}

			Map<Integer, Set<Integer>> payloadTypeToSeverityMap = hostIDToPayloadTypeToSeverityMap.get(hostID);
			if (payloadTypeToSeverityMap == null)
			{
				payloadTypeToSeverityMap = new HashMap<Integer, Set<Integer>>();
				hostIDToPayloadTypeToSeverityMap.put(hostID, payloadTypeToSeverityMap);
			}

			Set<Integer> severitySet = payloadTypeToSeverityMap.get(payloadType);
			if (severitySet == null)
			{
				severitySet = new HashSet<Integer>();
				payloadTypeToSeverityMap.put(payloadType, severitySet);
			}

			// The set collapses repeats. For example, three severity-3 events for one host and
			// type leave a single entry of 3.
			severitySet.add(severity);

			// Always check to see if we need to spin up a new thread.
			if (executor.getQueue().isEmpty())
			{
				if (log.isDebugEnabled())
				{
					log.debug("No task waiting, queuing one.");
				}

				// The executor runs at most one thread and queues the rest without bound. A task
				// still waiting in the queue picks up entries added before it runs, so one is
				// queued whenever none is waiting, even while a thread is active.
				try
				{
					executor.execute(new NSXPayloadLogTaggingWorkerThread());
				}
				catch (SQLException e)
				{
					log.error("Unable to create NSXPayloadLogTaggingWorkerThread.", e);
				}
			}
		}
	}
	
	/**
	 * Determine if the severity warrants tagging based on the configured tagging level.
	 * @param payloadLogSeverity
	 * @param level tagging level, 0 means disabled
	 * @return the NSX tag to apply, or null if none
	 */
	protected String getPayloadTag(int payloadLogSeverity, int level)
	{
		// A level of 0 disables tagging for that payload type, whatever the severity.
		if (level == 0) //Disabled
		{
			return null;
		}
		
		String nsxTag = null;
		
		// A tag is chosen only when the severity is at or above the level. For example, level 2
		// gives null for severity 1 and HIGH for severity 3. Severities 3 and 4 both map to HIGH.
		// Other values at or above the level are logged and get no tag.
		if (payloadLogSeverity >= level)
		{
			switch (payloadLogSeverity)
			{
				case 1:
					nsxTag = DeepPacketInspectionSettingEditable.NsxTag.LOW.getTagID();
					break;
				case 2:
					nsxTag = DeepPacketInspectionSettingEditable.NsxTag.MEDIUM.getTagID();
					break;
				case 3:
					nsxTag = DeepPacketInspectionSettingEditable.NsxTag.HIGH.getTagID();
					break;
				case 4:
					nsxTag = DeepPacketInspectionSettingEditable.NsxTag.HIGH.getTagID();
					break;
				default:
					log.error("Unknown DPI severity.  No NSX tag will be applied.");
			}
		}
		
		return nsxTag;
	}

	/**
	 * Worker to process PayloadLogJSONEvents.  Waits for a configured delay, then processes
	 * the collected events tenant by tenant until none are left.
	 * 
	 */
	public class NSXPayloadLogTaggingWorkerThread extends DSMLogThread
	{
		
		public NSXPayloadLogTaggingWorkerThread() throws SQLException
		{
			super(Tenants.getT0SystemContext());
		}
		
		protected final Log log = LogFactory.getLog(NSXPayloadLogTaggingWorkerThread.class);

		public void run()
		{
			// The configured sleep comes first, so events that arrive meanwhile are merged and
			// each host is checked once per pass.
			try
			{
				//The delay before a vm in NSX will be tagged.
				Thread.sleep(Settings.loadSystemSettingAsInt(DeepPacketInspectionSettingHidden.nsxPayloadLogTaggingWorkerThreadDelay, Tenants.getT0SystemContext()));				

				// Each pass takes one tenant. The thread ends when the map is found empty.
				while (true)
				{
					Map<Integer, Map<Integer, Set<Integer>>> tenantItems = null;
					Integer tenantID;
					synchronized (lock)
					{
						Map<Integer, Map<Integer, Map<Integer, Set<Integer>>>> fullMap = NSXPayloadLogTaggingWorker.getInstance().tenantIDToHostIDToPayloadTypeToSeverityMap;

						 //Get first tenant in map to process, and remove it for processing.
						List<Integer> tenantIDs = new ArrayList<Integer>(fullMap.keySet());
						if (tenantIDs.size() <= 0)
						{
							return;
						}
						// Map insertion order means the earliest-added tenant is processed first.
						// Removing it under the lock means later events for that tenant start a
						// fresh entry for a later pass.
						tenantID = tenantIDs.get(0);						
						tenantItems = fullMap.remove(tenantID);
					}
					
					if (log.isDebugEnabled())
					{
						log.debug("Processing payload events for NSX Tagging for for tenant: " + tenantID);
					}

					Context context = Tenants.getTenantSystemContext(tenantID);
					TNConnection connection = null;

					List<Integer> hostIDs = new ArrayList<Integer>(tenantItems.keySet());
					for(Integer hostID : hostIDs)
					{
						try
						{
							if (log.isDebugEnabled())
							{
								log.debug("Processing NSX tagging for host: " + hostID);
							}

							// A connection is opened per host and closed in the finally block,
							// even when the host fails.
							connection = context.beginConnection();
							Host host = HostPeer.retrieveByPK(hostID, connection);
							
							// Hosts that are not NSX VMs are skipped, and their collected
							// severities are discarded.
							if (host.isVM() && host.isNSX(connection))
							{
								
								List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), connection);
								int detectLevel = Settings.loadHostSettingWithSecurityProfile(DeepPacketInspectionSettingEditable.payloadDetectNSXTaggingLevel, host.getHostID(), securityProfileChain, connection).getValueAsInt();
								int preventLevel = Settings.loadHostSettingWithSecurityProfile(DeepPacketInspectionSettingEditable.payloadPreventNSXTaggingLevel, host.getHostID(), securityProfileChain, connection).getValueAsInt();
								
								// If both levels are 0, no NSX request is made for this host.
								if (detectLevel != 0 || preventLevel != 0)
								{
									INSXRequest nsxRequest = NSXUtilities.getNSXRequestObjFromHost(host, connection.getContext());
									
									// Without an NSX request object, no tags are applied for this
									// host.
									if (nsxRequest != null)
									{
										//Process the collected severities for this host, if any tag levels match, then tag it.  Also, there will
										//be a set of Severities collected for both PREVENT and DETECT payload severities.  Each of those will be 
										//compared to the level settings for both PREVENT and DETECT.
										Map<Integer, Set<Integer>> payloadLogsToSeverityMap = tenantItems.get(hostID);
										
										List<Integer> payloadTypes = new ArrayList<Integer>(payloadLogsToSeverityMap.keySet());
										for (Integer payloadType : payloadTypes)
										{
											Set<Integer> severities = payloadLogsToSeverityMap.get(payloadType);
											for(Integer severity : severities)
											{
												String nsxTag = null;
												
												// DETECT severities are compared only with
												// detectLevel, and PREVENT severities only with
												// preventLevel.
												if (payloadType == PAYLOAD_TYPE_DETECT)
												{
													nsxTag = getPayloadTag(severity, detectLevel);
												}
												else if (payloadType == PAYLOAD_TYPE_PREVENT)
												{
													nsxTag = getPayloadTag(severity, preventLevel);
												}
												
												if (nsxTag != null)
												{
													NSXUtilities.applyTagToVM(nsxTag, host.getVirtualName(), host.getVCenterUuid(), nsxRequest, context);
												}	
											}
										}
									}
								}
							}
							
						}
						catch (Exception e)
						{
							// A failure on one host is logged, and the loop continues with the
							// tenant's next host.
							log.error("Error occurred while processing payload events NSX tagging. TenantID: " + tenantID + ". hostID:" + hostID, e);
							//Swallow everything, just keep processing the next host.
						}
						finally
						{
							context.close(connection);
						}
					}
				} // while(true)
			} 
			catch (Exception e)
			{
				// Failures outside the host loop end the thread, for example an interrupted sleep,
				// a settings load error or a tenant context error. Entries still in the map wait
				// until the next addPayloadSeverity starts a thread.
				log.error("General error occurred while processing payload events.", e);
				//Something major is occurring, stop processing.
				return;
			}
		}

	}

	public static class NSXPayloadLogTaggingThreadFactory implements ThreadFactory
	{
		/**
		 * All worker threads share this one group.
		 */
		private static final ThreadGroup _ThreadGroup = new ThreadGroup("NSXPayloadLogTaggingThreadGroup");
		private ILimitedContext _context = null;

		public NSXPayloadLogTaggingThreadFactory(ILimitedContext context)
		{
			_context = context;
		}

		@Override
		public Thread newThread(Runnable arg0)
		{
			DSMLogThread t = new DSMLogThread(_ThreadGroup, arg0, "NSXPayloadLogTaggingThread", _context);
			// Daemon, so a running or sleeping worker never keeps the JVM alive.
			t.setDaemon(true);
			return t;
		}
	}
}
