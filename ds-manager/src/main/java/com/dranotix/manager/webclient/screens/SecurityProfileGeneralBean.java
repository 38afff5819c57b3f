/*
 * Backs the general tab of one security profile. loadReadOnlyObjects loads the profile's populated
 * data and status, its inheritance chain, the parents it may be moved under as a tree, and a
 * breadcrumb title. loadEditableVariables then fills the name, description, parent and per-module
 * setting values, either from the posted form or from the stored profile. A SAVE command writes
 * these through SecurityProfileSaveCommand, and after any command the bean reloads and reruns
 * loadReadOnlyObjects. getString and getInheritedString depend on the maps filled by
 * loadEditableVariables, so they are valid only after it has run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.PopulatedSingleSecurityProfile;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.screens.objects.ISecurityProfileStatusProvider;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.TreeviewItem;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jfree.util.ObjectUtilities;

/**
 * Also a Comparator that orders tree items alphabetically by their text.
 */
public class SecurityProfileGeneralBean extends MultiLevelModelBean implements ISecurityProfileStatusProvider, Comparator<TreeviewItem> {
    private PopulatedSingleSecurityProfile populatedSingleSecurityProfile = null;
    private SecurityProfileStatus securityProfileStatus = null;
    private String name = null;
    private String description = null;
    private Integer parentProfileID = null;
    private String titlePath = "";
    /**
     * Maps a setting to the provider that translates it. It is filled in loadEditableVariables and
     * never cleared, unlike the two value maps below.
     */
    private Map<ISettingInfo, ModuleStatusProvider<SecurityProfile>> providerMap = new HashMap<ISettingInfo, ModuleStatusProvider<SecurityProfile>>();
    private Map<ISettingInfo, String> extensionValueMap = new HashMap<ISettingInfo, String>();
    private Map<ISettingInfo, String> inheritedValueMap = new HashMap<ISettingInfo, String>();
    private List<SecurityProfile> potentialParentList=null;
    private TreeviewItem treeRoot=null;
    private Map<Integer, TreeviewItem> itemMap=new HashMap<Integer, TreeviewItem>();

    @Override
    public boolean processMultiLevelRequest() throws ModelException, AuthenticationException {
        if (!isForSecurityProfile()) {
            throw new ModelException("This screen is only applicable for security profiles");
        }

        // Must run first, because loadEditableVariables reads securityProfileStatus to decide
        // which modules are visible.
        loadReadOnlyObjects();
        // Form values are taken only on an editable postback; otherwise the stored profile
        // supplies them.
        loadEditableVariables(isPostback() && isEditable());

        if (isCommand("SAVE")) {
            save();
            onloadPostTopOpener();
        }
        // After any command, including a failed save, the read-only data is loaded again so the
        // view shows the stored state.
        if (!isCommandNull()) {
            reload();
            loadReadOnlyObjects();
        }
        return true;
    }

    public void loadReadOnlyObjects() throws ModelException {
        TNConnection connection = null;
        try {
            connection = context.beginConnection();
            populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile(getCurrentSecurityProfile(), connection);
            securityProfileStatus = new SecurityProfileStatus(populatedSingleSecurityProfile, false, servletContext, rm, "#ffffff", context);

            // In the chain, index 0 is the current profile and index 1 its parent; later code
            // relies on that order.
            LinkedList<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(getSecurityProfileID(), connection);
            List<SecurityProfile> chainProfileList = SecurityProfileChainUtils.getProfilesInChainOrder(chain, connection);

            List<SecurityProfile> myProfileList=chainProfileList;
            // When the view permission level returned is 3, every valid parent is offered; any
            // other level filters by the user's visible profiles.
            if (Security.securityProfileViewAllowed(context)==3){
                potentialParentList=new ArrayList(SecurityProfileChainUtils.getValidParents(getSecurityProfileID(), connection));
                treeRoot=SecurityProfileChainUtils.getTreeview(itemMap,potentialParentList, true, locale);
            } else {
                List<SecurityProfile> tempList=new ArrayList(SecurityProfileChainUtils.getValidParents(getSecurityProfileID(), connection));
                Criteria crit=new Criteria();
                Security.appendToCriteriaSecurityProfileViewRestrictions(context, crit, "securityprofiles", "SecurityProfileID");
                myProfileList = SecurityProfilePeer.doSelect(crit, connection);
                potentialParentList=new ArrayList<SecurityProfile>();
                // Under restricted view, parents are offered only if the profile has a parent and
                // the user can see it; otherwise the list stays empty and the parent cannot be
                // changed.
                if (chain.size()>1){
                    SecurityProfile parent=chainProfileList.get(1);
                    if (myProfileList.contains(parent)){
                        for (SecurityProfile potentialParent: tempList){
                            if (myProfileList.contains(potentialParent)){
                                potentialParentList.add(potentialParent);
                            }
                        }
                    }
                }
                treeRoot=SecurityProfileChainUtils.getTreeview(itemMap,potentialParentList, false, locale);
            }
            // Every item that getTreeview put in itemMap opens its profile on double-click.
            for (TreeviewItem item:itemMap.values()){
                item.setOnDblClick("doOpen("+item.getObjectID()+");");
            }

            // Reset because this method can run twice in one request.
            titlePath = "";
            // The title is built outward from the current profile. A chain of [Child, Mid, Root]
            // gives "Root > Mid > Child", and it stops at the first profile the user cannot see.
            for (SecurityProfile profile : chainProfileList) {
                if (myProfileList.contains(profile)){
                    if (titlePath.isEmpty()) {
                        titlePath = profile.getName();
                    } else {
                        titlePath = profile.getName() + " > " + titlePath;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            throw new ModelException("Could not load data needed for the screen for security profile id: " + getSecurityProfileID(), ex);
        } finally {
            context.close(connection);
        }
    }

    public void loadEditableVariables(boolean fromGUI) throws ModelException {
        extensionValueMap.clear();
        inheritedValueMap.clear();

        SecurityProfileStatus status = getSecurityProfileStatus();

        // Both branches fill the maps only for providers visible under the status's
        // hideUnlicensedModules choice.
        if (fromGUI) {
            name = getParameterAsString("name");
            description = getParameterAsString("description");
            parentProfileID = getParameterAsInteger("parentProfileID");

            for (ModuleStatusProvider<SecurityProfile> moduleStatusProvider : SecurityProfileStatus.getProviders()) {
                if (moduleStatusProvider.isVisible(status.hideUnlicensedModules(), context)) {
                    try {
                        providerMap.put(moduleStatusProvider.getSettingInfo(), moduleStatusProvider);

                        String untranslatedExtensionValue = getParameterAsString(getElementID(moduleStatusProvider.getSettingInfo()));
                        // The raw form value is converted to the stored form before it is kept, so
                        // extensionValueMap always holds stored-format values.
                        extensionValueMap.put(moduleStatusProvider.getSettingInfo(), moduleStatusProvider.translateFromGUI(untranslatedExtensionValue, getCurrentSecurityProfile(), context));

                        String inheritedValue = moduleStatusProvider.getInheritedValue(getSecurityProfileChain(), context);
                        inheritedValueMap.put(moduleStatusProvider.getSettingInfo(), inheritedValue);
                    } catch (SQLException ex) {
                        // A failure here aborts the request, whereas the stored-value branch below
                        // only logs it and leaves that setting out of the maps.
                        throw new ModelException("Could not load value", ex);
                    }
                }
            }
        } else {
            name = getCurrentSecurityProfile().getName();
            description = getCurrentSecurityProfile().getDescription();
            parentProfileID = getCurrentSecurityProfile().getParentSecurityProfileID();
            for (ModuleStatusProvider<SecurityProfile> moduleStatusProvider : SecurityProfileStatus.getProviders()) {
                if (moduleStatusProvider.isVisible(status.hideUnlicensedModules(), context)) {
                    try {
                        providerMap.put(moduleStatusProvider.getSettingInfo(), moduleStatusProvider);
                        String extensionValue = moduleStatusProvider.getValue(getCurrentSecurityProfile(), context);
                        extensionValueMap.put(moduleStatusProvider.getSettingInfo(), extensionValue);

                        String inheritedValue = moduleStatusProvider.getInheritedValue(getSecurityProfileChain(), context);
                        inheritedValueMap.put(moduleStatusProvider.getSettingInfo(), inheritedValue);
                    } catch (SQLException ex) {
                        log.warn("Could not load value", ex);
                    }
                }
            }
        }
    }

    public void save() throws ModelException {
        if (isEditable()) {
            try {
                SecurityProfile securityProfile = null;
                // The profile is read fresh on a short-lived connection, closed before the save
                // command opens its own work.
                try (TNConnection connection = context.beginConnection()) {
                    securityProfile = SecurityProfilePeer.retrieveByPK(getSecurityProfileID(), connection);
                }

                // Both change flags are computed before the setters overwrite the old values.
                boolean nameChanged = !ObjectUtilities.equal(name, securityProfile.getName());
                securityProfile.setName(name);

                boolean parentChanged = !ObjectUtilities.equal(parentProfileID, securityProfile.getParentSecurityProfileID());
                securityProfile.setParentSecurityProfileID(parentProfileID);

                securityProfile.setDescription(description);

                // The module values come from extensionValueMap, so save depends on
                // loadEditableVariables having read the form first.
                SecurityProfileSaveCommand saveCommand = new SecurityProfileSaveCommand(securityProfile, extensionValueMap,
                        null, SecurityProfileStatus.getProviders(), Collections.emptyList(), null,
                        getSecurityProfileStatus().hideUnlicensedModules(), context);
                saveCommand.execute();

                setChanged(false);
                onloadRefreshMenu();
                onloadPostTopOpener();
                // The "CLOSE_PARENT" argument additionally closes the opening window after a
                // successful save.
                if ("CLOSE_PARENT".equals(getArgumentsAsString())) {
                    onloadCloseParent();
                }

                // A broadcast goes out only when the name or parent changed; edits to the
                // description or module values alone do not send one.
                if (nameChanged || parentChanged) {
                    ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                }
                // The host job scheduler is poked after every successful save.
                pokeScheduler(JobScheduler.Type.HOST);
            } catch (ValidationException ex) {
                setMessage(Severity.ERROR, ex.getMessage(locale));
            } catch (Exception e) {
                log.error("Unable to save: ", e);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
            }
        } else {
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
        }

    }

    @Override
   public String getTitle() {
       return name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<LightHost> getHosts() {
        return populatedSingleSecurityProfile.getHosts();
    }

    public PopulatedSingleSecurityProfile getPopulatedSingleSecurityProfile() {
        return populatedSingleSecurityProfile;
    }

    @Override
    public SecurityProfileStatus getSecurityProfileStatus() {
        return securityProfileStatus;
    }

    @Override
    public UserContext getContext() {
        return context;
    }

    public Integer getParentProfileID() {
        return parentProfileID;
    }

    public TreeviewItem getTreeRoot() {
        return treeRoot;
    }

    public String getTitlePath() {
        // Returned encoded as a JavaScript string literal so the breadcrumb can be embedded in a
        // script.
        return EncodingUtilities.encodeJavascriptLiteral(titlePath);
    }

    /**
     * The same element ID is used to read the posted value in loadEditableVariables.
     */
    public String getElementID(ISettingInfo info) {
        return new AdvancedSetting(info).getElementID();
    }

    public String getString(ISettingInfo info) throws SQLException {
        // Turns the stored-format value back into its display form through the setting's provider.
        String value = extensionValueMap.get(info).toString();
        return providerMap.get(info).translateForGUI(value);
    }

    public String getInheritedString(ISettingInfo info) throws SQLException {
        String value = inheritedValueMap.get(info);
        value = providerMap.get(info).translateForGUI(value);
        // A profile without a parent shows the value in DEFAULT_FORMAT; one with a parent shows it
        // in INHERITED_FORMAT.
        if (getCurrentSecurityProfile().getParentSecurityProfileID() == null) {
            return PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{info.formatString(locale, value)});
        } else {
            return PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{info.formatString(locale, value)});
        }
    }


    @Override
    public int compare(TreeviewItem item1, TreeviewItem item2) {
        return item1.getText().compareTo(item2.getText());
    }

    public String getEventsViewPath() {
        try {
            // Builds an Events screen query prefiltered to events whose targetName equals this
            // profile's name, URL-encoded in UTF-8.
            String query = "hideStandardHeader=true&hostFilter=0&searchOpen=true&searchActive_0=true&searchColumn_0=targetName&searchType_0=EQUAL&searchQuery_0="+URLEncoder.encode(getCurrentSecurityProfile().getName(),"UTF-8").replaceAll("\"", "");
            return getScreenPath("Events", query).getEffectivePath();
        } catch (UnsupportedEncodingException ex) {
            log.error("Error",ex);
        }
        // Reached only when UTF-8 encoding fails, giving an empty path.
        return "";
    }
}
