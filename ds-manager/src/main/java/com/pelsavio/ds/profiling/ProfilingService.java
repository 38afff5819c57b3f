package com.pelsavio.ds.profiling;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.ITenantInfo;

/**
 * Counts and times the requests of one kind of service (screens, RPCs, the computer API) for one
 * tenant: how many ran, how many run now, their total and longest time. When profiling is on for
 * the tenant and service (see {@link #configure(boolean, int, String, long)}; the profiling
 * settings screen saves it as hidden system settings), requests that take longer than the
 * threshold are logged.
 */
public final class ProfilingService {

    private static final Log log = LogFactory.getLog(ProfilingService.class);

    /** The services whose requests are profiled. */
    public enum ServiceName {
        SCREEN, RPC, COMPUTER_API
    }

    /** Tenant id of the services of requests without tenant. */
    public static final int NO_TENANT = -1;

    private static final Map<String, ProfilingService> services = new ConcurrentHashMap<String, ProfilingService>();

    private static volatile boolean profilingEnabled = false;
    private static volatile int profiledTenantID = NO_TENANT;
    private static volatile String profiledService = "";
    private static volatile long thresholdMillis = 0L;
    private static volatile boolean configured = false;

    private final int tenantID;
    private final ServiceName serviceName;
    private final AtomicLong started = new AtomicLong();
    private final AtomicLong finished = new AtomicLong();
    private final AtomicLong totalMillis = new AtomicLong();
    private final AtomicLong maxMillis = new AtomicLong();
    private final AtomicLong slowRequests = new AtomicLong();
    private final Set<ProfiledCode.ProfiledCodeRequest> running = Collections
            .newSetFromMap(new ConcurrentHashMap<ProfiledCode.ProfiledCodeRequest, Boolean>());

    private ProfilingService(int tenantID, ServiceName serviceName) {
        this.tenantID = tenantID;
        this.serviceName = serviceName;
    }

    /**
     * The service of the tenant (null for requests without tenant).
     */
    public static ProfilingService getService(ITenantInfo tenant, ServiceName serviceName) {
        Integer id = tenant == null ? null : tenant.getID();
        return getService(id == null ? NO_TENANT : id.intValue(), serviceName);
    }

    public static ProfilingService getService(int tenantID, ServiceName serviceName) {
        configureFromSettings();
        if (serviceName == null) {
            throw new IllegalArgumentException("serviceName");
        }
        return services.computeIfAbsent(tenantID + ":" + serviceName.name(), k -> new ProfilingService(tenantID, serviceName));
    }

    /**
     * Sets what is profiled.
     *
     * @param enabled         profiling on or off
     * @param tenantID        the tenant whose requests are logged, {@link #NO_TENANT} (-1) for all
     * @param service         the service name ({@link ServiceName#name()}) whose requests are
     *                        logged, "" or null for all
     * @param thresholdMillis requests longer than this are logged
     */
    public static void configure(boolean enabled, int tenantID, String service, long thresholdMillis) {
        ProfilingService.configured = true;
        ProfilingService.profilingEnabled = enabled;
        ProfilingService.profiledTenantID = tenantID;
        ProfilingService.profiledService = service == null ? "" : service;
        ProfilingService.thresholdMillis = Math.max(0L, thresholdMillis);
    }

    /**
     * Once, before the first use: what the profiling settings screen saved (the hidden system
     * settings of the primary tenant), for the requests and for the maintenance timings.
     */
    static void configureFromSettings() {
        if (configured) {
            return;
        }
        synchronized (ProfilingService.class) {
            if (configured) {
                return;
            }
            configured = true;
            try {
                configure(Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.profilingEnabled),
                        Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.profileTenant),
                        Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.profileService),
                        Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.profileMethodsLongerThan));
                TimingService.getService().setLogThresholdMillis(
                        Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.profileMaintenanceJobsLongerThan));
            } catch (RuntimeException e) {
                log.warn("Unable to read the profiling settings; profiling stays off", e);
            }
        }
    }

    public static boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    /** Whether requests of this service are logged now. */
    public boolean isProfiled() {
        return profilingEnabled && (profiledTenantID == NO_TENANT || profiledTenantID == tenantID)
                && (profiledService.isEmpty() || profiledService.equals(serviceName.name()));
    }

    public void requestStarting(ProfiledCode.ProfiledCodeRequest request) {
        request.start();
        started.incrementAndGet();
        running.add(request);
    }

    public void requestFinished(ProfiledCode.ProfiledCodeRequest request) {
        request.finish();
        if (!running.remove(request)) {
            return; // not started here, or finished twice
        }
        finished.incrementAndGet();
        long d = request.getDuration();
        totalMillis.addAndGet(d);
        maxMillis.accumulateAndGet(d, Math::max);
        if (isProfiled() && d > thresholdMillis) {
            slowRequests.incrementAndGet();
            log.info("Profiling: " + serviceName + " request " + request.getName() + " of tenant " + tenantID + " took " + d + " ms");
        }
    }

    public int getTenantID() {
        return tenantID;
    }

    public ServiceName getServiceName() {
        return serviceName;
    }

    public long getStartedCount() {
        return started.get();
    }

    public long getFinishedCount() {
        return finished.get();
    }

    public int getRunningCount() {
        return running.size();
    }

    public long getTotalMillis() {
        return totalMillis.get();
    }

    public long getMaxMillis() {
        return maxMillis.get();
    }

    public double getAverageMillis() {
        long f = finished.get();
        return f == 0 ? 0.0 : (double) totalMillis.get() / f;
    }

    /** The requests logged as slower than the threshold. */
    public long getSlowRequestCount() {
        return slowRequests.get();
    }
}
