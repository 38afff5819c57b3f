/*
 * Gathers the data that the agent deployment script dialog needs and exposes it to the page
 * through getters. processRequest decides whether activation is on by default, then loadData opens
 * an installer (T0) connection and a tenant connection. With an installer ID it describes that one
 * installer. Without one it builds a map of the newest agent package for each summary platform. In
 * both cases it then loads security profiles, proxies, relay lists, the host group tree and
 * activation credentials. Proxy details and the FIPS script parts are built on first use and kept
 * for later calls.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.AgentDeploymentScript;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.IHostGroupTreeListener;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.SoftwareServlet;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.ui.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AgentInstallerDeploymentScriptsBean extends ModalBean {
    private Integer agentInstallerID = 0;
    private String notes = "";
    private String softwareURL = "";
    private AgentInstaller currentAgentInstaller = null;
    private String dsmBaseURL = "";
    private String visiblePlatform = "";
    private String agentType = "";
    private TreeviewItem securityProfileTreeRoot = null;
    /**
     * Passed to SecurityProfileChainUtils.getTreeview together with the viewable profiles when the
     * tree is built.
     */
    private Map<Integer, TreeviewItem> securityProfileMap = new HashMap<Integer, TreeviewItem>();
    private List<RelayList> relayLists = null;
    private TreeviewItem groupTree = null;
    /**
     * Set only when no installer ID is given and stays null otherwise; its single AGENT key maps
     * each summary platform to its newest package.
     */
    private SortedMap<SoftwareServlet.AgentInstallerType, SortedMap<String, AgentInstallerPeer.PackageInfo>> installerMap = null;
    private String tenantID = "";
    private String activationToken = "";
    private List<Proxy> proxyList = null;
    /**
     * Built from proxyList on the first getProxyInfoList call and reused after that.
     */
    private List<ProxyInfo> proxyInfoList = null;
    private boolean includeActivationByDefault = false;
    
    public static final int DIALOG_DEFAULT_WIDTH = 875;
    public static final int DIALOG_DEFAULT_HEIGHT = 500;

    @Override
    public boolean processRequest() throws ModelException {
        // Activation is on by default unless the global agentCommunications setting equals 2. A
        // system-level agent-initiated activation value of 0 then forces it off and shows a
        // warning.
        includeActivationByDefault = Settings.loadGlobalSettingAsInt(SystemSettingEditable.agentCommunications, context) != 2;
        int iAIA = Settings.loadSystemSettingAsInt(SystemSettingEditable.agentInitiatedActivation, context);
        if (iAIA == 0) {
            includeActivationByDefault = false;
            setMessage(Severity.WARNING, PlatformResources.ERROR_DEPLOYMENT_SCRIPT_AIA_OFF.getString(locale));
        }
        // Runs on every request, after the activation default has been decided.
        loadData();
        return true;
    }


    private void loadData() throws ModelException {
        // A null ID selects the all-platforms branch below instead of the single-installer branch.
        agentInstallerID = getParameterAsInteger("agentInstallerID");
        T0Connection t0connection = null;
        TNConnection tNconnection = null;
        try {
            // Installer and software-update tables are read through the T0 connection; profiles,
            // proxies, relay lists and host groups through the tenant connection. The finally
            // block closes both.
            t0connection = context.beginT0Connection();
            tNconnection = context.beginConnection();
            dsmBaseURL = ManagerGlobals.getUrlPrefix(request);
            if (null != agentInstallerID) {
                currentAgentInstaller = AgentInstallerPeer.retrieveByPK(agentInstallerID, t0connection);
                final Map<String, SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap(t0connection);
                List<AgentInstaller> allInstallers = AgentInstallerPeer.doSelectNoAgentFile(new Criteria(), t0connection);
                // Fills the installer's summary fields from the full installer list and the
                // latest-version map.
                currentAgentInstaller.populateSummaryFields(allInstallers, latestEntries, t0connection);
                visiblePlatform = StringUtilities.getVisiblePlatformFromInstallerName(currentAgentInstaller.getName());
                // Here softwareURL is the package URL for this installer, while the other branch
                // sets it to the manager's URL prefix.
                softwareURL = SoftwareServlet.getLatestPackageURL(request, agentInstallerID, t0connection);
                agentType = SoftwareServlet.getAgentInstallerType(currentAgentInstaller).getPathString();
            }
            else {
            	String platformArch="";
                installerMap = new TreeMap<SoftwareServlet.AgentInstallerType, SortedMap<String, AgentInstallerPeer.PackageInfo>>();
                installerMap.clear();
                SortedMap<String, AgentInstallerPeer.PackageInfo> hash = new TreeMap<String, AgentInstallerPeer.PackageInfo>();
                Criteria crit = new Criteria();
                // Together with the OR clause, only installers whose AgentType is 0 or 6 are
                // selected.
                crit.where("AgentType", Integer.valueOf(0));
                crit.where(Where.Connector.OR, new Where("AgentType", Integer.valueOf(6)));
                List<AgentInstaller> agentInstallers = AgentInstallerPeer.doSelectNoAgentFile(crit, t0connection);
                final Map<String, SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap(t0connection);
                AgentInstallerPeer.populateSummaryFields(agentInstallers, latestEntries, t0connection);

                // keep the newest version per summary platform
                for (AgentInstaller item : agentInstallers) {
                	// The row's platform is stored in PackageInfo, so each entry keeps the
                	// architecture that belongs to its newest version.
                	platformArch=item.getPlatform();
                	String summaryPlatform = item.getSummaryPlatform();
                	
                	// Unix platforms other than Linux are skipped, except Solaris.
                	if (StringUtilities.isUnixNotLinuxHostPlatform(summaryPlatform) && !StringUtilities.isSolarisHostPlatform(summaryPlatform)) {
                		continue;
                	}
                	
                	AgentInstallerPeer.PackageInfo packageInfo = hash.get(summaryPlatform);
                    if (packageInfo == null) {
                    	packageInfo = new AgentInstallerPeer.PackageInfo(item.getVersion(),platformArch);
                        hash.put(summaryPlatform, packageInfo);
                    }
                    else {
                        String currentVersion = packageInfo.getVersion();
                        // An entry is replaced only when the new version is strictly higher. For
                        // example, a stored 20.0.1 against an item at 20.0.5 compares below zero,
                        // so both version and platform are updated. With equal versions, the first
                        // row seen is kept.
                        if (StringUtilities.compareSoftwareVersionStrings(currentVersion, item.getVersion()) < 0) {
                        	packageInfo.setPlatform(platformArch);
                        	packageInfo.setVersion(item.getVersion());
                        }
                    }
                }
                // The TreeMap keeps platforms sorted by their summary platform string.
                installerMap.put(SoftwareServlet.AgentInstallerType.AGENT, hash);
                softwareURL = ManagerGlobals.getUrlPrefix(request);
            }

            Criteria criteria = new Criteria();
            // Limits the profile query to profiles the current user is allowed to view.
            Security.appendToCriteriaSecurityProfileViewRestrictions(context, criteria, "securityprofiles", "SecurityProfileID");
            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(criteria, tNconnection);

            Criteria crit = new Criteria();
        	crit.orderBy(Proxy.NAME, true);
            proxyList = ProxyPeer.doSelect(crit, tNconnection);

            securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview(securityProfileMap, securityProfiles, true, locale);
            
            relayLists = RelayListPeer.doSelect(new Criteria().orderBy(RelayList.getSchemaTableStatic().get("Name"), true), tNconnection);
            
            // The listener leaves each host group item unchanged; the converted tree is then
            // marked as the root for the view.
            groupTree = MenuItemUtilities.convert(HostGroupUtilities.buildTree(true, false, false, false, false, 2, new HostGroupTreeListener(), tNconnection), false, locale);
            groupTree.setRoot(true);
            
            tenantID = context.getTenantInfo().getTenantGUID();
            // The primary tenant takes its token from a T0 system setting, and any other tenant
            // uses its own tenant password.
            if (context.getTenantInfo().isT0()) {
                activationToken = Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.agentInitiatedActivationPrimaryTenantPassword);
            } else {
                activationToken = context.getTenantInfo().getTenantPassword();
            }
        } catch (Exception ex) {
            // Every failure while loading, including database errors, reaches the caller as a
            // ModelException.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(tNconnection);
            context.close(t0connection);
        }
    }
    
    public Integer getAgentInstallerID() {
        return agentInstallerID;
    }
    
    public AgentInstaller getCurrentAgentInstaller() {
        return currentAgentInstaller;
    }
    
    public String getNotes() {
        return notes;
    }
    
    public String getVisiblePlatform() {
        return visiblePlatform;
    }

    public SortedMap<SoftwareServlet.AgentInstallerType, SortedMap<String, AgentInstallerPeer.PackageInfo>> getInstallerMap() {
        return installerMap;
    }

    public String getHeartbeatURL() {
        return "dsm://" + ManagerGlobals.getHeartbeatHostname(true) + ":" + ManagerGlobals.getHeartbeatPort(true) + "/";
    }

    public String getSoftwareURL() {
        return softwareURL;
    }

    public String getAgentType() {
        return agentType;
    }

    public TreeviewItem getSecurityProfileTreeRoot() {
        return securityProfileTreeRoot;
    }

    public List<RelayList> getRelayLists() {
        return relayLists;
    }

    public String getTenantID() {
        return tenantID;
    }

    public String getActivationToken() {
        return activationToken;
    }
    
    public TreeviewItem getGroupTree() {
        return groupTree;
    }

    public class HostGroupTreeListener implements IHostGroupTreeListener {
        public void updateItem(MenuItem item, Integer hostGroupID) {
        }
    }
    
    public boolean showCommands() {
        return false;
    }

    @Override
    public String getTitle() {
        // With an ID, the installer name is appended after " - ". This uses the installer that
        // loadData stored, so it must run after processRequest.
        if (null == getAgentInstallerID()) {
            return rm.getString("agentInstallerDeploymentScripts.title");
        } else {
            return rm.getString("agentInstallerDeploymentScripts.title") + " - " + currentAgentInstaller.getName();
        }
    }
    
    /**
     * Read from the T0 setting on every call rather than cached.
     */
    public boolean isRelayVisible() {
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
    }
    
    public boolean shouldEnableCertificateValidationForAgentDownload() {
        return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.agentDeploymentScriptEnableCertificateValidationForAgentDownloadByDefault);
    }
    
    public static class ProxyInfo {
    	public Integer proxyID = null;
    	public String proxyName = null;
    	public String proxyURL = null;
    	public String proxyCredential = null;
    }

    /**
     * Requires proxyList to have been loaded by loadData; the list is built once per bean
     * instance.
     */
    public List<ProxyInfo> getProxyInfoList() {
	    if (proxyInfoList == null) {
	    	proxyInfoList = new ArrayList<ProxyInfo>();
	        for (Proxy proxy : proxyList) {
	        	ProxyInfo info = new ProxyInfo();
	        	info.proxyID = proxy.getProxyID();
	        	info.proxyName = proxy.getName();
	        	info.proxyURL = proxy.getAddress() + ":" + proxy.getPort();
	        	
                String userName = proxy.getUserName();
                // When a user name is present, the credential shows it followed by a fixed mask
                // and never includes a password. A null or empty user name yields "".
                if (userName != null && !userName.isEmpty()) {
                    info.proxyCredential = proxy.getUserName() + ":########";
                } else {                	
    				info.proxyCredential = "";
                }
	        	proxyInfoList.add(info);
	        }
        }
        return proxyInfoList;
    }

    
    public boolean getIncludeActivationByDefault() {
        return includeActivationByDefault; 
    }

    private String windowsAgentEnableFIPSDeploymentScript_Part = null;
    private String linuxAgentEnableFIPSDeploymentScript_Part = null;

    /**
     * Returns "" when the manager is not in FIPS mode. Otherwise the script part is fetched once
     * and cached in this bean.
     */
    public String getWindowsAgentEnableFIPSDeploymentScript_Part() {
    	if (ManagerGlobals.isFIPSMode()) {
    		if (windowsAgentEnableFIPSDeploymentScript_Part == null)
    			windowsAgentEnableFIPSDeploymentScript_Part = AgentDeploymentScript.getWindowsAgentEnableFIPSDeploymentScript_Part();
    		return windowsAgentEnableFIPSDeploymentScript_Part;
    	}
    	else {
    		return "";
    	}
    }
    
   /**
    * Follows the same FIPS-mode check and caching as the Windows part, using the Linux script
    * text.
    */
   public String getLinuxAgentEnableFIPSDeploymentScript_Part() {
    	if (ManagerGlobals.isFIPSMode()) {
    		if (linuxAgentEnableFIPSDeploymentScript_Part == null)
    			linuxAgentEnableFIPSDeploymentScript_Part = AgentDeploymentScript.getLinuxAgentEnableFIPSDeploymentScript_Part();
    		return linuxAgentEnableFIPSDeploymentScript_Part;
    	}
    	else {
    		return "";
    	}
    }

}
