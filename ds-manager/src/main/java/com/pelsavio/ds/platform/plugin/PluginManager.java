/*
 * Loads, starts, stops and uninstalls manager plug-ins kept in one shared static list.
 * start(Properties, ...) finds plug-ins through jar manifests in WEB-INF/lib and, in developer
 * mode, through the @Plugin annotation. Each one found goes through register, which creates and
 * initializes the instance, adds it to the list, and then starts it at once or defers it until its
 * required plug-ins are running. The per-ID start runs install or upgrade steps when the stored
 * last-installed version differs from the plug-in's version, then calls the plug-in's own start.
 * Stop, uninstall and the extension provider used by other nodes all act on the same list, while
 * auto-start and last-version state live in plug-in settings read through T0 connections.
 * configureNewTenant brings every loaded plug-in into a newly created tenant.
 */
package com.pelsavio.ds.platform.plugin;

import com.dranotix.commoncore.util.CommaSpaceSeparatedStringBuilder;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.DsmProperties;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.TenantCacheActionInfo;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.PluginSettingPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.extensions.AbstractExtension;
import com.dranotix.manager.core.extensions.AbstractExtensionProvider;
import com.dranotix.manager.core.extensions.ExtensionManager;
import com.dranotix.manager.core.tagging.TaggingSystem;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.manager.core.util.ServiceUtilities;
import com.dranotix.manager.platform.initialization.GlobalPlatformHook;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.IPathProvider;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.MTException;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.ui.StartupProgress;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.scannotation.AnnotationDB;

/**
 * The manager for dealing with DSM plug-ins. Provides installation, start, stop and uninstall of plug-ins.
 *
 */
public class PluginManager {
    /**
     * File name prefixes shared by the WEB-INF/lib jar filter and the properties-file lookup in
     * both register methods. In the lookup the prefixes are tried in this order and a later match
     * overrides an earlier one, so a "module-" file wins over "addon-" and "plugin-".
     */
    public static final String[] FILE_NAME_PREFIX = new String[] { "plugin-", "addon-", "module-" };
    public static final String REGISTER_KEY = "pluginManager.register"; 
    /**
     * Manifest main-attribute names read by the jar scan. A jar missing the ID, class-name or
     * version attribute is skipped with a warning.
     */
    public static final String MANIFEST_ID_KEY = "PluginID"; 
    public static final String MANIFEST_CLASSNAME_KEY = "PluginClassName"; 
    public static final String MANIFEST_VERSION_KEY = "PluginVersion"; 
    public static final String MANIFEST_REQUIRES_KEY = "Requires";
    /**
     * Two names for the minimum manager version. The first is read, and the second is consulted
     * only when the first is absent.
     */
    public static final String MANIFEST_MIN_KEY1 = "MinimumDSMVersion";
    public static final String MANIFEST_MIN_KEY2 = "MinimumVersion";
    /**
     * Keys under which per-plug-in state is kept in plug-in settings. The last installed version
     * decides between fresh install, upgrade or no upgrade in start. An auto-start value of
     * "disabled" keeps register from starting the plug-in.
     */
    public static final String PLUGIN_SETTING_LAST_INSTALLED_VERSION = "__LAST_INSTALLED_VERSION__";
    public static final String PLUGIN_SETTING_AUTO_START = "__AUTO_START__";
    
    /**
     * Every registered plug-in, in registration order, shared by all static methods here. Within
     * this class entries are added only by register and removed only by uninstall. The
     * synchronized wrapper guards single calls, and handelWSAPIRequest iterates a copy.
     */
    private static List<IPlugin> plugins = Collections.synchronizedList(new ArrayList<IPlugin>());
    protected static Log log = LogFactory.getLog(PluginManager.class);

    /**
     * Set by stop() and never reset in this class. Once it is true, handelWSAPIRequest answers
     * every request with an empty string.
     */
    protected static boolean shutdown = false;

    /**
     * Set by start. While it is null, the WEB-INF/lib scan does nothing and the annotation
     * register path skips its WEB-INF/lib properties lookup.
     */
    private static IPathProvider pathProvider; 

    public static IPathProvider getPathProvider() {
        return pathProvider;
    }

    /**
     * Returns the live shared list rather than a copy, so changes made by register or uninstall
     * show through it.
     */
    public static List<IPlugin> getPlugins() {
        return plugins;
    }
    
    /**
     * Loads the plug-ins from the /WEB-INF/lib folder.
     * 
     * @param properties the DSM properties
     * @param pathProvider access to the web application runtime, use to find path
     * @param runLevel the run level; below 100 plug-ins get a minimal start, at 100 or above a full start
     */
    public static void start(Properties properties, IPathProvider pathProvider, int runLevel) {
        log.debug("start()");
        // Stored before scanning because both the jar scan and the annotation register path read
        // pathProvider.
        PluginManager.pathProvider = pathProvider;

        /* Scan and register plug-ins */
        Set<String> registeredPlugins = new HashSet<>();
        // Collects the IDs whose start threw DependencyException during register.
        // registeredPlugins collects full class names from jars so the annotation scan can skip
        // them.
        Set<String> deferredStartPlugins = new HashSet<>();
        scanForPluginsUsingWebInfLib(registeredPlugins, deferredStartPlugins, runLevel);

        // Scan for plugin classes that have the @Plugin annotation
        if (Globals.get().isDeveloperMode()) {
            // Annotation scanning runs only in developer mode; in other modes only
            // manifest-described jars become plug-ins.
            scanForPluginsUsingReflection(registeredPlugins, deferredStartPlugins, runLevel);
        }

        // Start plug-ins in proper dependency order. Cycle through deferred list to start
        // all plug-ins that meet their depends conditions.
        while (deferredStartPlugins.size() > 0) {
            // Remember how many deferred plug-ins we have before the dependency check
            int initialDeferredCount = deferredStartPlugins.size();
            // Check if any of the deferred plug-ins can start
            for (Iterator<String> i = deferredStartPlugins.iterator(); i.hasNext();) {
                // Try to start a deferred plug-in. If we can't because of dependency issues
                // defer it again. Otherwise remove it from the deferred list
                String id = i.next();
                // Each pass retries every deferred ID. A successful start removes the ID, and a
                // dependency failure leaves it for the next pass. Any other failure is logged and
                // also leaves the ID in the set, so it is retried while other IDs still make
                // progress. Example: A requires B, and B is registered after A and started there;
                // A is deferred and then started on the first pass. If A and B require each other,
                // neither starts, the count stays the same and the loop breaks.
                try {
                    start(id, false, runLevel);
                    i.remove();
                }
                catch (DependencyException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("The plug-in: " + id
                                + " depends on one or more plug-ins that have not been started. The starting has been deferred because of plug-in ID: "
                                + e.getDependencyIDs());
                    }
                }
                catch (Throwable t) {
                    log.error("Unable to start plug-in: " + id, t);
                }
            }
            // If the deferred list has the same count we are in an endless loop due
            // to an error in the dependencies. Log and exit loop.
            // if not (the logic based on the initalDeferredCount was sound) then the deferred count
            // should always be less than initialDeferredCount
            if (initialDeferredCount == deferredStartPlugins.size()) {
                log.warn("One or more dependencies can not be resolved. The following plugins will not start:");
                for (String id : deferredStartPlugins) {
                    log.warn(id);
                }
                break;
            }
        }
        // The extension provider, which lets other manager nodes start, stop and uninstall
        // plug-ins here, is registered only on a full start.
        if (runLevel >= 100) {
            registerExtensionProvider();
        }

        log.info("Done updating DSM Plugins");
    }

    /** scan for plugins in the WEB-INF/lib folder */
    private static void scanForPluginsUsingWebInfLib(Set<String> alreadyRegisteredPlugins,
            Set<String> deferredStartPlugins, int runLevel) {
        // Without a path provider WEB-INF/lib cannot be resolved, so nothing is scanned.
        if (pathProvider != null) {
            try {
                String jarPath = pathProvider.getRealPath("/WEB-INF/lib");
                File jarDir = new File(jarPath);
                // listFiles returns null when the folder is not a directory or cannot be read.
                // That case leaves the scan empty rather than failing.
                File[] jars = jarDir.listFiles(new PluginJarFileFilter());
                if (jars != null) {
                    for (File jar : jars) {
                    	JarFile jarFile = null;
                    	try {
                    		// Opened for each jar and closed in the finally below, which also runs
                    		// on every continue that skips the jar.
                    		jarFile = new JarFile(jar);
                            // When FIPS hide-unsupported mode is on, jars whose path contains this
                            // package name are skipped before the manifest is read.
                            if (ManagerGlobals.isFIPSModeAndHideUnsupported() && jarFile.getName().contains("com.pelsavio.ds.sap")) {
                            	continue;
                            }
                            Manifest manifest = jarFile.getManifest();
                            if (manifest != null) {
                                Attributes attributes = manifest.getMainAttributes();
                                String id = attributes.getValue(MANIFEST_ID_KEY);
                                String className = attributes.getValue(MANIFEST_CLASSNAME_KEY);
                                String version = attributes.getValue(MANIFEST_VERSION_KEY);
                                // The three required attributes are checked in order, and the
                                // warning names the first one that is missing.
                                if (id == null) {
                                    log.warn("Plug-in skipped do to missing attribute: " + MANIFEST_ID_KEY + " : " + jar.getName());
                                    continue;
                                }
                                if (className == null) {
                                    log.warn("Plug-in skipped do to missing attribute: " + MANIFEST_CLASSNAME_KEY + " : " + jar.getName());
                                    continue;
                                }
                                if (version == null) {
                                    log.warn("Plug-in skipped do to missing attribute: " + MANIFEST_VERSION_KEY + " : " + jar.getName());
                                    continue;
                                }
                                // Example: a jar declaring a minimum of 12.0 on a manager whose
                                // current Version compares as 11.5 gives a negative compareTo and
                                // is skipped. With neither attribute present, no version check is
                                // made.
                                String minimumVersionString = attributes.getValue(MANIFEST_MIN_KEY1);
                                if (minimumVersionString == null) {
                                    minimumVersionString = attributes.getValue(MANIFEST_MIN_KEY2);
                                }
                                if (minimumVersionString != null) {
                                    Version minimumVersion = new Version(minimumVersionString);
                                    Version currentVersion = new Version();
                                    if (currentVersion.compareTo(minimumVersion) < 0) {
                                        log.warn("Plug-in skipped do to invalid minimum version: " + jar.getName());
                                        continue;
                                    }
                                }
                                // An absent Requires attribute yields an empty set, so such a
                                // plug-in has no dependencies.
                                Set<String> requires = parseRequires(attributes.getValue(MANIFEST_REQUIRES_KEY));
                                register(id, className, version, jar, requires, deferredStartPlugins, runLevel);
                                // Recorded as the full class name, the same form as the entries in
                                // the annotation index, so the reflection scan can recognise a
                                // class already loaded from a jar. The entry is added even when
                                // register logged a failure, because register catches its own
                                // errors.
                                alreadyRegisteredPlugins.add(id + "." + className);
                            }
                            else {
                                log.warn("Plug-in skipped do to missing manifest: " + jar.getName());
                            }
                        }
                        catch (Throwable t) {
                            // A broken jar is logged, and the loop moves on to the next one.
                            log.error("Error scaning jar file for plug-in manager: " + jar.getName(), t);
                        }
                        finally {
                            if (jarFile != null) {
                                jarFile.close();
                            }
                        }
                    }
                }
            }
            catch (Throwable t) {
                log.error("Error scaning jar files for plug-in manager: ", t);
            }
        }
    }

    /** Scan for all plugins that use the @Plugin annotation. Register any that are newly detected. */
    private static void scanForPluginsUsingReflection(Set<String> alreadyRegisteredPlugins, Set<String> deferredStartPlugins, int runLevel) {
		try {
			long scanStart = System.nanoTime();
			// The annotation index maps an annotation's class name to the names of the classes
			// carrying it. get returns null when no class has @Plugin.
			AnnotationDB annotationDB = CodeScanningUtilities.getAnnotationsDB();
			Set<String> annotatedPluginClassNames = annotationDB.getAnnotationIndex().get(Plugin.class.getName());
			long scanEnd = System.nanoTime();
			// Elapsed nanoseconds divided by 1,000,000 give milliseconds; for example, 250,000,000
			// ns logs 250ms.
			log.info("It took " + ((scanEnd - scanStart) / 1000000) + "ms to run the classpath scan for annotated plugins");

			if (annotatedPluginClassNames == null) {
				log.info("No plugins found.");
				return;
			}

			for (String annotatedPluginClassName : annotatedPluginClassNames) {
				// Matches only when the annotated class name equals the ID plus class name
				// recorded from a jar manifest.
				if (alreadyRegisteredPlugins.contains(annotatedPluginClassName)) {
					log.debug("Class " + annotatedPluginClassName + " was registered as a plugin from a JAR file.  It will not be registered again as a plugin from an annotation.");
					continue;
				}
				try {
					// The class is loaded here only to read its @Plugin attributes; the instance
					// is created later in register.
					Class annotatedPluginClass = Class.forName(annotatedPluginClassName);
					Plugin pluginAnnotation = (Plugin) annotatedPluginClass.getAnnotation(Plugin.class);
					String id = pluginAnnotation.pluginID();
					String version = pluginAnnotation.pluginVersion();
					String minimumVersionString = pluginAnnotation.minimumVersion();
					Set<String> requires = parseRequires(pluginAnnotation.requires());
					// By Java precedence the && binds first. A class is skipped when FIPS
					// hide-unsupported mode is on and its ID contains that package name, or when
					// it gives no minimum version.
					if (ManagerGlobals.isFIPSModeAndHideUnsupported() && id.contains("com.pelsavio.ds.sap")
							|| minimumVersionString == null) {
						continue;
					}
					Version minimumVersion = new Version(minimumVersionString);
					Version currentVersion = new Version();
					if (currentVersion.compareTo(minimumVersion) < 0) {
						log.warn("Plug-in skipped do to invalid minimum version: " + annotatedPluginClass.getName());
						continue;
					}
					// The class-based register throws IllegalStateException for an ID that is
					// already loaded. The catch below logs it and the loop continues with the next
					// class.
					register(id, annotatedPluginClass, version, requires, deferredStartPlugins, runLevel);
				} catch (Throwable t) {
					log.error("Error loading plug-in class: " + annotatedPluginClassName, t);
				}
			}
		} catch (Throwable t) {
			log.error("Error scaning jar files for plug-in manager: ", t);
		}
	}

    /**
     * Registers the plug-in extension provider for the manager
     */
    private static void registerExtensionProvider() {
        // Other manager nodes act on this node through these handlers. The handlers pass false for
        // informing other managers, so the change is not announced again. Starts run at full run
        // level 100, and stops skip the dependency check.
        ExtensionManager.registerExtensionProvider(new AbstractExtensionProvider() {
            @Override
            public String getType() {
                return "plugin";
            }

            @Override
            public List<? extends AbstractExtension> getCurrentExtensions(ILimitedContext c) {
                // Builds a new list of extension entries from the shared plug-in list on each
                // call.
                return PluginManager.getPluginExtensions(c);
            }

            @Override
            public void handleStartFromOtherNode(String id) throws Exception {
                PluginManager.start(id, false, 100);
            }

            @Override
            public void handleStopFromOtherNode(String id) throws Exception {
                PluginManager.stop(id, false, false);
            }

            @Override
            public void handleUninstallFromOtherNode(String id) throws Exception {
                PluginManager.uninstall(id, false);
            }
        });
    }

    /**
     * Register an plug-in. Creates an instance and adds it to the plug-in list.
     * 
     * @param id the plug-in's ID, also the package of the plug-in class
     * @param className the plug-in's class name relative to the ID
     * @param version the plug-in's version
     * @param jarFile the jar file
     * @param requires the requires value
     * @param deferredStartPlugins the list of plugins that should be started but depend on other plug-ins to exist
     * @param runLevel the run level; below 100 plug-ins get a minimal start, at 100 or above a full start
     */
    public static void register(String id, String className, String version, File jarFile, Set<String> requires,
            Set<String> deferredStartPlugins,
            int runLevel) {
        // Example: ID a.b with class name Main loads a.b.Main, so the ID doubles as the package of
        // the plug-in class.
        String fullClassName = id + "." + className;
        log.debug("register() " + fullClassName);
        try {
            Context t0SystemContext = Tenants.getT0SystemContext();
            Class clazz = Class.forName(fullClassName);
            // newInstance needs an accessible no-argument constructor. Any failure here falls to
            // the catch at the end and is logged, so one bad jar never stops the scan.
            Object o = clazz.newInstance();
            if (o instanceof IPlugin) {
                PluginVersion nv = new PluginVersion(version);
                File propertiesFile = null;
                /* File in same path as the jar file */
                File libPropertiesFile = new File(jarFile.getParentFile().getAbsolutePath() +
                        File.separator + id + ".properties");
                if (libPropertiesFile.exists()) {
                    propertiesFile = libPropertiesFile;
                }
                /* File in the DSM_HOME/plugins folder using the plug-in ID */
                File pluginsPropertiesFile = new File(FolderUtilities.getRootFolder() + "plugins" +
                        File.separator + id + ".properties");
                if (pluginsPropertiesFile.exists()) {
                    propertiesFile = pluginsPropertiesFile;
                }
                /* Property files with a prefixed name take precedence */
                for (String prefix : FILE_NAME_PREFIX) {
                	File pluginsPropertiesFile2 = new File(FolderUtilities.getRootFolder() + "plugins" +
                			File.separator + prefix + id + ".properties");
                	if (pluginsPropertiesFile2.exists()) {
                		propertiesFile = pluginsPropertiesFile2;
                	}
                }
                // Example for ID a.b: a.b.properties beside the jar is used unless
                // plugins/a.b.properties exists under the root folder. Any of
                // plugins/plugin-a.b.properties, addon-a.b.properties or module-a.b.properties
                // overrides both, and the last of these found wins. With none present, the context
                // gets a null properties file.
                PluginContext c = new PluginContext(new PluginNamespace(id), nv, id, clazz, jarFile, propertiesFile, requires);
                IPlugin p = (IPlugin) o;
                // init runs before the plug-in is added to the list. The add must come before
                // start, because start looks the plug-in up by ID in that list.
                p.init(c);
                plugins.add(p);
                /* Is auto-start enabled */
                boolean autoStart = false;
                T0Connection t0Con = null;
                try {
                    // Auto-start is read over its own T0 connection, which the finally closes
                    // before any start work begins.
                    t0Con = t0SystemContext.beginT0Connection();
                    autoStart = getAutoStart(id, t0Con);
                }
                finally {
                    t0SystemContext.close(t0Con);
                }
                /* Start now on a minimal run level or when auto-start is enabled */
                if (runLevel < 100 || autoStart) {
                    try {
                        // A DependencyException here defers the ID to the start loop. Any other
                        // failure from start reaches the outer catch and is logged, leaving the
                        // plug-in in the list but not started.
                        start(id, false, runLevel);
                    }
                    catch (DependencyException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("The plug-in: " + id
                                    + " depends on one or more plug-ins that have not been started. The starting has been deferred because of plug-in ID: "
                                    + e.getDependencyIDs());
                        }
                        deferredStartPlugins.add(id);
                    }
                }
            }
            else {
                log.error("Attempt to register an incorrect plug-in: " + id);
            }
        }
        catch (Throwable t) {
            log.error("Unable to register plug-in: " + id, t);
        }
    }

    /**
     * Registers a plug-in found by annotation. It works like the jar variant, but the class is
     * given directly and the context has no jar. A duplicate ID throws before any work is done,
     * and the first properties candidate comes from WEB-INF/lib through the path provider.
     */
    static void register(String id, Class pluginClass, String version, Set<String> requires,
            Set<String> deferredStartPlugins, int runLevel) {
        log.debug("register() " + pluginClass.getName());

        // Sanity check to ensure we don't try to register the same plugin twice.
        Object existingPlugin = getPluginByID(id);
        // This check sits outside the try, so the IllegalStateException reaches the caller instead
        // of being logged here.
        if (existingPlugin != null) {
            log.warn("A plugin for ID " + id + " has already been registered. Skipping second registration.");
            throw new IllegalStateException("Plug-in with ID " + id + " is already loaded.");
        }

        try {
            Context t0SystemContext = Tenants.getT0SystemContext();
            Object o = pluginClass.newInstance();
            if (o instanceof IPlugin) {
                PluginVersion nv = new PluginVersion(version);
                File propertiesFile = null;
                // Looked up only when a path provider is set; the plugins-folder and prefixed
                // files below still override it.
                if (pathProvider != null) {
                    String webInfPath = pathProvider.getRealPath("/WEB-INF");
                    File libPropertiesFile = new File(webInfPath + File.separator + "lib" + File.separator + id + ".properties");
                    if (libPropertiesFile.exists()) {
                        propertiesFile = libPropertiesFile;
                    }
                }
                /* File in the DSM_HOME/plugins folder using the plug-in ID */
                File pluginsPropertiesFile = new File(FolderUtilities.getRootFolder() + "plugins" +
                        File.separator + id + ".properties");
                if (pluginsPropertiesFile.exists()) {
                    propertiesFile = pluginsPropertiesFile;
                }
                /* Property files with a prefixed name take precedence */
                for (String prefix : FILE_NAME_PREFIX) {
                	File pluginsPropertiesFile2 = new File(FolderUtilities.getRootFolder() + "plugins" +
                			File.separator + prefix + id + ".properties");
                	if (pluginsPropertiesFile2.exists()) {
                		propertiesFile = pluginsPropertiesFile2;
                	}
                }               
                // A null jar marks an annotation-registered plug-in; uninstall checks for this
                // before scheduling jar deletion.
                PluginContext c = new PluginContext(new PluginNamespace(id), nv, id, pluginClass, null, propertiesFile, requires);
                IPlugin p = (IPlugin) o;
                p.init(c);
                plugins.add(p);
                boolean autoStart = false;
                T0Connection t0Con = null;
                try {
                    t0Con = t0SystemContext.beginT0Connection();
                    autoStart = getAutoStart(id, t0Con);
                }
                finally {
                    t0SystemContext.close(t0Con);
                }
                // Same start rule as the jar variant: a minimal run level always starts the
                // plug-in, and a full one starts it only when auto-start is not disabled.
                if (runLevel < 100 || autoStart) {
                    try {
                        start(id, false, runLevel);
                    }
                    catch (DependencyException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("The plug-in: " + id
                                    + " depends on one or more plug-ins that have not been started. The starting has been deferred because of plug-in ID: "
                                    + e.getDependencyIDs());
                        }
                        deferredStartPlugins.add(id);
                    }
                }
            }
            else {
                log.error("Attempt to register an incorrect plug-in: " + id);
            }
        }
        catch (Throwable t) {
            log.error("Unable to register plug-in: " + id, t);
        }
    }
    
    /**
     * Stops all known plug-ins
     */
    public static void stop() {
        log.debug("stop()");
        // Raised first, so WS API requests stop being dispatched while the plug-ins shut down.
        shutdown = true;
        if (plugins.isEmpty()) {
            return;
        }
        for (IPlugin p : plugins) {
            try {
                // Only started plug-ins are stopped. The flag is cleared before stop(), so a
                // plug-in whose stop throws still counts as stopped. One failure does not keep the
                // rest from stopping.
                if (p.isStarted()) {
                    p.setStarted(false);
                    p.stop();
                }
            }
            catch (Throwable t) {
                log.error("Unable to stop plug-in", t);
            }
        }
    }

    /** Get plugin by plugin id. */
    private static IPlugin getPluginByID(String pluginID) {
        // Linear search by context ID. A null ID or no match gives null, and with duplicate IDs
        // the first one registered wins.
        if (pluginID == null) {
            return null;
        }

        for (IPlugin plugin : plugins) {
            if (plugin.getPluginContext().getID().equals(pluginID)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Returns an list of extensions related to plug-ins.
     * 
     * @param provider the provider (system or user)
     */
    public static List<PluginExtension> getPluginExtensions(ITimeZoneAndLocaleProvider provider) {
        // One extension entry per registered plug-in, in list order. Each entry carries the
        // plug-in's started state and whether it can be stopped or uninstalled.
        List<PluginExtension> l = new ArrayList<PluginExtension>();
        for (IPlugin p : plugins) {
            l.add(new PluginExtension(p.getPluginContext().getNamespace(), p.getPluginContext().getID(),
                    p.isStarted(),
                    p.getPluginContext().getVersion(), provider, p.canStop(), p.canUninstall()));
        }
        return l;
    }

    /**
     * Start a plugin
     * 
     * @param informOtherManagers true if this type of changed is to be communicated to other managers.
     * @param pluginID the plug-in ID to start
     * @param runLevel the run level the startup is performed on
     * @throws UnknownPluginException thrown if the plugin id can not be matched to any known plug-in
     * @throws DependencyException thrown if the plug-in depends on plug-ins that have not been started
     * @throws Exception thrown if the plug-in could not start for an unspecific error
     */
    public static void start(String pluginID, boolean informOtherManagers, int runLevel)
            throws UnknownPluginException, InvalidPluginStateRequestException, DependencyException, Exception {
        // The unknown-ID, already-started and dependency checks all run before the try, so their
        // exceptions reach the caller. The deferred-start loop relies on DependencyException
        // arriving this way. Anything thrown later is logged, saved as a failure event and
        // rethrown, and the outer catch at the end logs it again and rethrows it to the caller.
        IPlugin plugin = getPluginByID(pluginID);
        if (plugin == null) {
            throw new UnknownPluginException(pluginID);
        }
        if (plugin.isStarted()) {
            throw new InvalidPluginStateRequestException();
        }
        /* Check dependencies */
        Set<String> dIDs = new HashSet<>();
        // Example: a plug-in requiring x and y, where x is running and y is registered but
        // stopped, throws DependencyException with {y}. An ID that was never registered also
        // counts as unsatisfied.
        for (String dependsOnID : plugin.getPluginContext().getRequires()) {
            IPlugin d = getPluginByID(dependsOnID);
            if (d == null || !d.isStarted()) {
                dIDs.add(dependsOnID);
            }
        }
        /* Throw an exception if there are unsatisfied dependencies */
        if (dIDs.size() > 0) {
            throw new DependencyException(dIDs);
        }
        // Read before the try so the failure handler below can name the version.
        PluginVersion newVersion = plugin.getPluginContext().getVersion();
        try {
            Context t0SystemContext = Tenants.getT0SystemContext();
            T0Connection t0Con = null;
            try {                
                t0Con = t0SystemContext.beginT0Connection();
                /* See if we need to call the installOrUpgrade */
                if (runLevel < 100) {
                    // A minimal start skips every version check, the install and upgrade steps,
                    // and the plug-in's full start. The return still passes through the finally
                    // that closes the connection.
                    plugin.startMinimal(runLevel);
                    plugin.setStarted(true);
                    return;
                }
                boolean installedOrUpgraded = false;
                boolean freshInstall = false;
                // A forced schema upgrade, like developer mode, makes the install block below run
                // even when the stored version matches.
                boolean forceSchemaUpgrade = (Boolean) DsmProperties.FORCE_SCHEMA_UPGRADER.getValue(Globals.get().getProperties());
                // No stored version, or one that could not be read, counts as a fresh install. Any
                // difference, higher or lower, counts as an upgrade.
                PluginVersion oldVersion = PluginManager.getLastInstalledVersion(pluginID, t0Con);
                if (oldVersion == null) {
                    installedOrUpgraded = true;
                    freshInstall = true;
                }
                else if (oldVersion.compareTo(newVersion) != 0) {
                    installedOrUpgraded = true; 
                }
                
                boolean runSchemaManagerForPlugins = (Boolean)(DsmProperties.PROP_NAME_RUN_SCHEMA_MANAGER_FOR_PLUGINS.getValue(Globals.get().getProperties()));
                // DDL runs on a fresh install, in developer mode, or on an upgrade when the
                // schema-manager property is on. Example: stored 1.2.0, plug-in 1.3.0, property
                // false, not in developer mode. installedOrUpgraded is true and freshInstall is
                // false, so runDdlCommands is false and the message below is logged.
                boolean runDdlCommands = freshInstall || (installedOrUpgraded && runSchemaManagerForPlugins) || Globals.get().isDeveloperMode();
                if (!freshInstall && installedOrUpgraded && !runSchemaManagerForPlugins) {
                	log.info("Not running the built-in upgrades for module " + pluginID + " because manager.runSchemaManagerForPlugins is false for in-service upgrades");
                }
                
                String friendlyName = plugin.getPluginContext().getNamespace().getFriendlyName(t0SystemContext.getDefaultLocale());
                // The current node's one-click upgrade flags decide below whether post-upgrade
                // tasks run on this node.
                ManagerNode currentNode = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID(), t0Con);
                /* Upgrade, Install or no Upgrade needed */
                if (Globals.get().isDeveloperMode() || installedOrUpgraded || forceSchemaUpgrade) {
                    /* if this is an upgrade OR first install */
                    if (freshInstall) {
                        // Versions are logged only when they changed; a forced or developer-mode
                        // run with the same version logs nothing here.
                        log.info(plugin.getClass().getSimpleName() + " Installed (" + newVersion + ")");
                    }
                    else if (newVersion.compareTo(oldVersion) != 0) {
                        log.info(plugin.getClass().getSimpleName() + " Upgraded (" + oldVersion + "->" + newVersion + ")");
                    }
                    TNConnection tNCon = null;
                    try {
                        tNCon = t0SystemContext.beginConnection();
                        // Update the progress for the upgrade or install process
                        if (freshInstall) {
                            // A plug-in without a friendly name gets the generic install or
                            // upgrade progress message.
                            if (friendlyName != null && !friendlyName.isEmpty()) {
                                StartupProgress.set(new Resource(CoreNamespace.CNS, "all.startup.installing",
                                        new Object[] { friendlyName }));
                            } else {
                                StartupProgress.set(new Resource(CoreNamespace.CNS, "all.startup.installingPlugin"));
                            }
                        } else {
                            if (friendlyName != null && !friendlyName.isEmpty()) {
                                StartupProgress.set(new Resource(CoreNamespace.CNS, "all.startup.upgrading",
                                        new Object[] { friendlyName }));
                            } else {
                                StartupProgress.set(new Resource(CoreNamespace.CNS, "all.startup.upgradingPlugin"));
                            }
                        }
                        // freshInstall is assigned more than once, so the anonymous callback below
                        // can only capture a final copy.
                        final boolean fFreshInstall = freshInstall;
                        final IPlugin fPlugin = plugin;
                        
                        // The order is pre-upgrade tasks, the schema upgrader, post-upgrade tasks,
                        // then each tenant's installedOrUpgraded callback. An exception at any
                        // step skips the remaining steps and the version update.
                        runPreUpgradeTasks(fPlugin, fFreshInstall);
                        
                        // A fresh install upgrades from "0.0.0"; otherwise the upgrade goes from
                        // the stored version to the plug-in's version.
                        DsmPluginSchemaUpgrader schemaUpgrader = new DsmPluginSchemaUpgrader(Tenants.getTenantContextsToUpgradeMap(false), fPlugin, runDdlCommands,
                        																		oldVersion == null ? "0.0.0" : oldVersion.toString(), newVersion.toString(),
                        																		fFreshInstall, FeatureFlagClient.instance());
                        schemaUpgrader.runSchemaUpgrader();
                        
                        // Only run the post upgrade tasks if this node is not a oneclick node
                        // or is the final node for an active oneclick upgrade operation
                        if (!currentNode.isOneClickUpgrade() || currentNode.isOneClickUpgradeFinalNode()) {
                        	runPostUpgradeTasks(fPlugin, fFreshInstall);
                        }

                        Tenants.callbackForAllTenants(new Tenants.TenantCallback() {
                            @Override
                            public void go(SystemContext context) throws Exception {
                                fPlugin.installedOrUpgraded(fFreshInstall, context);
                            }
                            @Override
                            public void handleOperationFailure(SystemContext context) {}
                        }, true, true);
                        
                        // Written only after every step above has succeeded. A failed install or
                        // upgrade therefore leaves the old stored version and is attempted again
                        // on the next start.
                        setLastInstalledVersion(pluginID, newVersion, t0Con);
                        /* Log success event */
                        if (freshInstall) {
                            SystemEventPeer.saveEvent(
                                    SystemEvent.Type.PLUGIN_INSTALL_SUCCESS,
                                    new Resource(CoreNamespace.CNS,
                                            "all.systemEvents.descriptions.pluginInstallSuccess", new Object[] { pluginID, newVersion.toString() }),
                                    tNCon);
                        }
                        else {
                            SystemEventPeer
                                    .saveEvent(
                                            SystemEvent.Type.PLUGIN_UPGRADE_SUCCESS,
                                            new Resource(CoreNamespace.CNS,
                                                    "all.systemEvents.descriptions.pluginUpgradeSuccess", new Object[] { pluginID,
                                                            oldVersion == null ? "" : oldVersion.toString(), newVersion.toString() }),
                                            tNCon);
                        }
                    }
                    catch (Exception ex) {
                        // The failure is saved as an event of the matching kind and rethrown. The
                        // plug-in is not started, and the handler below also records a start
                        // failure.
                        log.error("Unable to install or upgrade the plugin for id: " + pluginID, ex);
                        /* Log failure event */
                        if (freshInstall) {
                            SystemEventPeer
                                    .saveEvent(
                                            SystemEvent.Type.PLUGIN_INSTALL_FAILED,
                                            new Resource(CoreNamespace.CNS,
                                                    "all.systemEvents.descriptions.pluginInstallFailed", new Object[] { pluginID,
                                                            newVersion.toString(), ex.getMessage() }),
                                            tNCon);
                        }
                        else {
                            SystemEventPeer
                                    .saveEvent(
                                            SystemEvent.Type.PLUGIN_UPGRADE_FAILED,
                                            new Resource(CoreNamespace.CNS,
                                                    "all.systemEvents.descriptions.pluginUpgradeFailed", new Object[] { pluginID,
                                                            oldVersion == null ? "" : oldVersion.toString(), newVersion.toString(), ex.getMessage() }),
                                            tNCon);
                        }
                        throw ex;
                    }
                    finally {
                        t0SystemContext.close(tNCon);
                    }
                }
                else if (currentNode.isOneClickUpgrade() && currentNode.isOneClickUpgradeFinalNode()) {
                    // No upgrade needed here, but the final node of a oneclick upgrade runs the post upgrade tasks
                    runPostUpgradeTasks(plugin, false);
                }
                // Closed before the plug-in's own start so the connection is not held during it.
                // Setting it to null keeps the finally below from closing it a second time.
                t0SystemContext.close(t0Con);
                t0Con = null;
                
                // Update the progress to reflect starting the plugin
                if (friendlyName != null && !friendlyName.isEmpty()) {
                    StartupProgress.set(new Resource(CoreNamespace.CNS, "all.startup.starting",
                            new Object[] { friendlyName }));
                } else {
                    StartupProgress.set(new Resource(CoreNamespace.CNS, "all.startup.startingPlugin"));
                }
                /* Now call the start method */
                plugin.start();
                // Marked started only after start() returns, so a plug-in whose start throws stays
                // stopped and can be started again.
                plugin.setStarted(true);
                // Only a locally requested start is announced; starts triggered by another node
                // pass false.
                if (informOtherManagers) {
                    ManagerMessages.createManagerMessage(ManagerMessages.Type.PLUGIN_START, null, pluginID,
                            t0SystemContext);
                }
            }
            catch (Exception ex) {
                // Any failure after the pre-checks, including a rethrown install or upgrade
                // failure, is saved as a start-failure event on a separate connection and then
                // rethrown.
                log.error("Unable to start plug-in for id: " + pluginID, ex);
                TNConnection tnCon = null;
                try {
                    tnCon = t0SystemContext.beginConnection();
                    SystemEventPeer
                            .saveEvent(
                                    SystemEvent.Type.PLUGIN_START_FAILED,
                                    new Resource(CoreNamespace.CNS,
                                            "all.systemEvents.descriptions.pluginInstallFailed", new Object[] { pluginID,
                                                    newVersion.toString(), ex.getMessage() }),
                                    tnCon);
                }
                finally {
                    t0SystemContext.close(tnCon);
                }
                throw ex;
            }
            finally {
                t0SystemContext.close(t0Con);
            }
        }
        catch (Exception ex) {
            log.error("Unable to start plug-in for id: " + pluginID, ex);
            throw ex;
        }
    }

    public static void stop(String pluginID, boolean informOtherManagers, boolean checkDependencies)
            throws DependencyException, UnknownPluginException, InvalidPluginStateRequestException, Exception {
        IPlugin p = getPluginByID(pluginID);
        if (p == null) {
            throw new UnknownPluginException(pluginID);
        }
        if (!p.isStarted()) {
            throw new InvalidPluginStateRequestException();
        }
        // Example: stopping x while started plug-in y lists x among its requirements throws
        // DependencyException with {y}. Stopped dependants and the plug-in itself are ignored.
        if (checkDependencies) {
            /* Check dependencies */
            Set<String> dIDs = new HashSet<>();
            for (IPlugin otherPlugin : plugins) {
                if (!otherPlugin.getPluginContext().getID().equals(pluginID) && otherPlugin.isStarted()) {
                    // check to see if this other plugin depends on the plugin being stopped
                    for (String dependsOnID : otherPlugin.getPluginContext().getRequires()) {
                        if (dependsOnID.equals(pluginID)) {
                            dIDs.add(otherPlugin.getPluginContext().getID());
                        }
                    }
                }
            }
            /* Throw an exception if there are unsatisfied dependencies */
            if (dIDs.size() > 0) {
                throw new DependencyException(dIDs);
            }
        }
        try {            
            // stop() runs before the flag is cleared. A failing stop therefore leaves the plug-in
            // marked started and skips both the message and the tagging restart.
            p.stop();
            p.setStarted(false);
            Context t0SystemContext = Tenants.getT0SystemContext();
            if (informOtherManagers) {
                ManagerMessages.createManagerMessage(ManagerMessages.Type.PLUGIN_STOP, null, pluginID,
                        t0SystemContext);
            }
        }
        catch (Exception ex) {
            log.error("Unable to stop plug-in for id: " + pluginID, ex);
            throw ex;
        }
        // Reached only after a successful stop, since failures are rethrown above.
        TaggingSystem.restartForAllTenants();
    }

    public static void uninstall(String pluginID, boolean informOtherManagers) throws DependencyException,
            UnknownPluginException, InvalidPluginStateRequestException, Exception {
        IPlugin p = getPluginByID(pluginID);
        if (p == null) {
            throw new UnknownPluginException(pluginID);
        }
        // A running plug-in is stopped with the dependency check, so a running dependant makes
        // uninstall throw DependencyException before anything is removed.
        if (p.isStarted()) {
            stop(pluginID, informOtherManagers, true);
        }
        try {
            Context t0SystemContext = Tenants.getT0SystemContext();
            T0Connection t0Con = null;
            try {
                log.info("Uninstalling " + pluginID);
                final IPlugin fp = p;
                // Each tenant's uninstall hook runs first, then settings are cleared and files
                // scheduled for deletion. The plug-in is dropped from the list last, so a failure
                // in any earlier step keeps it registered.
                Tenants.callbackForAllTenants(new Tenants.TenantCallback() {
                    @Override
                    public void go(SystemContext context) throws Exception {
                        fp.uninstall(context);
                    }

                    @Override
                    public void handleOperationFailure(SystemContext context) {
                    }
                }, true, true);
                log.info("Removing Plugin Settings For " + pluginID);
                t0Con = t0SystemContext.beginT0Connection();
                PluginSettingPeer.clearPluginSettings(pluginID, t0Con);
                t0SystemContext.close(t0Con);
                /* Plug-ins registered from an annotation have no jar */
                if (p.getPluginContext().getJar() != null) {
                    log.info("Marking the active JAR for delete on exit: " + p.getPluginContext().getJar().getAbsolutePath());
                    // deleteOnExit removes the jar when this JVM exits, and the service utility
                    // also schedules its removal from lib on the next service start.
                    p.getPluginContext().getJar().deleteOnExit();
                    /* schedule the jar for deletion from lib on the next service start */
                    ServiceUtilities.deleteFromLibOnServiceStart(p.getPluginContext().getJar().getName());
                }
                /* Look in the location folder for any plug-ins that have this id as part of the name */
                File pluginDirectory = new File(FolderUtilities.getRootFolder() + "plugins");
                final String pluginID2 = pluginID;
                if (pluginDirectory.exists()) {
                    // The file name is lowercased and split on "-". Example for ID a.b:
                    // plugin-a.b-2.0.jar and a.b-2.0.jar match. plugin-a.b.jar does not match
                    // because its second part is a.b.jar, and a.b.jar does not match because it
                    // has only one part.
                    FileFilter deleteFilter = new FileFilter() {
                        public boolean accept(File canidate) {
                            String fileName = canidate.getName().toLowerCase();
                            String[] canidateParts = fileName.split("-");
                             return canidateParts.length > 1 && (("plugin".equals(canidateParts[0]) && pluginID2.equals(canidateParts[1])) || (pluginID2.equals(canidateParts[0])))
                                    && fileName.endsWith(".jar");
                        }

                    };
                    for (File f : pluginDirectory.listFiles(deleteFilter)) {
                        try {
                            log.info("Deleting: " + f.getName() + " from plugins directory");
                            // The result of delete is not checked and errors are ignored, so the
                            // loop continues with the next file.
                            f.delete();
                        }
                        catch (Throwable e) {

                        }
                    }
                }
                plugins.remove(p);

                if (informOtherManagers) {
                    ManagerMessages.createManagerMessage(ManagerMessages.Type.PLUGIN_UNINSTALL, null, pluginID, t0SystemContext);
                }
            }
            catch (Exception ex) {
                log.error("Unable to uninstall plug-in for id: " + pluginID, ex);
                /* Log failed event */
                SystemEventPeer.saveEvent(SystemEvent.Type.PLUGIN_UNINSTALL_FAILED,
                        new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.pluginUninstallFailed",
                                new Object[] { pluginID, p.getPluginContext().getVersion(), ex.getMessage() }), t0SystemContext);
                throw ex;
            }
            finally {
                t0SystemContext.close(t0Con);
            }
        }
        catch (Exception ex) {
            // Errors from the uninstall steps are logged here and not passed to the caller; errors
            // from the stop above still propagate.
            log.error("Unable to uninstall plug-in for id: " + pluginID, ex);
        }
    }

    /** get a plugin setting */
    public static String getProperty(String pluginID, String key, T0Connection con) {
        try {            
            // Read errors are logged without the exception and give null.
            return PluginSettingPeer.getPluginSetting(pluginID, key, con);
        }
        catch (Exception ex) {
            log.error("Unable to get plug-in setting for: " + pluginID + " key: " + key);
            return null;
        }
    }
    
    /** set a plugin setting */
    public static void setProperty(String pluginID,  String key, String value, T0Connection con) {
        try {          
            // Write errors are logged only; the caller is not told.
            PluginSettingPeer.setPluginSetting(pluginID, key, value, con);
        }
        catch (Exception ex) {
            log.error("Unable to set plug-in setting for: " + pluginID + " key: " + key);
        }
    }

    /** get the last installed version */
    private static PluginVersion getLastInstalledVersion(String pluginID, T0Connection con) {
        try {            
            String v = PluginSettingPeer.getPluginSetting(pluginID, PLUGIN_SETTING_LAST_INSTALLED_VERSION, con);
            // Null or empty means no recorded version, which start treats as a fresh install; a
            // read error is treated the same way.
            if (v != null && v.length() > 0) {
                return new PluginVersion(v);
            }
            return null;
        }
        catch (Exception ex) {
            log.error("Unable to get plug-in setting for: " + pluginID + " key: " + 
                    PluginManager.PLUGIN_SETTING_LAST_INSTALLED_VERSION);
            return null;
        }
    }

    /** set the last installed version */
    private static void setLastInstalledVersion(String pluginID, PluginVersion value, T0Connection con) {
        try {            
            // A failed write is logged and not thrown, so start still completes and the next start
            // sees the old version again.
            PluginSettingPeer.setPluginSetting(pluginID, PLUGIN_SETTING_LAST_INSTALLED_VERSION, value.toString(),
                    con);
        }
        catch (Exception ex) {
            log.error("Unable to set plug-in setting for: " + pluginID + " key: " + 
                    PluginManager.PLUGIN_SETTING_LAST_INSTALLED_VERSION);
        }
    }

    /** get auto-start */
    protected static boolean getAutoStart(String pluginID, T0Connection con) {
        try {            
            String val = PluginSettingPeer.getPluginSetting(pluginID, PLUGIN_SETTING_AUTO_START, con);
            // Only the exact value "disabled" turns auto-start off. A missing, empty or any other
            // value means auto-start, and so does a read error. Example: "Disabled" with a capital
            // letter still auto-starts.
            return !(val != null && val.equals("disabled"));
        }
        catch (Exception ex) {
            log.error("Unable to check auto-start for: " + pluginID + " key: " + PLUGIN_SETTING_AUTO_START);
            return true;
        }
    }

    /** Set auto-start */
    protected static void setAutoStart(String pluginID, boolean autoStart, T0Connection con) throws Exception {
        try {            
            // Enabling writes an empty string rather than removing the key, and getAutoStart
            // treats it as enabled. Unlike the other setters here, this one rethrows its errors.
            PluginSettingPeer.setPluginSetting(pluginID, PLUGIN_SETTING_AUTO_START, autoStart ? "" :
                    "disabled", con);
        }
        catch (Exception ex) {
            log.error("Unable to set auto-start setting for: " + pluginID + " key: " + PLUGIN_SETTING_AUTO_START);
            throw ex;
        }
    }

    /** Filter for getting the plug-in jars */
    private static class PluginJarFileFilter implements FileFilter {
        public PluginJarFileFilter() {
        }

        public boolean accept(File pathname) {
            // The name is lowercased before the checks, so Plugin-Foo.JAR is accepted while
            // foo-plugin.jar is rejected.
            String fileName = pathname.getName().toLowerCase();
            boolean validPrefix = false;
            for(String s : FILE_NAME_PREFIX) {
            	if (fileName.startsWith(s)) {
            		validPrefix = true;
            	}
            }
            return validPrefix && fileName.endsWith(".jar");
        }

    }
    
    /**
     * Handles the incoming request by locating the plug-in with a matching id and has
     * the plug-in handle the request.
     * @param pluginID the id of the plug-in
     * @param input the request
     * @param context the context
     * @return the plug-in's response, or an empty string if no plug-in handled the request
     * @throws Exception thrown on error
     */
    public static String handelWSAPIRequest(String pluginID, String input, UserContext context) throws Exception {
        // Once stop() has set the shutdown flag, every request gets an empty string without
        // reaching a plug-in.
        if (shutdown) {
            return "";
        }
        // Iterates a copy so registrations or uninstalls during a long request do not disturb the
        // loop. The first plug-in with an equal ID handles the request.
        for (IPlugin p : new ArrayList<IPlugin>(plugins)) {
            try {
                if (ObjectUtils.equals(p.getPluginContext().getID(),pluginID)) {
                    return p.handelWSAPIRequest(input, context);
                }
            }
            catch (Exception ex) {
                log.error("Error with handelWSAPIRequest for plug-in ID: " + pluginID, ex);
                // A plug-in's exception is logged and rethrown to the caller instead of being
                // turned into an empty answer.
                throw ex;
            }
        }
        log.warn("No plug-in to dispatch handelWSAPIRequest to for plug-in ID: " + pluginID);
        return "";
    }

    /**
     * Parses a comma seperated string to create a set of strings.
     * 
     * @param requires the comma seperated string
     * @return the set of strings
     */
    static Set<String> parseRequires(String requires) {
        Set<String> set = new HashSet<>();
        // Example: " a, ,b ,a" gives {a, b}: parts are trimmed, empty ones are dropped and
        // duplicates merge. Null or blank input gives an empty set.
        if (requires != null && requires.trim().length() > 0) {
            for (String s : requires.split(",")) {
                s = s.trim();
                if (!s.isEmpty()) {
                    set.add(s);
                }
            }
        }
        return set;
    }

    /**
     * Returns the comma space seperated string of the "friendly names" for the set of plug-in IDs.
     * @param pluginIDs the plug-in ids
     * @param lp the local provider for getting the locale
     * @return the comma seperated string
     */
    public static String getPluginFriendlyNames(Set<String> pluginIDs, ITimeZoneAndLocaleProvider lp) {
        CommaSpaceSeparatedStringBuilder c = new CommaSpaceSeparatedStringBuilder();
        for (String id : pluginIDs) {
            Namespace ns = new PluginNamespace(id);
            String s = ns.getFriendlyName(lp.getLocale());
            if (!s.isEmpty()) {
                c.append(s);
            }
            else {
                // An ID without a friendly name is shown as the core resource text for a plug-in
                // followed by the ID.
                c.append(ManagerGlobals.getCoreRM(lp).getString("all.extension.plugin") + " " + id);
            }
        }
        return c.toString();
    }

    /**
     * Runs full initialization of a new tenant and hooks every loaded plug-in into its three
     * phases. Before the startup threads, the callback registers alert types, saves tenant
     * settings, upgrades each plug-in's tenant schema and calls its fresh-install hook. After the
     * threads it calls postTenantCreation, and after the administrator account exists it calls
     * postTenantAdministratorAccountCreation. Failures are reported as MTException.
     */
    public static void configureNewTenant(Context context, final TenantInfo tenantInfo, String adminAcct, String adminPass, String adminEmail, String[] activationCodes, boolean confirmationRequired, TenantCacheActionInfo cacheInfo) throws MTException {
        log.info("configuring tenant: " + tenantInfo);
        try {            
            // A role 0 system context for the new tenant, shared by all three callback phases
            // below.
            final SystemContext tenantContext = new SystemContext(tenantInfo, new RoleInfo(0));
            Core.startFullTenantInitialization(context, tenantInfo, new Core.IStartupCallback() {
                public void processPreThreads(Properties properties) throws Exception {
                    GlobalPlatformHook.registerCoreAlertTypes(Platform.getPlatform(CoreNamespace.CNS), tenantContext);
                    try (TNConnection connection = tenantContext.beginConnection()) {
                        // The three settings are saved on one connection that the
                        // try-with-resources closes.
                        Settings.saveSystemSetting(SystemSettingEditable.agentInitiatedActivation, 1, null, connection);
                        Settings.saveSystemSetting(SystemSettingEditable.agentInitiatedActivationAllowHostname, true, null, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.migrateSyslogSettings, true, null, connection);
                    } catch (SQLException ex) {
                        // A settings failure is logged only, so plug-in setup for the tenant still
                        // runs.
                        PluginManager.log.error("Could not update tenant settings");
                    }
                    List<IPlugin> installedPlugins = PluginManager.getPlugins();
                    for (IPlugin plugin : installedPlugins) {
                        // Each plug-in's tenant schema is upgraded to its current version before
                        // its installedOrUpgraded hook runs as a fresh install.
                        TenantPluginUpgrader tenantUpgrader = new TenantPluginUpgrader(tenantContext, plugin, plugin.getPluginContext().getVersion().toString(), FeatureFlagClient.instance());
                        tenantUpgrader.upgradeTenant(tenantContext.getTenantInfo().getID());
                        plugin.installedOrUpgraded(true, tenantContext);
                    }
                }

                @Override
                public void processPostThreads() throws Exception {
                    Core.IStartupCallback.super.processPostThreads();
                    for(IPlugin curPlugin : PluginManager.getPlugins()) {
                        // Called with true and a null second argument for every loaded plug-in, in
                        // list order.
                        curPlugin.postTenantCreation(true, null, tenantContext);
                    }
                }

                @Override
                public void processPostNewTenantAdministratorAccountCreation() throws Exception {
                    Core.IStartupCallback.super.processPostNewTenantAdministratorAccountCreation();
                    for(IPlugin curPlugin : PluginManager.getPlugins()) {
                        curPlugin.postTenantAdministratorAccountCreation(tenantContext);
                    }
                }
            }, adminAcct, adminPass, adminEmail, activationCodes, confirmationRequired, cacheInfo);
        }
        catch (Exception ex) {
            log.error("Error initializing new tenant database", ex);
            // An MTException passes through unchanged; any other failure is wrapped, so callers
            // only ever see MTException.
            if (ex instanceof MTException) {
                throw (MTException) ex;
            }
            throw new MTException(ex);
        }
    }

    /**
     * Pre- and post-upgrade tasks differ only in the T0 and TN registry names handed to the shared
     * runner.
     */
    private static void runPreUpgradeTasks(final IPlugin plugin, final boolean freshInstall) throws Exception {
        runUpgradeTasks("T0PreDbUpgrade", "TNPreDbUpgrade", plugin, freshInstall);
    }

    private static void runPostUpgradeTasks(final IPlugin plugin, final boolean freshInstall) throws Exception {
        runUpgradeTasks("T0PostDbUpgrade", "TNPostDbUpgrade", plugin, freshInstall);
    }
    
    private static void runUpgradeTasks(final String t0Registry, final String tnRegistry, final IPlugin plugin, final boolean freshInstall) throws Exception {
		// Runs the plug-in's tasks from the given registries in each tenant's system context, with
		// the fresh-install flag passed through. handleOperationFailure logs both registry names
		// and the tenant ID.
		Tenants.callbackForAllTenants(new Tenants.TenantCallback() {

            @Override
            public void go(SystemContext c) throws Exception {
                UpgradeTaskRegistries.handlePluginUpgradeTasks(plugin.getNamespace(), freshInstall, t0Registry, tnRegistry, c);
            }

            @Override
            public void handleOperationFailure(SystemContext c) {
            	PluginManager.log.error("Failed " + t0Registry + " or " + tnRegistry + " for tenant " + c.getTenantInfo().getID());
            }
            
        }, true, true);
	}
}
