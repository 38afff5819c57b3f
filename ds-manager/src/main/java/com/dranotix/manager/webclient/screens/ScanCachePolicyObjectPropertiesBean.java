/*
 * Backs the properties pop-up for one scan cache policy object. It checks view rights and loads or
 * creates the object. For an existing object it also gathers everything that refers to it, using
 * lookups registered per namespace and settings whose value names the object. On a postback it
 * reads the screen into the object. On SAVE it saves, marks every referring host for update, and
 * wakes the host scheduler. The getters then expose that state to the page. The references must be
 * loaded before saving, because the update step reads them.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ScanCachePolicyObjectSaveCommand;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.ScanCachePolicyObjectPeer;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.ScanCachePolicyExpiryTime;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AbstractReferenceFinder;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ScanCachePolicyObjectPropertiesBean is used to JSP support the
 * ScanCachePolicyObjectProperties screen.
 */

public class ScanCachePolicyObjectPropertiesBean extends ScreenBean {

    /**
     * Registries are static, so every bean instance shares them; entries are grouped by namespace
     * so a whole namespace's finders can be dropped at once.
     */
    private static final ThingsByNamespace<AbstractReferenceFinder<? extends PersistentReadableObject, ScanCachePolicyObject>> registeredScanCachePolicyObjectLookups = new ThingsByNamespace<AbstractReferenceFinder<? extends PersistentReadableObject, ScanCachePolicyObject>>();
    private static final ThingsByNamespace<AbstractReferenceFinder<LightHost, ScanCachePolicyObject>> registeredHostLookups = new ThingsByNamespace<AbstractReferenceFinder<LightHost, ScanCachePolicyObject>>();
    private static final ThingsByNamespace<AbstractReferenceFinder<LightSecurityProfile, ScanCachePolicyObject>> registeredSecurityProfileLookups = new ThingsByNamespace<AbstractReferenceFinder<LightSecurityProfile, ScanCachePolicyObject>>();

    /**
     * Adds a finder whose hosts will be listed on the screen and marked for update when this
     * object is saved.
     */
    public static void registerHostLookup(Namespace namespace, AbstractReferenceFinder<LightHost, ScanCachePolicyObject> lookup) {
        registeredHostLookups.addTo(namespace, lookup);
    }
    /**
     * Removes every host finder registered under the namespace, leaving other namespaces' finders
     * in place.
     */
    public static void deregisterAllHostLookups(Namespace namespace) {
        registeredHostLookups.removeAllFrom(namespace);
    }
    public static void registerSecurityProfileLookup(Namespace namespace, AbstractReferenceFinder<LightSecurityProfile, ScanCachePolicyObject> lookup) {
        registeredSecurityProfileLookups.addTo(namespace, lookup);
    }
    public static void deregisterAllSecurityProfileLookups(Namespace namespace) {
        registeredSecurityProfileLookups.removeAllFrom(namespace);
    }
    /**
     * Finders registered here feed the generic referring-objects list, which is shown but not used
     * to mark hosts for update.
     */
    public static void registerScanCachePolicyObjectLookup(Namespace namespace, AbstractReferenceFinder<? extends PersistentReadableObject, ScanCachePolicyObject> lookup) {
        registeredScanCachePolicyObjectLookups.addTo(namespace, lookup);
    }
    public static void deregisterAllScanCachePolicyObjectLookups(Namespace namespace) {
        registeredScanCachePolicyObjectLookups.removeAllFrom(namespace);
    }

    /**
     * The ScanCachePolicyObject in context at this point.
     */
    private ScanCachePolicyObject scanCachePolicyObject;
    /**
     * Stays null for a new object, because the reference lookups only run for existing objects.
     */
    private List<List<? extends PersistentReadableObject>> referringObjects = null;
    private List<LightHost> hosts = null;
    private List<LightSecurityProfile> securityProfiles = null;
    private List<String> settingsList = null;
    private List<ISettingInfo> settingsInfoList = null;
    /**
     * Exposed through getRightlist; nothing in this class adds to it, so the page sees an empty
     * list.
     */
    private List <Rights> rightlist = new ArrayList<Rights>();

    //The dialog height and width
    public static final int DIALOG_DEFAULT_WIDTH =  460;
    /**
     * Public dialog size for the pop-up that shows this screen.
     */
    public static final int DIALOG_DEFAULT_HEIGHT = 710;

    /**
     * Loads/Saves the display properties of a ScanCachePolicyObject.
     */
    public boolean processRequest() throws ModelException,  AuthenticationException {
    
        // Rejects the request before any database work if the user lacks settings-view rights or
        // the scan cache policy feature is not visible to them.
        if (!super.can(Rights.Right.SETTINGS_VIEW) || !AdvancedSettingPlugin.isScanCachePolicyVisible(isUserChooseToHideUnlicensedModules(), context)){
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        TNConnection connection = null;
        try {
            // Create a new scan cache object or retrieve the existing one for this request.
            connection = context.beginConnection();
            // Builds a new object or fetches the stored one, based on this bean's request; isNew()
            // and every getter below read this field, so it must be set first.
            scanCachePolicyObject = ScanCachePolicyObjectPeer.createOrRetrieveCachePolicyObject(this, connection);
            
            // Calculate the data we only need for an existing
            //     ScanCachePolicyObject object.
            if (!isNew()) {
                // Dynamically finds referring objects.
                referringObjects = new ArrayList<List<? extends PersistentReadableObject>>();
                // Each finder's non-empty result is kept as its own inner list, so the page can
                // show one group per finder.
                List<? extends PersistentReadableObject> foundObjects = null;
                for (AbstractReferenceFinder<? extends PersistentReadableObject, ScanCachePolicyObject> finder : registeredScanCachePolicyObjectLookups.getAll()) {
                    foundObjects = finder.getObjectsReferringTo(scanCachePolicyObject, locale, connection);                
                    if (foundObjects != null && !foundObjects.isEmpty()){
                        referringObjects.add(foundObjects);
                    }
                }
                // Dynamically finds host referring objects.
                hosts = new ArrayList<LightHost>();
                // Unlike the generic lookup, all finders' hosts go into one flat list; duplicates
                // are possible here but collapse into a set when saving.
                List<LightHost> foundHosts = null;
                for (AbstractReferenceFinder<LightHost, ScanCachePolicyObject> finder : registeredHostLookups.getAll()) {
                    foundHosts = finder.getObjectsReferringTo(scanCachePolicyObject, locale, connection);                
                    if (foundHosts != null && !foundHosts.isEmpty()){
                        hosts.addAll(foundHosts);
                    }
                }
                // Dynamically finds security profile referring objects.
                securityProfiles = new ArrayList<LightSecurityProfile>();
                List<LightSecurityProfile> foundSecurityProfiles = null;
                // Profiles from all finders are merged into one list; they are used later to flag
                // every host that uses any of them.
                for (AbstractReferenceFinder<LightSecurityProfile, ScanCachePolicyObject> finder : registeredSecurityProfileLookups.getAll()) {
                    foundSecurityProfiles = finder.getObjectsReferringTo(scanCachePolicyObject, locale, connection);                
                    if (foundSecurityProfiles != null && !foundSecurityProfiles.isEmpty()){
                        securityProfiles.addAll(foundSecurityProfiles);
                    }
                }

                // Finds settings whose value is the object's reference string; for ID 7 the value
                // looked up is "SCANCACHEOBJECTID:7".
                settingsList = Settings.settingUsingValue("SCANCACHEOBJECTID:" + String.valueOf(scanCachePolicyObject.getScanCachePolicyObjectID()), true, true, true, connection);
                // Same value as above, but returned as setting descriptors; the save path uses
                // these to find hosts affected through system-scope settings.
                settingsInfoList = Settings.settingInfoUsingValue("SCANCACHEOBJECTID:" + String.valueOf(scanCachePolicyObject.getScanCachePolicyObjectID()), true, true, connection);
            }
        } catch (Exception ex) {
            // Any load failure, including a failing finder, aborts the whole request as a
            // ModelException.
            throw new ModelException("Error loading data", ex);
        } finally {
            // Closed before the postback branch, which opens its own connection only after the
            // save command has run.
            context.close(connection);
            // Reset to null so the save path's finally block can tell whether it opened a
            // connection of its own.
            connection = null;
        } // try-catch-finally block ends

        // Editing needs a stronger right than viewing; a view-only user can open the screen but
        // any postback is refused.
        if (isPostback()) {
            
            if (!can(Rights.Right.MANAGE_SCAN_CACHE)) {
                throw new AuthenticationException("Invalid request to scan cache policies");
            }
            
            //---------------------------------------------------------------
            // begin reading data from the screen
            //---------------------------------------------------------------
            try {
                // Copies submitted fields into the object on every postback, even without SAVE, so
                // the redisplayed page shows what the user entered.
                scanCachePolicyObject.readParameters(this);
            } catch (UnsupportedEncodingException ex){
                throw new ModelException("Error Unsupported Encoding", ex);
            } catch (GeneralSecurityException ex) {
                throw new ModelException("Error General Security Exception", ex);
            } 
            
	        // Only SAVE writes anything; other postback commands just redisplay the edited values.
	        if (isCommand("SAVE")) {
	            try {
                    // The save runs first and manages its own persistence; the host updates below
                    // use a separate connection and happen only if the save did not throw.
                    ScanCachePolicyObjectSaveCommand saveCommand = new ScanCachePolicyObjectSaveCommand(scanCachePolicyObject, context);
                    saveCommand.execute();
                    
                    // If the save throws, this line never runs and connection stays null, so the
                    // finally block skips closing it.
                    connection = context.beginConnection();
                    // Mark the hosts referring to this scan cache policy object as requiring an update
                    boolean poke = false;
	                // Null for a new object, since no lookups ran, so a first save flags no hosts.
	                if (hosts != null && ! hosts.isEmpty()){
                        // A set removes duplicate host IDs gathered from several finders before
                        // the update call.
                        Set<Integer> hostIDs = new HashSet<Integer>();
                        for (LightHost host : hosts){
                            hostIDs.add(host.getHostID());
                        }
                        HostPeer.requireUpdateOnHosts(hostIDs, connection);
                        poke = true;
                    }
	                
	                if (securityProfiles != null && ! securityProfiles.isEmpty()){
                        Set<Integer> profileIDs = new HashSet<Integer>();
                        for (LightSecurityProfile profile : securityProfiles){
                            profileIDs.add(profile.getSecurityProfileID());
                        }
                        // Builds a SecurityProfileID IN (...) filter, so one call flags every host
                        // on any referring profile; for profiles 3 and 9 the filter matches IDs 3
                        // and 9.
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles(new Where("SecurityProfileID", Where.IN, Types.INTEGER, profileIDs.toArray()), connection);
                        poke = true;
                    }
	                
	                // Hosts using system scope settings that refer to this object also need to be updated
	                if (settingsInfoList != null && !settingsInfoList.isEmpty()){
	                    // Copies the list into a set, which drops duplicate descriptors before the
	                    // lookup.
	                    HashSet<ISettingInfo> settings = new HashSet<ISettingInfo>();
	                    settings.addAll(settingsInfoList);
	                    HostPeer.requireUpdateOnHostsUsingSystemScopeSetting(settings, connection);
                        poke = true;
	                }
                    if (poke) {
                        pokeScheduler(JobScheduler.Type.HOST);
                    }
	                
	                // Tells the opening window which object was saved; the ID comes from the
	                // command's saved object, so a newly created object reports its new ID.
	                onloadPostOpener("SCAN_CACHE_POLICY_OBJECT_CREATED", String.valueOf(saveCommand.getSaved().getScanCachePolicyObjectID()));
                    // With the CLOSE argument the pop-up closes after a successful save; otherwise
                    // it stays open and is marked unchanged.
                    if ("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        setChanged(false);
                    }
                } catch (AuthorizationException ae) {
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
	            } catch (ValidationException ex) {
	                setMessage(Severity.ERROR, ex.getMessage(locale));
                } catch (Exception e) {
                    // A constraint violation on save is reported as a duplicate name.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.WARNING, rm.getString("error.scanCachePolicyObjectNameInUse"));
                    } else {
                    	log.error("Unable to save: ", e);
                        // The generic error text differs between creating and updating, and
                        // isNew() still reflects the state read at the start of the request.
                        if (isNew()){
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        } else {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                } finally {
                    if (connection != null){
                        context.close(connection);
                    }
                }
            }   
        } else {
        	// Open a pop-up for a new object.
        	// Determine next unique name
            if (isNew()) {
                try {
                    connection = context.beginConnection();
                    // Derives a name not yet used from the localized default label, so repeated
                    // creations do not collide on the name constraint.
                    scanCachePolicyObject.setName(ScanCachePolicyObjectPeer.getUniqueName(rm.getString("scanCachePolicyObjectProperties.new.name"), connection));
                } catch (Exception ex) {
                    throw new ModelException("Error loading data", ex);
                } finally {
                    context.close(connection);
                    connection = null;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Null for an object that has not yet been saved, assuming the ID is only assigned on save.
     */
    public Integer getCachePolicyObjectID() {
        return scanCachePolicyObject.getScanCachePolicyObjectID();
    }
    
    public String getName(){
    	return scanCachePolicyObject.getName();
    }
    
    public String getTitle() {
        return scanCachePolicyObject.getName();
    }
    
    public boolean isNew() {
        return scanCachePolicyObject.isNew();
    }

    
    public List <Rights> getRightlist() {
        return rightlist;
    }
    
    public String getDescription(){
    	return scanCachePolicyObject.getDescription();
    }
    
    public ScanCachePolicyExpiryTime getCachePolicyExpiryTime(){
    	return scanCachePolicyObject.getExpiryTime();
    }
    
    public boolean getUseUniversalSerialNumber(){
        return scanCachePolicyObject.getUseUSN();
    }
    
    public String getExcludedScanFileList(){
        return scanCachePolicyObject.getExcludedScanFileList();
    }
    
    public String getIncludedScanFileList(){
        return scanCachePolicyObject.getIncludedScanFileList();
    }
    
    public List<ScanCachePolicyExpiryTime> getExpiryTimeOptions(){
        List<ScanCachePolicyExpiryTime> expiryTimeOptions = new ArrayList<ScanCachePolicyExpiryTime>();
        // Each expiry option's label key is its position times ten; the third constant (index 2)
        // uses "scanCachePolicyObjectProperties.expiryTime.20".
        ScanCachePolicyExpiryTime[] allTimes = ScanCachePolicyExpiryTime.values();
        ScanCachePolicyExpiryTime newTime;
        for(int i=0; i< allTimes.length; i++){
        	newTime = allTimes[i];
            // Sets the label on the shared enum constant itself, so the label is re-applied on
            // each call in the current locale.
            newTime.setDisplayString(rm.getString("scanCachePolicyObjectProperties.expiryTime."+i*10));
            expiryTimeOptions.add(newTime);
        }
        return expiryTimeOptions;
    }

    /**
     * Null for a new object; otherwise one inner list per finder that found something.
     */
    public List<List<? extends PersistentReadableObject>> getReferringObjects() {
        return referringObjects;
    }
    
    /**
     * Null for a new object; otherwise the names returned for the object's reference value.
     */
    public List<String> getSettingsList() {
        return settingsList;
    }

    public List<LightHost> getHosts(){
        return hosts;
    }
    
    public List<LightSecurityProfile> getSecurityProfiles(){
        return securityProfiles;
    }
}
