/*
 * Runs a four-step wizard that previews, then applies, a stored security update. Step 0 starts a
 * PreviewThread that dry-runs the update and may offer detect-only mode. Step 1 starts an
 * ApplyThread, and step 2 reads its results. Step 3 refreshes the opener windows and closes. The
 * bean and each thread share only the values the thread caches in its finally block under the
 * SUMMARY, NOFINISH, OFFERDETECTONLY, DETECTONLYSTRING and APPLIERINFORMATION keys, which later
 * requests read back with load. The threads report progress through the ProgressPool entry keyed
 * by the wizard's guid.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.resources.ResourceUtilities;
import com.dranotix.commoncore.util.VSUCrypt;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdate;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdatePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.general.exceptions.FileNotSignedValidationException;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.vs.SecurityUpdateApplier;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.crypto.PrivateKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.vs.ApplierInformation;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Steps run as follows: 0 shows preview progress, 1 shows the preview summary and the detect-only
 * choice, 2 shows apply progress, and 3 shows the result.
 */
public class ApplyUpdateWizardBean extends WizardModelBean
{
	
	/**
	 * Cache keys written by the worker threads and read back by processRequest once a step's
	 * progress ends; both sides must use the same constants.
	 */
	public static final String SUMMARY = "Summary";
	public static final String NOFINISH = "NoFinish";
	
	public static final String OFFERDETECTONLY = "OfferDetectOnly";
	public static final String DETECTONLYSTRING = "DetectOnlyString";
	public static final String APPLIERINFORMATION = "ApplierInformation";
	/**
	 * Re-read from the request on every call, so each page of the wizard must post it back.
	 */
	private Integer vulnerabilityShieldUpdateID = null;
	private String summary = "";
	private String title = "";
	private boolean detectOnly = false;
	private boolean noFinish = false;
	private boolean offerDetectOnly = false;
	private String detectOnlyString = "";
	public static final int DIALOG_DEFAULT_WIDTH = 750;
	public static final int DIALOG_DEFAULT_HEIGHT = 485;
	
    /**
     * Every request reloads the update and its title before acting on the postback command, so
     * both worker threads get a freshly loaded update object. The method always returns true, and
     * errors come back as page messages or as summary text.
     */
    public boolean processRequest() throws AuthenticationException {
    	vulnerabilityShieldUpdateID = getParameterAsInteger("vulnerabilityShieldUpdateID");
        // Both rights are required; whichever check fails first throws, before anything is loaded.
        if(!can(Rights.Right.MANAGE_UPDATE_COMPONENTS)) {
            throw new AuthenticationException("Invalid rights for MANAGE_UPDATE_COMPONENTS.");
        }
        if(!can(Rights.Right.MANAGE_UPDATE_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        // Returns before the update is loaded or any thread is started, so the page shows only the
        // error.
        if (Globals.get().isEditorMode()) { // can't apply a security update in editor mode.
            setMessage(ScreenBean.Severity.ERROR, rm.getString("error.canNotApplyUpdateInEditorMode"));
            return true;
        }

        VulnerabilityShieldUpdate vsu = new VulnerabilityShieldUpdate();
        TNConnection c = null;
        try {
            c = context.beginConnection();
            //grab the vsu
            vsu = VulnerabilityShieldUpdatePeer.retrieveByPK(vulnerabilityShieldUpdateID, c);
            Date installedDate = null;
            // The setting holds epoch milliseconds as text; when it is empty, installedDate stays
            // null and is passed on like that.
            String installedDateString = Settings.loadSystemSetting(SystemSettingHidden.installedVSUDate, c).getValueAsString();
            if(installedDateString.length() > 0){
            	installedDate = new Date(Long.parseLong(installedDateString));
           	}
            vsu.populateSummaryFields(installedDate, SecurityUpdateUtilities.getDetectOnlyAfterDate(c), c);
            title = rm.getString("applyUpdateWizard.title");
            // An applied state of 1 gives the revert title and 2 gives the reapply title; any
            // other value keeps the apply title.
            if(vsu.getSummaryAppliedState() == 1){
            	title = rm.getString("revertToUpdateWizard.title");
            }else if(vsu.getSummaryAppliedState() == 2){
            	title = rm.getString("reapplyUpdateWizard.title");
            }
        } catch(Exception e) {
    		// A failed load leaves noFinish set and an error summary for this request; vsu keeps
    		// whatever had been assigned before the failure.
    		noFinish = true;
    		log.error(e.getMessage(),e);
    		summary = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);        
        } finally {
            context.close(c);
        }

        if(isPostback()) {

        	parseParameters();
        	
      		// Read on every postback, but it only matters at step 1, where startApplyThread passes
      		// it to the ApplyThread.
      		detectOnly = getParameterAsBoolean("detectOnly");
         		
     	    if(isCommand("NEXTORFINISH")) {
            	
                // Leaving the preview: this copies the preview thread's cached results into the
                // bean and frees the guid's progress entry.
                if(getStep() == 0) {
                	ProgressPool.deregister(getGuid());
               		summary = (String)load(SUMMARY);
               		noFinish = (Boolean)load(NOFINISH);                	
               		offerDetectOnly = (Boolean)load(OFFERDETECTONLY);
               		detectOnlyString = (String)load(DETECTONLYSTRING);
                	next();                	
                } else if(getStep() == 1) {
                	// The thread receives the current detectOnly value; next() moves to step 2
                	// while the apply runs in the background.
                	startApplyThread(vsu);
                	next();                	
                } else if(getStep() == 2) {
                	// Leaving the apply-progress page: this reads the ApplyThread's results, frees
                	// its progress entry and pokes alerts.
                	ProgressPool.deregister(getGuid());
               		summary = (String)load(SUMMARY);
               		noFinish = (Boolean)load(NOFINISH);
               		ApplierInformation applierInformation = (ApplierInformation)load(APPLIERINFORMATION);
               		Alerts.poke(context);       		
               		
               		// applierInformation is null when the apply failed, because the ApplyThread
               		// caches its initial null in that case; the null check skips the scheduler
               		// poke then.
               		if((applierInformation != null) && applierInformation.isHostUpdateRequired()){
               			pokeScheduler(JobScheduler.Type.HOST);
               		}
                	next();                	
                } else if(getStep() == 3) {
                    // Posts REFRESH to the menu frames of window ancestors at several depths, then
                    // refreshes the openers and closes the dialog.
                    onloadCustom("window.opener.opener.opener.parent.menu.post('REFRESH','');");
                    onloadCustom("window.opener.opener.parent.menu.post('REFRESH','');");
                    onloadRefreshOpenerMenu();
                    onloadPostOpenerOpener();
                    onloadPostOpener();
                    onloadClose();                	
                }              	

            }
     	     
     	    if(isCommand("BACK")) {
                back();
                // Going back to step 0 reruns the preview, so a fresh summary and detect-only
                // offer are cached.
                if(getStep() == 0) {
                	startPreviewThread(vsu);
                }   

            }
     	     
        }else{
			// First request: this resets to step 0, makes a new guid for the progress and cache
			// entries, and starts the preview.
			setStep(0);
			setGuid((new GUIDGenerator()).toString());  
			startPreviewThread(vsu);
        }      

        // noFinish changes the buttons only at steps 1 and 3; step 2 sets all three to 0 while the
        // apply is running.
        if(getStep() == 0) {
            setButtonState(0, 0, 1);
        } else if(getStep() == 1 && noFinish) {
            setButtonState(1, 0, 1);
        } else if(getStep() == 1) {
            setButtonState(1, 3, 1);
        } else if(getStep() == 2) {
            setButtonState(0, 0, 0);
        } else if(getStep() == 3 && noFinish) {
            setButtonState(0, 2, 1);
        } else if(getStep() == 3) {
            setButtonStateClose();
        }

    	return true;      
    }

	// Decides whether the import wizard offers detect-only mode and sets its label.
	public static boolean offerDetectOnlyOnImportWizard(Date available, ImportWizardBean wizardBean, TNSession s) throws SQLException
	{
        // Parsing the installed date cannot meet an empty string here, because offerDetectOnly
        // returns true only when that setting is non-empty. The label shows
        // lastInstalledVSUVersion unless that setting is empty or the update is newer than the
        // installed one; in either of those cases it shows installedVSUVersion.
        boolean retVal = false;
    	if(offerDetectOnly(available, wizardBean, s)){
    		retVal = true;   
    		String installedVSUDateString = Settings.loadSystemSetting(SystemSettingHidden.installedVSUDate,s).getValueAsString();
    		Date installedVSUDate = new Date(Long.parseLong(installedVSUDateString));
     		String lastVersion = Settings.loadSystemSetting(SystemSettingHidden.lastInstalledVSUVersion, s).getValueAsString();
     		
     		if(lastVersion.length() == 0 || available.getTime() > installedVSUDate.getTime()){
     			lastVersion = Settings.loadSystemSetting(SystemSettingHidden.installedVSUVersion, s).getValueAsString();
     		}
     		
            wizardBean.setDetectOnlyString(wizardBean.rm.format("importWizard.detectOnlyLabel", new Object[] { SecurityUpdateUtilities.convertVerStrToTrendScheme(lastVersion) }));
    	}
    	
    	return retVal;
	}
	
	/**
	 * Returns true only when an installed date exists, the screen feature is enabled, and the
	 * update is either newer than the installed one or has exactly the same date while the
	 * installed one ran in detect-only mode. For example, an installed date of 1000 ms with an
	 * available date of 1000 ms gives true only if the detect-only flag was set; an available date
	 * of 900 ms gives false.
	 */
	public static boolean offerDetectOnly(Date available, WizardModelBean wizardBean, TNSession s) throws SQLException
	{
        boolean retVal = false;

		// Offer detect-only if the update is newer than the installed one,
		// or is the same one that was previously installed in detect-only mode.
		String installedVSUDateString = Settings.loadSystemSetting(SystemSettingHidden.installedVSUDate,s).getValueAsString();
		
		// With no update installed yet, detect-only is never offered.
		if(installedVSUDateString.length() > 0){
	        Date installedVSUDate = new Date(Long.parseLong(installedVSUDateString));
	        boolean detectOnlyWas = Settings.loadSystemSetting(SystemSettingHidden.installedVSUInDetectOnlyMode, s).getValueAsBoolean();
	
	        if((available.getTime() > installedVSUDate.getTime() || (available.getTime() == installedVSUDate.getTime() && detectOnlyWas))
	        		&& wizardBean.enabledForScreen("applySecurityUpdateInIDSMode"))
	        {
	        	retVal = true;
	        }
		}
		
    	return retVal;
	}

	public String getSummary() {
		return summary;
	}

	public Integer getVulnerabilityShieldUpdateID() {
		return vulnerabilityShieldUpdateID;
	}
	
    public String getTitle()
    {
    	return title;
    }

	public boolean isDetectOnly() {
		return detectOnly;
	}

	public boolean isOfferDetectOnly() {
		return offerDetectOnly;
	}

	public String getDetectOnlyString() {
		return detectOnlyString;
	}

    /* Utility Classes and Methods */
    public void startPreviewThread(VulnerabilityShieldUpdate vsu) {
        // The thread is a daemon so it does not keep the JVM alive. The onload script starts the
        // page's progress monitor, which follows the guid's progress entry.
        PreviewThread thread = new PreviewThread(this, vsu, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startPreviewProgressMonitor();");
    }	

    /**
     * Dry-runs an update to build its future-tense summary and works out whether detect-only mode
     * should be offered.
     */
    public static class PreviewThread extends WizardThread {

        private ApplyUpdateWizardBean bean = null;
        private VulnerabilityShieldUpdate vsu = null;
        
        public PreviewThread(ApplyUpdateWizardBean bean, VulnerabilityShieldUpdate vsu, String guid, ResourceManager rm, UserContext context) {
            super(guid, rm, context);
            this.bean = bean;
            this.vsu = vsu;

        }

        public void run() {
       	
            TNConnection connection = null;
        	Progress progress = null;
    		// Locals collect the results so that the finally block can cache a complete set even
    		// after an early failure.
    		boolean _noFinish = false;        	
    		String _summary = "";
    		boolean _offerDetectOnly = false;
    		String _detectOnlyString = "";
    		      	
            boolean lockAcquired = false;
    		try{
		        progress = ProgressPool.getInstance(guid);

                // The PREVIEW_DSRU lock allows only one preview at a time; if it is refused, the
                // error goes to the Throwable handler and becomes the fallback error summary.
                if (!Locks.lock(Locks.LockInstance.PREVIEW_DSRU, null, context)) {
                    throw new Exception("Unable to acquire lock to preview DSRU");
                }
                lockAcquired = true;
                
            	Document decrypted = SecurityUpdateUtilities.decryptVSU(vsu);

    			// Compared with ApplyThread's call, the second argument is false and detect-only
    			// is false. The change descriptions are formatted in future tense for the preview.
    			Object objects[] = SecurityUpdateApplier.apply(decrypted,false, false, true, false, progress,rm,context).
                        getDecriptionObjectsToFormat(ChangeInformationSet.Tense.FUTURE, context.getLocale());

    			Date available = SecurityUpdateUtilities.getAvailable(decrypted);

                connection = context.beginConnection();

        		// This repeats the label logic of offerDetectOnlyOnImportWizard, using the
        		// applyUpdateWizard resource key.
        		if(offerDetectOnly(available, bean, connection)){
        			_offerDetectOnly = true;
            		String installedVSUDateString = Settings.loadSystemSetting(SystemSettingHidden.installedVSUDate,connection).getValueAsString();
            		Date installedVSUDate = new Date(Long.parseLong(installedVSUDateString));
             		String lastVersion = Settings.loadSystemSetting(SystemSettingHidden.lastInstalledVSUVersion, connection).getValueAsString();
             		
             		if(lastVersion.length() == 0 || available.getTime() > installedVSUDate.getTime()){
             			lastVersion = Settings.loadSystemSetting(SystemSettingHidden.installedVSUVersion, connection).getValueAsString();
             		}
            		_detectOnlyString = rm.format("applyUpdateWizard.detectOnlyLabel", new Object[] { SecurityUpdateUtilities.convertVerStrToTrendScheme(lastVersion) });
            		// For a reapply (applied state 2), the reapply label is used and the offer
            		// stays only if the installed update was in detect-only mode.
            		if(vsu.getSummaryAppliedState() == 2){
            			_detectOnlyString = rm.format("reapplyUpdateWizard.detectOnlyLabel", new Object[] { SecurityUpdateUtilities.convertVerStrToTrendScheme(lastVersion) });
                		_offerDetectOnly = Settings.loadSystemSetting(SystemSettingHidden.installedVSUInDetectOnlyMode, connection).getValueAsBoolean();
            		}
        		}

    		    _summary = rm.format("all.applierInformation.future.2", ResourceUtilities.findResourcesAndReplace(context.getLocale(), objects));
        		
    		} catch(FileNotSignedValidationException e) {
        		// An unsigned package gets its own message, and a ValidationException shows its
        		// own localized text; any other failure shows the generic message. All of these
        		// set noFinish.
        		_noFinish = true;
        		CommonBean.log.error(e.getMessage(context.getLocale()),e);
                _summary = PlatformResources.ERROR_PACKAGE_NOT_SIGNED.getString(context.getLocale());
                return;               
    		} catch(ValidationException e) {
        		_noFinish = true;
        		CommonBean.log.error(e.getMessage(context.getLocale()),e);
                _summary = e.getMessage(context.getLocale());
                return;        			
    		} catch(Throwable t) {
        		_noFinish = true;
        		CommonBean.log.error(t.getMessage(),t);
                _summary = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(context.getLocale());
                return;
    		} finally {
                // The lock is released only if this thread took it, so a refused lock is never
                // unlocked by mistake.
                if (lockAcquired) {
                    Locks.unlock(Locks.LockInstance.PREVIEW_DSRU, null, context);
                }
    			context.close(connection);
            	// Results are cached before the progress is marked complete, so they are in place
            	// once completion shows up.
            	cache(SUMMARY, _summary);
            	cache(NOFINISH, _noFinish);
            	cache(OFFERDETECTONLY, _offerDetectOnly);
            	cache(DETECTONLYSTRING, _detectOnlyString);
            	if(progress != null) progress.setComplete();
    		}
        }
    }
    
    public void startApplyThread(VulnerabilityShieldUpdate vsu) {
        // The thread receives detectOnly as it stands when step 1 is submitted.
        ApplyThread thread = new ApplyThread(vsu,detectOnly, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startApplyProgressMonitor();");
    }	

    /**
     * Applies an update for real, stores it and records a success event, then caches the summary,
     * the failure flag and the applier information for step 2.
     */
    public static class ApplyThread extends WizardThread {

        private VulnerabilityShieldUpdate vsu = null;
        private boolean detectOnly = false;
        
        public ApplyThread(VulnerabilityShieldUpdate vsu, boolean detectOnly, String guid, ResourceManager rm, UserContext context) {
            super(guid, rm, context);
            this.vsu = vsu;
            this.detectOnly = detectOnly;
        }

        public void run() {
       	
            TNConnection connection = null;
        	Progress progress = null;
    		boolean _noFinish = false;        	
    		String _summary = "";
    		ApplierInformation _applierInformation = null;
    		
    		try{
    	    	byte[] bytes = vsu.getUpdateFile();
    	    	Version currentVersion = new com.dranotix.manager.core.Version(com.dranotix.manager.core.Version.productVersionString());	    	

    	    	// Decryption uses the bytes as loaded, before any re-encryption below; only the
    	    	// stored copy changes.
    	    	Document decrypted = SecurityUpdateUtilities.decryptVSU(vsu,bytes);
    	    	
    	    	// Updates from older suites are re-wrapped and re-encrypted before they are stored.
       	    	if(vsu.getSuite() < 6){
       	    		// The inner payload is decrypted with the update's license key, wrapped with a
       	    		// "v2;" tag plus the running product's major version, and encrypted again; the
       	    		// result replaces bytes for storage.
       	    		bytes = com.dranotix.commoncore.util.SecurityUpdateUtilities.encrypt(new com.dranotix.commoncore.util.SecurityUpdateUtilities.SecurityUpdateWrapper(VSUCrypt.decrypt(bytes, new PrivateKey(vsu.getLicense())),"v2;" + currentVersion.getMajorVersion()),2);
       	    	}
    	    	
           		progress = ProgressPool.getInstance(guid);
    		    // The second argument is true here, unlike in the preview, and the user's
    		    // detectOnly choice is passed through.
    		    _applierInformation = SecurityUpdateApplier.apply(decrypted,true, detectOnly, true, false, progress, rm, context);
    	    	
    		    String version = SecurityUpdateUtilities.getVersionString(decrypted);
    		    Date available = SecurityUpdateUtilities.getAvailable(decrypted);

        		// A failure to store the update or to save the event is only logged as a warning;
        		// the apply still counts as successful and the summary reports success.
        		try {
        			connection = context.beginConnection();
        			SecurityUpdateUtilities.storeVulnerabilityShieldUpdate(null, bytes, version,currentVersion.getMajorVersion(), available, false, true, connection);
                    // The system event records the change descriptions in past tense under the
                    // same resource key stem that the preview uses.
                    SystemEventPeer.saveEvent(SystemEvent.Type.VULNERABILITY_SHIELD_UPDATE_APPLY_SUCCESS, new Resource(CoreNamespace.CNS, "all.applierInformation.past.2",
                    		_applierInformation.getDecriptionObjectsToFormat(ChangeInformationSet.Tense.PAST, locale)),
                            connection);
        		} catch(Throwable t) {
        			CommonBean.log.warn("Could not store security update",t);
        		}
        		
                _summary = rm.getString("applyUpdateWizard.summarySuccess");
                
    		} catch(ValidationException e) {
        		// Any failure leaves _applierInformation null in the cache, which is why step 2
        		// checks it for null before using it.
        		_noFinish = true;
        		CommonBean.log.error(e.getMessage(locale));
                _summary = e.getMessage(locale);
                return;
    		} catch(Throwable t) {
        		_noFinish = true;
        		CommonBean.log.error(t.getMessage());
                _summary = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);
                return;
    		} finally {
    			context.close(connection);
            	// These are cached before the progress completes, matching the step 2 reads of
            	// SUMMARY, NOFINISH and APPLIERINFORMATION.
            	cache(SUMMARY, _summary);
            	cache(NOFINISH, _noFinish);
            	cache(APPLIERINFORMATION,_applierInformation);
            	if(progress != null) progress.setComplete();
    		}
        }
    }	

}
