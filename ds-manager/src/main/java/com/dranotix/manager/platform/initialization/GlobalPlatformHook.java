package com.dranotix.manager.platform.initialization;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeCore;
import com.dranotix.manager.core.alerts.alerttypes.dataproviders.AlertDataFactoryCore;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.protocol.objects.CoreSCCPFactory;
import com.dranotix.manager.core.scheduler.JobMetrics;
import com.dranotix.manager.core.scheduler.jobschedulers.PluggableJobSchedulerData;
import com.dranotix.manager.core.util.CoreSourceControl;
import com.dranotix.manager.core.vs.CoreApplierFactory;
import com.dranotix.manager.webclient.scheduler.jobschedulers.TenantInitializationJobScheduler;
import com.dranotix.manager.webclient.scheduler.jobschedulers.jobs.TenantInitializationJobFactory;
import com.pelsavio.ds.platform.api.AlertManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractOverrideItem;
import com.pelsavio.ds.platform.objects.ui.AbstractOverrideProvider;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the core extensions with the CNS platform: job metric graphs, alert types, the
 * override provider, job schedulers, the SCCP and applier factories, the source control plugin and
 * unsecure screens.
 */
public class GlobalPlatformHook {

    protected static final Log log = LogFactory.getLog(GlobalPlatformHook.class);

    /**
     * Volatile so a value set by one thread is seen by readers on other threads. start() never
     * sets it; only setInitialized does.
     */
    private static volatile boolean initialized = false;

    public static final int TENANT_INITIALIZATION_SCHEDULER_LOCK_ID = 1000;
    public static final String TENANT_INITIALIZATION_SCHEDULER_LOCK_DESCRIPTOR = "TENANT_INITIALIZATION_JOBSCHEDULER_LOCK";
    private static PluggableJobSchedulerData tenantInitializationJobSchedulerData;

    /**
     * Steps run in the order listed. An exception from any step skips every later step and is only
     * logged, so a failure here can leave the job schedulers or factories unregistered.
     */
    public static void start() {
        try {
            Platform p = Platform.getPlatform(CoreNamespace.CNS);
            registerJobMetrics(p);
            // Core alert types are installed in the T0 system context.
            registerCoreAlertTypes(p, Tenants.getT0SystemContext());
            registerOverrideProvider(p);
            registerJobSchedulers(p);
            p.getProtocolManager().registerSCCPFactory(new CoreSCCPFactory());
            p.getSecurityUpdateApplierManager().registerApplierFactory(new CoreApplierFactory());
            p.getSourceControlManager().registerPlugin(new CoreSourceControl());
            registerUnsecureScreen(p);
        } catch (Exception ex) {
            log.error("Error", ex);
        }
    }

    private static void registerJobMetrics(Platform p) {
        // The graph descriptors are registered only in developer or tester mode.
        if (Globals.get().isDeveloperMode() || Globals.get().isTesterMode()) {
            p.getSystemGraphManager()
             .registerGraphDescriptor(new JobMetrics.JobMetricsWeightDescriptor());
            p.getSystemGraphManager()
             .registerGraphDescriptor(new JobMetrics.JobMetricsCountDescriptor());
            p.getSystemGraphManager()
             .registerGraphDescriptor(new JobMetrics.JobMetricsAgentInitiatedCountDescriptor());
        }
    }

    public static void registerCoreAlertTypes(Platform p, SystemContext context) {
        AlertManager alertTypeManager = p.getAlertTypeManager();
        alertTypeManager.registerAlertDataFactory(new AlertDataFactoryCore());

        // Each type is installed before it is registered. A failure on one type is logged and the
        // loop moves on to the next.
        for (AlertTypeCore coreAlertType : AlertTypeCore.allCoreAlertTypes) {
            AbstractAlertType alertType = coreAlertType;
            try {
                alertTypeManager.installAlertType(alertType, context);
                alertTypeManager.registerAlertType(alertType);
            } catch (Exception ex) {
                log.error("Unable to register core alert", ex);
            }
        }
    }

    private static void registerOverrideProvider(Platform p) {
        p.getUIExtensionsManager().registerOverrideProvider(new AbstractOverrideProvider() {
            public Resource getName() {
                return new Resource(CoreNamespace.CNS, "overrides.system");
            }

            public List<AbstractOverrideItem> getOverrideItems() {
                List<AbstractOverrideItem> items = new ArrayList<>();
                items.add(new AbstractOverrideItem() {
                    public Resource getName() {
                        return new Resource(CoreNamespace.CNS, "overrides.computerSettingsOverridden");
                    }

                    public int getHostOverrideCount(IHost o, TNSession con) throws SQLException {
                        // Assumes every IHost passed in is a Host; any other implementation throws
                        // ClassCastException.
                        return ((Host) o).countHostLevelSettings(con);
                    }

                    // Clears all advanced settings. The argument order differs from the profile
                    // variant below: session before filter here, filter before session there.
                    public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession con)
                      throws Exception {
                        ((Host) o).clearHostLevelSettings(
                          l, con, AdvancedSettingPlugin.FILTER_ALL_ADVANCED_SETTINGS, xmlWriter);
                    }

                    public int getProfileOverrideCount(ISecurityProfile o, TNSession con) throws SQLException {
                        return ((SecurityProfile) o).countSecurityProfileLevelSettings(con);
                    }

                    public void clearProfileOverrides(ISecurityProfile o, XMLWriter xmlWriter, Locale l, TNSession con)
                      throws Exception {
                        ((SecurityProfile) o).clearSecurityProfileLevelSettings(
                          l, AdvancedSettingPlugin.FILTER_ALL_ADVANCED_SETTINGS, con, xmlWriter);
                    }
                });
                return items;
            }
        });
    }

    /**
     * Both paths are registered in the platform's own namespace.
     */
    private static void registerUnsecureScreen(Platform p) {
        p.getScreenManager()
         .registerUnsecureScreenPath(new ScreenPath(p.getNamespace(), "PasswordReset", ""));
        p.getScreenManager()
         .registerUnsecureScreenPath(new ScreenPath(p.getNamespace(), "PasswordUpdate", ""));
        log.debug("Register UnSecure Screen to Platform");
    }

    public static void registerJobSchedulers(Platform p) {
        TenantInitializationJobScheduler.TenantInitializationJobSchedulerFactory jobSchedulerFactory = new TenantInitializationJobScheduler.TenantInitializationJobSchedulerFactory();
        TenantInitializationJobFactory jobFactory = new TenantInitializationJobFactory();
        // Stored in a static field, so each call replaces the data kept from any earlier call.
        tenantInitializationJobSchedulerData = new PluggableJobSchedulerData(
            jobSchedulerFactory, jobFactory);
        p.getJobSchedulerManager().registerJobSchedulerFactory(tenantInitializationJobSchedulerData);
    }

    public static boolean isInitialized() {
        return GlobalPlatformHook.initialized;
    }

    public static void setInitialized(boolean value) {
        GlobalPlatformHook.initialized = value;
    }

}
