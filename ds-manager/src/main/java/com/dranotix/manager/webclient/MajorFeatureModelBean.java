/*
 * Base for screens that edit one protection feature either for a single host or for a security
 * profile, with isForHost choosing the branch in almost every method. init indexes settingsList
 * into settingsMap by setting key, takes the auto-apply value from the posted form or from the
 * value stored at exactly this scope, and works out the update right. processCommands runs SAVE in
 * one transaction, saving the auto-apply setting before the subclass's doSave, or hands host-only
 * recommendation and component commands to executeCommand. Settings are written through one lazily
 * built XML writer that gathers audit entries. Loaders fill an AdvancedSetting only when its value
 * is stored at this exact host or profile, so inherited values stay out of the editable field.
 */
package com.dranotix.manager.webclient;

import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.HostCancelRecommendationScanCommand;
import com.dranotix.manager.core.command.HostClearRecommendationsCommand;
import com.dranotix.manager.core.command.HostComponentUpdateCommand;
import com.dranotix.manager.core.command.HostScanForRecommendationsCommand;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.RecommendationUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public abstract class MajorFeatureModelBean extends MultiLevelModelBean
{
    /**
     * Filled only by loadRecommendationData and null until it runs; the getters near the end of
     * the class return them as they are.
     */
    private String recommendationDateString = null;
    private String recommendationStatusString = null;
    private String recommendationActionString = null;
    private String recommendationActionNote = null;

	/**
	 * Filled by subclasses; init indexes it into settingsMap, and readAdvancedSettingParameters
	 * walks it to read the posted form.
	 */
	protected List<AdvancedSetting> settingsList = new ArrayList<AdvancedSetting>();
	protected HashMap<String, AdvancedSetting> settingsMap = new HashMap<String, AdvancedSetting>();
	/**
	 * Set in init from HOST_UPDATE on the host, or from SECURITY_PROFILE_UPDATE on the security
	 * profile.
	 */
	protected boolean canUpdateSettings = false;

	/**
	 * Shared by doSaveRecommendationSettings and saveSetting, so one save builds one audit
	 * document holding every changed setting.
	 */
	private XMLWriter xmlWriter = null;

	/**
	 * An empty string means the setting is not stored at this scope; on save this clears it back
	 * to inherited instead of writing a value.
	 */
	private String autoApplyRecommended = "";

	@Override
    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context) {
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);

        // The map is built only while it is empty, so a repeated init does not rebuild it. With
        // duplicate keys, the later setting in the list replaces the earlier one.
        if (settingsMap.isEmpty()) {
            for (AdvancedSetting setting : settingsList) {
                settingsMap.put(setting.getHostSettingInfo().getKey(), setting);
            }
        }

		// On a postback the form value is kept, so the value the user chose is shown again and
		// then saved; on first display the stored value at this scope is used.
		if (isPostback()) {
			autoApplyRecommended = getParameterAsString("autoApplyRecommended");
		}
		else {
			autoApplyRecommended = getAutoApplyRecommendedSettingScopedValueString();
		}

        if (this.isForHost()) {
        	this.canUpdateSettings = canWithHost(Rights.QualifiedRight.HOST_UPDATE, this.getHostID());
        }
        else {
        	this.canUpdateSettings = canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, this.getSecurityProfileID());
        }
    }

    protected abstract void loadData() throws ModelException;

    @Override
    public void reload() throws ModelException, AuthenticationException {
        super.reload();
        loadData();
    }

    /**
     * SAVE needs isEditable. Host-only commands are ignored for a security profile, and unknown
     * commands do nothing.
     */
    public final void processCommands() throws ModelException {
		TNTransaction transaction;
		if (isCommand("SAVE")) {
			if (isEditable()) {
				transaction = null;
				// transaction stays null if beginTransaction throws, and the finally block then
				// passes null to rollback.
				try {
					transaction =  context.beginTransaction();

					// save recommendation settings (one for host and security profile)
	                doSaveRecommendationSettings(transaction);
                    
					// execute the model setting saving
					doSave(transaction);

					// Alerts, the host scheduler and the opener page are notified only after the
					// commit succeeds.
					context.commit(transaction);
					Alerts.poke(context);
					pokeScheduler(JobScheduler.Type.HOST);
					setChanged(false);
					onloadPostTopOpener();
					// The screen argument "CLOSE_PARENT" also closes the parent window after a
					// save.
					if ("CLOSE_PARENT".equals(getArgumentsAsString())) {
						onloadCloseParent();
					}

					// set the values to the host level immediately
					if (isForHost()) {
						// Uses a new connection after the commit. An exception here reaches the
						// generic catch below and shows the save error, although the settings are
						// already committed.
						TNConnection connection = null;
						try {
							connection = context.beginConnection();
							getCurrentHost().autoSetHostLevelConfiguration(connection);
						} finally {
							context.close(connection);
						}
					}
				} catch (ValidationException ve) {
		            // A ValidationException shows its own localized message; any other exception
		            // shows the generic unable-to-save text.
		            log.error("Error unable to save: ", ve);
		            setMessage(ScreenBean.Severity.ERROR, ve.getMessage(this.locale));
				} catch (Exception ex) {
		            log.error("Error unable to save: ", ex);
		            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(this.locale));
		        } finally {
		        	// Runs on every path, including after a successful commit.
		        	context.rollback(transaction);
		        }
			} else {
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(this.locale));
			}
		} else if (this.isForHost() && isCommand("SCANFORRECOMMENDATIONS")) {
			// Each host command is built for the current host and passed to executeCommand with
			// its error text; on completion the top opener is posted.
			executeCommand(new HostScanForRecommendationsCommand(this.getHostID(), context),
					PlatformResources.ERROR_UNABLE_TO_SCAN_FOR_RECOMMENDATIONS.getString(this.locale), ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (this.isForHost() && isCommand("CANCELRECOMMENDATIONSCAN")) {
			executeCommand(new HostCancelRecommendationScanCommand(this.getHostID(), context),
					PlatformResources.ERROR_UNABLE_TO_CANCEL_RECOMMENDATION_SCAN.getString(this.locale), ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (this.isForHost() && isCommand("CLEARRECOMMENDATIONS")) {
            executeCommand(new HostClearRecommendationsCommand(this.getHostID(), context),
                    PlatformResources.ERROR_UNABLE_TO_CLEAR_RECOMMENDATIONS.getString(this.locale), ScreenBean.OnCommandComplete.POST_TOP_OPENER);
        } else if (this.isForHost() && isCommand("UPDATE_COMPONENT")) {
        	executeCommand(new HostComponentUpdateCommand(this.getHostID(), context),
        			PlatformResources.ERROR_UNABLE_TO_UPDATE_COMPONENT.getString(this.locale), ScreenBean.OnCommandComplete.POST_TOP_OPENER);
        } else if (this.isForHost() && isCommand("ROLLBACK_COMPONENT")) {
        	// The same component update command, with the rollback flag set.
        	executeCommand(new HostComponentUpdateCommand(this.getHostID(), context).setRollback(true),
        			PlatformResources.ERROR_UNABLE_TO_ROLLBACK_COMPONENT.getString(this.locale), ScreenBean.OnCommandComplete.POST_TOP_OPENER);
        }
	}

    /**
     * Subclasses write their feature's settings here, inside the SAVE transaction, after the
     * auto-apply setting. Throwing leaves the whole save uncommitted.
     */
    protected abstract void doSave(TNTransaction transaction) throws Exception;

    /**
     * Saves as doSave does, for callers that save several features in one transaction: doAudit
     * whether to write the audit event now, xmlWriter the shared audit document (null for the
     * feature's own), doRequireUpdate whether the computers are to get their new configuration.
     * Features whose save honours these flags override it; the others just save.
     */
    protected void doSaveWithAuditAndUpdate(boolean doAudit, XMLWriter xmlWriter, boolean doRequireUpdate, TNTransaction transaction)
            throws Exception {
        doSave(transaction);
    }

    /**
     * Reads the posted form into the bean (called on a postback before the commands run): the
     * feature's advanced settings; features with more fields override it and call this.
     */
    public void doPostback() throws ModelException {
        readAdvancedSettingParameters();
    }

    /** The status of the feature on a computer, for its status box; null when it shows none. */
    public ModuleStatusProvider<Host> getHostModuleStatusProvider() {
        return null;
    }

    /** The status of the feature in a policy, for its status box; null when it shows none. */
    public ModuleStatusProvider<SecurityProfile> getSecurityProfileModuleStatusProvider() {
        return null;
    }

    /**
     * Returning null turns off auto-apply handling: the inherited value reads false, the scoped
     * value reads "", and nothing is saved.
     */
    protected abstract IHostSettingInfo getAutoApplyRecommendedSetting();
    public abstract boolean isFeatureLicensed();

	/**
	 * The root element is named after SystemSetting plus "s", giving "SystemSettings".
	 * getXMLWriterAuditString closes it.
	 */
	protected XMLWriter useXMLWriter() {
		if (xmlWriter == null) {
			xmlWriter = new XMLWriter();
			xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");
		}

		return xmlWriter;
	}
	
	/**
	 * Returns null when nothing created the writer, that is, when no setting went through the
	 * shared writer.
	 */
	protected String getXMLWriterAuditString() {
		if (xmlWriter == null) {
			return null;
		}
					
		xmlWriter.writeEndElement();
		return xmlWriter.toString();
	}

	/**
	 * Returns the value the screen would fall back to. For a host this is its security profile's
	 * setting; for a profile it is the value inherited from its parents. Only 1 counts as true,
	 * and an SQLException is logged and gives false.
	 */
	public final boolean getAutoApplyRecommendedSettingInheritedValue() {
		IHostSettingInfo setting = getAutoApplyRecommendedSetting();
		if (setting == null) return false;
		
		try {
			if (isForHost()) {
				return 1 == Settings.loadSecurityProfileSetting(
						setting, this.getSecurityProfileID(), context).getValueAsInt();
			}
			else {
				return 1 == Settings.loadInheritedSecurityProfileSetting(
						setting, this.getSecurityProfileID(), context).getValueAsInt();			
			}
		} catch (SQLException e) {
			log.warn("Caught exception loading settings, ignoring.", e);
		}

		return false;
	}

	/**
	 * Returns the stored value only when it is set at exactly this host or profile, and ""
	 * otherwise, meaning inherited. Example: a profile whose parent sets the value gets scope
	 * SECURITYPROFILE but the parent's object ID, so the result is "".
	 */
	public final String getAutoApplyRecommendedSettingScopedValueString() {
		IHostSettingInfo setting = getAutoApplyRecommendedSetting();
		if (setting == null) return "";
		
		Setting settingValue;

		try {
			// The inheritance chain is loaded once and used for whichever branch runs.
			List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(this.getSecurityProfileID(), context);
			if (isForHost()) {
				settingValue = Settings.loadHostSettingWithSecurityProfile(setting, this.getHostID(), securityProfileChain, context);
				if (!Setting.Scope.HOST.equals(settingValue.getScope())) return "";
				
				return settingValue.getValueAsString();
			}
			else {
				settingValue = Settings.loadSecurityProfileSetting(setting, securityProfileChain, context);
				if (!settingValue.getScope().equals(Setting.Scope.SECURITYPROFILE)) return "";

				if (!settingValue.getObjectID().equals(this.getSecurityProfileID())) return "";
				
				return settingValue.getValueAsString();
			}
		} catch (SQLException e) {
			log.warn("Could not lookup auto apply recommended setting, assuming inherited.", e);
		}

		return "";
	}
	
	/**
	 * An empty autoApplyRecommended resets the stored value to default, and any other value is
	 * saved. Both write their audit entry into the shared writer.
	 */
	public void doSaveRecommendationSettings(TNSession connection) throws SQLException {
		IHostSettingInfo setting = getAutoApplyRecommendedSetting();
		if (setting == null) return;
		
		XMLWriter auditXmlWriter = this.useXMLWriter();

		if (this.isForHost()) {
			if (autoApplyRecommended.length() == 0) {
				Settings.defaultHostSetting(setting, this.getHostID(), auditXmlWriter, connection);
			} else {
				Settings.saveHostSetting(setting, this.getHostID(), this.autoApplyRecommended, auditXmlWriter, connection);
			}
		}
		else {
			if (autoApplyRecommended.length() == 0) {
				Settings.defaultSecurityProfileSetting(setting, this.getSecurityProfileID(), auditXmlWriter, connection);
			} else {
				Settings.saveSecurityProfileSetting(setting, this.getSecurityProfileID(), this.autoApplyRecommended, auditXmlWriter, connection);
			}
		}
    }

    /**
     * For a host, the summary fields are populated first, so the date read next comes from the
     * last detection engine run. A security profile has no run date.
     */
    protected void loadRecommendationData(TNSession session) throws SQLException {
        String recommendationInfoString = null;
        if (this.isForHost()) {
        	this.getCurrentHost().populateRecommendationSummaryFields(session);
        	this.getCurrentHost().cacheChildHostForCans(session);
        	this.recommendationDateString = this.getCurrentHost().getSummaryMergedLastDetectionEngineExecution();
        	recommendationInfoString = RecommendationUtilities.generateRecommendationInfoString(
        			this.getHostRecommendationTypes(), this.getHostID(), this.getSecurityProfileID(),
        			this.locale, session);
        }
        else {
        	this.recommendationDateString = "";
            recommendationInfoString = RecommendationUtilities.generateRecommendationInfoString(this.getHostRecommendationTypes(), null, this.getSecurityProfileID(), this.locale, session);
        }
        
        // The info string is "#"-separated: status#action#flag, or status#action#note#flag. A
        // final "0" on a security profile shows N/A as the date. Example: "Ok#Scan#0" for a
        // profile gives status "Ok", action "Scan", note "" and date N/A. Java's split drops
        // trailing empty parts, so "a#b#" has only two parts and falls to the else branch.
        String[] parts = recommendationInfoString.split("#");
        if (parts.length == 3) {
        	this.recommendationStatusString = parts[0];
        	this.recommendationActionString = parts[1];
        	this.recommendationActionNote = "";
        	if (this.isForSecurityProfile() && parts[2].equals("0")) {
        		this.recommendationDateString = PlatformResources.NA.getString(this.locale);
        	}
        }
        else if (parts.length == 4) {
        	this.recommendationStatusString = parts[0];
        	this.recommendationActionString = parts[1];
        	this.recommendationActionNote = parts[2];
        	if (this.isForSecurityProfile() && parts[3].equals("0")) {
        		this.recommendationDateString = PlatformResources.NA.getString(this.locale);
        	}
        }
        else {
        	// Any other part count uses the whole string as the status, with no action and no
        	// note.
        	this.recommendationStatusString = recommendationInfoString;
        	this.recommendationActionString = "";
        	this.recommendationActionNote = "";
        }
    }

    /**
     * Defaults to null; subclasses return the element types this feature's recommendations cover.
     */
    public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes() {
    	return null;
    }

    /**
     * Uses the unassign wording when the feature can auto-unassign, and adds a trailing colon for
     * the form label.
     */
    public String getRecommendationAutoAssignLabel() {
    	if (this.canAutoUnassignDuringRecommendation()) {
    		return PlatformResources.RECOMMENDATION_AUTO_APPLY_UNASSIGNED.format(this.locale, new Object[]{this.getRecommendationObjectName()}) + ":";
    	}
    	else {
    		return PlatformResources.RECOMMENDATION_AUTO_APPLY_RECOMMENDED.format(this.locale, new Object[]{this.getRecommendationObjectName()}) + ":";
    	}
    }

    public abstract String getRecommendationObjectName();
    public abstract String getRecommendationPluralObjectName();

    public boolean canAutoUnassignDuringRecommendation() {
    	return false;
    }

    public String getRecommendationStatusString() {
        return this.recommendationStatusString;
    }

    public String getRecommendationDateString() {
        return this.recommendationDateString;
    }

    public String getRecommendationActionString() {
        return this.recommendationActionString;
    }

    public String getRecommendationActionNote() {
    	return this.recommendationActionNote;
    }

	public String getAutoApplyRecommended() {
		return autoApplyRecommended;
	}

	/**
	 * Sets the value only when it is stored at this exact host or profile, otherwise leaves the
	 * setting's value untouched. setPreviousValue then records the loaded value as the baseline
	 * for later comparison.
	 */
	protected void loadSettingString(AdvancedSetting setting, TNConnection connection) throws SQLException {
		Setting s;
		if (isForHost()) {
			s = Settings.loadHostSettingWithSecurityProfile(setting.getHostSettingInfo(), getHostID(), getSecurityProfileID(), connection);
			if (Setting.Scope.HOST.equals(s.getScope())) {
				setting.setValue(s.getValueAsString());
			}
		} else {
			s = Settings.loadSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), connection);
			if (s.getScope().equals(Setting.Scope.SECURITYPROFILE) && s.getObjectID().equals(this.getSecurityProfileID())) {
				setting.setValue(s.getValueAsString());
			}
		}
		setting.setPreviousValue();
	}

	/**
	 * The default is what this object would get without its own value: for a host, its security
	 * profile's value; for a profile, the value inherited from its parents. The global value is
	 * stored as well.
	 */
	protected void loadDefaultString(AdvancedSetting setting, TNConnection connection) throws SQLException {
		Setting s;
		if (isForHost()) {
			s = Settings.loadSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), connection);
			setting.setDefault(s.getValueAsString(), locale);
			Setting gs = Settings.loadGlobalSetting(setting.getHostSettingInfo(), connection);
			setting.setGlobalValue(gs.getValueAsString());
		} else {
			s = Settings.loadInheritedSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), connection);
			setting.setDefault(s.getValueAsString(), locale);
			Setting gs = Settings.loadGlobalSetting(setting.getHostSettingInfo(), connection);
			setting.setGlobalValue(gs.getValueAsString());
		}
	}

	/**
	 * getValue must not be null, since its length is read. An empty value resets the stored
	 * setting to default, and any other value is saved. setPreviousValue afterwards makes the
	 * baseline match what was stored.
	 */
	protected void saveSetting(AdvancedSetting setting, TNSession connection) throws SQLException {
		if (xmlWriter == null) xmlWriter = useXMLWriter();

		if (isForHost()) {
			if (setting.getValue().length() == 0) {
				Settings.defaultHostSetting(setting.getHostSettingInfo(), getHostID(), xmlWriter, connection);
			}
			else {
				Settings.saveHostSetting(setting.getHostSettingInfo(), getHostID(), setting.getValue(), xmlWriter, connection);
			}
		} else {
			if (setting.getValue().length() == 0) {
				Settings.defaultSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), xmlWriter, connection);
			}
			else {
				Settings.saveSecurityProfileSetting(setting.getHostSettingInfo(), getSecurityProfileID(), setting.getValue(),
						               		  	  xmlWriter, connection);
			}
		}
		setting.setPreviousValue();
	}

	public List<AdvancedSetting> getSettingsList() {
		return settingsList;
	}

	public boolean canUpdateSettings() {
		return this.canUpdateSettings;
	}

	public boolean isAllowSyncWithVCenter() {
		// A T0 context always allows the sync; other contexts read the editable system setting
		// from T0.
		if (context.isT0()) {
			return true;
		}
		return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithVCenter);
	}

	public boolean isVCenterVisible() {
		return ManagerGlobals.isVCenterVisible(this.context);
	}

	/**
	 * Only parameters present in the request overwrite a value, so fields missing from the form
	 * keep what was loaded.
	 */
	protected void readAdvancedSettingParameters() {
		for (AdvancedSetting setting : this.settingsList) {
			if (!isParameterNull(setting.getElementID())) {
				setting.setValue(getParameterAsString(setting.getElementID()));
    		}
		}
	}

	/**
	 * The lookups below all go through settingsMap. A key with no matching setting is logged at
	 * info level and gives a neutral fallback: "", false or 0.
	 */
	public String getElementID(ISettingInfo info) {
		AdvancedSetting setting = settingsMap.get(info.getKey());
		if (setting == null) {
			log.info("could not find " + info.getKey());
			return "";
		}

		return setting.getElementID();
	}
	
	public String getString(IHostSettingInfo info) {
		AdvancedSetting setting = settingsMap.get(info.getKey());
		if (setting == null) {
			log.info("could not find " + info.getKey());
			return "";
		}

		return setting.getValue();
	}

	public boolean getBoolean(IHostSettingInfo info) {
		AdvancedSetting setting = settingsMap.get(info.getKey());
		if (setting == null) {
			log.info("could not find " + info.getKey());
			return false;
		}

		return setting.getBoolean();
	}

	public int getInteger(IHostSettingInfo info) {
		AdvancedSetting setting = settingsMap.get(info.getKey());
		if (setting == null) {
			log.info("could not find " + info.getKey());
			return 0;
		}

		// A value that is empty or not an integer gives 0 as well.
		Integer value = setting.getIntegerOrNull();
		if (value == null) {
			return 0;
		}

		return value.intValue();
	}

	public int getEffective(IHostSettingInfo info) {
		AdvancedSetting setting = settingsMap.get(info.getKey());
		if (setting == null) {
			log.info("could not find " + info.getKey());
			return 0;
		}

		return setting.getEffectiveValue();
	}

	public String getDefault(IHostSettingInfo info) {
		AdvancedSetting setting = settingsMap.get(info.getKey());
		if (setting == null) {
			log.info("could not find " + info.getKey());
			return "";
		}

		return setting.getDefault();
	}

	/**
	 * A host with no security profile, or a profile with no parent, gets DEFAULT_FORMAT.
	 * Everything else gets INHERITED_FORMAT. Both wrap the default formatted by the setting info.
	 */
	public String getInheritedString(IHostSettingInfo info) {
		AdvancedSetting setting = settingsMap.get(info.getKey());
		if (setting == null) {
			log.info("could not find " + info.getKey());
			return "";
		}

		if ( (this.isForHost() && this.getCurrentHost().getSecurityProfileID() == null)
			 || (this.isForSecurityProfile() && this.getCurrentSecurityProfile().getParentSecurityProfileID() == null) ) {
			return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{info.formatString(locale, setting.getDefault())});
		}
		
		return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{info.formatString(locale, setting.getDefault())});
	}

}
