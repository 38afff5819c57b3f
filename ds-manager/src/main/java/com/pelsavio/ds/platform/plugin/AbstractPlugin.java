/*
 * Gives plug-ins a base that implements every IPlugin lifecycle method as a no-op or fixed
 * default, so a subclass overrides only what it needs. The constructor resolves the Platform for
 * the plug-in's namespace and, when the sample-upgrade-tasks property is on, registers sample
 * upgrade tasks for it. init then replaces the logger with one named after the plug-in class and
 * stores the context that getPluginContext returns.
 */
package com.pelsavio.ds.platform.plugin;

import com.dranotix.manager.core.DsmProperties;
import com.dranotix.manager.core.upgradetasks.SampleUpgradeTasks;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple base class for plugins.
 * 
 */
public abstract class AbstractPlugin implements IPlugin {
    /**
     * Null until init runs, so getPluginContext returns null before then.
     */
    protected PluginContext pluginContext = null;
    /**
     * Starts out named after this base class and is replaced in init when the context names a
     * plug-in class, so anything logged before init appears under AbstractPlugin.
     */
    public Log log = LogFactory.getLog(AbstractPlugin.class);
    /**
     * Changed only through setStarted; nothing else in this class writes it.
     */
    protected boolean started = false;
    protected Platform platform;

    public AbstractPlugin(Namespace namespace) {
        this.platform = Platform.getPlatform(namespace);
        // The property value is cast to Boolean and unboxed, so it must hold a non-null Boolean.
        if((Boolean) DsmProperties.PROP_NAME_SAMPLE_UPGRADE_TASKS_ENABLED.getValue(Globals.get().getProperties())) {
            SampleUpgradeTasks.registerSampleModuleTasksIfConfigured(namespace.getNamespace());
        }
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#getPluginContext()
     */
    @Override
    public PluginContext getPluginContext() {
        return this.pluginContext;
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#init(com.pelsavio.ds.platform.plugin.PluginContext)
     */
    @Override
    public void init(PluginContext _context) {
        // With no plug-in class in the context, the base-class logger is kept and a warning is
        // logged, but the context is still stored below.
        Class pluginClass = _context.getPluginClass();
        if (pluginClass != null) {
            this.log = LogFactory.getLog(pluginClass);
            this.log.debug("start() for "+pluginClass.getSimpleName());
        } else
            this.log.warn("start() for unknown plug-in");

        this.pluginContext = _context;
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#installedOrUpgraded(boolean, com.pelsavio.ds.platform.objects.mt.Context)
     */
    @Override
    public void installedOrUpgraded(boolean freshInstall, Context context) throws Exception {
        // subclasses override
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#start()
     */
    @Override
    public void start() throws Exception {
        // subclasses override
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#startMinimal(int)
     */
    @Override
    public void startMinimal(int level) throws Exception {
        // subclasses override
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#stop()
     */
    @Override
    public void stop() {
        // subclasses override
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#uninstall(com.pelsavio.ds.platform.objects.mt.Context)
     */
    @Override
    public void uninstall(Context context) {
        // subclasses override
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#handelWSAPIRequest(java.lang.String, com.pelsavio.ds.platform.objects.mt.UserContext)
     */
    @Override
    public String handelWSAPIRequest(String requestableBeanName, UserContext userContext) throws Exception {
        this.log.debug("handelWSAPIRequest()");
        // An empty string is the interface's signal for no error, so this default reports success
        // without handling the request.
        return "";
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#isStarted()
     */
    @Override
    public boolean isStarted() {
        return this.started;
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#setStarted(boolean)
     */
    @Override
    public void setStarted(boolean value) {
        this.started = value;
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#canStop()
     */
    @Override
    public boolean canStop() {
        // subclasses override if they are NOT ok to stop/restart
        return true; 
    }

    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.plugin.IPlugin#canUninstall()
     */
    @Override
    public boolean canUninstall() {
        // subclasses override if they are NOT ok to be uinstalled
        return true; 
    }

    /**
     * Returns an empty array rather than null, as the interface requires; DsmPluginSchemaUpgrader
     * passes this array to its superclass as the tables to upgrade.
     */
    @Override
    public Class<? extends PersistentObject<?>>[] getTables() {
        // subclasses override
        return new Class[0];
    }

    @Override
    public PluginVersion getLastSchemaVersion(Context context) {
        // DsmPluginSchemaUpgrader.upgradeCondition compares the new version against this value for
        // each tenant that is not a fresh install, so a plug-in keeping this default is always
        // measured against 0.0.0.
        return new PluginVersion("0.0.0");
    }

    /**
     * Nothing is stored here, so a version saved after an upgrade is not remembered and the 0.0.0
     * default above keeps being returned.
     */
    @Override
    public void saveSchemaVersion(PluginVersion version, Context context) throws SQLException {
        // do nothing
    }

}
