/*
 * A screen bean for viewing and editing firewall settings of either a host or a security profile.
 * Each request first loads every advanced setting, the network extension objects, the control
 * state, the driver mode and the IP lists. On postback it then reads the posted values and fills
 * in unchecked checkboxes. After that it runs the generic commands and the host-only open-port
 * scan commands. Saving validates the settings, writes only the changed ones and audits them, then
 * saves the host or profile and flags it for update. The view reads many getters that format
 * defaults and build element names for the per-attack checkboxes.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.HostCancelScanForOpenPortsCommand;
import com.dranotix.manager.core.command.HostScanForOpenPortsCommand;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostScanPeer;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingHidden;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.List;

/**
 * Each AdvancedSetting field is built with the inherited settingsList, and loadData and doSave
 * both iterate that list, so a setting added as a field takes part in loading and saving.
 */
public class FirewallBean extends StatefulFilterAssignBean {

	// Setting State variable name.
	private AdvancedSetting networkControlState = 
		new AdvancedSetting(FirewallSettingEditable.networkControlState, settingsList);

	// Hidden messages for Network Driver Mode.
	private String networkDriverModeMessagePreSetting = "";
	/**
	 * Stays empty unless the driver mode is tap mode and the user holds the settings view right.
	 */
	private String networkDriverModeMessageSetting = "";
	/**
	 * Filled for tap mode regardless of rights; otherwise stays empty.
	 */
	private String networkDriverModeMessagePostSetting = "";

	// Exclusive Interfaces variable names.
	private AdvancedSetting enableExclusiveInterfaces = 
		new AdvancedSetting(FirewallSettingEditable.enableExclusiveInterfaces, settingsList);
	/**
	 * When exclusive interfaces are off and the field is empty, processMultiLevelRequest fills
	 * this with four localized patterns.
	 */
	private AdvancedSetting exclusiveInterfacePatterns = 
		new AdvancedSetting(FirewallSettingEditable.exclusiveInterfacePatterns, settingsList);
	/**
	 * Saved as an empty string whenever enableExclusiveInterfaces has an empty value on postback.
	 */
	private AdvancedSetting singleExclusiveInterfaceEnabled =
		new AdvancedSetting(FirewallSettingEditable.singleExclusiveInterfaceEnabled, settingsList);
	/**
	 * Loaded from a system setting in loadData, then used to join the default patterns and to
	 * format the separator error message.
	 */
	private String exclusiveInterfacePatternDelimiter = "";
	/**
	 * Comes from a posted hidden field on postback and is false on first display, so the default
	 * patterns are only filled in before the user has touched the field.
	 */
	private boolean userEditedExclusiveInterfacePatterns = false;
	
	// Traffic analysis variables names.
	private AdvancedSetting trafficAnalysisEnabled = 
		new AdvancedSetting(FirewallSettingEditable.trafficAnalysisEnabled, settingsList);
	/**
	 * Valid values are empty, "ALL", or "IPLISTID:" followed by the ID of a loaded IP list, as
	 * checked in validateSettings.
	 */
	private AdvancedSetting trafficAnalysisAnalyze = 
		new AdvancedSetting(FirewallSettingEditable.trafficAnalysisAnalyze, settingsList);
	/**
	 * Valid values are empty, "NONE", or "IPLISTID:" followed by the ID of a loaded IP list.
	 */
	private AdvancedSetting trafficAnalysisIgnore = 
		new AdvancedSetting(FirewallSettingEditable.trafficAnalysisIgnore, settingsList);
	/**
	 * These three arrays are parallel: index i of each holds the enabled, notify and block setting
	 * of the same attack, and the constructor fills all of them.
	 */
	private AdvancedSetting[] trafficAnalysisAttackEnabled = 
		new AdvancedSetting[FirewallSettingEditable.ATTACK_LIMIT];
	private AdvancedSetting[] trafficAnalysisAttackNotify = 
		new AdvancedSetting[FirewallSettingEditable.ATTACK_LIMIT];
	private AdvancedSetting[] trafficAnalysisAttackBlock =
		new AdvancedSetting[FirewallSettingEditable.ATTACK_LIMIT];

	// Variables retrieved from the network settings but used to display network firewall messages.
	private int networkDriverMode = 0;

	// Hidden variables.
	private AdvancedSetting packetLogLogOutOfAllowedPolicy =
		new AdvancedSetting(FirewallSettingEditable.packetLogLogOutOfAllowedPolicy, settingsList);
	private AdvancedSetting virtualInterfaceFWEnabled = 
		new AdvancedSetting(FirewallSettingEditable.virtualInterfaceFWEnabled, settingsList);

	// Port Scan Summary object (null if no information to display).
	HostScanPeer.PortScanSummary pss = null;

	// Necessary data for select box for analysis scope.
	private List<IPList> ipLists = null;

	// "Extension" objects for the Network plugin.
	private NetworkHost networkHost = null;
	/**
	 * Stays null on a host screen when the host has no security profile.
	 */
	private NetworkSecurityProfile networkSecurityProfile = null;

	/**
	 * Defaults to true and is only replaced in loadData for host screens outside the T0 context.
	 */
	private boolean allowRunPortScan = true;


	// Constructors
	public FirewallBean() {
		// Array field initializers run before this body, so the arrays exist here. Each index
		// pairs the same position of the three definition arrays.
		for(int i = 0; i < FirewallSettingEditable.ATTACK_LIMIT; i++) {
			trafficAnalysisAttackEnabled[i] = 
				new AdvancedSetting(FirewallSettingEditable.attackEnabled[i], settingsList);
			trafficAnalysisAttackNotify[i] = 
				new AdvancedSetting(FirewallSettingEditable.attackNotify[i], settingsList);
			trafficAnalysisAttackBlock[i] = 
				new AdvancedSetting(FirewallSettingEditable.attackBlock[i], settingsList);
		}
	}

	// from ScreenBean
	@Override
	public boolean processMultiLevelRequest() throws ModelException, AuthenticationException {
		// Stored values are loaded on every request, before any posted values are read over them.
		loadData();
		// Check license.
		if (!isFeatureLicensed()) {
			// An unlicensed feature stops the request here, so no postback is processed and no
			// command is run.
			setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
			setChanged(false);
			return true;
		}

		if (isPostback()) {
			// Posted values are applied after the superclass postback handling.
			super.doPostback();

			// So we catch the case where they are returning to an inherited state.
			readAdvancedSettingParameters();

			// Correctly handle unchecked checkboxes for  Traffic Analysis Attacks and Notification Output.
			if(trafficAnalysisEnabled.getBoolean()) {
				// Only runs when the posted traffic analysis value is true, so only the
				// sub-settings of an enabled analysis are read from the request.
				for(int i = 0; i < FirewallSettingEditable.ATTACK_LIMIT; i++) {
					if(isParameterNull(trafficAnalysisAttackEnabled[i].getElementID())) {
						// Unchecked checkboxes are not posted, so set them explicitly in order to pass validation.
						trafficAnalysisAttackEnabled[i].setValue(false);
					}
					if(isParameterNull(trafficAnalysisAttackNotify[i].getElementID())) {
						// Unchecked checkboxes are not posted, so set them explicitly in order to pass validation.
						trafficAnalysisAttackNotify[i].setValue(false);
					}
				}
			} else { // Traffic Analysis is disabled, so all sub-settings are reset.
				// When analysis is off, global settings go back to their defaults, while host or
				// profile settings call reset() so they inherit again.
				if(isForGlobal()) {
					for(int i = 0; i < FirewallSettingEditable.ATTACK_LIMIT; i++) {
						// Reset all to defaults.
						trafficAnalysisAttackEnabled[i].setValue(trafficAnalysisAttackEnabled[i].getDefault());
						trafficAnalysisAttackNotify[i].setValue(trafficAnalysisAttackNotify[i].getDefault());
						trafficAnalysisAttackBlock[i].setValue(trafficAnalysisAttackBlock[i].getDefault());
					}
				} else {
					for(int i = 0; i < FirewallSettingEditable.ATTACK_LIMIT; i++) {
						// Revert inheritance.
						trafficAnalysisAttackEnabled[i].reset();
						trafficAnalysisAttackNotify[i].reset();
						trafficAnalysisAttackBlock[i].reset();
					}
				}
			}

			// An empty value means enableExclusiveInterfaces itself is unset, so the dependent
			// checkbox is stored empty too instead of being read from the request.
			if(enableExclusiveInterfaces.getValue().length() == 0) {
				// Checkbox for setting is disabled, so save data as blank as well.
				singleExclusiveInterfaceEnabled.setValue("");
			} else {
				singleExclusiveInterfaceEnabled.setValue(
					getParameterAsBoolean(singleExclusiveInterfaceEnabled.getElementID()));
			}
			
			// The page posts this flag so later requests know the user has touched the patterns
			// field.
			userEditedExclusiveInterfacePatterns = 
				getParameterAsBoolean("userEditedExclusiveInterfacePatterns");
		} else {
			userEditedExclusiveInterfacePatterns = false;
		}

		if (!isFeatureLicensed()) {
			networkControlState.setValue(Integer.valueOf(2));
		}
		// Runs after the posted values are in place, so generic commands see the user's edits.
		processCommands();
		// Special commands
		if(isForHost() && isCommand("SCANFOROPENPORTS")) {
			// When port scans are not allowed, the command is ignored and no message is set.
			if (allowRunPortScan) {
				executeCommand(new HostScanForOpenPortsCommand(getHostID(), context), rm.getString("error.unableToScanForOpenPorts"), ScreenBean.OnCommandComplete.POST_TOP_OPENER);
			}
		} else if(isForHost() && isCommand("CANCELSCANFOROPENPORTS")) {
			if (allowRunPortScan) {
				executeCommand(new HostCancelScanForOpenPortsCommand(getHostID(), context), rm.getString("error.unableToCancelScanForOpenPorts"), ScreenBean.OnCommandComplete.POST_TOP_OPENER);
			}
		}

		// Get new information if required.
		if(!isCommandNull()) {
			// Any command may have changed stored data, so the screen reloads to show the result.
			reload();
		}
		
		// If first time visiting the exclusive interfaces patterns field, set default if necessary.
		if(!enableExclusiveInterfaces.getBoolean() && !userEditedExclusiveInterfacePatterns &&
				exclusiveInterfacePatterns.getValue().length() == 0) {
			// All four default patterns are read first, then joined with the loaded delimiter. For
			// example, with the delimiter ";" the value becomes lan;wireless;ethernet;wifi built
			// from the resource strings in that order.
			String lanStringPattern = rm.getString("settings.interfacePatterns.lan");
			String wirelessStringPattern = rm.getString("settings.interfacePatterns.wireless");
			String ethernetStringPattern = rm.getString("settings.interfacePatterns.ethernet");
			String wifiStringPattern = rm.getString("settings.interfacePatterns.wifi");
			
			exclusiveInterfacePatterns.setValue(lanStringPattern + exclusiveInterfacePatternDelimiter + 
					wirelessStringPattern + exclusiveInterfacePatternDelimiter + 
					ethernetStringPattern + exclusiveInterfacePatternDelimiter +
					wifiStringPattern);
		}

		return true;
	}

	// from StatefulFilterAssignBean
	@Override
	protected void loadData() {
		// The parent loads its data first, which this class relies on for the current host,
		// profile and screen type.
		super.loadData();
		TNConnection conn = null;
		try {
			// One connection serves every read below. Any exception is logged and swallowed, so
			// the screen still renders. Fields not reached before the failure, such as ipLists,
			// keep their earlier values.
			conn = context.beginConnection();

			// Load all advanced settings.
			for(AdvancedSetting advsettingIndex : settingsList) {
				// For each setting the stored value and its default are loaded, then the previous
				// value is recorded before any posted input is applied.
				loadSettingString(advsettingIndex, conn);
				loadDefaultString(advsettingIndex, conn);
				advsettingIndex.setPreviousValue();
	
				// Set up select box options.
				advsettingIndex.getHostSettingInfo().loadNameMap(conn);
			}

			// Load current/default setting values based on screenpath type.
			if(isForHost()) {
				networkHost = (NetworkHost)getCurrentHost().getExtension(NetworkPluginConstants.NAMESPACE); 
				// A host may have no security profile, in which case networkSecurityProfile keeps
				// its prior value.
				if(getCurrentSecurityProfile() != null) {
					networkSecurityProfile = 
						(NetworkSecurityProfile)getCurrentSecurityProfile().getExtension(NetworkPluginConstants.NAMESPACE);
				}

				// The status provider supplies the host's own control state, and the value
				// inherited through the profile chain as the default.
				NetworkUIExtensions.FirewallHostStatusProvider sp = new NetworkUIExtensions.FirewallHostStatusProvider();
				networkControlState.setValue(sp.getValue(getCurrentHost(), context));
				networkControlState.setDefault(sp.getInheritedValue(getSecurityProfileChain(), context), locale);

				// The networkDriverMode has no editable representation, so we need only obtain the host value.
				networkDriverMode = Settings.loadHostSettingWithSecurityProfile(
					NetworkSettingEditable.networkDriverMode, getHostID(), getSecurityProfileID(), conn).getValueAsInt();
				
				// Outside T0, permission to scan ports comes from a T0 system setting. In T0 the
				// field keeps its initial true.
				if (!context.isT0()) {
					allowRunPortScan = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowRunPortScan);
				}
				
			} else if(isForSecurityProfile()) {
				networkSecurityProfile = 
					(NetworkSecurityProfile)getCurrentSecurityProfile().getExtension(NetworkPluginConstants.NAMESPACE);

				// Same pattern as the host branch, but the state and inherited default belong to
				// the security profile.
				NetworkUIExtensions.FirewallSecurityProfileStatusProvider sp = new NetworkUIExtensions.FirewallSecurityProfileStatusProvider();
				networkControlState.setValue(sp.getValue(getCurrentSecurityProfile(), context));
				networkControlState.setDefault(sp.getInheritedValue(getSecurityProfileChain(), context), locale);
	
				// The networkDriverMode has no editable representation, so we need only obtain the security profile
				// value.
				networkDriverMode = Settings.loadSecurityProfileSetting(
					NetworkSettingEditable.networkDriverMode, getSecurityProfileID(), conn).getValueAsInt();
			}
			// Prepare hidden messages for network driver mode (1 is tap mode).
			if(1 == networkDriverMode) {
				// Determine preSetting message based on viewing rights.
				if(can(Rights.Right.SETTINGS_VIEW)) {
					// With the view right, both the pre-setting and setting messages are shown.
					// Without it, only a different pre-setting message is shown and the setting
					// message stays empty. Every message is HTML-encoded.
					networkDriverModeMessagePreSetting = 
						EncodingUtilities.encodeHTML(rm.getString("firewall.networkDriverModeInfo.tap.preSetting"));

					networkDriverModeMessageSetting = 
						EncodingUtilities.encodeHTML(rm.getString("firewall.networkDriverModeInfo.tap.setting"));
				} else {
					networkDriverModeMessagePreSetting = 
						EncodingUtilities.encodeHTML(rm.getString("firewall.networkDriverModeInfo.tap.preSettingNoViewRight"));
				}
				
				// The postSetting message is the same regardless of rights, so it can be loaded here.
				networkDriverModeMessagePostSetting = 
					EncodingUtilities.encodeHTML(rm.getString("firewall.networkDriverModeInfo.tap.postSetting"));
			}

			// Load the port scan summary for hosts.
			if(isForHost()) {
				// Only host screens have a port scan summary; on profile screens pss keeps its
				// earlier value.
				pss = HostScanPeer.getPortScanSummary(getHostID(), conn);
			}

			// Load system setting for pattern entry field.
			exclusiveInterfacePatternDelimiter = 
				Settings.loadSystemSetting(FirewallSettingHidden.exclusiveInterfacePatternDelimiter, conn).getValueAsString();

			// IP lists are sorted by name in ascending order. They feed the analysis-scope select
			// box and the scope checks in validateSettings.
			Criteria crit = new Criteria();
			crit.orderBy("iplists", IPList.getSchemaTableStatic().get("Name"), true);
			ipLists = IPListPeer.doSelect(crit, conn);

		} catch (Exception e) {
			// Unable to display settings if we cannot connect to the database.
			log.error("Error unable to load: ", e);
		} finally {
			// Release the connection since we are done with all database operations.
			context.close(conn);
			// Setting conn to null after closing it keeps a closed connection from being reused in
			// this method.
			conn = null;
		}
	}
	
	// from StatefulFilterAssignBean
	@Override
	protected void doSave(TNTransaction transaction) throws Exception {
		// Validate and send error messages if invalid.
		if(!validateSettings(transaction)) {
			// validateSettings has already put the error message on screen, so nothing is saved.
			return;
		}
		// The writer is obtained before any save so the later audit can use what it records.
		XMLWriter xmlWriter = useXMLWriter();

		// Update all settings.
		for(AdvancedSetting advsettingIndex : settingsList) {
			// Only settings whose value differs from the one loaded are written.
			if(advsettingIndex.isChanged())
				saveSetting(advsettingIndex, transaction);
		}

		if(isForHost()) {
			Host host = getCurrentHost();
			// An inherited state is stored as -1. Otherwise the effective value is stored, so the
			// host extension records either an explicit value or inheritance.
			if(!networkControlState.isInherited()) {
				networkHost.setNetworkControlState(networkControlState.getEffectiveValue());
			} else {
				networkHost.setNetworkControlState(-1);
			}
			// Audit all settings (with XML tracking) and also update the overall host.
			super.doSaveWithAuditAndUpdate(false, xmlWriter, false, transaction);

			// After the settings are audited, the host is validated, flagged to require an update,
			// saved and audited with the XML string.
			host.validate(transaction);
			host.setRequiresUpdateIfPossible(transaction);
			host.save(transaction);
			host.auditUpdated(transaction, getXMLWriterAuditString());
		} else if(isForSecurityProfile()) {
			SecurityProfile securityProfile = getCurrentSecurityProfile();

			if(!networkControlState.isInherited()) {
				networkSecurityProfile.setNetworkControlState(networkControlState.getEffectiveValue());
			} else {
				networkSecurityProfile.setNetworkControlState(-1);
			}
			// Audit all settings (with XML tracking) and also update the overall security profile.
			super.doSaveWithAuditAndUpdate(false, xmlWriter, false, transaction);

			// Every host using this profile is flagged for update before the profile itself is
			// saved and audited.
			securityProfile.validate();
			HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(
				securityProfile.getSecurityProfileID(), transaction);
			securityProfile.save(transaction);
			securityProfile.auditUpdated(transaction, getXMLWriterAuditString());
		}
	}

	// Helpers
	private boolean validateSettings(TNSession session) {
		// Checks run in order, and the first ValidationException ends validation. Its message is
		// shown as an error and false is returned.
		try {
			enableExclusiveInterfaces.validate(false, session); // Throws exception if invalid.

			// The patterns are checked only when exclusive interfaces are enabled. A blank list is
			// rejected even if the setting's own validation accepted it.
			if(enableExclusiveInterfaces.getBoolean()) {
				// Check that the list of patterns is not empty.
				exclusiveInterfacePatterns.validate(false, session); // Throws exception if invalid.
				singleExclusiveInterfaceEnabled.validate(false, session); // Throws exception if invalid.

				if(exclusiveInterfacePatterns.getValue().length() == 0) {
					throw new ValidationException(new Resource(
						NetworkPluginConstants.NAMESPACE, "settings.warning.exclusiveInterfacePatternsBlank"));
				}
			} 
				
			trafficAnalysisEnabled.validate(false, session); // Throws exception if invalid.
			// Uses the effective boolean, which includes an inherited true, while the postback
			// code checked getBoolean.
			if(trafficAnalysisEnabled.getEffectiveBoolean()) {
				// After both scopes pass their own validation they are compared. Equal non-empty
				// values, for example both "IPLISTID:5", are rejected, but two empty values pass.
				trafficAnalysisAnalyze.validate(false, session); // Throws exception if invalid.
				trafficAnalysisIgnore.validate(false, session); // Throws exception if invalid.
			
				// Stop them from having Analyze==Ignore, when following the logic might cause confusion.
				if(trafficAnalysisAnalyze.getValue().equals(trafficAnalysisIgnore.getValue()) && 
					trafficAnalysisAnalyze.getValue().length() > 0) {
					throw new ValidationException(new Resource(
						NetworkPluginConstants.NAMESPACE, "settings.warning.analyzeEqualsIgnore"));
				}

				// Validate against the IP lists if necessary.
				if(trafficAnalysisAnalyze.getValue().length() > 0 && !trafficAnalysisAnalyze.getValue().equals("ALL")) {
					// The value must equal "IPLISTID:" plus the ID of a loaded list. For example,
					// a list with ID 12 matches "IPLISTID:12". Every list is scanned.
					boolean valid = false;
					for(IPList iplistIndex : ipLists) {
						if(("IPLISTID:" + iplistIndex.getIPListID()).equals(trafficAnalysisAnalyze.getValue())) {
							valid = true;
						}
					}
					if(!valid) {
						throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(
							new Object[]{FirewallSettingEditable.trafficAnalysisAnalyze.getFullLabel(locale)}));
					}
				}

				// Validate against the IP lists if necessary.
				if(trafficAnalysisIgnore.getValue().length() > 0 && !trafficAnalysisIgnore.getValue().equals("NONE")) {
					// Same check as for the analyze scope, with "NONE" as the value that needs no
					// list.
					boolean valid = false;
					for(IPList iplistIndex : ipLists) {
						if(("IPLISTID:" + iplistIndex.getIPListID()).equals(trafficAnalysisIgnore.getValue())) {
							valid = true;
						}
					}
					if(!valid) {
						throw new ValidationException(PlatformResources.SETTINGS_WARNING_INVALID_PARAMETER.setFormatObjects(
							new Object[]{FirewallSettingEditable.trafficAnalysisIgnore.getFullLabel(locale)}));
					}
				}

				// Notify and block are validated only for attacks whose enabled flag is true.
				for(int i = 0; i < FirewallSettingEditable.ATTACK_LIMIT; i++) {
					trafficAnalysisAttackEnabled[i].validate(false, session); // Throws exception if invalid.
					if(trafficAnalysisAttackEnabled[i].getBoolean()) {
						trafficAnalysisAttackNotify[i].validate(false, session); // Throws exception if invalid.
						trafficAnalysisAttackBlock[i].validate(false, session); // Throws exception if invalid.
					}
				}
			}
		
			// These two are validated whether or not traffic analysis is enabled.
			packetLogLogOutOfAllowedPolicy.validate(false, session); // Throws exception if invalid.
			virtualInterfaceFWEnabled.validate(false, session); // Throws exception if invalid.
		} catch(ValidationException e) {
			// The exception message is shown in the screen's locale.
			setMessage(ScreenBean.Severity.ERROR, e.getMessage(locale));
			return false; // Validation failed.
		}

		return true; // Validation successful.
	}

	// Accessors for view
	public String getNetworkDriverModeMessagePreSetting() {
		return networkDriverModeMessagePreSetting;
	}

	/**
	 * Empty unless tap mode is set and the user holds the view right.
	 */
	public String getNetworkDriverModeMessageSetting() {
		return networkDriverModeMessageSetting;
	}

	public String getNetworkDriverModeMessagePostSetting() {
		return networkDriverModeMessagePostSetting;
	}

	/**
	 * Set in loadData; 1 is treated as tap mode.
	 */
	public int getNetworkDriverMode() {
		return networkDriverMode;
	}
	
	/**
	 * Null until a host screen loads a summary.
	 */
	public HostScanPeer.PortScanSummary getPortScanSummary() {
		return pss;
	}

	@Override
	public String getRecommendationPluralObjectName() {
		// Overrides the plural object name used in recommendation text.
		return rm.getString("all.objects.plural.PacketFilter");
	}
	
	public String getDefaultEnableExclusiveInterfaces() {
		// Only the exact default string "true" shows Yes; any other value, including empty, shows
		// No.
		if(enableExclusiveInterfaces.getDefault().equals("true"))
			return PlatformResources.YES.getString(locale);
		else
			return PlatformResources.NO.getString(locale);
	}
	
	public boolean getDefaultEnableExclusiveInterfacesBoolean() {
		// Same rule as the method above, returned as a boolean instead of localized text.
		if(enableExclusiveInterfaces.getDefault().equals("true"))
			return true;
		else
			return false;
	}
	public String getDefaultExclusiveInterfacePatterns() {
		return exclusiveInterfacePatterns.getDefault();
	}
	
	public String getDefaultSingleExclusiveInterfaceEnabled() {
		if(singleExclusiveInterfaceEnabled.getDefault().equals("true"))
			return PlatformResources.YES.getString(locale);
		else
			return PlatformResources.NO.getString(locale);
	}
	
	public String getExclusiveInterfacePatternDelimiter() {
		return exclusiveInterfacePatternDelimiter;
	}
	
	/**
	 * Builds a JavaScript call for the page. For example, with the delimiter ";" it yields
	 * showError("…") with the formatted separator message inside the quotes.
	 */
	public String getSeparatorErrorAction() {
		return " showError(\"" + 
			rm.format("settings.configuration.exclusiveInterfacePatterns.separatorError", 
			new Object[]{exclusiveInterfacePatternDelimiter}) + "\"); ";
	}
	
	public boolean getUserEditedExclusiveInterfacePatterns() {
		// Tells the page whether the user has already edited the patterns field.
		return userEditedExclusiveInterfacePatterns;
	}

	// These functions need to be used in the JSP to properly display content.
	public boolean isTrafficAnalysisAttackEnabled(int i) {
		// The index must be between 0 and ATTACK_LIMIT minus 1, or array access throws.
		return trafficAnalysisAttackEnabled[i].getBoolean();
	}
	
	public boolean isTrafficAnalysisAttackNotify(int i) {
		return trafficAnalysisAttackNotify[i].getBoolean();
	}
	
	public String getTrafficAnalysisAttackBlock(int i) {
		// Returns the raw stored value rather than a boolean.
		return trafficAnalysisAttackBlock[i].getValue();
	}

	public boolean isDefaultTrafficAnalysisAttackEnabled(int i) {
		// True only when the default string is exactly "true".
		return trafficAnalysisAttackEnabled[i].getDefault().equals("true");
	}
	
	public boolean isDefaultTrafficAnalysisAttackNotify(int i) {
		return trafficAnalysisAttackNotify[i].getDefault().equals("true");
	}
	
	public String getDefaultTrafficAnalysisAttackBlock(int i) {
		return trafficAnalysisAttackBlock[i].getDefault();
	}
	
	public String getAttackEnabledVariableName(int i) {
		// The element ID of the setting is used as the form field name, so postback reads the same
		// name.
		return trafficAnalysisAttackEnabled[i].getElementID();
	}
	
	public String getAttackNotifyVariableName(int i) {
		return trafficAnalysisAttackNotify[i].getElementID();
	}
	
	public String getAttackBlockVariableName(int i) {
		return trafficAnalysisAttackBlock[i].getElementID();
	}
	
	public String getAttackEnabledHiddenName(int i) {
		// Each hidden field name is the element ID plus "Hidden". For example, an element "x"
		// gives "xHidden".
		return getAttackEnabledVariableName(i) + "Hidden";
	}
	
	public String getAttackNotifyHiddenName(int i) {
		return getAttackNotifyVariableName(i) + "Hidden";
	}
	
	public String getAttackBlockHiddenName(int i) {
		return getAttackBlockVariableName(i) + "Hidden";
	}
	
	public String getAttackEnabledDefaultName(int i) {
		// Each default field name is the element ID plus "Default".
		return getAttackEnabledVariableName(i) + "Default";
	}
	
	public String getAttackNotifyDefaultName(int i) {
		return getAttackNotifyVariableName(i) + "Default";
	}
	
	public String getAttackBlockDefaultName(int i) {
		return getAttackBlockVariableName(i) + "Default";
	}

	public String getDefaultPacketLogLogOutOfAllowedPolicy() {
		// Same Yes/No rule as the other default getters: only "true" gives Yes.
		if(packetLogLogOutOfAllowedPolicy.getDefault().equals("true"))
			return PlatformResources.YES.getString(locale);
		else
			return PlatformResources.NO.getString(locale);
	}
	
	public String getDefaultVirtualInterfaceFWEnabled() {
		if(virtualInterfaceFWEnabled.getDefault().equals("true"))
			return PlatformResources.YES.getString(locale);
		else
			return PlatformResources.NO.getString(locale);
	}

	public List<IPList> getIPLists() {
		// Null if loading the lists failed before any earlier load succeeded.
		return ipLists;
	}

	public ModuleStatusProvider<Host> getHostModuleStatusProvider() {
		// Each call returns a new provider.
		return new NetworkUIExtensions.FirewallHostStatusProvider();
	}
	
	public ModuleStatusProvider<SecurityProfile> getSecurityProfileModuleStatusProvider() {
		return new NetworkUIExtensions.FirewallSecurityProfileStatusProvider();
	}
	
	public String getCurrentStateValue() throws SQLException {
		// Returns the stored value as loaded or as posted, not the inherited default.
		return networkControlState.getValue();
	}

	public String getInheritedStateString() throws SQLException {
		// A host without a security profile, or a profile without a parent, labels the default as
		// default. Every other case labels it as inherited. All three branches format the same
		// default value.
		if(isForHost() && getCurrentHost().getSecurityProfileID() == null) {
			return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{networkControlState.getHostSettingInfo().formatString(
				locale, networkControlState.getDefault())});
		} else if(isForSecurityProfile() && getCurrentSecurityProfile().getParentSecurityProfileID() == null) {
			return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{networkControlState.getHostSettingInfo().formatString(
				locale, networkControlState.getDefault())});
		} else {
			return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{networkControlState.getHostSettingInfo().formatString(
				locale, networkControlState.getDefault())});
		}
	}

	public String getRulesViewPath() {
		if(isForHost()) {
			// The embedded packet filter screen is scoped to the host ID or the security profile
			// ID.
			return getScreenPath("PacketFilters", "hostID=" + getHostID() + "&embedded=true").getEffectivePath();
		} else {
			return getScreenPath("PacketFilters", "securityProfileID=" + getSecurityProfileID() + "&embedded=true").getEffectivePath();
		}
	}
	
	public String getEventsViewPath() {
		if(isForHost()) {
			// The host variant filters logs by host ID and locks the host bar to that host. The
			// profile variant does the same with the security profile ID.
			return getScreenPath("PacketLogs",
				"hostFilter=3" + 
				"&hostFilterHostID=" + getHostID() + 
				"&hostBarLocked=true&hostID=" + getHostID() + 
				"&embedded=true"
				).getEffectivePath();
		} else {
			return getScreenPath("PacketLogs",
				"hostFilter=7" + 
				"&hostFilterSecurityProfileID=" + getSecurityProfileID() + 
				"&hostBarLocked=true&securityProfileID=" + getSecurityProfileID() + 
				"&embedded=true"
				).getEffectivePath();
		}
	}

	public boolean isAllowRunPortScan() {
		// False only when the T0 setting loaded for a host screen disallows port scans.
		return allowRunPortScan;
	}
}
