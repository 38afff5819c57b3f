/*
 * Drives a multi-step wizard dialog that upgrades agent software on one or more selected hosts,
 * either at once or on chosen schedules. On first load it reads the comma-delimited host IDs from
 * the request. On a postback it takes them from a cached object keyed by hostIDsGuid or from a
 * parameter, then does one of three things: SAVE runs AgentInstallerApplyToHostsCommand, NEXT
 * splits the hosts into reboot-required and no-reboot groups for the pre-check step, and
 * DOWNLOADCSV caches those groups for export. After each request it sets the filter-driver warning
 * and, outside upgrade-all mode, rebuilds the schedule list and the version drop-down. A request
 * carrying downloadCSV streams the grouped hosts as a CSV file instead of rendering.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.command.AgentInstallerApplyToHostsCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostSummary;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.upgradetasks.AddNewAgentVersionControlsUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRunner;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.cloud.CloudStatus;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the wizard's state in fields: processRequest and its helpers fill them from request
 * parameters and database reads, and the public getters expose them to the rendered page.
 */
public class UpgradeAgentSoftwareBean extends WizardModelBean {
	/**
	 * Sentinel that replaces the platform or no-arch name once two selected hosts disagree; either
	 * sentinel limits the drop-down to the single latest-version choice.
	 */
	private static final String MULTIPLE_VALUES = "*Multiple Values*";
	/**
	 * Default value of every schedule field; it is not numeric, so StringUtils.isNumeric rejects
	 * it, no applyOnSchedule call is made and getHourOfWeekOfSchedule returns an empty string.
	 */
	private static final String SCHEDULE_NOW = "now";
	/**
	 * Cache keys under which DOWNLOADCSV stores the two host-ID groups; generateCSV reads them
	 * back with load(), so both must be cached before a downloadCSV request arrives.
	 */
	private static final String CSV_REBOOTREQUIRED_HOST_IDS = "CSV_REBOOTREQUIRED_HOST_IDS";
	private static final String CSV_NOREBOOTREQUIRED_HOST_IDS = "CSV_NOREBOOTREQUIRED_HOST_IDS";
	/**
	 * Step values posted by the page: step 1 uses the single scheduleID for all hosts, while step
	 * 2 uses a separate schedule and checkbox for the reboot-required group and for the no-reboot
	 * group.
	 */
	public static final int NO_PRECHECK_STEP = 1;
	public static final int HAVE_PRECHECK_STEP = 2;
	private String hourOfWeek = "";
	/**
	 * Checkbox states for the two step-2 groups; by default only the no-reboot group is selected.
	 */
	private boolean selectRebootRequired = false;
	private boolean selectNoRebootRequired = true;
	/**
	 * Set when hosts differ in version stream, platform or no-arch name, or when types 0 and 4 are
	 * mixed; the list then offers only the generic in-stream label.
	 */
	private boolean onlyShowUseLatestVersion = false;
	private String scheduleID = SCHEDULE_NOW;
	private String rebootRequiredScheduleID = SCHEDULE_NOW;
	private String rebootRequiredScheduleHourOfWeek = "";
	private String noRebootRequiredScheduleID = SCHEDULE_NOW;
	private String noRebootRequiredScheduleHourOfWeek = "";
	/**
	 * Version chosen in the drop-down; SAVE empties it when the in-stream label was chosen, so the
	 * command gets an empty version plus the stream flag.
	 */
	private String version = "";
	private List<Schedule> schedules = null;
	private List<String> agentVersions = null;
	/**
	 * First entry of the sorted version list, or empty; getLatestVersion wraps it in a localized
	 * label.
	 */
	private String latestVersion = "";
	/**
	 * Comma-delimited host IDs such as "12,15"; parsed again wherever an Integer[] is needed.
	 */
	private String hostIDs = "";
	/**
	 * Key into the Security object cache that holds the hostIDs string; when present on a postback
	 * it takes precedence over the hostIDs parameter, and SAVE removes the cached entry.
	 */
	private String hostIDsGuid = "";
	/**
	 * Agent state code of the selected host, replaced only in the one-host branch of
	 * loadScheduleAndVersion; isCurrentHostWithOtherDSM reads it.
	 */
	private int currentHostAgentStateCode = 100;

	/**
	 * Agent type used to query installer versions. It is posted on postbacks, then overridden in
	 * the multi-host branch: 4 when only type-4 hosts and no isLegoAgent hosts are selected, 6
	 * when every host is an isLegoAgent host. The one-host branch takes it from the host.
	 */
	private int agentType = 0;
	/**
	 * Set when a multi-host selection contains a type other than 0, 4 or 6; loading stops at the
	 * first such host and the version list is not built.
	 */
	private boolean incompatibleAgentTypeSelectedForBatchUpgrade = false;
	private boolean isHPUX = false;
	private boolean isDSVA = false;
	private boolean isFilterDriverWarning = false;
	private boolean isCombinedModeWarning = false;
	/**
	 * The All flag comes from a parameter and makes the bean skip loading schedules and versions;
	 * the Selected flag is set when the posted version starts with the in-stream label.
	 */
	private boolean upgradeAllToLatestWithinSameVersionStream = false;
	private boolean upgradeSelectedToLatestWithinSameVersionStream = false;
	/**
	 * Set when any selected host is a non-isLegoAgent relay on Linux or on 32-bit Windows;
	 * versions at or above AgentVersionInfo.agentVersionLego are then withheld.
	 */
	private boolean hasNonSupportedRelayUpgrade = false;
	private boolean hasPre95DSVAForUpgrade = false;
	/**
	 * Collects the events of each apply command run during SAVE; a non-empty list keeps the dialog
	 * open and gets its summary fields populated for display.
	 */
	private List<SystemEvent> systemEventList = new ArrayList<>();

	public static final int DIALOG_DEFAULT_HEIGHT = 460;

	/**
	 * Localized dialog width with a default of 550, read through getWidth.
	 */
	private static final WidthKey UPGRADE_AGENT_SCREEN_WIDTH = new WidthKey(CoreNamespace.CNS,
			"dimensions.screen.upgradeAgent.width", 550);
	/**
	 * Host IDs that the NEXT pre-check splits into hosts needing a reboot after upgrading and
	 * hosts that do not; step-2 postbacks restore them and DOWNLOADCSV caches them for the CSV.
	 */
	private List<Integer> agentsRebootRequired = new ArrayList<>();
	private List<Integer> agentsUpgradeWithoutReboot = new ArrayList<>();
	public static final String SCREEN_SETTING_KEY = "UpgradeAgentSoftware.";

	/**
	 * Extracts the text inside the first pair of parentheses and parses it as an AgentVersion; the
	 * lazy group stops at the first closing parenthesis. For example "abc (1.2.3) x" yields 1.2.3,
	 * while a string with no parentheses, such as "1.2.3", is parsed whole.
	 */
	public static AgentVersion UniqueAgentSoftwareVersionToAgentVersion(String uniqueAgentSoftwareVersion) {
		String extractedVersion = "";
		Pattern pattern = Pattern.compile("\\((.*?)\\)");
		Matcher matcher = pattern.matcher(uniqueAgentSoftwareVersion);
		if (matcher.find()) {
			extractedVersion = matcher.group(1);
		} else {
			extractedVersion = uniqueAgentSoftwareVersion;
		}

		AgentVersion resultAgentVersion = new AgentVersion(extractedVersion);
		return resultAgentVersion;
	}

	/**
	 * Processes the steps in this wizard. When a wizard is submitted it will change
	 * steps until it reaches the final step in which it will be submitted.
	 * 
	 * @return True if the parent processRequest should continue to execute or
	 *         false to abort.
	 * @throws ModelException
	 */
	@Override
	public boolean processRequest() throws ModelException {

		// A downloadCSV request streams the file and returns false so the parent stops processing;
		// export errors are only logged, not shown as a message.
		if (getParameterAsBoolean("downloadCSV")) {
			try {
				generateCSV();
			} catch (Exception ex) {
				log.error("Generate CSV error", ex);
			}
			return false;
		}

		if (isPostback()) {

			// The step is read first because it decides which schedule parameters are read below
			// and which SAVE branch runs.
			this.setStep(getParameterAsInt("step"));
			this.hostIDsGuid = getParameterAsString("hostIDsGuid");

			// either or
			if (this.hostIDsGuid != null && !this.hostIDsGuid.isEmpty()) {
				// The cached entry is cast to the String stored under this GUID and takes
				// precedence over the hostIDs parameter.
				this.hostIDs = (String) Security.getCachedObject(context, this.hostIDsGuid);
			} else {
				this.hostIDs = getParameterAsString("hostIDs");
			}

			this.upgradeAllToLatestWithinSameVersionStream = getParameterAsBoolean("upgradeAllToLatestWithinSameVersionStream");

			if (getStep() == NO_PRECHECK_STEP) {
				this.scheduleID = getParameterAsString("scheduleID");
			} else if (getStep() == HAVE_PRECHECK_STEP) {
				this.rebootRequiredScheduleID = getParameterAsString("rebootRequiredScheduleID");
				this.noRebootRequiredScheduleID = getParameterAsString("noRebootRequiredScheduleID");

				this.selectRebootRequired = getParameterAsBoolean("upgradeRebootRequiredAgents");
				this.selectNoRebootRequired = getParameterAsBoolean("noUpgradeRebootRequiredAgents");

				// Restores the groups built by NEXT from their posted comma lists so step 2 can
				// render them again.
				this.agentsRebootRequired = Arrays.asList(IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(getParameterAsString("agentsRebootRequiredHostIDs")));
				this.agentsUpgradeWithoutReboot = Arrays
						.asList(IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(getParameterAsString("agentsUpgradeWithoutRebootHostIDs")));
			}

			this.version = getParameterAsString("version");
			// The posted version is compared by prefix with the localized in-stream label, which
			// loadScheduleAndVersion places at index 0 of the drop-down.
			if (this.version.startsWith(rm.getString("upgradeAgentSoftware.latestVersionWithinCurrentVersionStream"))) {
				this.upgradeSelectedToLatestWithinSameVersionStream = true;
			}

			this.agentType = getParameterAsInt("agentType");

			if (isCommand("SAVE")) {
				try {
					if (upgradeSelectedToLatestWithinSameVersionStream) {
						// Set the version back to "" if upgradeSelectedToLatestWithinSameVersionStream is true
						version = "";
					}

					// A single command covers every host in step 1, and also in upgrade-all mode
					// whatever the step; the stream flag it receives is true for either
					// latest-within-stream mode.
					if (getStep() == NO_PRECHECK_STEP || upgradeAllToLatestWithinSameVersionStream) {
						Integer[] hostIDsArray = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(this.hostIDs);
						AgentInstallerApplyToHostsCommand applyCommand = new AgentInstallerApplyToHostsCommand(Arrays.asList(hostIDsArray),
								version, upgradeSelectedToLatestWithinSameVersionStream || upgradeAllToLatestWithinSameVersionStream, context);

						// The version-control setting is turned on only in upgrade-all mode, and
						// only after AddNewAgentVersionControlsUpgradeTask has run once for this
						// tenant.
						if (upgradeAllToLatestWithinSameVersionStream
								&& UpgradeTaskRunner.hasTaskRunOnce(UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(), context,
										context.getTenantInfo().getID(), AddNewAgentVersionControlsUpgradeTask.class.getName())) {
							applyCommand.setUseAgentVersionControlSetting(true);
						}

						// A numeric schedule ID such as "7" defers the upgrade to that schedule;
						// "now" is not numeric, so the command runs without one.
						if (StringUtils.isNumeric(scheduleID)) {
							applyCommand.applyOnSchedule(Integer.parseInt(scheduleID));
						}

						applyCommand.execute();

						systemEventList.addAll(applyCommand.getSystemEvents());
					} else if (getStep() == HAVE_PRECHECK_STEP) {
						// Step 2 reads the groups straight from the posted parameters and runs one
						// command per checked group, each with its own schedule; an unchecked
						// group is not upgraded.
						Integer[] rebootRequiredHostIDsArray = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(getParameterAsString("agentsRebootRequiredHostIDs"));
						Integer[] noRebootRequiredHostIDsArray = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(getParameterAsString("agentsUpgradeWithoutRebootHostIDs"));

						// invoked if selectRebootRequiredHosts has been checked on UI
						if (selectRebootRequired) {

							AgentInstallerApplyToHostsCommand applyCommand = new AgentInstallerApplyToHostsCommand(Arrays.asList(rebootRequiredHostIDsArray),
									version, upgradeSelectedToLatestWithinSameVersionStream, context);

							if (StringUtils.isNumeric(rebootRequiredScheduleID)) {
								applyCommand.applyOnSchedule(Integer.parseInt(rebootRequiredScheduleID));
							}

							applyCommand.execute();

							if (!applyCommand.getSystemEvents().isEmpty()) {
								this.systemEventList.addAll(applyCommand.getSystemEvents());
							}

						}

						// invoked if selectUpgradeWithoutReboot has been checked on the UI
						if (selectNoRebootRequired) {
							AgentInstallerApplyToHostsCommand applyCommand = new AgentInstallerApplyToHostsCommand(Arrays.asList(noRebootRequiredHostIDsArray),
									version, upgradeSelectedToLatestWithinSameVersionStream, context);

							if (StringUtils.isNumeric(noRebootRequiredScheduleID)) {
								applyCommand.applyOnSchedule(Integer.parseInt(noRebootRequiredScheduleID));
							}

							applyCommand.execute();

							systemEventList.addAll(applyCommand.getSystemEvents());
						}

					}

					// Removal happens only after the commands ran; an exception jumps to the catch
					// blocks and leaves the cached IDs in place.
					Security.removeCachedObject(context, this.hostIDsGuid);

					// With no events, the dialog closes only when the arguments are CLOSE; with
					// events, summary fields are filled so the page can list them.
					if (systemEventList.isEmpty()) {
						if ("CLOSE".equals(getArgumentsAsString())) {
							onloadClose();
						}
					} else {
						try (TNConnection connection = context.beginConnection()) {
							SystemEventPeer.populateSummaryFields(systemEventList, null, new AuditAdministratorProvider(), false, null,
									new AuditManagerNodeProvider(), null, connection);
						}
					}

				} catch (AuthorizationException ae) {
					// Each failure becomes a page message, which also makes getSystemEventList
					// return an empty list.
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				} catch (ValidationException ve) {
					setMessage(Severity.ERROR, ve.getMessage(locale));
				} catch (Exception e) {
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
				}

			} else if (isCommand("NEXT")) {

				// The step is set to 2 before the query, so a failure still moves to step 2,
				// keeping whatever hosts were sorted before it; each host from doSelectNoHidden is
				// classified by isAgentRebootRequiredAfterUpgrade.
				if (getParameterAsBoolean("enablePrecheck")) {
					setStep(HAVE_PRECHECK_STEP);

					Integer[] hostIDsArray = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(this.hostIDs);

					// separate hosts by whether a reboot is required after the upgrade
					try (TNConnection tnConnection = this.context.beginConnection()) {
						Criteria crit = new Criteria();
						crit.where("HostID", Where.IN, Types.INTEGER, hostIDsArray);
						List<Host> hosts = HostPeer.doSelectNoHidden(crit, tnConnection);

						for (Host host : hosts) {
							if (isAgentRebootRequiredAfterUpgrade(host, tnConnection)) {
								agentsRebootRequired.add(host.getHostID());
							} else {
								agentsUpgradeWithoutReboot.add(host.getHostID());
							}
						}
					} catch (Exception ex) {
						log.error("", ex);
						setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
					}
				} else {
					setStep(NO_PRECHECK_STEP);
				}
			} else if (isCommand("DOWNLOADCSV")) {
				// Stores both groups for the later downloadCSV request that generateCSV serves,
				// then asks the page to run its downloadCSV() script on load.
				cache(CSV_REBOOTREQUIRED_HOST_IDS, this.agentsRebootRequired);
				cache(CSV_NOREBOOTREQUIRED_HOST_IDS, this.agentsUpgradeWithoutReboot);
				this.onloadCustom("downloadCSV();");
			}

		} else {

			// On first load only the host IDs and the hasPre95DSVAForUpgrade flag come from the
			// request; the step and schedules keep their initial values.
			this.hasPre95DSVAForUpgrade = getParameterAsBoolean("hasPre95DSVAForUpgrade");

			try {
				this.hostIDs = this.getParameterAsString("hostIDs");

			} catch (Exception ex) {
				throw new ModelException("Error loading data", ex);
			}
		}

		// These two are re-read on every request so the checks below see the posted values on both
		// first load and postback.
		this.hostIDsGuid = getParameterAsString("hostIDsGuid");

		this.upgradeAllToLatestWithinSameVersionStream = getParameterAsBoolean("upgradeAllToLatestWithinSameVersionStream");

		// Check if it is DSVA appliance upgrade command
		checkForApplianceUpgrade();

		// We prevent reloading the schedule and agent version if in upgradeAllToLatestWithinSameVersionStream mode
		if (!upgradeAllToLatestWithinSameVersionStream) {
			// Relies on hostIDs, the step and the schedule IDs having been set above.
			loadScheduleAndVersion();
		}

		return true;
	}

	/**
	 * Loads every schedule ordered by name and resolves the hour-of-week for the active step, then
	 * builds the version drop-down and warning flags. It uses a tenant connection for hosts and
	 * schedules and a T0 connection for installer versions. The multi-host and one-host branches
	 * build agentVersions differently, but each puts an in-stream label at index 0 when it has
	 * one. Errors in the version logic are logged; errors before it become a ModelException, and
	 * both connections are closed in finally.
	 */
	private void loadScheduleAndVersion() throws ModelException {
		// This method should only be called when we're not in upgradeAllToLatestWithinSameVersionStream mode

		TNConnection tnConnection = null;
		T0Connection t0Connection = null;
		try {
			tnConnection = context.beginConnection();
			t0Connection = this.context.beginT0Connection();

			// Load all of the Schedules
			schedules = SchedulePeer.doSelect(new Criteria().orderBy(Schedule.getSchemaTableStatic().get("Name"), true), tnConnection);

			// Determine the hour of week for this schedule
			if (getStep() == NO_PRECHECK_STEP) {
				// Step 1 needs one hour-of-week value, and step 2 needs one per group.
				hourOfWeek = getHourOfWeekOfSchedule(scheduleID, schedules);
			} else if (getStep() == HAVE_PRECHECK_STEP) {
				rebootRequiredScheduleHourOfWeek = getHourOfWeekOfSchedule(rebootRequiredScheduleID, schedules);
				noRebootRequiredScheduleHourOfWeek = getHourOfWeekOfSchedule(noRebootRequiredScheduleID, schedules);
			}

			try {
				if (!isOneHost()) {

					// See if all of the hosts have the same version that way it can appear in the drop down.
					// Select all agent versions that are greater than the current agent version available.
					// Retrieve the platform information

					String latestBuildOfSingleVersionStreamSelection = "";
					String baseVersionForUpgrade = "";
					boolean hasMultipleVersionsAvailableForUpgrade = false;
					boolean mixedVersionStreamSelection = false;
					boolean mixedVersion9AgentAndRelaySelection = false;
					boolean allRelaySelection = false;
					// Integer.valueOf throws on a non-numeric entry, which the inner catch logs
					// before emptying the version list.
					String[] hostIdArray = getParameterAsString("hostIDs").split(",");
					Integer[] ids = new Integer[hostIdArray.length];
					for (int i = 0; i < hostIdArray.length; i++) {
						ids[i] = Integer.valueOf(hostIdArray[i]);
					}

					String platform = null;
					String noArch = null;

					// Get the host for the given hostIDs and setting parameters
					Criteria criteria = new Criteria().where("HostID", Where.IN, Types.INTEGER, ids);
					List<Host> hosts = HostPeer.doSelectNoHidden(criteria, tnConnection);
					int legoAgentCount = 0;

					// Track the number of agentTypes - Used to check if a mix of v9 and Relay have been selected
					Map<Integer, Integer> agentTypeMap = new HashMap<Integer, Integer>();
					// A single pass gathers the type counts, the isLegoAgent count, the highest
					// reported version, platform and no-arch agreement, and the isHPUX, DSVA and
					// unsupported-relay flags.
					for (Host host : hosts) {
						int hostAgentType = host.getAgentType();
						// Any type outside 0, 4 and 6 ends the load here; the outer finally block
						// still closes both connections.
						if (hostAgentType != 0 && hostAgentType != 4 && hostAgentType != 6) {
							incompatibleAgentTypeSelectedForBatchUpgrade = true;
							return;
						} else {
							// Build the agent type counts
							Integer agentTypeCount = agentTypeMap.get(hostAgentType);
							if (agentTypeCount == null) {
								agentTypeMap.put(hostAgentType, 1);
							} else {
								agentTypeMap.put(hostAgentType, ++agentTypeCount);
							}
						}

						if (host.isLegoAgent()) {
							legoAgentCount++;
						}

						// baseVersionForUpgrade ends as the highest version seen. For hosts at
						// 10.0.5 and then 11.0.1, the second differs: it sets the
						// multiple-versions flag, sets the mixed-stream flag when the stream
						// compare finds the streams differ, and becomes the base because the
						// version compare returns -1.
						String versionOfHost = StringUtilities.getAgentVersion(host.getAgentReportedVersion());
						if (baseVersionForUpgrade.isEmpty()) {
							baseVersionForUpgrade = versionOfHost;
						} else if (StringUtilities.compareSoftwareVersionStrings(baseVersionForUpgrade, versionOfHost) != 0) {

							// Checked to see if there are multiple agent versions among the selected hosts
							if (!hasMultipleVersionsAvailableForUpgrade) {
								hasMultipleVersionsAvailableForUpgrade = true;
							}

							// Checked to see if there are multiple version streams
							if (!mixedVersionStreamSelection) {
								// Measure if the base version stream is not equivalent to the current version stream
								mixedVersionStreamSelection = StringUtilities.compareSoftwareVersionStreamStrings(baseVersionForUpgrade,
										versionOfHost) != 0;
							}

							// Higher version is set as base
							if (StringUtilities.compareSoftwareVersionStrings(baseVersionForUpgrade,
									versionOfHost) == -1) {
								baseVersionForUpgrade = versionOfHost;
							}
						}

						// Platform Series does not have to match with eachother right now.
						String hostPlatform = host.getAgentReportedHostType();
						// Platform and no-arch name collapse to MULTIPLE_VALUES at the first
						// mismatch and stay collapsed.
						String tempPlatform = StringUtilities.getInstallerPlatformFromHostPlatform(hostPlatform);
						if (platform == null) {
							platform = tempPlatform;
						} else if (!platform.equals(tempPlatform)) {
							platform = MULTIPLE_VALUES;
						}
						String tempNoArch = StringUtilities.getNoArchInstallerPlatformName(tempPlatform);
						if (noArch == null) {
							noArch = tempNoArch;
						} else if (!noArch.equals(tempNoArch)) {
							noArch = MULTIPLE_VALUES;
						}

						// Tracks HPUX
						if (StringUtilities.isHPUXHostPlatform(tempPlatform)) {
							this.isHPUX = true;
						}

						// Checks if any of the hosts is a DSVA
						if (host.isDSVA()) {
							this.isDSVA = true;
						}

						// Checks if any of the hosts is a relay that cannot be upgraded to the newer versions
						if (!this.hasNonSupportedRelayUpgrade) {
							this.hasNonSupportedRelayUpgrade = isNonSupportedRelayUpgradeToHua(host);
						}
					}

					// Set agentType based on legoAgentCount
					if (legoAgentCount == 0) {
						Integer agentCount = agentTypeMap.get(0);
						Integer relayCount = agentTypeMap.get(4);

						if (agentCount != null && agentCount > 0 && relayCount != null && relayCount > 0) {
							mixedVersion9AgentAndRelaySelection = true;
						} else if (relayCount != null && relayCount > 0 && (agentCount == null || agentCount == 0)) {
							allRelaySelection = true;
							agentType = 4;
						}
					} else if (legoAgentCount == hosts.size()) {
						agentType = 6;
					}

					// A version list is only produced when:
					// 1. No mix of v9 agents and relays is selected
					// 2. All selected hosts have the same platform series
					// 3. All selected hosts are in the same version stream

					this.agentVersions = new ArrayList<String>();
					// With a single stream, the in-stream target starts at the base version, and
					// the loop below raises it to the newest listed build in that stream.
					latestBuildOfSingleVersionStreamSelection = (mixedVersionStreamSelection == false) ? baseVersionForUpgrade : "";
					// Mixed selections only offer the latest version option
					if (mixedVersionStreamSelection || mixedVersion9AgentAndRelaySelection
							|| (platform != null && platform.equals(MULTIPLE_VALUES))
							|| (noArch != null && noArch.equals(MULTIPLE_VALUES))) {
						this.onlyShowUseLatestVersion = true;

					} else {
						// Populates all agent installer versions from the same platform series
						this.agentVersions = AgentInstallerPeer.getVersionsForPlatform(platform, noArch, this.agentType, t0Connection);
						Collections.sort(this.agentVersions, new AgentInstaller.AgentVersionSorter());

						Iterator itr = this.agentVersions.iterator();
						while (itr.hasNext()) {
							String agentVersion = (String) itr.next();

							// If all hosts share one version, drop versions older than it
							if (StringUtilities.compareSoftwareVersionStrings(agentVersion, baseVersionForUpgrade) != 1
									&& !hasMultipleVersionsAvailableForUpgrade
									&& StringUtilities.compareSoftwareVersionStrings(agentVersion, baseVersionForUpgrade) != 0) {
								itr.remove();
								continue;
							}

							// Unsupported relays cannot be upgraded to the Lego version or newer
							if (hasNonSupportedRelayUpgrade && allRelaySelection
									&& (AgentVersionInfo.agentVersionLego.compareTo(new AgentVersion(agentVersion)) <= 0)) {
								itr.remove();
								continue;
							}

							// For example, with base 12.0.100 and listed 12.0.300 and 12.0.200
							// that the stream compare puts in the same stream, the target ends at
							// 12.0.300 whatever their order, because each step keeps the higher
							// one.
							if (!mixedVersionStreamSelection && StringUtilities.compareSoftwareVersionStreamStrings(agentVersion,
									latestBuildOfSingleVersionStreamSelection) == 0
									&& StringUtilities.compareSoftwareVersionStrings(agentVersion,
											latestBuildOfSingleVersionStreamSelection) == 1) {
								latestBuildOfSingleVersionStreamSelection = agentVersion;
							}
						}
					}

					// A label goes to index 0 only when there is something to offer. With a single
					// stream it names the newest build found. Otherwise it is the plain in-stream
					// label, and latestVersion is kept only when exactly one version was listed.
					if (this.onlyShowUseLatestVersion || agentVersions.size() > 0) {

						if (!mixedVersionStreamSelection && agentVersions.size() > 0) {
							this.latestVersion = agentVersions.get(0);
							agentVersions.add(0, rm.format("upgradeAgentSoftware.latestVersionWithinCurrentVersionStreamWithVersion",
									new Object[] { latestBuildOfSingleVersionStreamSelection }));
						} else {
							this.latestVersion = (agentVersions.size() == 1) ? agentVersions.get(0) : "";
							agentVersions.add(0, rm.getString("upgradeAgentSoftware.latestVersionWithinCurrentVersionStream"));
						}

					}
				} else {
					// Adds a latestVersion and latest built with current version from the pull down.
					// First item is latest version if versions > 0, if empty that means we are on latest already
					String latestBuildOfCurrentVersion = "";
					// With one host, the whole hostIDs string is parsed as a single ID.
					Host host = HostPeer.retrieveByPK(Integer.valueOf(hostIDs), tnConnection);

					String currentAgentVersion = StringUtilities.getAgentVersion(host.getAgentReportedVersion());
					String hostPlatform = host.getAgentReportedHostType();
					String platform = StringUtilities.getInstallerPlatformFromHostPlatform(hostPlatform);
					agentType = host.getAgentType();
					// Unlike the multi-host branch, no no-arch name is passed, and only versions
					// strictly newer than the host's current version are kept.
					List<String> tempAgentVersions = AgentInstallerPeer.getVersionsForPlatform(platform, null, agentType, t0Connection);

					this.isHPUX = StringUtilities.isHPUXHostPlatform(platform);
					this.isDSVA = host.isDSVA();
					this.agentVersions = new ArrayList<String>();
					this.hasNonSupportedRelayUpgrade = isNonSupportedRelayUpgradeToHua(host);

					for (String agentVersion : tempAgentVersions) {
						if (StringUtilities.compareSoftwareVersionStrings(agentVersion, currentAgentVersion) == 1) {
							// An unsupported relay may only be offered versions older than the Lego version.
							if (!this.hasNonSupportedRelayUpgrade || (AgentVersionInfo.agentVersionLego.compareTo(
									new AgentVersion(agentVersion)) > 0)) {
								// latestBuildOfCurrentVersion tracks the highest kept version in
								// the host's own stream, while the list itself also keeps versions
								// from newer streams.
								if (StringUtilities.compareSoftwareVersionStreamStrings(currentAgentVersion, agentVersion) == 0) {
									if (latestBuildOfCurrentVersion.isEmpty() || StringUtilities.compareSoftwareVersionStrings(agentVersion,
											latestBuildOfCurrentVersion) == 1) {
										latestBuildOfCurrentVersion = agentVersion;
									}
								}
								agentVersions.add(agentVersion);
							}
						}
					}

					// Sorts the agent versions
					Collections.sort(this.agentVersions, new AgentInstaller.AgentVersionSorter());

					// First item is latest version if versions > 0, if empty that means we are on latest already
					this.latestVersion = (agentVersions.size() > 0) ? agentVersions.get(0) : "";

					// With no version chosen yet, the warning follows the first sorted version. A
					// chosen version goes through UniqueAgentSoftwareVersionToAgentVersion, so a
					// label carrying a version in parentheses compares by that version. The
					// warning is set at or above agentVersionThatDoesNotSupportFilterDriver.
					if (version.isEmpty()) {
						if (!agentVersions.isEmpty()) {
							this.isCombinedModeWarning = new AgentVersion(
									agentVersions.get(0)).compareTo(AgentVersionInfo.agentVersionThatDoesNotSupportFilterDriver) >= 0;
						}
					} else {
						this.isCombinedModeWarning = UniqueAgentSoftwareVersionToAgentVersion(version)
								.compareTo(AgentVersionInfo.agentVersionThatDoesNotSupportFilterDriver) >= 0;
					}

					// The label is inserted after latestVersion is taken, so latestVersion stays a
					// real version, not the label.
					if (!latestBuildOfCurrentVersion.isEmpty()) {
						agentVersions.add(0, rm.format("upgradeAgentSoftware.latestVersionWithinCurrentVersionStreamWithVersion",
								new Object[] { latestBuildOfCurrentVersion }));
					}

					currentHostAgentStateCode = host.getAgentStateCode();
				}

				// Both branches reach this unless the incompatible-type return fired; the first
				// host reporting an upgrade warning supplies an INFO message.
				Integer[] hostIDsArray = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(this.hostIDs);
				String warning = this.getUpgradeWarning(hostIDsArray, tnConnection);
				if (warning != null) {
					this.setMessage(ScreenBean.Severity.INFO, warning);
				}

			} catch (SQLException ex) {
				log.error("", ex);
			} catch (Exception e) {
				log.error("Unable to load agent versions", e);
				agentVersions = new ArrayList<>();
			}

		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			context.close(t0Connection);
			context.close(tnConnection);
		}
	}

	/**
	 * Looks up the selected hosts whose VirtualType is 3 and sets isFilterDriverWarning from
	 * VirtualUtilities.doesFilterDriverPreventUpgradeToLatest for them. An empty ID list, or no
	 * such hosts, leaves the flag unchanged. Any failure becomes a ModelException, and the
	 * connection is closed in finally.
	 */
	private void checkForApplianceUpgrade() throws ModelException {
		// Check if it is DSVA appliance upgrade command
		TNConnection connection = null;
		try {
			connection = this.context.beginConnection();
			Integer[] hostIdArray = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(this.hostIDs);
			if (hostIdArray.length > 0) {
				Criteria criteria = new Criteria();
				criteria.where("HostID", Where.IN, Types.INTEGER, hostIdArray);
				criteria.where(Where.AND, new Where("VirtualType", Integer.valueOf(3)));
				List<Host> dsvaList = HostPeer.doSelectNoHiddenNoExtensions(criteria, connection);

				if (!dsvaList.isEmpty()) {
					// check whether the filter driver prevents these DSVAs from upgrading to the latest version
					this.isFilterDriverWarning = VirtualUtilities.doesFilterDriverPreventUpgradeToLatest(dsvaList,
							connection);
				}
			}
		} catch (Exception ex) {
			throw new ModelException("Could not check for Appliance Upgrade", ex);
		} finally {
			this.context.close(connection);
		}
	}

	/**
	 * Only DSVA selections get their own title, with a separate one in upgrade-all mode; other
	 * selections use the parent's title.
	 */
	@Override
	public String getTitle() {
		if (this.upgradeAllToLatestWithinSameVersionStream) {
			if (this.isDSVA()) {
				return rm.getString("upgradeAgentSoftware.title.mixed");
			} else {
				return super.getTitle();
			}
		} else {
			if (this.isDSVA()) {
				return rm.getString("upgradeAgentSoftware.title.dsva");
			} else {
				return super.getTitle();
			}
		}
	}

	/**
	 * Needs both isFilterDriverWarning and isCombinedModeWarning, and only the one-host branch of
	 * loadScheduleAndVersion sets the latter.
	 */
	public String getFilterDriverRemoveWarningText() {
		if (this.isCombinedModeWarning && this.isFilterDriverWarning()) {
			return rm.getString("upgradeAgentSoftware.filterDriverRemoveWarning");
		}
		return "";
	}

	/**
	 * Checked in order: the combined-mode text wins, then the upgrade-all text, then the DSVA
	 * text; an empty string means there is no warning.
	 */
	public String getFilterDriverWarningText() {
		if (this.isCombinedModeWarning && this.isFilterDriverWarning()) {
			return rm.getString("upgradeAgentSoftware.combinedModeWarning");
		}
		if (this.isUpgradeAllToLatestWithinSameVersionStream() && this.isFilterDriverWarning()) {
			return rm.getString("upgradeAgentSoftware.filterDriverWarning.mixed");
		}
		if (this.isFilterDriverWarning()) {
			return rm.getString("upgradeAgentSoftware.filterDriverWarning.dsva");
		}
		return "";
	}

	/**
	 * Returns a restart tip in every case, varying only with upgrade-all mode and the DSVA flag.
	 */
	public String getRestartWarningText() {
		if (this.isUpgradeAllToLatestWithinSameVersionStream() && this.isDSVA()) {
			return rm.getString("upgradeAgentSoftware.msiRestartTip.mixed");
		}
		if (this.isDSVA()) {
			return rm.getString("upgradeAgentSoftware.msiRestartTip.dsva");
		}
		return rm.getString("upgradeAgentSoftware.msiRestartTip");
	}

	/**
	 * Picks one of four tips from the upgrade-all flag and the DSVA flag.
	 */
	public String getUpgradeTipText() {
		if (this.isUpgradeAllToLatestWithinSameVersionStream()) {
			if (this.isDSVA()) {
				return rm.getString("upgradeAgentSoftware.tip.mixed");
			} else {
				return rm.getString("upgradeAgentSoftware.tip.multi");
			}
		} else {
			if (this.isDSVA()) {
				return rm.getString("upgradeAgentSoftware.tip.dsva");
			} else {
				return rm.getString("upgradeAgentSoftware.tip");
			}
		}
	}

	/**
	 * Wraps each drop-down entry, including any label at index 0, in an AgentSoftwareVersion;
	 * agentVersions must already be loaded, since a null list cannot be streamed.
	 */
	public List<AgentSoftwareVersion> getVersions() {
		return this.agentVersions.stream().map(x -> new AgentSoftwareVersion(x)).collect(Collectors.toList());
	}

	/**
	 * Holder exposing one drop-down entry through getVersion; as an inner class, each instance
	 * keeps a reference to its enclosing bean.
	 */
	public class AgentSoftwareVersion {
		private String version;

		public AgentSoftwareVersion(String version) {
			this.version = version;
		}

		public String getVersion() {
			return version;
		}
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Falls back to a generic label when no version is known; otherwise it formats the label with
	 * latestVersion.
	 */
	public String getLatestVersion() {
		if (this.latestVersion.isEmpty()) {
			return rm.getString("upgradeAgentSoftware.latestVersion");
		} else {
			return rm.format("upgradeAgentSoftware.latestVersionWithVersion", new Object[] { latestVersion });
		}
	}

	public boolean getSelectRebootRequired() {
		return selectRebootRequired;
	}

	public boolean getSelectNoRebootRequired() {
		return selectNoRebootRequired;
	}

	public String getScheduleID() {
		return scheduleID;
	}

	public String getRebootRequiredScheduleID() {
		return rebootRequiredScheduleID;
	}

	public String getNoRebootRequiredScheduleID() {
		return noRebootRequiredScheduleID;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public String getHourOfWeek() {
		return hourOfWeek;
	}

	public String getRebootRequiredScheduleHourOfWeek() {
		return rebootRequiredScheduleHourOfWeek;
	}

	public String getNoRebootRequiredScheduleHourOfWeek() {
		return noRebootRequiredScheduleHourOfWeek;
	}

	public String getHostIDs() {
		return hostIDs;
	}

	/**
	 * Returns false when the list holds a single entry starting with the in-stream label and the
	 * latest-only mode is off; otherwise returns true if latest-only mode is on or any entry
	 * exists.
	 */
	public boolean areInstallersAvailable() {
		// We don't want to specifically show the latest version text if only on (1) stream selection
		if (!onlyShowUseLatestVersion
				&& (agentVersions != null && agentVersions.size() == 1 && agentVersions.get(0).startsWith(
						rm.getString("upgradeAgentSoftware.latestVersionWithinCurrentVersionStream")))) {
			return false;
		}

		// Show upgrade options if only the latest version option is offered or any versions are available
		return onlyShowUseLatestVersion || agentVersions != null && agentVersions.size() > 0;
	}

	/**
	 * Counts comma-separated entries: "12" gives true and "12,15" false; an empty string also
	 * splits into one element, so it counts as one host.
	 */
	public boolean isOneHost() {
		return hostIDs.split(",").length == 1;
	}

	public boolean hasNonSupportedRelayUpgrade() {
		return this.hasNonSupportedRelayUpgrade;
	}

	public boolean hasPre95DSVAForUpgrade() {
		return this.hasPre95DSVAForUpgrade;
	}

	/**
	 * Resolves the stored state code through AgentStates; the result reflects a real host only
	 * after the one-host branch has stored that host's code.
	 */
	public boolean isCurrentHostWithOtherDSM() {
		return AgentStates.getInstance().getSpecificObject(this.currentHostAgentStateCode)
				.equals(AgentStates.OTHER_DSM_AGENT_STATE);
	}

	public int getAgentType() {
		return this.agentType;
	}

	public boolean isIncompatibleAgentTypeSelectedForBatchUpgrade() {
		return this.incompatibleAgentTypeSelectedForBatchUpgrade;
	}

	public boolean isHPUX() {
		return this.isHPUX;
	}

	public boolean isDSVA() {
		return this.isDSVA;
	}

	public boolean isFilterDriverWarning() {
		return this.isFilterDriverWarning;
	}

	/**
	 * Resolves the width for the locale of the given ResourceManager and uses no bean state.
	 */
	public static int getWidth(ResourceManager rm) {
		return UPGRADE_AGENT_SCREEN_WIDTH.getWidth(rm.getLocale());
	}

	public boolean isUpgradeAllToLatestWithinSameVersionStream() {
		return this.upgradeAllToLatestWithinSameVersionStream;
	}

	public boolean isUpgradeSelectedToLatestWithinSameVersionStream() {
		return this.upgradeSelectedToLatestWithinSameVersionStream;
	}
	
	public String getHostIDsGuid() {
		return hostIDsGuid;
	}

	//This variable can be used on UI side to control if selecting stay on one stream or latest version.
	public boolean isOnlyShowUseLatestVersion() {
		return onlyShowUseLatestVersion;
	}

	/**
	 * Any exception is logged and yields null, the same result as no warning, so a failed lookup
	 * leaves the page without a message.
	 */
	private String getUpgradeWarning(Integer[] hostIDsArray, TNSession session) {
		// Returns the first upgrade warning reported by any of the hosts
		try {
			Criteria criteria = new Criteria().where("HostID", Where.IN, Types.INTEGER, hostIDsArray);
			List<Host> hosts = HostPeer.doSelectNoHidden(criteria, session);
			for (Host host : hosts) {
				String warning = host.getUpgradeWarning(session);
				if (warning != null) {
					return warning;
				}
			}
		} catch (Exception ex) {
			log.error("Unable to check if host needed to warn", ex);
		}
		return null;
	}

	/**
	 * Summary platform fields are filled on demand because the check below reads
	 * getSummaryAgentReportedHostType, which is empty until populated.
	 */
	private boolean isNonSupportedRelayUpgradeToHua(Host host) {
		if (host.getSummaryAgentReportedHostType().isEmpty()) {
			host.populatePlatformSummaryFields(this.locale);
		}

		// True for a non-Lego relay on Linux or on 32-bit Windows
		return !host.isLegoAgent() && host.isRelayServer() && (StringUtilities.isLinuxHostPlatform(host.getSummaryAgentReportedHostType())
				|| (StringUtilities.isWindowsHostPlatform(host.getSummaryAgentReportedHostType())
						&& StringUtilities.isArchitecture32bit(host.getSummaryAgentReportedHostType())));
	}

	public List<SystemEvent> getSystemEventList() {
		// don't return events -- and don't close dialog --
		// if there is a message to display
		if (getMessageText().isEmpty()) {
			return systemEventList;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Carries modalID into the hidden inputs so each postback keeps it, and init can set the modal
	 * title again.
	 */
	@Override
	public void formHiddenInputs(Map<String, String> hiddenInputs) {
		super.formHiddenInputs(hiddenInputs);

		hiddenInputs.put("modalID", this.getParameterAsString("modalID"));
	}

	/**
	 * After the parent's init, a non-empty modalID is encoded as a single-quoted JavaScript
	 * literal and passed to setModalTitle on page load.
	 */
	@Override
	public void init(Namespace namespace, AdvancedHttpServletRequest request, HttpServletResponse response, ServletContext context,
			ResourceManager rm, ResourceManager coreRM, UserContext userContext) {
		super.init(namespace, request, response, context, rm, coreRM, userContext);

		String modalID = this.getParameterAsString("modalID");
		if (modalID != null && modalID.length() > 0) {
			super.onloadCustom("setModalTitle(" + EncodingUtilities.encodeJavascriptSingleQuoteLiteral(modalID) + ");");
		}
	}

	/**
	 * Returns the hour-of-week of the schedule whose ID equals scheduleID. A non-numeric ID such
	 * as "now", or an unknown ID, gives an empty string, and if IDs repeat the last match wins.
	 */
	private String getHourOfWeekOfSchedule(String scheduleID, List<Schedule> schedules) {
		String hourOfWeek = "";
		if (StringUtils.isNumeric(scheduleID)) {
			for (Schedule s : schedules) {
				if (s.getScheduleID() == Integer.parseInt(scheduleID)) {
					hourOfWeek = s.getHourOfWeek();
				}
			}
		}
		return hourOfWeek;
	}

	/**
	 * Closes this window by executing smartClose() in the onload handler.
	 */
	@Override
	public void onloadClose() {
		super.onloadCustom("smartClose();");
	}

	public List<Integer> getAgentRebootRequiredList() {
		return this.agentsRebootRequired;
	}

	public List<Integer> getAgentUpgradeWithoutReboot() {
		return this.agentsUpgradeWithoutReboot;
	}

	/**
	 * Joins the IDs with commas: [3, 8] becomes "3,8", and an empty list becomes an empty string.
	 */
	public String getAgentRebootRequiredHostIDList() {
		List<String> ret = new ArrayList<>();
		for (Integer i : this.agentsRebootRequired) {
			ret.add(i.toString());
		}
		return String.join(",", ret);
	}

	/**
	 * Joins the no-reboot group the same way, e.g. [5] becomes "5".
	 */
	public String getAgentUpgradeWithoutRebootHostIDList() {
		List<String> ret = new ArrayList<>();
		for (Integer i : this.agentsUpgradeWithoutReboot) {
			ret.add(i.toString());
		}
		return String.join(",", ret);
	}

	/**
	 * Non-Windows hosts never need a reboot. For Windows, the AM module's summary status is split
	 * on commas, and a GREY light plus any part matching the no-package, not-installed or
	 * not-supported text gives false. Otherwise the answer is true only when the platform version
	 * is 6.2 or later. A missing AM module also gives false.
	 */
	public static boolean isAgentRebootRequiredAfterUpgrade(Host host, TNSession session) throws SQLException {

		// only windows agents may require a reboot, depending on the anti-malware status
		if (StringUtilities.isWindowsHostPlatform(host.getAgentReportedHostType())) {
			// Maps each protection module by its toString value so the AM module can be found by
			// name.
			Map<String, ModuleCode> mcMap = ModuleCode.getAllProtection().stream().collect(Collectors.toMap(ModuleCode::toString, mc -> mc));

			// PopulatedSingleHost supplies the summary status and light read below.
			PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost(host, session);
			ModuleCode amModule = mcMap.get("AM");
			if (amModule != null) {
				List<String> mdouleStatusList = Arrays.asList(populatedSingleHost.getHost().getSummaryStatus(amModule).split(","));
				FeatureReportingObject.Light light = populatedSingleHost.getHost().getSummaryLight(amModule);
				for (String moduleStatus : mdouleStatusList) {
					moduleStatus = moduleStatus.trim();
					// Each trimmed part is compared with three install-state strings localized
					// through the session; one match together with a GREY light settles the
					// answer.
					boolean isNotInstalledSummaryString = moduleStatus.equals(PlatformResources.INSTALL_NO_AGENT_PACKAGE.getString(session))
							|| moduleStatus.equals(PlatformResources.INSTALL_NOT_INSTALLED.getString(session))
							|| moduleStatus.equals(PlatformResources.INSTALL_NOT_SUPPORTED.getString(session));
					if (light == FeatureReportingObject.Light.GREY && isNotInstalledSummaryString) {
						// Anti-malware module is not installed, no reboot required
						return false;
					}
				}
				String platformString = host.getAgentReportedHostType();
				// Windows 8 / Windows Server 2012 and above require a reboot after the agent upgrade.
				if (isWindows8orWinServer2012Above(platformString)) {
					return true;
				}
			}

		}
		return false;
	}

	//Windows 8 / Windows Server 2012 and above (version 6.2 or later)
	private static boolean isWindows8orWinServer2012Above(String platformString) {
		if (StringUtils.isEmpty(platformString)) {
			return false;
		}
		String[] parts = platformString.split(";");
		try {
			int majorVersion = Integer.parseInt(parts[1]);
			int minorVersion = Integer.parseInt(parts[2]);

			if (majorVersion > 6 || (majorVersion == 6 && minorVersion >= 2)) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException ex) {
			if (log.isDebugEnabled()) {
				log.debug("Exception caught getting major '" + parts[1] + "' or minor '" + parts[2] + "', ignoring.");
			}
			return false;
		}
	}

	/**
	 * Streams the two cached host groups as a CSV attachment named ComputerList.csv, encoded with
	 * the exportedFileCharacterEncoding system setting. Installers, host groups, security profiles
	 * and relay lists are loaded once and used to populate every host's summary fields. It then
	 * writes a header row and one row per host, marked yes when the host is in the reboot-required
	 * group. Both cached lists must exist, as set by DOWNLOADCSV.
	 */
	private void generateCSV() throws SQLException, IOException, ModelException {
		final String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, context).getValueAsString();
		// This response instruction is required to allow for extended characters
		// The charset should be given to HttpServletResponse before the output stream
		// is obtained from this response

		response.setContentType("text/csv; charset=" + characterEncoding);
		addHeaderWithAttachmentFileName("ComputerList.csv", null);
		try (TNConnection tnConnection = this.context.beginConnection()) {
			try (Writer out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), characterEncoding))) {
				final CsvWriter csVWriter = new CsvWriter(out);

				final String[] titleList = { rm.getString("upgradeAgentSoftware.csvColumn.isRebootRequired"),
						rm.getString("hosts.column.name"),
						rm.getString("hosts.column.summaryDescription"),
						rm.getString("hosts.column.hostState"),
						rm.getString("hosts.column.hostStatus"),
						rm.getString("hosts.column.summaryShortAgentReportedHostType"),
						rm.getString("hosts.column.lastAgentCommunicationSmart"),
						rm.getString("hosts.column.lastSuccessfulUpdateSmart"),
						rm.getString("hosts.column.agentVersion"),
						rm.getString("hosts.column.hostGroup"),
						rm.getString("hosts.column.summaryPatternStatus"),
						rm.getString("hosts.column.summarySoftwareStatus"),
						rm.getString("hosts.column.securityProfile"),
						rm.getString("hosts.column.lastIPUsed"),
						rm.getString("hosts.column.displayname"),
						rm.getString("hosts.column.hostname") };

				csVWriter.writeLine(titleList);
				List<AgentInstaller> agentInstallers = null;
				// Installers are read on a separate T0 connection at read-uncommitted isolation; a
				// failure there becomes a ModelException before any data row is written.
				try (T0Connection t0Connection = this.context.beginT0Connection(Context.suggestSecondaryConnectionName(),
						EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
					agentInstallers = AgentInstallerPeer.doSelectNoAgentFile(new Criteria(), t0Connection);
				} catch (SQLException sqlException) {
					throw new ModelException("Error loading agent installer data", sqlException);
				}
				final Criteria crit = new Criteria();
				crit.join(HostSummary.class);
				log.trace("Loading host groups");
				// Only the listed properties are populated for each host group.
				List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria().addPropertiesToPopulate(new String[] { "HostGroupID",
						"ParentHostGroupID", "CloudType", "CloudID", "Name", "Externally", "AmazonAccountSynchronizable", "DirectoryID", "VirtualID" }),
						tnConnection);
				for (HostGroup hostGroup : hostGroups) {
					// Azure ARM groups whose cloud is not in NORMAL status get a localized prefix
					// on their name before the groups are handed to populateSummaryFields.
					if (hostGroup.getCloudType() == CloudProvider.AZURE_ARM.getProviderCode()) {
						final Integer cloudID = hostGroup.getCloudID();
						// A cloud ID of 0 is skipped without a lookup.
						if (cloudID != 0) {
							final Cloud cloud = CloudPeer.retrieveByPK(cloudID, tnConnection);
							if (cloud != null && !CloudStatus.NORMAL.getStatusCode().equals(cloud.getStatus())) {
								final String prefix = rm.getString("cloudStatusPrefix.azureAbnormalStatus");
								hostGroup.setName(prefix + " " + hostGroup.getName());
							}
						}
					}
				}
				log.trace("Loading security profiles");
				List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), tnConnection);
				log.trace("Loading relay list");
				List<RelayList> relayGroups = RelayListPeer.doSelect(new Criteria(), tnConnection);
				// Relay lists are keyed by ID for populateSummaryFields.
				Map<Integer, RelayList> relayGroupMap = new HashMap<Integer, RelayList>();
				for (RelayList rl : relayGroups) {
					relayGroupMap.put(rl.getRelayListID(), rl);
				}
				List<Integer> hostids = new ArrayList<>();
				// The unchecked casts rely on DOWNLOADCSV having cached List<Integer> values under
				// these keys.
				List<Integer> rebootHostIds = (List<Integer>) load(CSV_REBOOTREQUIRED_HOST_IDS);
				List<Integer> noRebootHostIds = (List<Integer>) load(CSV_NOREBOOTREQUIRED_HOST_IDS);
				hostids.addAll(rebootHostIds);
				hostids.addAll(noRebootHostIds);
				Criteria criteria = new Criteria()
						.where("HostID", Where.IN,
								Types.INTEGER, hostids.toArray(new Integer[hostids.size()]));
				List<Host> list = HostPeer.doSelect(criteria, false, true, false, true, false, false, tnConnection);
				log.trace("Populating host summary fields");
				HostPeer.populateSummaryFields(list, securityProfiles, hostGroups, relayGroupMap, agentInstallers, null, null, null, null, tnConnection,
						1);
				// Reboot membership is tested by the ID's string form: host 42 is marked yes when
				// "42" is in this list.
				List<String> rebootRequiredIds = rebootHostIds.stream().map(item -> item.toString()).collect(Collectors.toList());
				for (Host item : list) {
					List<String> dataRowList;
					if (rebootRequiredIds.contains(item.getHostID().toString())) {
						dataRowList = generateCSVRaw(item, true);
					} else {
						dataRowList = generateCSVRaw(item, false);
					}
					csVWriter.writeLine(dataRowList.toArray(new String[dataRowList.size()]));
				}
				// The writer is flushed before it closes and the response buffer after it, so
				// every row is pushed out to the client.
				out.flush();
			}
		}
		response.flushBuffer();
	}

	/**
	 * Column order must match titleList in generateCSV: the reboot flag as a localized yes or no,
	 * then name through hostname.
	 */
	private List<String> generateCSVRaw(Host item, boolean isRebootRequired) {
		return new ArrayList<String>(Arrays.asList(isRebootRequired ? PlatformResources.YES.getString(locale) : PlatformResources.NO.getString(locale), item.getName(),
				item.getSummaryDescription(), item.getSummaryMergedHostLightString(), item.getSummaryMergedHostStatus(),
				item.getSummaryShortAgentReportedHostType(), item.getSummaryMergedLastAgentCommunicationSmart(),
				item.getSummaryMergedLastSuccessfulUpdateSmart(), item.getSummaryMergedAgentVersion(), item.getSummaryHostGroup(),
				item.getSummaryPatternStatus(), item.getSummarySoftwareStatus(), item.getSummarySecurityProfile(), item.getLastIPUsed(),
				item.getDisplayname(), item.getHostname()));
	}

	/**
	 * Returns false without consulting any state.
	 */
	public boolean enablePreCheckFunction() {
		return false;
	}

}
