/*
 * Backs the screen that lists one host's SSL host configurations. processRequest restores the
 * table sort from the request or from stored administrator settings, and saves it when it changes.
 * On a DELETE postback it removes the chosen configurations, with their interface assignments and
 * credentials, in one transaction. It then reloads every configuration for the host, turns each
 * into an SSLHostConfigurationListObject holding ready-made display strings, and sorts that list
 * with the comparators registered in the constructor. A failed license check only adds a message
 * and does not stop the screen from loading.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.SSLCredential;
import com.pelsavio.ds.network.db.SSLCredentialPeer;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterface;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterfacePeer;
import com.pelsavio.ds.network.db.SSLHostConfigurationPeer;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SSLHostConfigurationsBean extends ScreenBean {

    private Integer securityProfileID   = null;
    private Integer hostID              = null;
    /**
     * Created per bean and given its comparators in the constructor, so it is ready before
     * processRequest reads the sort parameters.
     */
    private Sorting2<SSLHostConfigurationListObject> sorting  = new Sorting2<SSLHostConfigurationListObject>();
    
    public static final int DIALOG_DEFAULT_WIDTH = 790;
    public static final int DIALOG_DEFAULT_HEIGHT = 350;
    
    private List<SSLHostConfigurationListObject> list;
    
    /**
     * Prefix for the administrator setting keys, giving for example
     * "sslHostConfigurations.sortColumnName" and "sslHostConfigurations.sortAsc".
     */
    public static final String SCREEN_SETTING_KEY = "sslHostConfigurations.";

    /**
     * Flattens one configuration into display strings at construction time, querying assignments
     * and port lists through the caller's session, so the getters do no database work.
     */
    public static class SSLHostConfigurationListObject {
        private boolean enabled;
        private Integer id;
        private String name;
        private String interfaceString;
        private String ipString;
        private String portString;
        private String credentialString;
        
        /**
         * Expects the configuration to carry its joined credential, as the loading query requests;
         * any failure propagates to the caller, which skips that row.
         */
        public SSLHostConfigurationListObject(SSLHostConfiguration config, ResourceManager rm, TNSession con) throws Exception {
            enabled = config.getEnabled();
            id = config.getSSLHostConfigurationID();
            name = config.getName();

            if (config.getAllInterfaces()) {
                interfaceString = rm.getString("sslHostConfiguration.global");
            } else {
                // Joining HostInterface lets each assignment return its interface without a
                // separate query.
                Criteria crit = new Criteria();
                crit.where("SSLHostConfigurationID", id);
                crit.join(HostInterface.class);
                List<SSLHostConfigurationHostInterface> sslHostConfigurationAssignments = SSLHostConfigurationHostInterfacePeer.doSelect(crit, con);
                interfaceString = "";
                boolean first = true;
                // Names are joined with ", ", so assignments to interfaces named eth0 and eth1
                // give "eth0, eth1". The separator is added before every entry after the first,
                // even one whose joined interface is null and adds no name.
                for (SSLHostConfigurationHostInterface sSLHostConfigurationHostInterface : sslHostConfigurationAssignments) {
                    if (!first) {
                        interfaceString += ", ";
                    } else {
                        first = false;
                    }
                    
                    HostInterface hostInterface = sSLHostConfigurationHostInterface.getAutoJoinedHostInterface();
                    if (hostInterface != null) {
                        interfaceString += hostInterface.getName();
                    }
                }
            }
            if (config.getAllIPs()) {
                ipString = rm.getString("sslHostConfiguration.allips");
            } else {
                ipString = config.getSpecificIP();
            }
            
            // A port list ID of null or 0 means the free-text ports are shown; a list ID whose
            // record is not found leaves portString null.
            if (config.getPortListID()!=null && config.getPortListID()!=0) {
                PortList portList = PortListPeer.retrieveByPK(config.getPortListID(), con);
                if (portList!=null) {
                    portString = portList.getName();
                }                
            } else {
                portString = config.getPorts();
            }
            
            // Uses the credential joined by the loading query rather than reading it separately.
            credentialString = config.getAutoJoinedSSLCredential().getName();
        }
        
        /**
         * Enabled and disabled configurations get different certificate icons.
         */
        public String getIcon() {
            if (enabled) {
                return PlatformAssetPaths.ICON_CERTIFICATE.getEffectivePath();
            } else {
                return PlatformAssetPaths.ICON_CERTIFICATE_OFFLINE.getEffectivePath();
            }
        }

        public Integer getSSLHostConfigurationID() {
            return id;
        }

        public String getName() {
            return name;
        }
        
        public String getPortString() {
            return portString;
        }

        public String getInterfaceString() {
            return interfaceString;
        }

        public String getIpString() {
            return ipString;
        }

        public String getCredentialString() {
            return credentialString;
        }
    }
    
    public SSLHostConfigurationsBean() {
        setSortingForSSLHostConfigurationListObject(sorting);
    }
    
    /**
     * Static, so the same comparators can be registered on any Sorting2 of list objects; name is
     * the default column, and every comparison ignores case.
     */
    public static void setSortingForSSLHostConfigurationListObject(Sorting2<SSLHostConfigurationsBean.SSLHostConfigurationListObject> sorting) {
        sorting.addDefaultSortColumnMap("name", new Comparator<SSLHostConfigurationListObject>() {
            public int compare(SSLHostConfigurationListObject o1, SSLHostConfigurationListObject o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        sorting.addSortColumnMap("interfaceString", new Comparator<SSLHostConfigurationListObject>() {
            public int compare(SSLHostConfigurationListObject o1, SSLHostConfigurationListObject o2) {
                return o1.getInterfaceString().compareToIgnoreCase(o2.getInterfaceString());
            }
        });
        sorting.addSortColumnMap("portString", new Comparator<SSLHostConfigurationListObject>() {
            public int compare(SSLHostConfigurationListObject o1, SSLHostConfigurationListObject o2) {
                // Port strings can be null when a port list is missing, so null is compared as an
                // empty string.
                String p1 = o1.getPortString() != null ? o1.getPortString() : "";
                String p2 = o2.getPortString() != null ? o2.getPortString() : "";
                return p1.compareToIgnoreCase(p2);
            }
        });
        sorting.addSortColumnMap("credentialString", new Comparator<SSLHostConfigurationListObject>() {
            public int compare(SSLHostConfigurationListObject o1, SSLHostConfigurationListObject o2) {
                return o1.getCredentialString().compareToIgnoreCase(o2.getCredentialString());
            }
        });
    }

    public boolean processRequest() throws ModelException {
        // Without the license only a message is set, and the list still loads.
        if (!isFeatureLicensed()) {
            setMessage(SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
        }
        securityProfileID = getParameterAsInteger("securityProfileID");
        hostID = getParameterAsInteger("hostID");

        // Column and direction come from the request parameters, falling back to the stored
        // administrator settings, and to name ascending when none is stored.
        sorting.processRequest(request, "mainTable_sortColumnName", "mainTable_sortAsc",
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"),
                getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true));
        
        // The choice is saved only when it changed, so the next visit opens with the same
        // ordering.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
        }

        if (isPostback()) {
            // Deleting
            if (isCommand("DELETE")) {
                if (canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID)) {
                    TNTransaction connection = null;
                    try {
                        connection = context.beginTransaction();
                        // The IDs come from the command arguments, and the HostID condition limits
                        // deletion to configurations of the host whose right was checked; any
                        // other ID matches nothing.
                        Integer[] ids = getArgumentsAsIntegers();
                        Criteria crit = new Criteria();
                        crit.where("SSLHostConfigurationID", Where.IN, Types.INTEGER, ids);
                        crit.where(Where.AND, new Where("HostID", hostID));
                        crit.join(SSLCredential.class);
                        List<SSLHostConfiguration> sslHostConfigurations = SSLHostConfigurationPeer.doSelect(crit, connection);

                        // Every audit record is written before any row is deleted, while the
                        // configurations are still complete.
                        for (SSLHostConfiguration sslHostConfiguration : sslHostConfigurations) {
                            sslHostConfiguration.auditDeleted(connection);
                        }
                        
                        for (SSLHostConfiguration sslHostConfiguration : sslHostConfigurations) {
                            // Assignment rows are removed before their configuration, and the
                            // credential referenced by each configuration is deleted with it.
                            SSLHostConfigurationHostInterfacePeer.doDelete(new Where("SSLHostConfigurationID", sslHostConfiguration.getSSLHostConfigurationID()), connection);
                            sslHostConfiguration.delete(connection);
                            SSLCredentialPeer.doDelete(new Where("SSLCredentialID", sslHostConfiguration.getSSLCredentialID()), connection);
                        }
                        
                        // The host is flagged in the same transaction, and the scheduler is poked
                        // only after the commit succeeds.
                        HostPeer.requireUpdateOnHost(hostID, connection);
                        
                        context.commit(connection);
                        pokeScheduler(JobScheduler.Type.HOST);
                    } catch (Exception e) {
                        log.error("Error unable to delete: ", e);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                    } finally {
                        // Called on every path, including after a successful commit.
                        context.rollback(connection);
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            }
        }

        // Load Data
        TNConnection con = null;
        try {
            con = context.beginConnection();
            
            Criteria crit = new Criteria();
            crit.where("HostID", hostID);
            crit.join(SSLCredential.class);
            // Each configuration is loaded with its credential joined, which the list object needs
            // for the credential name.
            List<SSLHostConfiguration> configs = SSLHostConfigurationPeer.doSelect(crit, con);

            // Build list object...
            list = new LinkedList<SSLHostConfigurationListObject>();
            for (SSLHostConfiguration config : configs) {
                // A row that fails to build is logged and left out, so one bad configuration does
                // not stop the whole list.
                try {
                    list.add(new SSLHostConfigurationListObject(config, rm, con));    
                } catch (Exception ex) {
                    log.error("Error loading SSLHostConfigurationListObject: ", ex);
                }
            }
            // Applies the column and direction chosen above to the freshly built list.
            sorting.processList(list);
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(con);
        }

        return true;
    }
    

    //******************
    // Getters
    //******************
    public Integer getSecurityProfileID() {
        return securityProfileID;
    }

    public Integer getHostID() {
        return hostID;
    }

    public List<SSLHostConfigurationListObject> getList() {
        return list;
    }

    public Sorting2<SSLHostConfigurationListObject> getSorting() {
        return sorting;
    }

    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }
    
    public boolean isFeatureLicensed() {
        // Checks the license for the NetworkPluginConstants.DPI feature in the current context.
        return ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context);
    }

}
