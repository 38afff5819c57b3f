/*
 * Runs a multi-step wizard that creates a security profile, one request at a time, moving through
 * the steps given by the STEP_ constants. processRequest first checks the create right, builds
 * plugins from the registered factories and sets up paging. It then loads the parent's inheritance
 * chain and the module values, handles BACK, PAGING or NEXTORFINISH for the step posted by the
 * form, and finally sets the buttons for the resulting step. Host selection survives between
 * requests in cached objects keyed by three GUIDs that travel as request parameters. Module values
 * live in three maps keyed by setting info, which loadModuleStatus rebuilds on each request. The
 * profile is saved through SecurityProfileSaveCommand at the module-status step when it is not
 * based on a host, otherwise at the summary step.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.PopulatedSingleSecurityProfile;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.manager.webclient.screens.objects.ISecurityProfileStatusProvider;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also serves the status-rendering side through ISecurityProfileStatusProvider, which hands out
 * the status object and user context built in processRequest.
 */
public class SecurityProfileWizardBean extends WizardModelBean implements ISecurityProfileStatusProvider
{
    public static final String SCREEN_SETTING_KEY = "securityProfileWizard.";

    /**
     * Taken from the request on every call before loadModuleStatus runs; when true, module values
     * are read from the posted module form instead of the database and hosts.
     */
    private boolean modulePageDisplayed;

    /**
     * Built in processRequest over the unsaved profile; its hideUnlicensedModules flag decides
     * which providers every loader treats as visible.
     */
    private SecurityProfileStatus securityProfileStatus;
    private SecurityProfile securityProfile;
    /**
     * Set only when a parent is chosen; each loader copies it into a fresh list and treats null as
     * an empty chain.
     */
    private List<SecurityProfile> securityProfileChain;

    private String profileName;
    /**
     * Null means the new profile has no parent; this changes the name-uniqueness query, the rights
     * check and the inherited-value format.
     */
    private Integer parentProfileID;
    private TreeviewItem treeRoot;

    private String shortSummary;
    private String icon = SEVERITY_CHECK.getImage();

    /**
     * Defaults to true and is overwritten from the request only on a postback.
     */
    private boolean basedOnHost = true;
    /**
     * The three maps share their keys: a setting appears in all of them only when its provider was
     * visible when loadModuleStatus last ran.
     */
    private Map<ISettingInfo, ModuleStatusProvider<SecurityProfile>> providerMap = new HashMap<ISettingInfo, ModuleStatusProvider<SecurityProfile>>();
    private Map<ISettingInfo, String> extensionValueMap = new HashMap<ISettingInfo, String>();
    private Map<ISettingInfo, String> inheritedValueMap = new HashMap<ISettingInfo, String>();
    /**
     * Filled from factorySet inside processRequest; each plugin parses postbacks, copies host
     * properties, feeds the summary and checkbox lists, and is passed to the save at the summary
     * step.
     */
    private List<SecurityProfileSaveCommand.SecurityProfileWizardPlugin> pluginList = new ArrayList<SecurityProfileSaveCommand.SecurityProfileWizardPlugin>();

    /**
     * Host IDs kept as strings; persisted in the cache under checkedHostListGuid so ticks on other
     * pages are not lost.
     */
    private Set<String> checkedHosts = new HashSet<String>();
    private List<LightHost> hosts = new ArrayList<LightHost>();
    /**
     * The current page's slice of hosts, also cached so the next request knows which check boxes
     * were on screen.
     */
    private List<LightHost> hostsWithPaging = new ArrayList<LightHost>();
    private String customNextOnclick;
    /**
     * Start empty; filled with new GUIDs on the first, non-postback request and read back from
     * parameters on every postback.
     */
    private String hostListGuid = "";
    private String hostsWithPagingGuid = "";
    private String checkedHostListGuid = "";

    private Paging2 paging = new Paging2();

    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    /**
     * Forward order is 0 to 6; when the profile is not based on hosts, the wizard skips the host
     * list, filters and summary steps and saves straight from the module-status step.
     */
    public static final int STEP_NAME_AND_PARENT = 0;
    public static final int STEP_BASED_ON_HOSTS = 1;
    public static final int STEP_LIST_OF_HOSTS = 2;
    public static final int STEP_MODULE_STATUS = 3;
    public static final int STEP_FILTERS_TO_COPY = 4;
    public static final int STEP_SUMMARY = 5;
    public static final int STEP_DONE = 6;

    /**
     * Registered per namespace; processRequest asks each factory for a new plugin.
     */
    public abstract static class SecurityProfileWizardFactory
    {
        public abstract SecurityProfileSaveCommand.SecurityProfileWizardPlugin createPlugin();
    }

    /**
     * Static, so registrations are shared by every wizard instance.
     */
    private static ThingsByNamespace<SecurityProfileWizardFactory> factorySet = new ThingsByNamespace<SecurityProfileWizardFactory>();
    public static void registerFactory(final Namespace ns, final SecurityProfileWizardFactory plugin)
    {
        factorySet.addTo(ns, plugin);
    }

    /**
     * Removes every factory registered under the namespace in one call.
     */
    public static void deregisterFactorys(final Namespace ns)
    {
        factorySet.removeAllFrom(ns);
    }

    /**
     * Returns true whenever it returns normally; load failures during setup are rethrown as
     * ModelException, while validation and save failures during steps become an error message and
     * leave the step unchanged.
     */
    @Override
    public boolean processRequest() throws ModelException
    {
        // Checked before anything else, so without the right no plugin, paging or profile data is
        // loaded.
        if(!this.can(Rights.Right.SECURITY_PROFILE_CREATE))
        {
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        //initialize plugin.......
        for(SecurityProfileWizardFactory factory : factorySet.getAll())
            pluginList.add(factory.createPlugin());
        // Plugins are initialised before parsePostback runs, with the user's choice about hiding
        // unlicensed modules.
        for(SecurityProfileSaveCommand.SecurityProfileWizardPlugin p : pluginList)
            p.init(isUserChooseToHideUnlicensedModules(), context);

        if(paging != null)
        {
            // The "PAGING" command name set here is the one the PAGING branch below tests with
            // isCommand.
            paging.setPageSize(getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE));
            paging.setCommand("PAGING");
            paging.processRequest(request);
        }

        parentProfileID = getParameterAsInteger("parentProfileID");
        // Must be read before loadModuleStatus, which chooses between the form and the database by
        // this flag.
        modulePageDisplayed = getParameterAsBoolean("modulePageDisplayed");
        try
        {
            try (TNConnection connection = context.beginConnection())
            {
                // A fresh unsaved profile with only the parent set; providers read default and
                // inherited values against it.
                securityProfile = new SecurityProfile();
                securityProfile.setParentSecurityProfileID(parentProfileID);
                if(parentProfileID != null)
                {
                    // The new profile is not saved yet: its chain is its parent's.
                    LinkedList<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(parentProfileID, connection);
                    // Turns the chain of IDs into profile objects in chain order, which
                    // getInheritedValue receives.
                    securityProfileChain = SecurityProfileChainUtils.getProfilesInChainOrder(chain, connection);
                }

                //gather status of all modules and profiles
                PopulatedSingleSecurityProfile populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile(securityProfile, connection);
                securityProfileStatus = new SecurityProfileStatus(populatedSingleSecurityProfile, false, servletContext, rm, "#ffffff", context);
            }
        }
        catch(Exception ex)
        {
            // Any failure while loading the chain or status aborts the whole request.
            throw new ModelException("Could not load policy information", ex);
        }

        // Runs before basedOnHost and the step are taken from the request, so here it uses the
        // field's current value; the Next branches for the host list and module steps call it
        // again after the request has been parsed.
        loadModuleStatus();

        if(this.isPostback())
        {
            // This is the step the user was on when submitting; the branches below move it forward
            // or back.
            setStep(getParameterAsInt("step"));
            hostListGuid = getParameterAsString("hostListGuid");
            hostsWithPagingGuid = getParameterAsString("hostsWithPagingGuid");
            checkedHostListGuid = getParameterAsString("checkedHostListGuid");
            profileName = getParameterAsString("profileName");
            basedOnHost = getParameterAsBoolean("basedOnHost");

            //save all information from request
            for(SecurityProfileSaveCommand.SecurityProfileWizardPlugin plugin : pluginList)
                plugin.parsePostback(this);

            if(this.isCommand("BACK"))
            {
                // Steps without a case (the first and done) stay where they are.
                switch(getStep())
                {
                    case STEP_BASED_ON_HOSTS:
                        setStep(STEP_NAME_AND_PARENT);
                        break;
                    case STEP_LIST_OF_HOSTS:
                        // Stores the ticks of the page being left before moving back.
                        updateCheckedHosts();
                        setStep(STEP_BASED_ON_HOSTS);
                        break;
                    case STEP_MODULE_STATUS:
                        if(basedOnHost)
                        {
                            // Refills the host page and restores the checked set from the cache so
                            // the list page redraws with its ticks.
                            loadHostIfNeeded();
                            setStep(STEP_LIST_OF_HOSTS);
                        }
                        else
                            setStep(STEP_BASED_ON_HOSTS);
                        // Reset so that wasModulePageDisplayed reports false again after moving
                        // back past the module page.
                        modulePageDisplayed = false;
                        break;
                    case STEP_FILTERS_TO_COPY:
                        loadHostIfNeeded();
                        setStep(STEP_MODULE_STATUS);
                        break;
                    case STEP_SUMMARY:
                        setStep(STEP_FILTERS_TO_COPY);
                        break;
                }
            }
            else if(this.isCommand("PAGING"))
            {
                // Saves the ticks of the page just shown before loadHostIfNeeded slices the new
                // page for the offset that paging.processRequest applied.
                updateCheckedHosts();
                loadHostIfNeeded();
            }
            else if(this.isCommand("NEXTORFINISH"))
            {
                // Leaving step 0 requires a non-empty name, the update right on the parent, and a
                // name not already taken.
                if(this.getStep() == STEP_NAME_AND_PARENT)
                {
                    try
                    {
                        try (TNConnection connection = context.beginConnection())
                        {
                            if(profileName.length() == 0)
                                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.securityProfileNameCanNotBeBlank"));

                            // The right is checked against the chosen parent, which is null for a
                            // profile without a parent.
                            if(!Security.canWithSecurityProfile(context, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, parentProfileID))
                                throw new com.dranotix.manager.core.command.AuthorizationException();

                            Criteria criteria = new Criteria().where("Name", profileName);

                            // With NSX policy sync off, names must be unique only among siblings,
                            // so "Web" under parent 5 and "Web" under parent 7 both pass; with it
                            // on, the criteria has only the name and any existing "Web" is a
                            // clash.
                            if (!VirtualPeer.isNSXPolicySync(connection)){
							if(parentProfileID == null)
							    criteria.where(Where.AND, new Where("ParentSecurityProfileID", Where.IS_NULL));
							else
							    criteria.where(Where.AND, new Where("ParentSecurityProfileID", parentProfileID));
							}


                            int count = SecurityProfilePeer.doCount(criteria, connection);

                            // Any matching profile, count of 1 or more, blocks the step.
                            if(count != 0)
                                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.securityProfileNameInUse"));

                            // Reached only when every check passed; any caught exception leaves
                            // the wizard on step 0 with a message.
                            setStep(STEP_BASED_ON_HOSTS);
                        }
                    }
                    catch(ValidationException ex)
                    {
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    }
                    catch(com.dranotix.manager.core.command.AuthorizationException ex)
                    {
                        log.error("Error: ", ex);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    }
                    catch (Exception ex)
                    {
                        log.error("Error: ", ex);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                    }
                }
                else if(getStep() == STEP_BASED_ON_HOSTS)
                {
                    if(!basedOnHost)
                    {
                        setStep(STEP_MODULE_STATUS);
                    }
                    else
                    {
                        // The host list must be loaded before the list step is shown.
                        loadHostIfNeeded();
                        setStep(STEP_LIST_OF_HOSTS);
                    }
                }
                else if(getStep() == STEP_LIST_OF_HOSTS)
                {
                    try
                    {
                        // Merges the last page's ticks first, so a host ticked on the page being
                        // submitted counts toward the minimum of one.
                        updateCheckedHosts();
                        if(checkedHosts.size() < 1)
                        {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "securityProfileWizard.emptyBaseComputerSelection"));
                        }

                        // Recomputed now that a host is chosen, so overrideModuleStatusFromHosts
                        // can fill blank settings from it.
                        loadModuleStatus();

                        setStep(STEP_MODULE_STATUS);
                    }
                    catch(ValidationException ex)
                    {
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    }
                }
                else if(getStep() == STEP_MODULE_STATUS)
                {
                    // Set before the reload so the values come from the module form fields the
                    // user just posted.
                    modulePageDisplayed = true;

                    loadModuleStatus();

                    // Without a base host the profile is saved here, and the filter and summary
                    // steps are skipped.
                    if(!basedOnHost)
                    {
                        try
                        {
                            SecurityProfile profile = new SecurityProfile();

                            profile.setName(profileName);
                            profile.setParentSecurityProfileID(parentProfileID);

                            // Saves with the module values only: no plugins and no host, unlike
                            // the save at the summary step.
                            SecurityProfileSaveCommand saveCommand = new SecurityProfileSaveCommand(profile, extensionValueMap, null, SecurityProfileStatus.getProviders(), Collections.emptyList(), null, true, context);
                            saveCommand.execute();
                            // The saved profile carries the new ID used in the script and the
                            // opener event below.
                            profile = saveCommand.getSaved();

                            shortSummary = rm.getString("securityProfileWizard.profileCreated");
                            // Client-side script for the Next button that opens the new profile's
                            // properties when the showProperties box is ticked.
                            customNextOnclick = "var o = document.getElementById('showProperties');if (o.checked) {doOpenProperties(" + profile.getSecurityProfileID() + ");}";
                            // Tells the opener window that a profile was created, passing its new
                            // ID.
                            this.onloadPostOpener("SECURITY_PROFILE_CREATED", String.valueOf(profile.getSecurityProfileID()));
                            setStep(STEP_DONE);
                        }
                        catch(com.dranotix.manager.core.command.AuthorizationException ex)
                        {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                        }
                        catch(ValidationException ex)
                        {
                            setMessage(Severity.ERROR, ex.getMessage(locale));
                        }
                        catch(Exception e)
                        {
                            log.error("Error unable to save: ", e);
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        }
                    }
                    else
                    {
                        // With a base host, the wizard goes on to choose which properties to copy.
                        setStep(STEP_FILTERS_TO_COPY);
                    }
                }
                else if(getStep() == STEP_FILTERS_TO_COPY)
                {
                    try
                    {
                        try (TNConnection connection = context.beginConnection())
                        {
                            // Uses the first element the checked Set yields; for a HashSet that is
                            // not necessarily the order the user ticked.
                            Integer hostID = loadCheckedHosts();

                            // Each plugin copies its properties from that host while the
                            // connection is open.
                            for(SecurityProfileSaveCommand.SecurityProfileWizardPlugin plugin : pluginList)
                                plugin.copyProperties(hostID, connection);

                            setStep(STEP_SUMMARY);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure keeps the wizard on the filters step with a load error.
                        log.error("Error unable to load: ", e);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(locale));
                    }
                }
                else if(getStep() == STEP_SUMMARY)
                {
                    try
                    {
                        SecurityProfile profile = new SecurityProfile();

                        profile.setParentSecurityProfileID(parentProfileID);
                        profile.setName(profileName);

                        // Full save: module values, every plugin, and the chosen host ID from
                        // loadCheckedHosts.
                        SecurityProfileSaveCommand saveCommand = new SecurityProfileSaveCommand(profile, extensionValueMap, null, SecurityProfileStatus.getProviders(), pluginList, loadCheckedHosts(), true, context);
                        saveCommand.execute();
                        profile = saveCommand.getSaved();

                        shortSummary = rm.getString("securityProfileWizard.profileCreated");
                        customNextOnclick = "var o = document.getElementById('showProperties');if (o.checked) {doOpenProperties(" + profile.getSecurityProfileID() + ");}";
                        this.onloadPostOpener("SECURITY_PROFILE_CREATED", String.valueOf(profile.getSecurityProfileID()));
                        setStep(STEP_DONE);
                    }
                    catch(ValidationException ex)
                    {
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    }
                    catch(Exception e)
                    {
                        log.error("Error unable to save: ", e);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                    }
                }
                else if(getStep() == STEP_DONE)
                {
                    // Stores the showProperties box as an admin setting; showProperties() reads it
                    // back to pre-set the box next time.
                    setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "all.openPropertiesOnClose"), getParameterAsBoolean("showProperties"));
                    this.onloadClose();
                }
            }
        }
        else
        {
            // A first request always starts at step 0.
            setStep(STEP_NAME_AND_PARENT);

            // GUIDs are created only when the field is still empty and the command is not
            // NEXTORFINISH.
            if(!this.isCommand("NEXTORFINISH"))
            {
                if(hostListGuid.equals(""))
                    hostListGuid = new GUIDGenerator().toString();
                if(hostsWithPagingGuid.equals(""))
                    hostsWithPagingGuid = new GUIDGenerator().toString();
                if(checkedHostListGuid.equals(""))
                    checkedHostListGuid = new GUIDGenerator().toString();
            }
        }

        // The parent tree is rebuilt whenever step 0 is shown, including after a failed name
        // check.
        if(getStep() == STEP_NAME_AND_PARENT)
        {
            try
            {
                try (TNConnection connection = context.beginConnection())
                {
                    Criteria criteria = new Criteria();
                    // Limits the tree to profiles the user is allowed to view.
                    Security.appendToCriteriaSecurityProfileViewRestrictions(context, criteria, "securityprofiles", "SecurityProfileID");
                    List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(criteria, connection);
                    Map<Integer, TreeviewItem> itemMap = new HashMap<Integer, TreeviewItem>();
                    treeRoot = SecurityProfileChainUtils.getTreeview(itemMap, securityProfiles, true, locale);
                }
            }
            catch(SQLException ex)
            {
                throw new ModelException("Unable to load policies", ex);
            }
        }

        // The two steps whose Next performs the save (module status without a host, and summary)
        // pass 3 as the middle value; the other steps pass 1.
        switch(getStep())
        {
            case STEP_NAME_AND_PARENT:
                setButtonState(0,1,1);
                break;
            case STEP_BASED_ON_HOSTS:
                setButtonState(1,1,1);
                break;
            case STEP_LIST_OF_HOSTS:
                setButtonState(1,1,1);
                break;
            case STEP_MODULE_STATUS:
                if(basedOnHost)
                    setButtonState(1,1,1);
                else
                    setButtonState(1,3,1);
                break;
            case STEP_FILTERS_TO_COPY:
                setButtonState(1,1,1);
                break;
            case STEP_SUMMARY:
                setButtonState(1,3,1);
                break;
            case STEP_DONE:
                // The done step shows only a close button.
                setButtonStateClose();
                break;
        }

        return true;
    }

    /**
     * Fills hosts from memory, then the cache, then the database; cuts the page slice; caches both
     * lists; and finally restores the checked set. Errors become a message rather than an
     * exception.
     */
    private void loadHostIfNeeded()
    {
        try
        {
            // The cache is consulted only when the field list is empty; a cache miss leaves hosts
            // null, which sends control to the database query.
            if(hosts.isEmpty()) {
                Object obj = Security.getCachedObject(context, hostListGuid);
                this.hosts = (obj instanceof List ? (List<LightHost>) obj : null);
            }
            if(hosts != null)
            {
                paging.setTotal(hosts.size());
                // Example: offset 40, page size 20 and 50 hosts give lastIdx 60, which is past the
                // end, so the slice is hosts 40 to 49.
                int lastIdx = paging.getOffset() + paging.getPageSize();
                if (lastIdx > hosts.size())
                    hostsWithPaging = hosts.subList(paging.getOffset(), hosts.size());
                else
                    hostsWithPaging = hosts.subList(paging.getOffset(), lastIdx);
            }
            else
            {
                // The query is restricted to hosts the user may view and sorted by hostname.
                Criteria crit = new Criteria();
                HostFilter.appendToCriteriaHostViewRestrictions(context, crit, "hosts", "HostID", null, null);
                crit.orderBy("hosts", "Hostname", Types.VARCHAR, true);

                try (TNConnection connection = context.beginConnection())
                {
                    hosts = LightHostPeer.doSelectNoHidden(crit, connection);
                }

                // Example: with a page size of 25 and 10 hosts the whole list is the page, and the
                // total is not set on this path.
                if(hosts.size() > paging.getPageSize())
                {
                    paging.setTotal(hosts.size());
                    hostsWithPaging = hosts.subList(paging.getOffset(), Math.min(hosts.size(), paging.getOffset() + paging.getPageSize()));
                }
                else
                {
                    hostsWithPaging = hosts;
                }
                // The full list cached here is what updateCheckedHosts uses as the set of IDs
                // allowed to be ticked.
                Security.setCachedObject(context, hostListGuid, hosts);
            }
            Security.setCachedObject(context, hostsWithPagingGuid, hostsWithPaging);
        }
        catch (Exception e)
        {
            log.error("Error unable to load: ", e);
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(locale));
        }

        // Runs even after a load error so checkedHosts is restored from the cache.
        loadCheckedHosts();
    }

    /**
     * Clears all three maps first, so only the providers visible on this request remain.
     */
    private void loadModuleStatus() throws ModelException
    {
        providerMap.clear();
        extensionValueMap.clear();
        inheritedValueMap.clear();

        // Once the module page has been posted, the user's values win; otherwise database values
        // are used, and when the profile is based on a host, that host's values fill any blanks.
        if(modulePageDisplayed)
        {
            loadModuleStatusFromClient();
        }
        else
        {
            loadModuleStatusFromDatabase();

            if(basedOnHost)
                overrideModuleStatusFromHosts();
        }
    }

    /**
     * Converts each visible provider's posted form value into its stored form; the field is found
     * by the same element ID that getElementID gives the page.
     */
    private void loadModuleStatusFromClient() throws ModelException
    {
        try
        {
            for(ModuleStatusProvider<SecurityProfile> moduleStatusProvider : SecurityProfileStatus.getProviders())
            {
                if(moduleStatusProvider.isVisible(securityProfileStatus.hideUnlicensedModules(), context))
                {
                    this.providerMap.put(moduleStatusProvider.getSettingInfo(), moduleStatusProvider);

                    //extension value is value from module page
                    String untranslatedExtensionValue = getParameterAsString(getElementID(moduleStatusProvider.getSettingInfo()));
                    extensionValueMap.put(moduleStatusProvider.getSettingInfo(), moduleStatusProvider.translateFromGUI(untranslatedExtensionValue, this.securityProfile, this.context));

                    //inherited value
                    List<SecurityProfile> chain = new ArrayList<SecurityProfile>();
                    // A null chain, meaning no parent, becomes an empty list, so providers always
                    // receive a list.
                    if(this.securityProfileChain != null)
                        chain.addAll(this.securityProfileChain);
                    String inheritedValue = moduleStatusProvider.getInheritedValue(chain, this.context);
                    inheritedValueMap.put(moduleStatusProvider.getSettingInfo(), inheritedValue);
                }
            }
        }
        catch(SQLException ex)
        {
            // The maps would hold only the providers handled before the error, and the save
            // would then leave the others out.
            throw new ModelException("Could not load value", ex);
        }
    }


    /**
     * Reads the unsaved profile's values; an SQLException is only logged, and providers after the
     * failing one are left out of the maps.
     */
    private void loadModuleStatusFromDatabase()
    {
        try
        {
            for(ModuleStatusProvider<SecurityProfile> moduleStatusProvider : SecurityProfileStatus.getProviders())
            {
                if(moduleStatusProvider.isVisible(securityProfileStatus.hideUnlicensedModules(), context))
                {
                    this.providerMap.put(moduleStatusProvider.getSettingInfo(), moduleStatusProvider);

                    //extension value is value from db
                    String extensionValue = moduleStatusProvider.getValue(this.securityProfile, this.context);
                    extensionValueMap.put(moduleStatusProvider.getSettingInfo(), extensionValue);

                    //inherited value
                    List<SecurityProfile> chain = new ArrayList<SecurityProfile>();
                    if(this.securityProfileChain != null)
                        chain.addAll(this.securityProfileChain);
                    String inheritedValue = moduleStatusProvider.getInheritedValue(chain, this.context);
                    inheritedValueMap.put(moduleStatusProvider.getSettingInfo(), inheritedValue);
                }
            }
        }
        catch(SQLException ex)
        {
            this.log.warn("Could not load value", ex);
        }
    }

    /**
     * Takes the first checked host and, for each visible host provider, replaces a profile value
     * that is an empty string with that host's value. For example, a blank setting becomes the
     * host's value, and a setting already set stays as it is.
     */
    private void overrideModuleStatusFromHosts()
    {
        Integer hostID = loadCheckedHosts();
        // With no checked host the database values stand as loaded.
        if(hostID != null)
        {
            //override status with selected hosts statuses
            try (TNConnection connection = context.beginConnection())
            {
                Host host = HostPeer.retrieveByPK(hostID, connection);
                for(ModuleStatusProvider<Host> moduleStatusProvider : HostStatus.getProviders())
                {
                    if(moduleStatusProvider.isVisible(securityProfileStatus.hideUnlicensedModules(), context))
                    {
                        String extensionValue = this.extensionValueMap.get(moduleStatusProvider.getSettingInfo());
                        if(extensionValue.equals(""))
                        {
                            extensionValue = moduleStatusProvider.getValue(host, this.context);
                            this.extensionValueMap.put(moduleStatusProvider.getSettingInfo(), extensionValue);
                        }
                    }
                }
            }
            catch (SQLException ex)
            {
                // A failed host read is logged and the remaining settings keep the profile's
                // values.
                this.log.error("Could not load host data", ex);
            }
        }
    }

    /**
     * Restores checkedHosts from the cache only when the in-memory set is empty, then returns its
     * first ID as an Integer, or null when nothing is checked.
     */
    private Integer loadCheckedHosts()
    {
        if(this.checkedHosts.isEmpty())
        {
            Set<String> tempCheckedHosts = null;
            Object obj = Security.getCachedObject(context, checkedHostListGuid);
            // A missing or non-Set cache entry leaves checkedHosts as it was.
            tempCheckedHosts = obj instanceof Set ? (Set<String>) obj : null;
            if(tempCheckedHosts != null)
                checkedHosts = tempCheckedHosts;
        }

        if(!this.checkedHosts.isEmpty())
        {
            return Integer.valueOf(this.checkedHosts.toArray(new String[]{})[0]);
        }

        return null;
    }

    /**
     * Merges the submitted page into the selection. Example: with {3, 8} checked, a page showing
     * 3, 4 and 5, and 4 posted, removing the page gives {8}, then adding 4 gives {8, 4}.
     */
    private void updateCheckedHosts()
    {
        // Null when no box on the page was ticked, so every host of that page ends up unticked.
        String[] hostselected = getParameterValues("hostselected");

        loadCheckedHosts();

        // The page the form was drawn from, read from the cache; an empty list if it is missing,
        // so nothing is removed.
        Object obj = Security.getCachedObject(context, hostsWithPagingGuid);
        hostsWithPaging = obj instanceof List ? (List<LightHost>) obj : new ArrayList<LightHost>();

		for(LightHost lHost : hostsWithPaging)
            checkedHosts.remove(lHost.getHostID().toString());

        // Only hosts of the list the user may view (cached by loadHostIfNeeded) can be ticked.
        Set<String> viewableHostIDs = new HashSet<String>();
        Object all = Security.getCachedObject(context, hostListGuid);
        if (all instanceof List)
            for(LightHost lHost : (List<LightHost>) all)
                viewableHostIDs.add(lHost.getHostID().toString());

        // A posted ID is kept only when it appears in the cached full host list.
        if (hostselected != null) 
            for(int x=0; x<hostselected.length; x++)
                if(viewableHostIDs.contains(hostselected[x]))
                    checkedHosts.add(hostselected[x]);

        // The merged set is cached so later requests and loadCheckedHosts see it.
        Security.setCachedObject(context, checkedHostListGuid, checkedHosts);
    }

    public String getProfileName()
    {
        return profileName;
    }

    public Integer getParentProfileID()
    {
        return parentProfileID;
    }

    public TreeviewItem getTreeRoot()
    {
        return treeRoot;
    }

    public String getShortSummary()
    {
        return shortSummary;
    }

    public String getSummaryIcon()
    {
        return icon;
    }

    public boolean isBasedOnHost()
    {
        return basedOnHost;
    }

    public String getCustomNextOnclick()
    {
        return customNextOnclick;
    }

    public boolean showProperties()
    {
        return getAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, "all.openPropertiesOnClose"));
    }

    public List<LightHost> getHosts()
    {
        return hosts;
    }

    public List<LightHost> getHostsWithPaging()
    {
        return hostsWithPaging;
    }

    public String getHostListGuid()
    {
        return hostListGuid;
    }

    public String getHostsWithPagingGuid()
    {
        return hostsWithPagingGuid;
    }

    public String getCheckedHostListGuid()
    {
        return checkedHostListGuid;
    }

    /**
     * Returns a new array, so callers cannot change the set through it.
     */
    public String[] getCheckedHostsArray()
    {
        String[] arr = new String[checkedHosts.size()];
        return checkedHosts.toArray(arr);
    }

    public Paging2 getPaging()
    {
        return paging;
    }

    /**
     * Each plugin appends its own part in pluginList order.
     */
    public String generateSummary()
    {
        StringBuilder summary = new StringBuilder();
        for(SecurityProfileSaveCommand.SecurityProfileWizardPlugin plugin : pluginList)
        {
            plugin.generateSummary(summary, locale);
        }
        return summary.toString();
    }

    /**
     * Restores the checked hosts from the cache before asking the plugins.
     */
    public List<SecurityProfileSaveCommand.SecurityProfileCheckbox> getCheckboxList()
    {
        loadCheckedHosts();

        List<SecurityProfileSaveCommand.SecurityProfileCheckbox> list = new ArrayList<>();
        for(SecurityProfileSaveCommand.SecurityProfileWizardPlugin plugin : pluginList)
            list.addAll(plugin.getCheckboxList(isUserChooseToHideUnlicensedModules(), context));
        return list;
    }

    public List<SecurityProfileSaveCommand.SecurityProfileHidden> getHiddenList()
    {
        loadCheckedHosts();

        List<SecurityProfileSaveCommand.SecurityProfileHidden> list = new ArrayList<>();
        for(SecurityProfileSaveCommand.SecurityProfileWizardPlugin plugin : pluginList)
            list.addAll(plugin.getHiddenList(isUserChooseToHideUnlicensedModules(), context));
        return list;
    }

    /**
     * Shared by the page and loadModuleStatusFromClient, so a field's parameter name matches the
     * ID it was drawn with.
     */
    public String getElementID(final ISettingInfo info)
    {
        return new AdvancedSetting(info).getElementID();
    }

    /**
     * Requires the setting to be in both maps, which holds only for providers visible when
     * loadModuleStatus last ran.
     */
    public String getString(final ISettingInfo info) throws SQLException
    {
        String value = this.extensionValueMap.get(info).toString();
        return this.providerMap.get(info).translateForGUI(value);
    }

    /**
     * For a profile without a parent the value is shown in the default format, otherwise in the
     * inherited format.
     */
    public String getInheritedString(final ISettingInfo info) throws SQLException
    {
        String value = this.inheritedValueMap.get(info);
        value = this.providerMap.get(info).translateForGUI(value);

        if(this.parentProfileID == null)
            return PlatformResources.DEFAULT_FORMAT.format(this.locale, info.formatString(this.locale, value));
        return PlatformResources.INHERITED_FORMAT.format(this.locale, info.formatString(this.locale, value));
    }

    public boolean wasModulePageDisplayed()
    {
        return this.modulePageDisplayed;
    }

    ////////////////////////////ISecurityProfileStatusProvider interface//////////////////////////////////////////
    @Override
    public SecurityProfileStatus getSecurityProfileStatus()
    {
        return securityProfileStatus;
    }

    @Override
    public UserContext getContext()
    {
        return context;
    }
    ///////////////////////////end ISecurityProfileStatusProvider interface//////////////////////////////////////
}
