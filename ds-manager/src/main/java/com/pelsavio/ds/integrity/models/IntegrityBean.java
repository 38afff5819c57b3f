/*
 * Backs the integrity-monitoring settings screen for either one host or one security profile,
 * chosen by isForHost. processMultiLevelRequest checks the license, calls loadData to fill the
 * fields from stored settings, overwrites them with form values on postback, runs the host-only
 * rebuild-baseline or scan commands, and reloads after any command. loadData works out, at host or
 * profile scope, whether the integrity state, real-time flag and hash list are set locally or
 * inherited, and records both the local and inherited values. doSave first runs validateSettings,
 * which turns the hash checkboxes into a sorted comma list, then writes settings and state and
 * flags hosts for update.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.ScanCachePolicyObjectPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.MajorFeatureModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.core.command.HostIntegrityScanForChangeCommand;
import com.pelsavio.ds.integrity.core.command.HostRebuildBaselineCommand;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IntegrityBean extends MajorFeatureModelBean {

	/**
	 * Recomputed at the start of every request in processMultiLevelRequest.
	 */
	private boolean featureLicensed=false;
	// features
	private AdvancedSetting systemIntegrityState = 
		new AdvancedSetting(IntegritySettingEditable.systemIntegrityState, settingsList);	
	/**
	 * Holds either an empty string or "SCANCACHEOBJECTID:" followed by a policy object ID, for
	 * example "SCANCACHEOBJECTID:12"; getIntegrity_ScanCacheID and getInheritedID parse this
	 * format back to the number.
	 */
	private AdvancedSetting integrityMonitoringScanCacheConfig = new AdvancedSetting(IntegritySettingEditable.integrityMonitoringScanCacheConfig,
                settingsList);
	/**
	 * Filled by loadData from the database. Index 0 always holds a "none" entry with ID -99, added
	 * after the query.
	 */
	private List<ScanCachePolicyObject> scanCaches = null;
	/**
	 * True when no hash list is stored at this level, that is when systemIntegrityHash is empty
	 * after loading. In that case the checkboxes show the inherited choices.
	 */
	private boolean useInheritedSystemIntegrityHash = false;
	/**
	 * Comma-separated hash names stored at this level, for example "sha1,sha256". The empty string
	 * means the value is inherited. validateSettings rebuilds it from the checkboxes before
	 * saving.
	 */
	private String systemIntegrityHash = "sha1";
        /**
         * Hash list resolved from the parent security profile chain, used only to set
         * sha1Inherited and sha256Inherited and for display.
         */
        private String systemIntegrityHashInheritedValue = "sha1";
        /**
         * Checkbox states; loadData sets them from the local list or from the inherited flags, and
         * a postback sets them from the form.
         */
        private boolean useSha1 = false;
        private boolean useSha256 = false;
        private boolean sha1Inherited = false;
        private boolean sha256Inherited = false;
	
	/**
	 * Real-time flag read from the systemRealtime setting or the form. doSave stores it only when
	 * the state is set locally.
	 */
	private boolean realTime = false;
	
	/**
	 * validateSettings resets this to "" when its value matches none of the first three option
	 * values.
	 */
	private AdvancedSetting integrityCPULimitLevel =
		new AdvancedSetting(IntegritySettingEditable.systemIntegrityCPULimitLevel, settingsList);

	/**
	 * Set only in the host branch of loadData. Methods that dereference it, such as
	 * canRebuildBaseline and getLastIntegrityScanCompleteTime, therefore need host mode.
	 */
	private IntegrityHost integrityHost = null;
        private IntegritySecurityProfile integritySecurityProfile = null;
	
	@Override
	public boolean processMultiLevelRequest() throws ModelException, AuthenticationException {
		// The license is checked before loadData, so the fields are still loaded when the
		// unlicensed path returns early.
		featureLicensed = ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, context);	
		loadData();
	
		// When unlicensed, the method returns before reading any form values or running any
		// commands, so nothing can change.
		if(!isFeatureLicensed()) {
			setMessage(ScreenBean.SEVERITY_LICENSE,
					   PlatformResources.NOT_LICENSED.getString(locale));
			setChanged(false);
			return true;
		}
		
		
		// Form values replace the values loadData just loaded.
		if(isPostback()) {
			readAdvancedSettingParameters();
			
			// The real-time checkbox is applied only when the state is set locally and its
			// effective value is 1. Example: effective value 1 with "realTime" checked stores the
			// real-time constant and sets realTime to true. With any other effective value,
			// realTime keeps its loaded value.
			if (!systemIntegrityState.isInherited()) {
				if(systemIntegrityState.getEffectiveValue() ==1){
					if(getParameterAsBoolean("realTime")) {
						systemIntegrityState.setValue(String.valueOf(IntegritySettingEditable.SYSTEM_INTEGRITY_STATE_REALTIME)); // 0 = real time
						realTime = true;
					}
					else {
						realTime = false;
					}
				}
			}
			
			useInheritedSystemIntegrityHash = getParameterAsBoolean("useInheritedSystemIntegrityHash");
			useSha1 = getParameterAsBoolean("useSha1");
			useSha256 = getParameterAsBoolean("useSha256");
			// A blank or missing Integrity_ScanCacheID clears the setting to "". Any other value
			// gets the prefix, so "12" becomes "SCANCACHEOBJECTID:12".
			integrityMonitoringScanCacheConfig.setValue(getParameterAsString("Integrity_ScanCacheID")!=null && !getParameterAsString("Integrity_ScanCacheID").trim().isEmpty()?"SCANCACHEOBJECTID:"+getParameterAsString("Integrity_ScanCacheID"):"");
		}
		
		//if not licensed then set it to off
		if (!featureLicensed) {
			systemIntegrityState.setValue( Integer.valueOf(2) ); //Off
		}

		// Generic commands are handled first. The two integrity commands below are checked
		// afterwards, and only for a host.
		processCommands();
	
		// Both commands target the current host ID. On failure executeCommand receives the
		// localized error text, and on completion it receives POST_TOP_OPENER.
		if (isForHost() && isCommand("REBUILDBASELINE")) {
			HostRebuildBaselineCommand hrbc = new HostRebuildBaselineCommand(getHostID(), context);
			executeCommand(hrbc, rm.getString("error.unableToRebuildBaseline"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		}
		else if (isForHost() && isCommand("SCANFORSYSTEMINTEGRITY")) {
			HostIntegrityScanForChangeCommand hisc = new HostIntegrityScanForChangeCommand(getHostID(), 
					HostIntegrityScanForChangeCommand.IMScanType.IM_MANUAL_SCAN, context);
			executeCommand(hisc, rm.getString("error.unableToScanForIntegrity"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		}
		// Any command runs reload after its processing.
		if(!isCommandNull()) {
			reload();
		}
		
		return true;
	}

	@Override
	 protected void loadData() {
		// Opens one connection for all reads and closes it in the finally block, even when loading
		// fails.
		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			// For each advanced setting the stored value and the default are loaded, then
			// setPreviousValue marks the current value as unchanged. This way doSave's isChanged
			// check sees only edits made after loading.
			for (AdvancedSetting as : settingsList) {
				loadSettingString(as, connection);
				loadDefaultString(as, connection);
				as.setPreviousValue(); // clear changed flag
				as.getHostSettingInfo().loadNameMap(connection); // translation map
			}
			// The security profile chain supplies the inherited integrity state for both the host
			// and the profile branches.
			List<SecurityProfile> securityProfiles = getSecurityProfileChain();

			if (isForHost()) {
				integrityHost = (IntegrityHost)getCurrentHost().getExtension(IntegrityPluginConstants.NAMESPACE);
                                // A host may have no current security profile.
                                // integritySecurityProfile then keeps its previous value and only
                                // integrityHost is set.
                                if (getCurrentSecurityProfile() != null) {
                                    integritySecurityProfile = (IntegritySecurityProfile)getCurrentSecurityProfile().getExtension(IntegrityPluginConstants.NAMESPACE);
                                }
				
				//Populate the setting parameters
        	    IntegrityUIExtensions.IntegrityHostStatusProvider ihsp = new IntegrityUIExtensions.IntegrityHostStatusProvider();
        	    // The state value comes from the host itself and the default from the profile
        	    // chain, so getInheritedStateString can show the inherited state.
        	    systemIntegrityState.setValue(ihsp.getValue(getCurrentHost(), context));
        	    systemIntegrityState.setDefault(ihsp.getInheritedValue(securityProfiles, context), locale);
        	    
                                // A setting resolved with HOST scope belongs to this host.
                                // Otherwise the host has no override, and realTime is taken from
                                // the profile's setting.
                                Setting tmpDs = Settings.loadHostSettingWithSecurityProfile(IntegritySettingEditable.systemRealtime, getHostID(), getSecurityProfileID(), connection);
				if (tmpDs.getScope() == Setting.Scope.HOST)
                                    realTime = tmpDs.getValueAsBoolean();
                                else 
                                    realTime = Settings.loadSecurityProfileSetting(IntegritySettingEditable.systemRealtime, getSecurityProfileID(), connection).getValueAsBoolean();
                                
                                // Only a host-scope hash list counts as local. Otherwise
                                // systemIntegrityHash becomes "", which marks it as inherited.
                                Setting systemIntegrityHashDs = Settings.loadHostSettingWithSecurityProfile(IntegritySettingEditable.systemIntegrityHash, getHostID(), getSecurityProfileID(), connection);
				if (systemIntegrityHashDs.getScope() == Setting.Scope.HOST)
                                    systemIntegrityHash = systemIntegrityHashDs.getValueAsString();
                                else 
                                    systemIntegrityHash = "";
                                
                                // The inherited hash list always comes from the profile level,
                                // whether or not the host overrides it.
                                systemIntegrityHashInheritedValue = Settings.loadSecurityProfileSetting(IntegritySettingEditable.systemIntegrityHash, getSecurityProfileID(), connection).getValueAsString();
			} else {
                                // This branch needs a current security profile, since
                                // getCurrentSecurityProfile() is dereferenced without a null
                                // check.
                                integritySecurityProfile = (IntegritySecurityProfile)getCurrentSecurityProfile().getExtension(IntegrityPluginConstants.NAMESPACE);
                                IntegrityUIExtensions.IntegritySecurityProfileStatusProvider ihsp = new IntegrityUIExtensions.IntegritySecurityProfileStatusProvider();
        	    systemIntegrityState.setValue(ihsp.getValue(getCurrentSecurityProfile(), context));
        	    systemIntegrityState.setDefault(ihsp.getInheritedValue(securityProfiles, context), locale);
                    

                    Setting tmpDs = Settings.loadSecurityProfileSetting(IntegritySettingEditable.systemRealtime, getSecurityProfileID(), connection);
				// A value counts as local only if its scope is SECURITYPROFILE and it belongs to
				// this exact profile ID. A value resolved from an ancestor profile falls through
				// to loadInheritedSecurityProfileSetting.
				if (tmpDs.getScope().equals(Setting.Scope.SECURITYPROFILE) && tmpDs.getObjectID().equals(getSecurityProfileID()) )
                                    realTime = tmpDs.getValueAsBoolean();
                                else 
                                    realTime = Settings.loadInheritedSecurityProfileSetting(IntegritySettingEditable.systemRealtime, getSecurityProfileID(), connection).getValueAsBoolean();
                                
                                // The same local-or-inherited test is applied to the hash list. A
                                // non-local value leaves "" to mark inheritance.
                                Setting systemIntegrityHashDs = Settings.loadSecurityProfileSetting(IntegritySettingEditable.systemIntegrityHash, getSecurityProfileID(), connection);
				if (systemIntegrityHashDs.getScope().equals(Setting.Scope.SECURITYPROFILE) && systemIntegrityHashDs.getObjectID().equals(getSecurityProfileID()))
                                    systemIntegrityHash = systemIntegrityHashDs.getValueAsString();
                                else
                                    systemIntegrityHash = "";
                                
                                // Value from the ancestors only, shown as the inherited choice and
                                // used when this profile has no list.
                                systemIntegrityHashInheritedValue = Settings.loadInheritedSecurityProfileSetting(IntegritySettingEditable.systemIntegrityHash, getSecurityProfileID(), connection).getValueAsString();
				
			}
                        
                        // Splits the local list into checkbox flags. Example: "sha1,sha256" sets
                        // both to true. An empty string splits into a single empty element, so
                        // both become false and useInheritedSystemIntegrityHash becomes true.
                        List<String> ihlist = Arrays.asList(systemIntegrityHash.split(","));
                        useSha1 = ihlist.contains("sha1");
                        useSha256 = ihlist.contains("sha256");
                        useInheritedSystemIntegrityHash = systemIntegrityHash.isEmpty();
                        
                        ihlist = Arrays.asList(systemIntegrityHashInheritedValue.split(","));
                        sha1Inherited = ihlist.contains("sha1");
                        sha256Inherited = ihlist.contains("sha256");
                        
                        // For an inherited list, the checkboxes mirror the parent's choices, so
                        // the form shows the effective algorithms.
                        if (useInheritedSystemIntegrityHash) {
                            useSha1 = sha1Inherited;
                            useSha256 = sha256Inherited;
                        }
                        
			loadRecommendationData(connection);
                        
                        // Loads all scan cache policy objects ordered by their Name column for the
                        // selection list.
                        Criteria scanCachesCrit = new Criteria();
                        scanCachesCrit.orderBy(ScanCachePolicyObject.getSchemaTableStatic().get("Name"), true);
                        scanCaches = ScanCachePolicyObjectPeer.doSelect(scanCachesCrit, connection);
                        
                        // The synthetic "none" entry (ID -99, localized name) is prepended after a
                        // possible null result has been replaced by an empty list, so the list
                        // always has at least one element.
                        ScanCachePolicyObject noneScanCachePolicyObject = new ScanCachePolicyObject();
                        noneScanCachePolicyObject.setScanCachePolicyObjectID(Integer.valueOf("-99"));
                        noneScanCachePolicyObject.setName(PlatformResources.NONE.getString(locale));
                        if (scanCaches == null) {
                            scanCaches = new ArrayList<>();
                        }
                        scanCaches.add(0, noneScanCachePolicyObject);
			
		} catch (Exception e) {
			log.error("Error unable to load: ", e);
			throw new IllegalStateException("Unable to load integrity settings", e);
		} finally {
			context.close(connection);
		}
	}
	 
	@Override
	protected void doSave(TNTransaction transaction) throws Exception {
		// A failed validation has already set an error message. Returning here skips every write
		// in this transaction.
		if(!validateSettings())
			return;
		// Only advanced settings edited since loadData are written.
		for(AdvancedSetting as : settingsList) {
			if(as.isChanged())
				saveSetting(as, transaction);
		}
		if (isForHost()) {
					
			Host h = getCurrentHost();
			// A locally set state is stored on the host extension together with the real-time
			// flag. An inherited state is stored as -1, and the host's real-time setting is reset
			// to its default.
			if (!systemIntegrityState.isInherited()) {

				integrityHost.setSystemIntegrityState(systemIntegrityState.getEffectiveValue() );
				Settings.saveHostSetting(IntegritySettingEditable.systemRealtime, getHostID(), realTime, useXMLWriter(), transaction);
			} else {
				integrityHost.setSystemIntegrityState(-1);
				Settings.defaultHostSetting(IntegritySettingEditable.systemRealtime, getHostID(), useXMLWriter(), transaction);
			}
			// The host is flagged for update, validated, saved and audited in that order, all
			// inside the caller's transaction.
			h.setRequiresUpdateIfPossible(transaction);
			h.validate(transaction);
			h.save(transaction);
			h.auditUpdated(transaction, getXMLWriterAuditString());
                        
                            // An empty list, produced when "use inherited" is chosen, resets the
                            // host's hash setting to its default instead of storing "".
                            if (systemIntegrityHash != null && !systemIntegrityHash.isEmpty()) {
				Settings.saveHostSetting(IntegritySettingEditable.systemIntegrityHash, getHostID(), systemIntegrityHash, useXMLWriter(), transaction);
                            } else {
				Settings.defaultHostSetting(IntegritySettingEditable.systemIntegrityHash, getHostID(), useXMLWriter(), transaction);		
                            }
		} else {

			SecurityProfile sp = getCurrentSecurityProfile();
			// The same local-versus-inherited rule as for hosts applies: -1 on the profile
			// extension means inherited.
			if (!systemIntegrityState.isInherited()) {
                            integritySecurityProfile.setSystemIntegrityState(systemIntegrityState.getEffectiveValue() );
				Settings.saveSecurityProfileSetting( IntegritySettingEditable.systemRealtime, getSecurityProfileID(), 
						realTime, useXMLWriter(), transaction);
			} else {
				integritySecurityProfile.setSystemIntegrityState(-1);
                        	Settings.defaultSecurityProfileSetting(IntegritySettingEditable.systemRealtime, getSecurityProfileID(), useXMLWriter(), transaction);
			}
			sp.validate();
			sp.save(transaction);
                        
                            // As on the host path, an empty hash list restores the default so the
                            // profile inherits again.
                            if (systemIntegrityHash != null && !systemIntegrityHash.isEmpty())
				Settings.saveSecurityProfileSetting(IntegritySettingEditable.systemIntegrityHash, getSecurityProfileID(), systemIntegrityHash, useXMLWriter(), transaction);
                            else
				Settings.defaultSecurityProfileSetting(IntegritySettingEditable.systemIntegrityHash, getSecurityProfileID(), useXMLWriter(), transaction);
			
			sp.auditUpdated(transaction, getXMLWriterAuditString().toString());
			
			//update all hosts
			HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(getSecurityProfileID(), transaction);
		}
		
	}
	
	/**
	 * Returns false, after setting an error message, when the hash selection is invalid. As side
	 * effects it normalizes integrityCPULimitLevel and systemIntegrityHash for doSave.
	 */
	private boolean validateSettings() {
		try {
			// reset the CPU limit level when it is none of the known options
			if(
			   (integrityCPULimitLevel.getValue().compareTo( IntegritySettingEditable.systemIntegrityCPULimitLevel.getOptionValue(locale,0) )!=0) && 
			   (integrityCPULimitLevel.getValue().compareTo(IntegritySettingEditable.systemIntegrityCPULimitLevel.getOptionValue(locale,1) )!=0) &&
			   (integrityCPULimitLevel.getValue().compareTo(IntegritySettingEditable.systemIntegrityCPULimitLevel.getOptionValue(locale,2) )!=0) &&
			   (integrityCPULimitLevel.getValue().compareTo("")!=0)
			)
			{
				integrityCPULimitLevel.setValue("");
			}
                        
                        // Choosing inherited clears the local list, which makes doSave write the
                        // default.
                        if (useInheritedSystemIntegrityHash) {
                            systemIntegrityHash = "";
                        } else {
                            // Builds the list in sorted order, so the same checkboxes always give
                            // the same string. Example: both checked gives "sha1,sha256", only
                            // SHA-256 gives "sha256".
                            List<String> sia = new ArrayList<String>();
                            if (useSha1) sia.add("sha1");
                            if (useSha256) sia.add("sha256");
                                
                            Collections.sort(sia);
                            String sisia = "";
                            for (String f : sia) {
                                f = f.trim();
                                if (f.length() == 0) continue;
                                if (sisia.length() > 0) sisia += ",";
                                sisia += f;
                            }

                            // At least one algorithm must be selected when not inheriting.
                            // Otherwise the error resource is raised and caught below.
                            if (sisia.length() == 0) {
                                throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.systemIntegrityHashMinimumOne"));
                            }

                            // Dropping sha1 from a list that had it shows a warning but still
                            // saves. Example: "sha1,sha256" becoming "sha256" triggers the
                            // warning.
                            if (!sisia.equals(systemIntegrityHash)) {
                                if (systemIntegrityHash.indexOf("sha1") != -1 && sisia.indexOf("sha1") == -1) setMessage(ScreenBean.Severity.WARNING,
                                                rm.getString("autotagging.tes.warn.sha1Off"));
                                systemIntegrityHash = sisia;
                            }
                        }
			
		} catch(ValidationException vex) {
			setMessage(ScreenBean.Severity.ERROR, vex.getMessage(locale));
			return(false);
		}
		return true;
	}
	
	/**
	 * Compares the inherited default, as a string, with the real-time state constant.
	 */
	public boolean isInheritedRealTime() {
		return systemIntegrityState.getDefault().equals(String.valueOf(IntegritySettingEditable.SYSTEM_INTEGRITY_STATE_REALTIME));
	}
	
	/**
	 * True when the effective state is 0, which the postback code treats as real time.
	 */
	public boolean isEffectiveRealTime() {
		return systemIntegrityState.getEffectiveValue() == 0;
	}
	
	@Override
	protected IHostSettingInfo getAutoApplyRecommendedSetting() {
		return IntegritySettingEditable.detectionEngineStateAutoApplyIntegrityRules;
	}
	
	@Override
	public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes() {
		return new SecurityConfigurationElementAssignmentAction.ElementType[] { IntegrityPluginConstants.INTEGRITYRULE };
	}

	@Override
	public String getRecommendationObjectName() {
		return rm.getString("all.objects.IntegrityRule");
	}
	
	@Override
	public String getRecommendationPluralObjectName() {
		return rm.getString("all.objects.plural.IntegrityRule");
	}
	
	/**
	 * The summary is filled lazily: an empty string triggers one database load. If loading fails,
	 * the failure is logged and the possibly empty summary is returned. Requires host mode.
	 */
	public String getLastIntegrityScanCompleteTime(){
	    if (integrityHost.getSummaryMergedLastIntegrityScanComplete().equals("")){ //if we need it
	        TNConnection connection = null;
	        try {
	            connection = context.beginConnection();
	            integrityHost.populateIntegrityMonitoringLastTimestampSummaryFields(rm, connection);
	        } catch (Exception e){
	            log.warn("Unable to populate", e);
	        } finally {
	            context.close(connection);
	        }
	    }
	    return integrityHost.getSummaryMergedLastIntegrityScanComplete();
	}
	
	/**
	 * Uses the same lazy fill as getLastIntegrityScanCompleteTime, through the same populate call,
	 * so one load serves both getters.
	 */
	public String getLastFullBaselineCompleteTime(){
            if (integrityHost.getSummaryMergedLastFullBaselineComplete().equals("")){ //if we need it
                TNConnection connection = null;
                try {
                    connection = context.beginConnection();
                    integrityHost.populateIntegrityMonitoringLastTimestampSummaryFields(rm, connection);
                } catch (Exception e){
                    log.warn("Unable to populate", e);
                } finally {
                    context.close(connection);
                }
            }
            return integrityHost.getSummaryMergedLastFullBaselineComplete();
	}
        
        public boolean getUseInheritedSystemIntegrityHash() {
            return useInheritedSystemIntegrityHash;
        }
        
        public String getInheritedSystemIntegrityHash() {
            return systemIntegrityHashInheritedValue;
        }
        
        public boolean getUseSha1() {
            return useSha1;
        }
        
        public boolean getInheritedSha1() {
            return sha1Inherited;
        }
         
        public boolean getUseSha256() {
            return useSha256;
        }
        
        public boolean getInheritedSha256() {
            return sha256Inherited;
        }
	
	/**
	 * Both checks delegate to the host extension and require host mode.
	 */
	public boolean canRebuildBaseline() {
            return(integrityHost.canRebuildBaseline(context));
        }
	
	public boolean canScanForChanges() {
            return(integrityHost.canScanForChanges(context));
        }
        /**
         * True if the effective state is real time or the real-time flag is set.
         */
        public boolean isRealTime() {
            return(isEffectiveRealTime() || realTime);
        }
	public boolean isFeatureLicensed() {
		return featureLicensed;
	}

	@Override
	public ModuleStatusProvider<Host> getHostModuleStatusProvider() {
		return new IntegrityUIExtensions.IntegrityHostStatusProvider();
	}

	@Override
	public ModuleStatusProvider<SecurityProfile> getSecurityProfileModuleStatusProvider() {
		return new IntegrityUIExtensions.IntegritySecurityProfileStatusProvider();
	}
        
        /**
         * Uses the host or profile status provider to turn the stored state value into display
         * text.
         */
        public String getCurrentStateValue() throws SQLException{
		if(isForHost()){
			IntegrityUIExtensions.IntegrityHostStatusProvider ihsp = new IntegrityUIExtensions.IntegrityHostStatusProvider();
			return ihsp.translateForGUI(systemIntegrityState.getValue());
		} else {
			IntegrityUIExtensions.IntegritySecurityProfileStatusProvider ihsp = new IntegrityUIExtensions.IntegritySecurityProfileStatusProvider();
			return ihsp.translateForGUI(systemIntegrityState.getValue());
		}
	}
        
        /**
         * Shown with the "default" format when nothing is above this level (a host without a
         * profile, or a profile without a parent). Otherwise the "inherited" format is used.
         */
        public String getInheritedStateString() throws SQLException {
		
		if (isForHost()) {
			IntegrityUIExtensions.IntegrityHostStatusProvider ihsp = new IntegrityUIExtensions.IntegrityHostStatusProvider();
			String value =  ihsp.translateForGUI(systemIntegrityState.getDefault());
			if (getCurrentHost().getSecurityProfileID()==null) {
				return PlatformResources.DEFAULT_FORMAT.format(locale,
						systemIntegrityState.getHostSettingInfo().formatString(locale,String.valueOf( value)) );
			} else {
				return PlatformResources.INHERITED_FORMAT.format(locale,
						systemIntegrityState.getHostSettingInfo().formatString(locale,String.valueOf(value)) );
			}
		} else {
			IntegrityUIExtensions.IntegritySecurityProfileStatusProvider ihsp = new IntegrityUIExtensions.IntegritySecurityProfileStatusProvider();
			String value =  ihsp.translateForGUI(systemIntegrityState.getDefault());
			if (getCurrentSecurityProfile().getParentSecurityProfileID() == null) {
				return PlatformResources.DEFAULT_FORMAT.format(locale,
						systemIntegrityState.getHostSettingInfo().formatString(locale,String.valueOf( value)) );
			} else {
				return PlatformResources.INHERITED_FORMAT.format(locale,
						systemIntegrityState.getHostSettingInfo().formatString(locale,String.valueOf(value)) );
			}			
		}
	}
        
        /**
         * Embedded rules screen, scoped to the current host or profile by the query string.
         */
        public String getRulesViewPath(){
            
            if (isForHost()) {
		return(getScreenPath("IntegrityRules", "hostID="+getHostID() + "&embedded=true").getEffectivePath());
            } else {
                return(getScreenPath("IntegrityRules", "securityProfileID="+getSecurityProfileID() + "&embedded=true").getEffectivePath());
            }
        }
        
    /**
     * Same default-versus-inherited formatting as getInheritedStateString, applied to any advanced
     * setting. An unknown key is logged and yields "".
     */
    public String getInheritedString(ISettingInfo info){
    	AdvancedSetting as = settingsMap.get(info.getKey());
    	if(as == null){
    		log.info("could not find " + info.getKey());
    		return("");
        } else if(isForHost() && getCurrentHost().getSecurityProfileID() == null) {
        	return PlatformResources.DEFAULT_FORMAT.format(locale,
                       info.formatString(locale,as.getDefault() ) );
        } else if(isForSecurityProfile() && getCurrentSecurityProfile().getParentSecurityProfileID() == null) {
        	return PlatformResources.DEFAULT_FORMAT.format(locale,
                        info.formatString(locale, as.getDefault() ) );
        } else {
        	return PlatformResources.INHERITED_FORMAT.format(locale,
                        info.formatString(locale, as.getDefault() ));
        }
    }
        
        /**
         * Strips the prefix from the inherited scan cache value and returns the ID only if it
         * parses as an integer. Example: "SCANCACHEOBJECTID:12" gives "12". Empty or non-numeric
         * values give "".
         */
        public String getInheritedID(ISettingInfo info){
        	AdvancedSetting as = settingsMap.get(info.getKey());
        	if(as == null){
        		log.info("could not find " + info.getKey());
        		return("");
            } else {
            	if (as.getDefault()==null) return "";
            	String id = as.getDefault().replaceAll("SCANCACHEOBJECTID:", "");
            	try {
            		Integer.valueOf(id);
            		return id;
            	} catch (Exception ex) {
            		return "";
            	}
            }
        }
        
        public String getIntegrityMonitoringScanCacheConfig(){
            return integrityMonitoringScanCacheConfig.getValue();
        }
        
        /**
         * An empty value, a null value or the bare prefix maps to 0. Otherwise the prefix is
         * removed and the rest is parsed, and Integer.valueOf throws NumberFormatException on
         * non-numeric text.
         */
        public Integer getIntegrity_ScanCacheID(){
            if (integrityMonitoringScanCacheConfig.getValue()==null || integrityMonitoringScanCacheConfig.getValue().isEmpty() || "SCANCACHEOBJECTID:".equals(integrityMonitoringScanCacheConfig.getValue())) {
                return 0;
            }
            return Integer.valueOf(integrityMonitoringScanCacheConfig.getValue().replace("SCANCACHEOBJECTID:", ""));
        }
        
        public List<ScanCachePolicyObject> getScanCaches() {
            return scanCaches;
        }
        
        /**
         * Embedded events screen with the host bar locked, filtered either by the current host ID
         * or by the current profile ID.
         */
        public String getEventsViewPath(){
            if (isForHost()) {
		return(getScreenPath("IntegrityEvents",
                        "hostFilter=3&hostFilterHostID="+getHostID() + "&hostBarLocked=true&hostID="+getHostID() + "&embedded=true").getEffectivePath());
            } else {
                return(getScreenPath("IntegrityEvents",
                        "hostFilter=7&hostFilterSecurityProfileID="+getSecurityProfileID() + "&hostBarLocked=true&securityProfileID="+getSecurityProfileID() + "&embedded=true").getEffectivePath());
            }
        }
	
}
