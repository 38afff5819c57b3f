package com.pelsavio.ds.platform.plugin;

import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;

/**
 * This interface is used to manage core-layer-related lifecycle functions of plugins.
 * 
 */
public interface IPlugin {

    /**
     * The plugin manager calls this before doing anything else with the plugin.
     * This method need not do anything; this class is provided simply as a convenience.
     * @param context makes various services available to the plugin
     */
    void init(PluginContext context) throws Exception;

    /**
     * After a plugin's P1 schema has been updated in the database, this method is called for
     * the status to be created by the plugin. This must be independent of
     * Namespace, if any, since the plugin may not be the Namespace code. This must
     * set default values and whatever else is required to represent the initial state of a fresh
     * installation of the plugin's functionality.
     * 
     * @param freshInstall if true, then this is a fresh install, otherwise it is an upgrade
     * 
     * @param context
     * @throws Exception if there is an error
     */
    void installedOrUpgraded(boolean freshInstall, Context context) throws Exception;

    /**
     * The following method will be called after the tenant creation. This will be called before
     * {@link #postTenantAdministratorAccountCreation(Context)}. The tenant creation calls this method
     * for each tenant while creation. By default its a no-op. Plugin code implementation should override
     * this method if it wants to use it.
     * 
     * @param installed
     *            Whether the plugin is installed or not
     * @param previousVersion
     *            The previous version of the plugin
     * @param tenantContext
     *            the context instance for the respective tenant.
     * @throws Exception Thrown if there is any Exception
     */
    default void postTenantCreation(final boolean installed , final PluginVersion previousVersion, final Context tenantContext)
        throws Exception {
        // No-op.
    }

    /**
     * The DSM calls this method whenever a tenant administrator is created for the tenant. This will be called
     * after {@link #postTenantCreation(boolean, PluginVersion, Context)}. This method also gives a way for
     * the plugins to set plugin specific roles to predefined user at time of tenant creation.
     * The plugin can set ACL in this method.
     * 
     * @param tenantContext
     *            The context instance for the respective tenant.
     * @throws Exception
     *             Thrown if there is any Exception.
     */
    default void postTenantAdministratorAccountCreation(final Context tenantContext)
        throws Exception {
        // No-op.
    }

    /**
     * Start the plugin.
     * All plugins should be started before the user can log in to the system.  
     * @throws Exception if anything goes wrong
     */
    void start() throws Exception;

    /**
     * Minimal start of the plugin.  Used when adding tenants to 
     * get a minimal start of the plugin for each tenant.  
     * @param tenantID
     * @throws Exception
     */
    void startMinimal(int tenantID) throws Exception;

    /**
     * Deactivate the plugin.
     * Do not exit or shut down the process.
     */
    void stop();

    /**
     * Uninstall the plugin and clean up any plugin data in the given context.
     * This should remove all features and functionality, of course subject to any limitations of
     * the platform. The data tables still need to exist, though they could be empty. The
     * UI everywhere must disappear as if it had never been installed.
     * 
     * Some registered services are not deregistered during an uninstall although they should not
     * be used by the receiving code. 
     * 
     * @param context
     */
    void uninstall(Context context) throws Exception;

    /**
     * Most plug-ins will not contain the following method.  Only plug-ins delivered with
     * the system will need this method. 
     * 
     * This method allows requests to come through the webservice API directly to the plug-in.  
     * To execute this requestableBeanName, do something like the following: 
     * 
     *   WSPoster poster = new WSPoster(this.serverUrl, this.workerUrl);
     *   session = poster.connect(username, password);
     *   poster.executeRequestableBeanName(session, "SECURITY_TREND_ALARM_VIEW");
     * 
     * The classname is the simple interface name, to which a suffix of "Impl" 
     * will be stripped.  This allows more than one implementation of the interface class 
     * to be specified in a single plug-in module, just by making new implementations of 
     * the same interface.
     * 
     *     @Requestable
     *     public interface BeanInterface {
     *       public void requestMethod(String macParam, String pageType);  
     *     }
     * 
     *     MUST BE PUBLIC: public class BeanInterfaceImpl implements BeanInterface {
     *       public void requestMethod(String macParam, String pageType) {
     *           String webPageType = pageType;
     *           String mac = macParam;
     *           ...
     *       }
     *     }
     * 
     * For the addRequestableBeanName string, make sure that method parameters fit in a 
     * STRING_500, or preferably, a STRING_100.
     *  
     * @param requestableBeanName Interface class name of an extension that automatically knows about this plug-in.
     * @param userContext The user context information, which determines tenant/domain visibility.
     * 
     * @return A string that describes any errors during the process of servicing the request.  This should be "" if there was no error, otherwise a description of the error. 
     */
    String handelWSAPIRequest(String requestableBeanName, UserContext userContext) throws Exception;

    /**
     * The context passed to the plugin in {@link #init(PluginContext)}.
     */
    PluginContext getPluginContext();

    /**
     * The namespace of the plugin.
     */
    String getNamespace();

    /**
     * Is the plugin started?
     * When the platform starts up, it will try to automatically start all plugins that have been loaded.
     */
    boolean isStarted();

    /**
     * Used by plugin manager to restore the plugin to the correct state after the stop() method
     * has or has not been called.
     * 
     * @param b
     */
    void setStarted(boolean b); 

    /**
     * Check if there is anything going on that would keep the plugin from stopping
     * @return true if can stop, otherwise false
     */
    boolean canStop(); 

    /**
     * Check if there is anything going on that would keep the plugin from being uninstalled
     * @return true if can uninstall, otherwise false
     */
    boolean canUninstall(); 

    /**
     * Returns an array of tables that should be upgraded during the plugin
     * upgrade process.
     * 
     * @return the array of P1 objects to upgrade.  The array may be empty but not null.
     */
    Class<? extends PersistentObject<?>>[] getTables();

    /**
     * Get last upgraded schema version. This is required for upgrading schemas for all the tenants.
     * Every plugin has to return its previous schema version which was applied to tenant for this plugin, if any.
     *
     * @return the previous schema version
     */
    PluginVersion getLastSchemaVersion(Context context);

    /**
     * Save current schema version in table. This is required for upgrading schemas for all the tenants.
     * Save the plugin's new schema version to the platform's tables. Plugin should not need to override
     * this method unless the naming conventions are not filled.
     *
     * @param newVersion - new schema version to be saved.
     * @throws SQLException - if schema is unable to be at DB. SQL Exception is thrown when there is any
     *                      issue with connecting DB or saving to tables.
     */
    void saveSchemaVersion(PluginVersion newVersion, Context context) throws SQLException;
}
