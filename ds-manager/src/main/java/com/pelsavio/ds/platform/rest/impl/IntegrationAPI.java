/*
 * Exports this manager's hosts over REST as binary Message blobs, which the Message-returning
 * calls send as octet-stream bodies. getHostsRegistration keeps the hoststatuslog table in step
 * with the hosts in scope. It inserts a row and a logon blob for each newly valid host, or deletes
 * rows and sends unregister blobs for hosts that left scope. getHostStatus walks only hosts that
 * already have a row, refreshes that row's IP, state, user and policy fields, and emits a status
 * blob through pushHostFullStatusToBlob. Both calls take scope from getActiveDSAgentWhere OR
 * getActiveVMWhere, and resolve agentless parents through per-page child-host, VirtualVM and
 * CloudInstance maps checked by isValidHost. Each host blob names as parent the group GUID that
 * getHostGroupsRegistration describes, derived from the dsmGUID setting.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.ActiveHostErrorPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostStatusLog;
import com.dranotix.manager.core.db.HostStatusLogPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.UserVisibilityEvent;
import com.dranotix.manager.core.db.UserVisibilityEventPeer;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.VirtualVMPeer;
import com.dranotix.manager.core.db.cloud.CloudInstance;
import com.dranotix.manager.core.db.cloud.CloudInstancePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.virtual.AgentlessVcloudShim;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.api.IIntegrationAPI;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;
import com.pelsavio.manager.core.util.mcp.Message;
import com.pelsavio.manager.core.util.mcp.MessageSLF2;
import com.pelsavio.manager.core.util.mcp.MessageSLFID;
import com.pelsavio.manager.core.util.mcp.MessageUniqueID;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrationAPI implements IIntegrationAPI {
	protected final static Log log = LogFactory.getLog(IntegrationAPI.class);
	/**
	 * Pushed as SLF_MsgType, the first item of every status blob built by
	 * pushHostFullStatusToBlob.
	 */
	private static final int SC_LOG_STATUS_REQUEST = 1701;
	private static final int RESULT_SUCCESS = 0;
	/**
	 * Value of the Empty response header, which is added only when a call wrote no blob into the
	 * message.
	 */
	private static final int RESULT_CLIENT_NOT_GET = 1;
	/**
	 * Insert and delete lists are flushed once their count exceeds this value, so each full batch
	 * holds 501 rows, not 500.
	 */
	private static final int BATCH_SIZE = 500;
	/**
	 * Bounds for the maxItems parameter: null gives 1000, anything above 20000 is cut to 20000,
	 * and anything below 1, including 0 and negatives, becomes 1.
	 */
	private static final int DEFAULT_MAX_NUMBER_OF_ITEM = 1000;
	private static final int MAX_NUMBER_OF_ITEM = 20000;
	private static final int MIN_NUMBER_OF_ITEM = 1;
	/**
	 * SLF_ComputerName carries at most this many leading characters of the host name; the
	 * registration blob's SLF_DisplayName carries the full name.
	 */
	private static final int MAX_LENGTH_OF_TMCM_COMPUTER_NAME = 64;
	/**
	 * A host's policy status is reported only when the parent of its security profile has exactly
	 * this TBUID; the test uses equals, so case must match.
	 */
	public static final String TMCM_ROOT_POLICY_TBUID = "2E4BBD3D-1A13-4323-88A0-B8E4BBF65406";

	/**
	 * AgentStateCode values accepted by getActiveDSAgentWhere when choosing agent hosts in scope.
	 */
	private static final Integer[] unignoredStateList = {0, 310, 301, 501};
	/**
	 * VirtualType values a child host must have for its parent to be accepted by getActiveVMWhere.
	 */
	private static final Integer[] unignoreVirtualTypeList = {Host.VIRTUAL_TYPE_VIRTUAL_AGENT,Host.VIRTUAL_TYPE_VIRTUAL_AGENT_VCLOUD};

	/**
	 * Returns one page of status blobs, walking in-scope hosts in ascending HostID above
	 * fromHostId, with at most max hosts examined. The lastHostId header is the HostID of the last
	 * host examined when another page exists, and -1 otherwise; the client sends it back as
	 * fromHostId. Only hosts with a hoststatuslog row are reported. With full false, only rows
	 * flagged RequireUpdate yield a blob. Rows that yielded blobs are written back in one batch
	 * before commit.
	 */
	@Override
	public Response getHostStatus(String sID, boolean full, Integer fromHostId, Integer maxItems, Integer header)
			throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		// The transaction is opened before the try, so the finally block can roll it back on any
		// failure after this point.
		TNTransaction tnTransaction = context.beginTransaction();
		// With no cursor, the walk starts above 0, which takes in every positive HostID.
		int lastHostId = fromHostId != null ? fromHostId.intValue() : 0;
		int itemCount = 0;
		boolean empty = true;
		int max;
		// Clamps maxItems into 1..20000: e.g. 50000 becomes 20000, 0 becomes 1, and null becomes
		// 1000.
		if (maxItems == null) {
			max = DEFAULT_MAX_NUMBER_OF_ITEM;
		} else if (maxItems.intValue() > MAX_NUMBER_OF_ITEM) {
			max = MAX_NUMBER_OF_ITEM;
		} else if (maxItems.intValue() < MIN_NUMBER_OF_ITEM) {
			max = MIN_NUMBER_OF_ITEM;
		} else {
			max = maxItems;
		}

		try {
			Message message = new Message();
			// The dsmGUID system setting in TUID form identifies the header; getVirtualGroupGUID
			// derives the group GUID from the same setting.
			String productGUID = Message.convertGUIDtoTUID(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.dsmGUID));
			// Only the presence of the header parameter matters; its value is never read.
			if (null != header) {
				message.pushHeader(Message.ActionType.AC_LOG, productGUID, "5.0");
			}

			Where selectDsaAgent = getActiveDSAgentWhere();
			// Scope is agent hosts in an accepted state OR the appliances and VMs matched by
			// getActiveVMWhere; getHostsRegistration builds the same condition, so both calls see
			// one host set.
			Where seletedHostCondition = new Where(selectDsaAgent, Where.OR, getActiveVMWhere());

			Criteria selectHost = new Criteria();
			selectHost.setOrderBy(new OrderBy("HostID", Types.Type.INTEGER, true));
			selectHost.setWhere(new Where(new Where("HostID", Where.Operator.GREATER_THAN, Types.Type.INTEGER, Integer.valueOf(lastHostId)),
					Where.AND, seletedHostCondition));
			// Asks for one host more than max; the extra host is never reported and only shows
			// that a further page exists.
			selectHost.setLimitAndOffset(max + 1, 0);

			List<Host> hosts = HostPeer.doSelectNoHidden(selectHost,tnTransaction);

			// The three lookups are built once per page in bulk, each keyed by the parent HostID,
			// so the loop below does not query per host for them.
			Map<Integer, Host> parentHostToChildHostsMap = getChildHostMap(hosts, tnTransaction);
			Map<Integer, VirtualVM> parentHostToVmMap = getHostVmMap(hosts, tnTransaction);
			Map<Integer, CloudInstance> parentHostToCloudVmMap = getHostCloudInstancesMap(hosts, tnTransaction);

			List<HostStatusLog> hostStatusLogs = new ArrayList<HostStatusLog>();
			// Loads every status row above the cursor in HostID order, with no limit, so the loop
			// can merge it against the ascending host list.
			Criteria selectHostStatus = new Criteria();
			selectHostStatus.setOrderBy(new OrderBy("HostID", Types.Type.INTEGER, true));
			selectHostStatus.setWhere(new Where("HostID", Where.Operator.GREATER_THAN, Types.Type.INTEGER, Integer.valueOf(lastHostId)));
			hostStatusLogs = HostStatusLogPeer.doSelect(selectHostStatus, tnTransaction);

			// Cursor into hostStatusLogs that is kept across hosts; both lists ascend by HostID,
			// so it only moves forward, as in a merge join.
			int hostStatusLogsIndex = 0;
			List<HostStatusLog> updateHostStatusLogs = new ArrayList<HostStatusLog>();

			for (Host  host: hosts) {
				// The pre-increment makes the (max+1)th host end the loop before lastHostId moves,
				// so the header keeps the last host examined on this page.
				if (++itemCount > max)
					break;
				lastHostId = host.getHostID();

				// For these agentless parents, state and IP come from the child host and the VM or
				// cloud record rather than from the parent itself.
				boolean isAgentlessVM = host.mayHaveChildren();
				Host childHost = parentHostToChildHostsMap.get(host.getHostID());
				VirtualVM vmInfo = parentHostToVmMap.get(host.getHostID());
				CloudInstance ciInfo = parentHostToCloudVmMap.get(host.getHostID());

				// An agentless parent lacking a child host, or lacking both a VM and a cloud
				// record, is skipped, but lastHostId has already moved past it.
				if (!isValidHost(host, childHost, vmInfo, ciInfo)) {
					continue;
				}

				HostStatusLog hostStatusLog = null;
				// Advances to the first row whose HostID is at least this host's; rows for lower
				// IDs belong to skipped or out-of-scope hosts and are passed over.
				for (; hostStatusLogsIndex < hostStatusLogs.size(); ++hostStatusLogsIndex) {
					hostStatusLog = hostStatusLogs.get(hostStatusLogsIndex);
					if (hostStatusLog.getHostID().intValue() >= host.getHostID().intValue())
						break;
				}

				// Null only when the cursor was already at the end, so no row exists at or above
				// this HostID and no later host can match either.
				if (hostStatusLog == null)
					break;

				// A row for a higher HostID, or the last row when all were lower, means this host
				// has no status row yet and still awaits registration.
				if (hostStatusLog.getHostID().intValue() != host.getHostID().intValue())
					continue;

				// Fetches at most one visibility event for this host, ordered by
				// GlobalUserVisibilityEventID; with none, the row keeps the user fields it already
				// holds.
				Criteria seletctUserVisibilityEvents = new Criteria();
				seletctUserVisibilityEvents.setOrderBy(new OrderBy("GlobalUserVisibilityEventID", Types.Type.BIGINT, false));
				seletctUserVisibilityEvents.setWhere(new Where("HostID", Where.Operator.EQUAL, Types.Type.INTEGER, host.getHostID()));
				seletctUserVisibilityEvents.setLimitAndOffset(1, 0);
				List<UserVisibilityEvent> userVisibilityEvents = UserVisibilityEventPeer.doSelect(seletctUserVisibilityEvents, tnTransaction);
				UserVisibilityEvent userVisibilityEvent = null;
				if (userVisibilityEvents.size() > 0) {
					userVisibilityEvent = userVisibilityEvents.get(0);
				}
				// Stays -1 unless the profile's parent carries TMCM_ROOT_POLICY_TBUID; then it
				// becomes 0, or 1 when an open UPDATE_SECURITY_CONFIG error exists.
				int policyStatus = -1;
				SecurityProfile policy = null;
				if (host.getSecurityProfileID() != null) {
					policy = SecurityProfilePeer.retrieveByPK(host.getSecurityProfileID(), tnTransaction);
					// The parent profile is loaded and compared only when this profile has both a
					// parent ID and a TBUID.
					if (policy.getParentSecurityProfileID() != null && policy.getTBUID() != null) {
						SecurityProfile parentPolicy = SecurityProfilePeer.retrieveByPK(policy.getParentSecurityProfileID(), tnTransaction);
						if (TMCM_ROOT_POLICY_TBUID.equals(parentPolicy.getTBUID())) {
							policyStatus = 0;
							Criteria activeHostErrorCrit = new Criteria();
							// Open errors are those whose EndTime is null; the first
							// UPDATE_SECURITY_CONFIG among them sets status 1 and ends the scan.
							activeHostErrorCrit.where(new Where("HostID", host.getHostID()), Where.AND,
									new Where("EndTime", Where.IS_NULL));
							List<ActiveHostError> errors = ActiveHostErrorPeer.doSelect(activeHostErrorCrit, tnTransaction);
							for (ActiveHostError error : errors) {
								if (error.getErrorType().intValue() == ActiveHostError.Type.UPDATE_SECURITY_CONFIG.getCode()) {
									policyStatus = 1;
									break;
								}
							}
						}
					}
				}

				// Agentless parents take the IP from the CloudInstance when isVcloudVM holds,
				// otherwise from the VirtualVM record; agent hosts use their own last IP.
				String lastIPUsed = "";
				if (isAgentlessVM) {
					if (host.isVcloudVM()) {
						lastIPUsed = ciInfo.getIpAddress();
					} else {
						lastIPUsed = vmInfo.getIPAddress();
					}
				} else {
					lastIPUsed = host.getLastIPUsed();
				}
				// Uses the child's agent state when an agentless parent has a child, then maps it;
				// e.g. raw state 310 becomes STATUS_PRODUCT_ACTIVE.
				int mappedStateCode = mapStatusCode((isAgentlessVM && childHost != null) ? childHost
						.getAgentStateCode() : host.getAgentStateCode());

				// Every matched row is changed in memory, but only rows that also produce a blob
				// below are added to the batch update.
				hostStatusLog.setLastIPUsed(lastIPUsed);
				hostStatusLog.setAgentStateCode(mappedStateCode);
				if (userVisibilityEvent != null) {
					hostStatusLog.setUsername(userVisibilityEvent.getUsername());
					hostStatusLog.setUserGUID(userVisibilityEvent.getUserGUID());
				}
				// With policyStatus -1 the row's stored policy fields stay as they were, and
				// pushHostFullStatusToBlob reads those stored values.
				if (policy != null && (policyStatus >= 0)) {
					hostStatusLog.setPolicyStatus(policyStatus);
					hostStatusLog.setSecurityProfileTBUID(policy.getTBUID());
				}

				// With full false, only rows flagged RequireUpdate are sent and written back; full
				// true sends every matched host.
				if (!full && !hostStatusLog.getRequireUpdate()) {
					continue;
				}
				pushHostFullStatusToBlob(tnTransaction, host,
						childHost, hostStatusLog, message);
				updateHostStatusLogs.add(hostStatusLog);
				empty = false;
			}
			// itemCount is at most max only when the host list ran out or the merge ended early,
			// so -1 tells the client that no further page remains.
			if (itemCount <= max) {
				lastHostId = -1;
			}
			// Writes back only the rows that produced blobs in this call.
			HostStatusLogPeer.doBatchUpdate(updateHostStatusLogs, tnTransaction);
			context.commit(tnTransaction);
			// Nulled after commit so that the rollback in finally receives null on success and the
			// live transaction on failure.
			tnTransaction = null;

			// lastHostId travels as a response header beside the binary body.
			Response.ResponseBuilder r = Response.ok(message.getContent(), MediaType.APPLICATION_OCTET_STREAM).header("lastHostId", lastHostId);
			if (empty) {
				r = r.header("Empty", RESULT_CLIENT_NOT_GET);
			}
			return r.build();
		} catch (Exception ex) {
			log.error("Failed to get Message .", ex);
			throw ex;
		} finally {
			context.rollback(tnTransaction);
		}
	}

	/**
	 * With checkNew true, returns one blob for a single group that every registration blob names
	 * as its parent. The group's GUID comes from getVirtualGroupGUID, its parent is this manager's
	 * product GUID, and its name is the localized HOSTGROUP_NULL text. With checkNew false the
	 * body is an empty message with no header and no Empty flag. No transaction is opened and
	 * nothing is written.
	 */
	@Override
	public Response getHostGroupsRegistration(String sID, boolean checkNew, Integer header)
			throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		try {
			Message message = new Message();
			String productGUID = Message.convertGUIDtoTUID(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.dsmGUID));

			if (checkNew) {
				if (null != header) {
					message.pushHeader(Message.ActionType.AC_LOGON, productGUID, "5.0");
				}
				message.beginBlob();
				Calendar c = Calendar.getInstance();
				// Offsets come from the JVM default time zone in milliseconds, turned into minutes
				// and negated: UTC+8 gives -480, and one hour of daylight saving gives -60.
				short timeZoneInMins = (short)(-(c.get(Calendar.ZONE_OFFSET)/60000));
				short daylightSavingInMins = (short)(-(c.get(Calendar.DST_OFFSET)/60000));
				if (log.isDebugEnabled()) {
					log.debug("==================================");
					log.debug("SLF_ProductGUID: " + Message.convertGUIDtoTUID(getVirtualGroupGUID()));
					log.debug("SLF_ParentGUID: " + productGUID);
					log.debug("SLF_DisplayName: " + PlatformResources.HOSTGROUP_NULL.getString(context.getDefaultLocale()));
					log.debug("SLF_Status: " + MessageSLFID.STATUS_PRODUCT_ACTIVE.getCode());
					log.debug("SLF_ProductID: " + ProductInfo.getInstance().getSLFProductID());
					log.debug("SLF_ProductName: " + ProductInfo.getInstance().getSLFProductName());
					log.debug("SLF_MenuVersion: " + ProductInfo.getInstance().getTMCMMenuVersion());
					log.debug("SLF_Port: " + ManagerGlobals.getManagerPort());
					log.debug("SLF_TimeZone: " + timeZoneInMins);
					log.debug("SLF_TimeSaving: " + daylightSavingInMins);
				}

				// The group's own GUID is derived from the product GUID, and the product GUID
				// itself becomes the group's parent.
				message.push(MessageUniqueID.SLF_ProductGUID.getCode(), Message.convertGUIDtoTUID(getVirtualGroupGUID()));
				message.push(MessageUniqueID.SLF_ParentGUID.getCode(), productGUID);
				message.push(MessageUniqueID.SLF_DisplayName.getCode(), PlatformResources.HOSTGROUP_NULL.getString(context.getDefaultLocale()));
				message.push(MessageUniqueID.SLF_FolderPath.getCode(), new String());
				message.push(MessageUniqueID.SLF_Status.getCode(), (short)MessageSLFID.STATUS_PRODUCT_ACTIVE.getCode(), true);
				message.push(MessageUniqueID.SLF_IconName.getCode(), new String());
				// The group blob uses entity type 3; host registration blobs use 2.
				message.push(MessageUniqueID.SLF_EntityType.getCode(), (short)3, true);
				message.push(MessageUniqueID.SLF_ProductID.getCode(), ProductInfo.getInstance().getSLFProductID(), true);
				message.push(MessageUniqueID.SLF_ProductName.getCode(), ProductInfo.getInstance().getSLFProductName());
				message.push(MessageUniqueID.SLF_ProductVersion.getCode(), Integer.toString(ProductInfo.getInstance().getProductMajor()) + "." + Integer.toString(ProductInfo.getInstance().getProductMinor()));
				message.push(MessageUniqueID.SLF_MenuVersion.getCode(), ProductInfo.getInstance().getTMCMMenuVersion());
				// The language code follows the session's default locale through
				// ManagerInfoAPI.convertLanguageCode.
				message.push(MessageUniqueID.SLF_ProductLanguageCode.getCode(), ManagerInfoAPI.convertLanguageCode(context.getDefaultLocale()), false);
				message.push(MessageUniqueID.SLF_ProductBuildNumber.getCode(), Integer.toString(new Version().getBuildNumber()));
				message.push(MessageUniqueID.SLF_ServicePack.getCode(), new String());
				message.push(MessageUniqueID.SLF_Hotfix.getCode(), new String());
				message.push(MessageUniqueID.SLF_ProtocolName.getCode(), "https");
				// The manager port is cast to short, so a port above 32767 turns negative, e.g.
				// 40000 becomes -25536; host blobs use the heartbeat port instead.
				message.push(MessageUniqueID.SLF_Port.getCode(), (short)ManagerGlobals.getManagerPort(), false);
				message.push(MessageUniqueID.SLF_VirtualPath.getCode(), new String());
				message.push(MessageUniqueID.SLF_FQDN.getCode(), new String());
				message.push(MessageUniqueID.SLF_DomainName.getCode(), new String());
				message.push(MessageUniqueID.SLF_ComputerName.getCode(), new String());
				message.push(MessageUniqueID.SLF_TimeZone.getCode(), timeZoneInMins, true);
				message.push(MessageUniqueID.SLF_TimeSaving.getCode(), daylightSavingInMins, true);
				message.push(MessageUniqueID.SLF_OSName.getCode(), new String());
				message.push(MessageUniqueID.SLF_OSVersion.getCode(), new String());
				message.push(MessageUniqueID.SLF_OSServicePackVersion.getCode(), new String());
				message.push(MessageUniqueID.SLF_OSLanguage.getCode(), MessageSLF2.SLF_LANGUAGE_UNKNOWN.getCode(), false);
				message.push(MessageUniqueID.SLF_OSCountryCode.getCode(), (short)0, true);
				message.push(MessageUniqueID.SLF_CpuType.getCode(), (short)0, true);
				message.push(MessageUniqueID.SLF_ConfigURL.getCode(), new String());
				message.push(MessageUniqueID.SLF_UrlAuthID.getCode(), new String());
				message.push(MessageUniqueID.SLF_UrlAuthPasswd.getCode(), new String());
				// Each group is opened with true and closed at once with false, leaving it empty;
				// the open and close calls must pair up.
				message.pushGroup(MessageUniqueID.SLF_ScanPatternInfo.getCode(), true);
				message.pushGroup(MessageUniqueID.SLF_ScanPatternInfo.getCode(), false);
				message.pushGroup(MessageUniqueID.SLF_ScanEngineInfo.getCode(), true);
				message.pushGroup(MessageUniqueID.SLF_ScanEngineInfo.getCode(), false);
				message.pushGroup(MessageUniqueID.SLF_ProductRegistrationInfo.getCode(), true);
				message.pushGroup(MessageUniqueID.SLF_ProductRegistrationInfo.getCode(), false);
				// Heartbeat and polling frequencies are fixed at 300 rather than read from
				// settings.
				message.push(MessageUniqueID.SLF_HeartBeatFrequency.getCode(), 300, false);
				message.push(MessageUniqueID.SLF_PollingFrequency.getCode(), 300, false);
				message.push(MessageUniqueID.SLF_MACAddressList.getCode(), new String());
				message.push(MessageUniqueID.SLF_IPAddressList.getCode(), new String());
				message.push(MessageUniqueID.SLF_AgentVersion.getCode(), new String());
				message.push(MessageUniqueID.SLF_AgentBuildNumber.getCode(), new String());
				message.push(MessageUniqueID.SLF_AgentServicePack.getCode(), new String());
				message.push(MessageUniqueID.SLF_AgentHotfix.getCode(), new String());
				message.endBlob();
			}

			// When checkNew is false, this returns the freshly created message with nothing
			// pushed.
			return Response.ok(message.getContent(), MediaType.APPLICATION_OCTET_STREAM).build();
		} catch (Exception ex) {
			log.error("Failed to sync hostgroups.", ex);
			throw ex;
		}
	}

	/**
	 * Runs one of two modes per call. With checkNew true, it finds up to max in-scope hosts
	 * without a hoststatuslog row, emits a logon blob for each and inserts their rows, so
	 * getHostStatus can report them later. With checkNew false, it finds status rows whose HostID
	 * or AgentGUID no longer matches an in-scope host, emits an unregister blob carrying just the
	 * GUID and deletes each row. No cursor header is returned; a repeated call picks up further
	 * hosts, because the rows inserted now exclude these.
	 */
	@Override
	public Response getHostsRegistration(String sID, boolean checkNew,
			Integer maxItems, Integer header) throws Exception {
		boolean empty = true;
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		TNTransaction tnTransaction = context.beginTransaction();
		List<Host> hostsNew = new ArrayList<Host>();
		List<HostStatusLog> hostsDeleted = new ArrayList<HostStatusLog>();
		int max;
		if (maxItems == null) {
			max = DEFAULT_MAX_NUMBER_OF_ITEM;
		} else if (maxItems.intValue() > MAX_NUMBER_OF_ITEM) {
			max = MAX_NUMBER_OF_ITEM;
		} else if (maxItems.intValue() < MIN_NUMBER_OF_ITEM) {
			max = MIN_NUMBER_OF_ITEM;
		} else {
			max = maxItems;
		}

		try {
			Message message = new Message();
			String productGUID = Message.convertGUIDtoTUID(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.dsmGUID));
			Where selectDsaAgent = getActiveDSAgentWhere();
			Where seletedHostCondition = new Where(selectDsaAgent, Where.OR, getActiveVMWhere());

			if (checkNew) {
				// Subquery of every HostID that already has a status row; hosts listed in it count
				// as registered.
				Select hostStatusLogSelect = Select.SelectHelper.create("hoststatuslog", "HostID");
				Criteria sellectNotInHostStatusLog = new Criteria();
				sellectNotInHostStatusLog.setWhere(new Where(new Where("HostID", Where.NOT_IN, hostStatusLogSelect),
						Where.AND, seletedHostCondition));
				// The first page is capped at max and ascends by HostID, which selectValidNewHosts
				// relies on to read onward from the last ID.
				sellectNotInHostStatusLog.setLimitAndOffset(max, 0);
				sellectNotInHostStatusLog.orderBy("HostID", Types.Type.INTEGER, true);
				hostsNew = HostPeer.doSelectNoHidden(sellectNotInHostStatusLog, tnTransaction);
				// Replaces the raw page with at most max hosts that pass isValidHost, reading
				// further pages when invalid hosts were dropped.
				hostsNew = selectValidNewHosts(hostsNew, max, hostStatusLogSelect, seletedHostCondition, tnTransaction);

				// The logon header is written only when at least one new host was found.
				if (!hostsNew.isEmpty()) {
					if (null != header) {
						message.pushHeader(Message.ActionType.AC_LOGON, productGUID, "5.0");
					}
					List<HostStatusLog> newHostStatusLogs = new ArrayList<HostStatusLog>();
					int count = 0;
					// The lookups are rebuilt for the final list, which can span several pages
					// read by selectValidNewHosts.
					Map<Integer, Host> parentHostToChildHostsMap = getChildHostMap(hostsNew, tnTransaction);
					Map<Integer, VirtualVM> parentHostToVmMap = getHostVmMap(hostsNew, tnTransaction);
					Map<Integer, CloudInstance> parentHostToCloudVmMap = getHostCloudInstancesMap(hostsNew, tnTransaction);

					for (Host host: hostsNew) {
						if (log.isDebugEnabled()) {
							log.debug("find new hosts, size: " + hostsNew.size());
						}

						Host childHost = parentHostToChildHostsMap.get(host.getHostID());
						VirtualVM vmInfo = parentHostToVmMap.get(host.getHostID());
						CloudInstance ciInfo = parentHostToCloudVmMap.get(host.getHostID());
						boolean isAgentlessHost = host.mayHaveChildren();

						// A skipped host gets no status row, so it is selected again on every call.
						if (!isValidHost(host, childHost, vmInfo, ciInfo)) {
							if (log.isDebugEnabled()) {
								log.debug("skip host with insufficient data:" + host.getHostname());
							}
							continue;
						}
						// Agentless parents with a child report the child's state and version; all
						// other hosts report their own.
						int agentStatusCode = (isAgentlessHost && childHost != null) ? childHost.getAgentStateCode() : host.getAgentStateCode();
						short status = mapStatusCode(agentStatusCode);
						String agentReportedVersion = (isAgentlessHost && childHost != null) ? childHost.getAgentReportedVersion() : host.getAgentReportedVersion();
						String[] versionFields = StringUtilities.getAgentVersion(agentReportedVersion).split("\\.");
						Calendar c = Calendar.getInstance();
						short timeZoneInMins = (short)(-(c.get(Calendar.ZONE_OFFSET)/60000));
						short daylightSavingInMins = (short)(-(c.get(Calendar.DST_OFFSET)/60000));
						String[] platformStrings = null;
						// Agentless parents send VirtualHostType unchanged as the OS name; only
						// agent hosts have their reported type split on semicolons.
						String agentReportedHostType = isAgentlessHost ? host.getVirtualHostType() : host.getAgentReportedHostType();

						if (agentReportedHostType != null && !isAgentlessHost) {
							platformStrings = agentReportedHostType.split(";");
						}

						List<HostInterface> hostInterfaces = null;
						// isVcloudVM hosts load interfaces through AgentlessVcloudShim; other
						// hosts read their own interfaces by HostID.
						if(host.isVcloudVM()) {
							hostInterfaces = AgentlessVcloudShim.loadParentVCentorHostInterFaceFromParentVCloudHost(host, tnTransaction);
						}else {
							hostInterfaces = HostInterfacePeer.retrieveByHostID(host.getHostID(), tnTransaction);
						}

						// Joins MACs with commas, drops the trailing comma and turns colons into
						// dashes, so 00:11:22:33:44:55 and AA:BB:CC:DD:EE:FF become
						// 00-11-22-33-44-55,AA-BB-CC-DD-EE-FF; with no interfaces the list stays
						// empty.
						String macList = "";
						for (HostInterface hostInterface : hostInterfaces) {
							macList += hostInterface.getMAC() + ",";
						}
						if (macList.length() != 0) {
							macList = macList.substring(0, macList.length() - 1);
							macList = macList.replaceAll("\\:", "-");
						}

						String lastIPUsed = "";
						if (isAgentlessHost) {
							if (host.isVcloudVM()) {
								lastIPUsed = ciInfo.getIpAddress();
							} else {
								lastIPUsed = vmInfo.getIPAddress();
							}
						} else {
							lastIPUsed = host.getLastIPUsed();
						}

						if (log.isDebugEnabled()) {
							log.debug("==================================");
							log.debug("SLF_ProductGUID: " + ((host.getAgentGUID().length() > 0) ?
									Message.convertGUIDtoTUID(host.getAgentGUID()) : new String()));
							log.debug("SLF_ParentGUID: " + Message.convertGUIDtoTUID(getVirtualGroupGUID()));
							log.debug("SLF_DisplayName: " + ((host.getName().length() > MAX_LENGTH_OF_TMCM_COMPUTER_NAME) ?
									(host.getName().substring(0, MAX_LENGTH_OF_TMCM_COMPUTER_NAME)) : host.getName()));
							log.debug("SLF_Status: " + status);
							log.debug("SLF_EntityType: 2");
							log.debug("SLF_ProductID: " + ProductInfo.getInstance().getSLFProductID());
							log.debug("SLF_ProductName: " + ProductInfo.getInstance().getSLFProductName());
							log.debug("SLF_ProductVersion: " + ((versionFields.length == 2) ?
									(versionFields[0] + "." + versionFields[1]) : new String()));
							log.debug("SLF_ProductLanguageCode: " + ManagerInfoAPI.convertLanguageCode(context.getDefaultLocale()));
							log.debug("SLF_ProductBuildNumber: " + ((versionFields.length == 4) ?
									(versionFields[3]) : new String()));
							log.debug("SLF_Port: " + ManagerGlobals.getHeartbeatPort());
							log.debug("SLF_ComputerName: " + host.getName());
							log.debug("SLF_TimeZone: " + timeZoneInMins);
							log.debug("SLF_TimeSaving: " + daylightSavingInMins);
							log.debug("SLF_MACAddressList: " + macList);
							log.debug("SLF_OSName: " + (isAgentlessHost ?
									agentReportedHostType : StringUtilities.formatShortPlatformString(agentReportedHostType == null ? "" : agentReportedHostType)));
							if (platformStrings != null) {
								log.debug("SLF_OSVersion: " + (platformStrings.length >= 3 ?
										(platformStrings[1] + "." + platformStrings[2]) : "") +
										(platformStrings.length >= 4 ?
												(" (Build " + platformStrings[3] + ")") : ""));
								log.debug("SLF_OSServicePackVersion: " + (platformStrings.length >= 5 ?
										(platformStrings[4]) : ""));
							}
							log.debug("SLF_MACAddressList: " + macList);
							log.debug("SLF_IPAddressList: " + lastIPUsed);
						}

						message.beginBlob();
						// A host with an empty agent GUID sends an empty ProductGUID instead of a
						// converted value.
						message.push(MessageUniqueID.SLF_ProductGUID.getCode(), (host.getAgentGUID().length() > 0) ?
								Message.convertGUIDtoTUID(host.getAgentGUID()) : new String());
						// Every host names the derived group GUID as its parent, matching the
						// group blob from getHostGroupsRegistration.
						message.push(MessageUniqueID.SLF_ParentGUID.getCode(), Message.convertGUIDtoTUID(getVirtualGroupGUID()));
						message.push(MessageUniqueID.SLF_DisplayName.getCode(), host.getName());
						message.push(MessageUniqueID.SLF_FolderPath.getCode(), new String());
						message.push(MessageUniqueID.SLF_Status.getCode(), status, true);
						message.push(MessageUniqueID.SLF_IconName.getCode(), new String());
						message.push(MessageUniqueID.SLF_EntityType.getCode(), (short)2, true);
						message.push(MessageUniqueID.SLF_ProductID.getCode(), ProductInfo.getInstance().getSLFProductID(), true);
						message.push(MessageUniqueID.SLF_ProductName.getCode(), ProductInfo.getInstance().getSLFProductName());
						message.push(MessageUniqueID.SLF_ProductVersion.getCode(), (versionFields.length >= 2) ?
								(versionFields[0] + "." + versionFields[1]) : new String());
						message.push(MessageUniqueID.SLF_MenuVersion.getCode(), ProductInfo.getInstance().getTMCMMenuVersion());
						message.push(MessageUniqueID.SLF_ProductLanguageCode.getCode(), ManagerInfoAPI.convertLanguageCode(context.getDefaultLocale()), false);
						message.push(MessageUniqueID.SLF_ProductBuildNumber.getCode(), (versionFields.length >= 4) ?
								(versionFields[3]) : new String());
						message.push(MessageUniqueID.SLF_ServicePack.getCode(), (versionFields.length >= 3) ?
								(versionFields[2]) : new String());
						message.push(MessageUniqueID.SLF_Hotfix.getCode(), new String());
						message.push(MessageUniqueID.SLF_ProtocolName.getCode(), "https");
						message.push(MessageUniqueID.SLF_Port.getCode(), (short)ManagerGlobals.getHeartbeatPort(), false);
						message.push(MessageUniqueID.SLF_VirtualPath.getCode(), new String());
						message.push(MessageUniqueID.SLF_FQDN.getCode(), new String());
						// The domain name field carries the localized HOSTGROUP_NULL text, the
						// same text used as the group's display name.
						message.push(MessageUniqueID.SLF_DomainName.getCode(), PlatformResources.HOSTGROUP_NULL.getString(context.getDefaultLocale()));
						// Cut to MAX_LENGTH_OF_TMCM_COMPUTER_NAME, e.g. a 70-character name keeps
						// its first 64 characters.
						message.push(MessageUniqueID.SLF_ComputerName.getCode(), ((host.getName().length() > MAX_LENGTH_OF_TMCM_COMPUTER_NAME) ?
								(host.getName().substring(0, MAX_LENGTH_OF_TMCM_COMPUTER_NAME)) : host.getName()));
						message.push(MessageUniqueID.SLF_TimeZone.getCode(), timeZoneInMins, true);
						message.push(MessageUniqueID.SLF_TimeSaving.getCode(), daylightSavingInMins, true);
						// For agent hosts, the OS name is the reported type shortened by
						// StringUtilities.formatShortPlatformString.
						message.push(MessageUniqueID.SLF_OSName.getCode(), (isAgentlessHost ?
								agentReportedHostType : StringUtilities.formatShortPlatformString(agentReportedHostType)));
						// Only agent hosts with a reported type reach here; fields 1 and 2 form
						// the OS version, 3 the build and 4 the service pack, so Name;6;1;7601;SP1
						// gives "6.1 (Build 7601)" and "SP1".
						if (platformStrings != null) {
							message.push(MessageUniqueID.SLF_OSVersion.getCode(),
									(platformStrings.length >= 3 ?
											(platformStrings[1] + "." + platformStrings[2]) : "") +
											(platformStrings.length >= 4 ?
													(" (Build " + platformStrings[3] + ")") : ""));
							message.push(MessageUniqueID.SLF_OSServicePackVersion.getCode(), (platformStrings.length >= 5 ?
									(platformStrings[4]) : ""));
						}
						message.push(MessageUniqueID.SLF_OSLanguage.getCode(), MessageSLF2.SLF_LANGUAGE_UNKNOWN.getCode(), false);
						message.push(MessageUniqueID.SLF_OSCountryCode.getCode(), (short)0, true);
						message.push(MessageUniqueID.SLF_CpuType.getCode(), (short)0, true);
						message.push(MessageUniqueID.SLF_ConfigURL.getCode(), new String());
						message.push(MessageUniqueID.SLF_UrlAuthID.getCode(), new String());
						message.push(MessageUniqueID.SLF_UrlAuthPasswd.getCode(), new String());
						message.pushGroup(MessageUniqueID.SLF_ScanPatternInfo.getCode(), true);
						message.pushGroup(MessageUniqueID.SLF_ScanPatternInfo.getCode(), false);
						message.pushGroup(MessageUniqueID.SLF_ScanEngineInfo.getCode(), true);
						message.pushGroup(MessageUniqueID.SLF_ScanEngineInfo.getCode(), false);
						message.pushGroup(MessageUniqueID.SLF_ProductRegistrationInfo.getCode(), true);
						message.pushGroup(MessageUniqueID.SLF_ProductRegistrationInfo.getCode(), false);
						message.push(MessageUniqueID.SLF_HeartBeatFrequency.getCode(), 300, false);
						message.push(MessageUniqueID.SLF_PollingFrequency.getCode(), 300, false);
						message.push(MessageUniqueID.SLF_MACAddressList.getCode(), macList);
						message.push(MessageUniqueID.SLF_IPAddressList.getCode(), lastIPUsed);
						message.push(MessageUniqueID.SLF_AgentVersion.getCode(), new String());
						message.push(MessageUniqueID.SLF_AgentBuildNumber.getCode(), new String());
						message.push(MessageUniqueID.SLF_AgentServicePack.getCode(), new String());
						message.push(MessageUniqueID.SLF_AgentHotfix.getCode(), new String());
						message.endBlob();

						// Each emitted host gets a new row holding only HostID and AgentGUID;
						// getHostStatus merges against these rows, and the unregister path
						// compares both columns.
						HostStatusLog hostStatusLog = new HostStatusLog();
						hostStatusLog.setHostID(host.getHostID());
						hostStatusLog.setAgentGUID(host.getAgentGUID());
						newHostStatusLogs.add(hostStatusLog);
						++count;

						// Flushes once count passes BATCH_SIZE, so 1200 new hosts are inserted as
						// 501, 501 and then a final 198 after the loop.
						if (count > BATCH_SIZE) {
							HostStatusLogPeer.doBatchInsert(newHostStatusLogs, tnTransaction);
							newHostStatusLogs.clear();
							count = 0;
						}
					}

					// Inserts whatever remains after the last full batch; count is 0 only when the
					// last host filled a batch exactly.
					if (count != 0) {
						HostStatusLogPeer.doBatchInsert(newHostStatusLogs, tnTransaction);
					}
					// The response is marked non-empty whenever any new host was selected.
					empty = false;
				}
			} else if (!checkNew) {
				// A row is stale when its HostID is not among in-scope hosts, or, by the OR below,
				// when its AgentGUID is not among their GUIDs, which also covers a host whose GUID
				// changed.
				Select hostSelect = Select.SelectHelper.create("hosts", "HostID", seletedHostCondition);
				Criteria sellectNotInHost = new Criteria();
				sellectNotInHost.setWhere(new Where("HostID", Where.NOT_IN, hostSelect));
				Select hostSelectWithGUID = Select.SelectHelper.create("hosts", "AgentGUID", seletedHostCondition);
				sellectNotInHost.where(Where.Connector.OR, new Where("AgentGUID", Where.NOT_IN, hostSelectWithGUID));
				hostsDeleted = HostStatusLogPeer.doSelect(sellectNotInHost, tnTransaction);

				if (!hostsDeleted.isEmpty()) {
					if (null != header) {
						message.pushHeader(Message.ActionType.AC_UNREGISTER, productGUID, "5.0");
					}
					int count = 0;
					List<HostStatusLog> oldHostStatusLogs = new ArrayList<HostStatusLog>();

					// An unregister blob carries only the host's ProductGUID, or an empty string
					// when the row has no GUID.
					for (HostStatusLog hostStatusLog: hostsDeleted) {
						if (log.isDebugEnabled()) {
							log.debug("==================================");
							log.debug("SLF_ProductGUID: " + ((hostStatusLog.getAgentGUID().length() > 0) ?
									Message.convertGUIDtoTUID(hostStatusLog.getAgentGUID()) : new String()));
						}
						message.beginBlob();
						message.push(MessageUniqueID.SLF_ProductGUID.getCode(), (hostStatusLog.getAgentGUID().length() > 0) ?
								Message.convertGUIDtoTUID(hostStatusLog.getAgentGUID()) : new String());
						message.endBlob();

						// Only HostID is copied into the row handed to the batch delete.
						HostStatusLog oldHostStatusLog = new HostStatusLog();
						oldHostStatusLog.setHostID(hostStatusLog.getHostID());
						oldHostStatusLogs.add(oldHostStatusLog);
						++count;
						// Uses the same flush rule as the insert path: batches of 501, then the
						// remainder after the loop.
						if (count > BATCH_SIZE) {
							HostStatusLogPeer.doBatchDelete(oldHostStatusLogs, tnTransaction);
							oldHostStatusLogs.clear();
							count = 0;
						}

					}
					if (count != 0) {
						HostStatusLogPeer.doBatchDelete(oldHostStatusLogs, tnTransaction);
					}
					empty = false;
				}
			}
			// Commit covers every insert or delete batch, so either all row changes of this call
			// land or none do.
			context.commit(tnTransaction);
			tnTransaction = null;
			Response.ResponseBuilder r = Response.ok(message.getContent(), MediaType.APPLICATION_OCTET_STREAM);
			if (empty) {
				r = r.header("Empty", RESULT_CLIENT_NOT_GET);
			}
			return r.build();
		} catch (Exception ex) {
			log.error("Failed to sync hosts.", ex);
			throw ex;
		} finally {
			context.rollback(tnTransaction);
		}
	}

	@Override
	public void clearSnapshot(String sID) throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		// The right is checked before a transaction is opened, so a refused caller throws
		// AuthorizationException without touching the database.
		if (!Security.can(context, Rights.Right.HOST_STATUS_LOGS_DELETE)) {
			throw new AuthorizationException();
		}
		TNTransaction tnTransaction = context.beginTransaction();
		try {
			// Calls PersistentPeer.doDelete on hoststatuslog with a null condition; hosts that
			// lose their rows look unregistered to the next checkNew call and cannot be matched by
			// getHostStatus.
			PersistentPeer.doDelete("hoststatuslog", null, tnTransaction);
			context.commit(tnTransaction);
			tnTransaction = null;
			return;
		} catch (Exception ex) {
			log.error("Failed to clear snapshot.", ex);
			throw ex;
		} finally {
			context.rollback(tnTransaction);
		}
	}

	/**
	 * Appends one status blob for a host from its refreshed status row. In order it writes:
	 * identity and log times, the mapped state, IP and MAC lists, version and platform, directory
	 * identity, and the host-group path. Then it writes an optional policy group, a fixed
	 * plugin-service group, the logged-on user and the parent group GUID. Each group is opened
	 * with true and closed with false in nested pairs, CommonInfo around Info for example. The
	 * policy group appears only when the row's policy status is 0 or higher.
	 */
	private void pushHostFullStatusToBlob(TNSession connection, Host host, Host childHost, HostStatusLog hostStatusLog,
			Message message) throws Exception {
		Criteria sellectAll = new Criteria();
		boolean isAgentlessHost = host.mayHaveChildren();
		Calendar c = Calendar.getInstance();
		short timeZoneInMins = (short)(-(c.get(Calendar.ZONE_OFFSET)/60000));
		short daylightSavingInMins = (short)(-(c.get(Calendar.DST_OFFSET)/60000));
		// The same instant is formatted twice and cut to 19 characters, dropping the zone suffix:
		// first in the default zone for the local time, then in UTC.
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		String localDate = formatDate.format(new Date()).substring(0, 19);
		// The formatter stays on UTC from here on, so LastUpdateTime below is formatted in UTC
		// and, being uncut, keeps its zone suffix.
		formatDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcDate = formatDate.format(new Date()).substring(0, 19);

		List<HostInterface> hostInterfaces = null;
		if (host.isVcloudVM()) {
			hostInterfaces = AgentlessVcloudShim.loadParentVCentorHostInterFaceFromParentVCloudHost(host, connection);
		} else {
			hostInterfaces = HostInterfacePeer.retrieveByHostID(host.getHostID(), connection);
		}
		String macList = "";

		for (HostInterface hostInterface: hostInterfaces) {
			macList += hostInterface.getMAC() + ",";
		}
		if (macList.length() != 0) {
			macList = macList.substring(0, macList.length() - 1);
			macList = macList.replaceAll("\\:", "-");
		}
		// Agentless parents read the version from the child host; getHostStatus only calls this
		// after isValidHost has required a child for them.
		String agentReportedVersion = isAgentlessHost ? childHost.getAgentReportedVersion() : host.getAgentReportedVersion();
		String[] versionFields = StringUtilities.getAgentVersion(agentReportedVersion).split("\\.");
		// A 32-character DirectoryUniqueID is split 12-8-4-4-4 and uppercased, so
		// 00112233445566778899aabbccddeeff becomes 001122334455-66778899-AABB-CCDD-EEFF; an empty
		// ID is sent unchanged.
		String dirUID = host.getDirectoryUniqueID();
		if (dirUID.length() > 0) {
			dirUID = String.format("%s-%s-%s-%s-%s", dirUID.substring(0, 12),
					dirUID.substring(12, 20), dirUID.substring(20, 24), dirUID.substring(24, 28),
					dirUID.substring(28)).toUpperCase();
		}

		// Loads every host group so the host's chain of groups can be named in English.
		List<HostGroup> hostGroups = HostGroupPeer.doSelect(sellectAll, connection);
		Map<Integer, HostGroup> hostGroupsMap = HostGroupUtilities.getHostGroupMap(hostGroups);
		String hostGroupTreePath = HostGroupPeer.getFullNameOfHostGroup(Locale.ENGLISH, hostGroupsMap, host.getHostGroupID());
		// Turns " > " separators into backslashes and appends one more, so "Computers > Lab > Web"
		// becomes "Computers\Lab\Web\".
		hostGroupTreePath = hostGroupTreePath.replaceAll(" \\> ","\\\\") + "\\";
		// Drops the first 10 characters, so the example above becomes "Lab\Web\"; a path of 10
		// characters or fewer becomes a single backslash.
		hostGroupTreePath = hostGroupTreePath.length() > 10 ? hostGroupTreePath.substring(10) : "\\";

		String clientUserGUID = "";
		String userLogonAccount = "";
		String userDomain = "";

		clientUserGUID = hostStatusLog.getUserGUID();
		String[] username_tokens = hostStatusLog.getUsername().split("\\\\", 2);
		if (username_tokens.length == 2) {
			userDomain = username_tokens[0];
			userLogonAccount = username_tokens[1];
		} else if (username_tokens.length == 1) {
			userLogonAccount = username_tokens[0];
		}

		if (log.isDebugEnabled()) {
			log.debug("==================================");
			log.debug("SLF_MsgType: " + SC_LOG_STATUS_REQUEST);
			log.debug("SLF_ProductGUID: " + host.getAgentGUID());
			log.debug("SLF_ProductID: " + ProductInfo.getInstance().getSLFProductID());
			log.debug("SLF_LogVersion: 1");
			log.debug("SLF_LogMinorVersion: 5");
			log.debug("SLF_ComputerName: " + ((host.getName().length() > MAX_LENGTH_OF_TMCM_COMPUTER_NAME) ?
					(host.getName().substring(0, MAX_LENGTH_OF_TMCM_COMPUTER_NAME)) : host.getName()));
			log.debug("SLF_LogGenUTCDatetime: " + utcDate);
			log.debug("SLF_LogGenLocalDatetime: " + localDate);
			log.debug("SLF_TimeZoneInMins: " + timeZoneInMins);
			log.debug("SLF_DaylightSavingInMins: " + daylightSavingInMins);
			log.debug("SLF_Status: " + (short)hostStatusLog.getAgentStateCode());
			log.debug("SLF_IPAddressList: " + hostStatusLog.getLastIPUsed());
			log.debug("SLF_MACAddressList: " + macList);
			log.debug("SLF_ProductVersion: " + ((versionFields.length == 2) ?
					(versionFields[0] + "." + versionFields[1]) : new String()));
			log.debug("SLF_ProductBuildNumber: " + ((versionFields.length == 4) ?
					(versionFields[3]) : new String()));
			log.debug("SLF_ProductPlatformCode: " + (isAgentlessHost ?
					mapVmPlatformCode(host.getVirtualHostType()) : mapPlatformCode(host.getAgentReportedHostType())));
			log.debug("SLF_AD_DN: " + host.getDirectoryDN());
			log.debug("SLF_ObjectGuid: " + dirUID);
			log.debug("SLF_ClientTreePath: " + hostGroupTreePath);
			if (hostStatusLog.getPolicyStatus() >= 0) {
				log.debug("SLF_PolicyGUID: " + hostStatusLog.getSecurityProfileTBUID());
				log.debug("SLF_Status: " + hostStatusLog.getPolicyStatus());
				log.debug("SLF_LastUpdateTime: " + formatDate.format(host.getLastSuccessfulUpdate()));
				log.debug("SLF_UserName: " );
				log.debug("SLF_PolicyType: " + ProductInfo.getInstance().getTMCMPolicyType());
				log.debug("SLF_ErrorDescription: " );
			}
			log.debug("SLF_PropertyID: " + 4);
			log.debug("SLF_PluginServiceID: " + 1);
			log.debug("SLF_Version: " + 1);
			log.debug("SLF_Status: " + 7);
			log.debug("SLF_ClientUserGUID: " + clientUserGUID);
			log.debug("SLF_UserLogonAccount: " + userLogonAccount);
			log.debug("SLF_UserDomain:" + userDomain);
			log.debug("SLF_SystemModel: " + 3);
			log.debug("SLF_ParentGUID: " + Message.convertGUIDtoTUID(getVirtualGroupGUID()));
		}

		message.beginBlob();
		message.push(MessageUniqueID.SLF_MsgType.getCode(), SC_LOG_STATUS_REQUEST, false);
		message.push(MessageUniqueID.SLF_ProductGUID.getCode(), (host.getAgentGUID().length() > 0) ?
				Message.convertGUIDtoTUID(host.getAgentGUID()) : new String());
		// The product ID is cast to int here, while registration blobs push it without the cast.
		message.push(MessageUniqueID.SLF_ProductID.getCode(), (int) ProductInfo.getInstance().getSLFProductID(), false);
		message.push(MessageUniqueID.SLF_LogVersion.getCode(), (short)1, false);
		message.push(MessageUniqueID.SLF_LogMinorVersion.getCode(), (short)5, false);
		message.push(MessageUniqueID.SLF_ComputerName.getCode(), (host.getName().length() > MAX_LENGTH_OF_TMCM_COMPUTER_NAME) ?
				host.getName().substring(0, MAX_LENGTH_OF_TMCM_COMPUTER_NAME) : host.getName());
		message.push(MessageUniqueID.SLF_LogGenUTCDatetime.getCode(), utcDate);
		message.push(MessageUniqueID.SLF_LogGenLocalDatetime.getCode(), localDate);
		message.push(MessageUniqueID.SLF_TimeZoneInMins.getCode(), timeZoneInMins, true);
		message.push(MessageUniqueID.SLF_DaylightSavingInMins.getCode(), daylightSavingInMins, true);
		// Carries the state that getHostStatus mapped and stored in the row, so a mapped -1 is
		// sent as -1.
		message.push(MessageUniqueID.SLF_Status.getCode(), (short)hostStatusLog.getAgentStateCode(), true);
		message.pushGroup(MessageUniqueID.SLF_CommonInfo.getCode(), true);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), true);
		message.push(MessageUniqueID.SLF_IPAddressList.getCode(), hostStatusLog.getLastIPUsed());
		message.push(MessageUniqueID.SLF_MACAddressList.getCode(), macList);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), false);
		message.pushGroup(MessageUniqueID.SLF_CommonInfo.getCode(), false);
		message.pushGroup(MessageUniqueID.SLF_ProductInfo.getCode(), true);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), true);
		message.push(MessageUniqueID.SLF_ProductVersion.getCode(), (versionFields.length >= 2) ?
				(versionFields[0] + "." + versionFields[1]) : new String());
		// The build is parsed as a number, so a fourth field that is not numeric throws
		// NumberFormatException and fails the call; fewer than four fields send 0.
		message.push(MessageUniqueID.SLF_ProductBuildNumber.getCode(), (versionFields.length >= 4) ?
				Integer.valueOf(versionFields[3]).intValue() : 0, false);
		// Agentless parents map VirtualHostType by prefix, while agent hosts map their reported
		// type by its first token.
		int productPlatformCode = isAgentlessHost ? mapVmPlatformCode(host.getVirtualHostType()) :
				mapPlatformCode(host.getAgentReportedHostType());
		message.push(MessageUniqueID.SLF_ProductPlatformCode.getCode(), productPlatformCode, false);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), false);
		message.pushGroup(MessageUniqueID.SLF_ProductInfo.getCode(), false);
		message.pushGroup(MessageUniqueID.SLF_ActiveDirectoryInfo.getCode(), true);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), true);
		message.push(MessageUniqueID.SLF_AD_DN.getCode(), host.getDirectoryDN());
		message.push(MessageUniqueID.SLF_ObjectGuid.getCode(), dirUID);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), false);
		message.pushGroup(MessageUniqueID.SLF_ActiveDirectoryInfo.getCode(), false);
		message.pushGroup(MessageUniqueID.SLF_OSCEClientTreeInfo.getCode(), true);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), true);
		message.push(MessageUniqueID.SLF_ClientTreePath.getCode(), hostGroupTreePath);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), false);
		message.pushGroup(MessageUniqueID.SLF_OSCEClientTreeInfo.getCode(), false);
		// Reads the row's stored policy status, which getHostStatus set this call or left over
		// from an earlier one.
		if (hostStatusLog.getPolicyStatus() >= 0) {
			message.pushGroup(MessageUniqueID.SLF_PolicyInfo.getCode(), true);
			message.pushGroup(MessageUniqueID.SLF_Info.getCode(), true);
			message.push(MessageUniqueID.SLF_PolicyGUID.getCode(), hostStatusLog.getSecurityProfileTBUID());
			message.push(MessageUniqueID.SLF_Status.getCode(), hostStatusLog.getPolicyStatus(), true);
			message.push(MessageUniqueID.SLF_LastUpdateTime.getCode(), formatDate.format(host.getLastSuccessfulUpdate()));
			message.push(MessageUniqueID.SLF_UserName.getCode(), new String());
			message.push(MessageUniqueID.SLF_PolicyType.getCode(), ProductInfo.getInstance().getTMCMPolicyType());
			message.push(MessageUniqueID.SLF_ErrorDescription.getCode(), new String());
			message.pushGroup(MessageUniqueID.SLF_Info.getCode(), false);
			message.pushGroup(MessageUniqueID.SLF_PolicyInfo.getCode(), false);
		}
		// The plugin-service group always carries the same values: property 4, service 1, version
		// "1" and status 7.
		message.pushGroup(MessageUniqueID.SLF_PluginServiceInfo.getCode(), true);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), true);
		message.push(MessageUniqueID.SLF_PropertyID.getCode(), 4, true);
		message.push(MessageUniqueID.SLF_PluginServiceID.getCode(), 1, true);
		message.push(MessageUniqueID.SLF_Version.getCode(), "1");
		message.push(MessageUniqueID.SLF_Status.getCode(), 7, true);
		message.pushGroup(MessageUniqueID.SLF_Info.getCode(), false);
		message.pushGroup(MessageUniqueID.SLF_PluginServiceInfo.getCode(), false);
		// User fields are omitted when there is no account name; the GUID and domain are sent only
		// when a non-empty user GUID is also present.
		if (!userLogonAccount.isEmpty()) {
			if (clientUserGUID != null && !clientUserGUID.isEmpty()) {
				message.push(MessageUniqueID.SLF_ClientUserGUID.getCode(), clientUserGUID);
				message.push(MessageUniqueID.SLF_UserLogonAccount.getCode(), userLogonAccount);
				message.push(MessageUniqueID.SLF_UserDomain.getCode(), userDomain);
			} else {
				message.push(MessageUniqueID.SLF_UserLogonAccount.getCode(), userLogonAccount);
			}
		}
		message.push(MessageUniqueID.SLF_SystemModel.getCode(), (short)3, true);
		// Ends with the derived group GUID as parent, the same one registration blobs use.
		message.push(MessageUniqueID.SLF_ParentGUID.getCode(), Message.convertGUIDtoTUID(getVirtualGroupGUID()));
		message.endBlob();
	}

	/**
	 * Maps raw agent states to four outcomes: STATUS_PRODUCT_ACTIVE, STATUS_PRODUCT_INACTIVE, -1
	 * for one listed set, and STATUS_ABNORMAL for anything else. For example, 50 gives active, 2
	 * gives inactive, 202 gives -1 and 999 gives abnormal.
	 */
	private short mapStatusCode(int agentState) {
		if (0 == agentState || 310 == agentState || 301 == agentState ||
				50 == agentState) {
			return (short)MessageSLFID.STATUS_PRODUCT_ACTIVE.getCode();
		} else if (501 == agentState || 2 == agentState || 1 == agentState) {
			return (short)MessageSLFID.STATUS_PRODUCT_INACTIVE.getCode();
		} else if (101 == agentState || 401 == agentState || 202 == agentState ||
				100 == agentState) {
			return -1;
		} else {
			return (short)MessageSLFID.STATUS_ABNORMAL.getCode();
		}
	}

	/**
	 * Keeps the text before the first semicolon, then before the first underscore, and matches it
	 * exactly and case-sensitively. For example, "Linux_x;..." trims to "Linux" and gives
	 * SLF_PLATFORM_LINUX. The second group of listed names gives SLF_PLATFORM_UNDEFINED, and any
	 * unlisted name gives SLF_PLATFORM_UNKNOWN.
	 */
	private int mapPlatformCode(String platformStr) {
		String[] parts = platformStr.split(";");
		String platformTrimmedName = parts[0].split("_")[0];
		if ("Microsoft Windows".equals(platformTrimmedName) || "Windows".equals(platformTrimmedName)) {
			return MessageSLF2.SLF_PLATFORM_WIN_NT.getCode();
		} else if ("Solaris".equals(platformTrimmedName) || "SunOS".equals(platformTrimmedName)) {
			return MessageSLF2.SLF_PLATFORM_SOLARIS.getCode();		
		} else if ("HPUX".equals(platformTrimmedName)) {
			return MessageSLF2.SLF_PLATFORM_HPUX.getCode();
		} else if ("Linux".equals(platformTrimmedName)) {
			return MessageSLF2.SLF_PLATFORM_LINUX.getCode();
		} else if ("AIX".equals(platformTrimmedName)) {
			return MessageSLF2.SLF_PLATFORM_AIX.getCode();
		} else if ("RedHat".equals(platformTrimmedName) || "Red Hat".equals(platformTrimmedName)) {
			return MessageSLF2.SLF_PLATFORM_LINUX_REDHAT.getCode();
		} else if ("SuSE".equals(platformTrimmedName)) {
			return MessageSLF2.SLF_PLATFORM_LINUX_SUSE.getCode();
		} else if ("ESX".equals(platformTrimmedName) || "ESXi".equals(platformTrimmedName) ||
				"amzn".equals(platformTrimmedName) || "AmazonLinux".equals(platformTrimmedName) ||
				"Ubuntu".equals(platformTrimmedName) || "Oracle".equals(platformTrimmedName) || "CentOS".equals(platformTrimmedName)||
				"CloudLinux".equals(platformTrimmedName)) {
			return MessageSLF2.SLF_PLATFORM_UNDEFINED.getCode();
		} else {
			return MessageSLF2.SLF_PLATFORM_UNKNOWN.getCode();
		}
	}

	/**
	 * Derives the group GUID from the dsmGUID setting by stepping its first character one hex
	 * digit and wrapping at F: '3' becomes '4', '9' becomes 'A', and 'F' becomes '0'. The setting
	 * is reread on every call. Characters outside this pattern are simply incremented, so 'a'
	 * becomes 'b'.
	 */
	private String getVirtualGroupGUID() {
		byte[] rootParentGUIDb = Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.dsmGUID).getBytes();
		char ch = (char)rootParentGUIDb[0];
		ch = (ch == 'F') ? ('0') : ((ch == '9') ? ('A') : ((char) (ch + 1)));
		rootParentGUIDb[0] = (byte)ch;
		return new String(rootParentGUIDb);
	}

	/**
	 * Selects two kinds of hosts in scope. The first is a VIRTUAL_TYPE_DSVA host with any
	 * activated agent. The second is a VIRTUAL_TYPE_VM host, or a VIRTUAL_TYPE_NONE host whose
	 * CloudObjectType is VCLOUD_VIRTUAL_MACHINE, that is the ParentHostID of at least one child
	 * having a VirtualType in unignoreVirtualTypeList and an activated agent.
	 */
	private Where getActiveVMWhere() {
		//VirtualType = 3                       >> DSVA VM
		Where selectDsva = new Where(
				new Where("VirtualType",Where.EQUAL, Types.Type.INTEGER, Integer.valueOf(Host.VIRTUAL_TYPE_DSVA)),
				Where.AND, Host.generateAnyAgentActivatedWhere()
		);

		//parents of child hosts with VirtualType in (4,5) and an activated agent
		Criteria childVmSelectCri = new Criteria();
		childVmSelectCri.setWhere(
				new Where(
						new Where("VirtualType", Where.IN, Types.Type.INTEGER, unignoreVirtualTypeList)
						, Where.AND, Host.generateAnyAgentActivatedWhere()
				)
		);
		// The subquery yields ParentHostID of each qualifying child, so a VM is in scope only
		// through at least one active child.
		Select childVmSelect = Select.SelectHelper.create("hosts", "ParentHostID", childVmSelectCri);

		//select the managed VMware Host (VM)   ,use vCentor Virtual Type.
		Where selectvCentorVm = new Where("VirtualType", Where.EQUAL, Types.Type.INTEGER, Integer.valueOf(Host.VIRTUAL_TYPE_VM));

		//select the vCloud Host(VM)            ,use CloudObjectType Type.
		Where selectvCloudVm = new Where(
				new Where("VirtualType", Where.EQUAL, Types.Type.INTEGER, Integer.valueOf(Host.VIRTUAL_TYPE_NONE)),
				Where.AND,new Where("CloudObjectType",Where.EQUAL,Types.Type.INTEGER , CloudResourceType.VCLOUD_VIRTUAL_MACHINE.getTypeCode())
		);

		// Either VM kind must also appear among those parents; appliance hosts are matched without
		// any child test.
		Where selectVms = new Where (new Where(selectvCentorVm, Where.OR, selectvCloudVm), Where.AND, new Where("HostID", Where.IN, childVmSelect));

		return new Where(selectDsva, Where.OR, selectVms);
	}

	/**
	 * Bulk-loads the children of every agentless parent in the page with one IN query and keeps
	 * the first child returned per parent; later children of that parent are ignored. A page with
	 * no agentless parents runs no query and yields an empty map. A failure is logged and rethrown
	 * to the caller.
	 */
	private Map<Integer, Host> getChildHostMap(List<Host> hosts, TNSession session) throws SQLException {
		Set<Integer> hostsWithChildren = new HashSet<Integer>();
		Map<Integer, Host> parentHostToChildHostsMap = new HashMap<Integer, Host>();
		for (Host h : hosts) {
			Integer hostID = h.getHostID();
			if (h.mayHaveChildren()) {
				hostsWithChildren.add(hostID);
			}
		}
		try {
			if (hostsWithChildren.size() > 0) {
				List<Host> childHosts = HostPeer.doSelectWithHidden(new Criteria().where("ParentHostID", Where.IN, Types.INTEGER, hostsWithChildren.toArray()), session);
				for (Host childHost : childHosts) {
					// The first child returned for a parent wins; getHostStatus and
					// getHostsRegistration read state and version only from that one.
					Host currentChildHosts = parentHostToChildHostsMap.get(childHost.getParentHostID());
					if (currentChildHosts == null) {
						parentHostToChildHostsMap.put(childHost.getParentHostID(), childHost);
					}
				}
			}
		} catch (SQLException e) {
			log.error("Failed to get child hosts.", e);
			throw e;
		}
		return parentHostToChildHostsMap;
	}

	/**
	 * Bulk-loads VirtualVM records whose HostID is an agentless parent in the page, keeping the
	 * first record per HostID; a page without such parents runs no query.
	 */
	private Map<Integer, VirtualVM> getHostVmMap(List<Host> hosts, TNSession session) throws SQLException {
		Map<Integer, VirtualVM> parentHostToVmMap = new HashMap<Integer, VirtualVM>();
		Set<Integer> hostsWithChildren = new HashSet<Integer>();
		for (Host h : hosts) {
			Integer hostID = h.getHostID();
			if (h.mayHaveChildren()) {
				hostsWithChildren.add(hostID);
			}
		}
		try {
			if (hostsWithChildren.size() > 0) {
				List<VirtualVM> vmList = VirtualVMPeer.doSelect(new Criteria().where("HostID", Where.IN, Types.INTEGER, hostsWithChildren.toArray()), session);
				for (VirtualVM vmItem : vmList) {
					VirtualVM currentVmItem = parentHostToVmMap.get(vmItem.getHostID());
					if (currentVmItem == null) {
						parentHostToVmMap.put(vmItem.getHostID(), vmItem);
					}
				}
			}
		} catch (SQLException e) {
			log.error("Failed to get vm hosts.", e);
			throw e;
		}
		return parentHostToVmMap;
	}

	/**
	 * Bulk-loads CloudInstance records for hosts in the page where isVcloudVM holds, keeping the
	 * first per HostID; the map is keyed by the host's own ID, like the VM map.
	 */
	private Map<Integer, CloudInstance> getHostCloudInstancesMap(List<Host> hosts, TNSession session) throws SQLException {
		Map<Integer, CloudInstance> parentHostToCIMap = new HashMap<Integer, CloudInstance>();
		Set<Integer> hostsWithChildren = new HashSet<Integer>();
		for (Host h : hosts) {
			Integer hostID = h.getHostID();
			// Chosen by isVcloudVM rather than mayHaveChildren, unlike the other two lookups.
			if (h.isVcloudVM()) {
				hostsWithChildren.add(hostID);
			}
		}
		try {
			if (hostsWithChildren.size() > 0) {
				List<CloudInstance> ciList = CloudInstancePeer.doSelect(new Criteria().where("HostID", Where.IN, Types.INTEGER, hostsWithChildren.toArray()), session);
				for (CloudInstance ciItem : ciList) {
					CloudInstance currentVmItem = parentHostToCIMap.get(ciItem.getHostID());
					if (currentVmItem == null) {
						parentHostToCIMap.put(ciItem.getHostID(), ciItem);
					}
				}
			}
		} catch (SQLException e) {
			log.error("Failed to get cloud instances hosts.", e);
			throw e;
		}
		return parentHostToCIMap;
	}

	/**
	 * Matches the start of the whole string, not a trimmed first token as mapPlatformCode does, so
	 * any value beginning with a listed name maps to that name's code.
	 */
	private int mapVmPlatformCode(String platformStr) {
		if (platformStr.startsWith("Microsoft Windows") || platformStr.startsWith("Windows")) {
			return MessageSLF2.SLF_PLATFORM_WIN_NT.getCode();
		} else if (platformStr.startsWith("Solaris") || platformStr.startsWith("SunOS")) {
			return MessageSLF2.SLF_PLATFORM_SOLARIS.getCode();
		} else if (platformStr.startsWith("HPUX")) {
			return MessageSLF2.SLF_PLATFORM_HPUX.getCode();
		} else if (platformStr.startsWith("Linux")) {
			return MessageSLF2.SLF_PLATFORM_LINUX.getCode();
		} else if (platformStr.startsWith("AIX")) {
			return MessageSLF2.SLF_PLATFORM_AIX.getCode();
		} else if (platformStr.startsWith("RedHat") || platformStr.startsWith("Red Hat")) {
			return MessageSLF2.SLF_PLATFORM_LINUX_REDHAT.getCode();
		} else if (platformStr.startsWith("SuSE")) {
			return MessageSLF2.SLF_PLATFORM_LINUX_SUSE.getCode();
		} else if (platformStr.startsWith("ESX") || platformStr.startsWith("ESXi")||
				platformStr.startsWith("amzn") || platformStr.startsWith("AmazonLinux")||
				platformStr.startsWith("Ubuntu") || platformStr.startsWith("Oracle") 
				|| platformStr.startsWith("CentOS")|| platformStr.startsWith("CloudLinux")) {
			return MessageSLF2.SLF_PLATFORM_UNDEFINED.getCode();
		} else {
			return MessageSLF2.SLF_PLATFORM_UNKNOWN.getCode();
		}
	}

	/**
	 * Agent hosts always pass. An agentless parent passes only with a child host plus either a
	 * VirtualVM or a CloudInstance record; a parent with a VM record but no child fails.
	 */
	private boolean isValidHost(Host parentHost, Host childHost, VirtualVM vmInfo, CloudInstance ciInfo) {
		boolean isAgentlessHost = parentHost.mayHaveChildren();
		if (isAgentlessHost) {
			boolean validVM = (vmInfo != null && childHost != null);
			boolean validColudVM = (ciInfo != null && childHost != null);
			if (validVM || validColudVM) {
				return true;
			}
			return false;
		}
		return true;
	}
	/**
	 * Keeps up to max hosts that pass isValidHost, reading further pages of unregistered hosts
	 * above the last HostID seen until max is reached or no hosts remain.
	 */
	private List<Host> selectValidNewHosts(List<Host> page, int max, Select hostStatusLogSelect,
			Where seletedHostCondition, TNTransaction tnTransaction) throws Exception {
		List<Host> validHosts = new ArrayList<Host>();
		// An empty first page returns an empty list at once without further queries.
		while (!page.isEmpty()) {
			Map<Integer, Host> childMap = getChildHostMap(page, tnTransaction);
			Map<Integer, VirtualVM> vmMap = getHostVmMap(page, tnTransaction);
			Map<Integer, CloudInstance> ciMap = getHostCloudInstancesMap(page, tnTransaction);
			for (Host host : page) {
				Integer id = host.getHostID();
				// Once max hosts are kept, the rest of the page is dropped here; those hosts still
				// have no status row, so a later call selects them again.
				if (validHosts.size() < max && isValidHost(host, childMap.get(id), vmMap.get(id), ciMap.get(id))) {
					validHosts.add(host);
				}
			}
			// A page shorter than max means no unregistered hosts remain above it; e.g. with max
			// 100, a full page of 100 yielding only 40 valid hosts leads to reading the next page.
			if (validHosts.size() >= max || page.size() < max) {
				break;
			}
			// Repeats the first query's condition and adds HostID above the last host of this
			// page, so pages never overlap or repeat.
			Criteria next = new Criteria();
			next.setWhere(new Where(new Where(new Where("HostID", Where.NOT_IN, hostStatusLogSelect), Where.AND, seletedHostCondition),
					Where.AND, new Where("HostID", Where.Operator.GREATER_THAN, Types.Type.INTEGER, page.get(page.size() - 1).getHostID())));
			next.setLimitAndOffset(max, 0);
			next.orderBy("HostID", Types.Type.INTEGER, true);
			page = HostPeer.doSelectNoHidden(next, tnTransaction);
		}
		return validHosts;
	}

	/**
	 * Filters on AgentStateCode alone, with no VirtualType test, so a host of any type in an
	 * accepted state is in scope.
	 */
	private Where getActiveDSAgentWhere() {
		//agents whose state is one of unignoredStateList
		return new Where("AgentStateCode", Where.IN, Types.Type.INTEGER, unignoredStateList);
	}
}
