/*
 * Loads the hidden T0 profiling and JMX logging settings on every request. On a postback it also
 * reads the form, bounds the values, saves them over one connection with an XML record of the
 * save, and then applies them to the running profiling and timing services. The getters return
 * whatever processRequest last put in the instance fields, or the field initializers if it has not
 * run. getTenants and getServices build the option lists, and their "All" entries use the same
 * sentinel values that processRequest translates on load and on save.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.Pair;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.profiling.ProfilingService;
import com.pelsavio.ds.profiling.TimingService;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * T0-only screen to view and save the hidden profiling and JMX data logging system settings.
 */
public class ProfilingSettingsBean extends ScreenBean {
    private boolean profilingEnabled;
    private boolean dsJmxDataLoggingEnabled = false;
    private boolean platformJmxDataLoggingEnabled = false;
    /**
     * The defaults of 100 and 20 only last until processRequest replaces them with the stored
     * values.
     */
    private int dsJmxLogFileSize = 100;
    /**
     * These bounds are used only by the postback clamp. They are public instance fields, not
     * constants.
     */
    public int dsJmxLogFileSizeMin = 10;
    public int dsJmxLogFileSizeMax = 500;
    private int dsJmxLogFileRotations = 20;
    public int dsJmxLogFileRotationsMin = 5;
    public int dsJmxLogFileRotationsMax = 40;
    private int profileMethodsLongerThan;
    private int profileMaintenanceJobsLongerThan;
    /**
     * It holds -1 when all tenants are selected, because that is what the "All Tenants" option
     * posts.
     */
    private int tenantId;
    private String service;
    private String component;
    private static final String ALL_SERVICES = "All Services";
    private static final String ALL_TENANTS_ID = "-1";
    /**
     * This floor applies to both profiling thresholds. It has no matching ceiling.
     */
    private static final int MINIMUM_PROFILING_THRESHOLD = 500;

    @Override
    public boolean processRequest() throws AuthenticationException {
        // Both the settings-update right and a T0 context are required. Otherwise an
        // AuthenticationException is thrown instead of showing a message.
        if (can(Rights.Right.SETTINGS_UPDATE) && context.isT0()) { // Only T0 admin can enter/view this page
            // The stored values are loaded on every request, including postbacks, so the fields
            // hold saved values before any posted value replaces them.
            profilingEnabled = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.profilingEnabled);
            dsJmxDataLoggingEnabled = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.dsJmxDataLoggingEnabled);
            platformJmxDataLoggingEnabled = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.platformJmxDataLoggingEnabled);
            dsJmxLogFileSize = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.dsJmxLogFileSize);
            dsJmxLogFileRotations = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.dsJmxLogFileRotations);
            profileMethodsLongerThan = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.profileMethodsLongerThan);
            profileMaintenanceJobsLongerThan = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.profileMaintenanceJobsLongerThan);
            tenantId = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.profileTenant);
            service = Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.profileService);
            component = Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.profileComponent);
            // An empty stored service means all services. It is shown as the ALL_SERVICES label
            // and mapped back to "" before saving.
            if (service.isEmpty()) {
                service = ALL_SERVICES;
            }
            if (isPostback()) {
                // Any exception from here through the save is caught below, where it is logged and
                // shown as an error. Fields already reassigned keep their posted values, so a
                // failure partway through leaves a mix of posted and stored values on the screen.
                try {
                    profileMethodsLongerThan = getParameterAsInt("profileMethodsLongerThan");
                    // Thresholds are raised to at least 500 with no upper bound, e.g. 100 is saved
                    // as 500.
                    if (profileMethodsLongerThan < MINIMUM_PROFILING_THRESHOLD) {
                        profileMethodsLongerThan = MINIMUM_PROFILING_THRESHOLD;
                    }
                    profileMaintenanceJobsLongerThan = getParameterAsInt("profileMaintenanceJobsLongerThan");
                    if (profileMaintenanceJobsLongerThan < MINIMUM_PROFILING_THRESHOLD) {
                        profileMaintenanceJobsLongerThan = MINIMUM_PROFILING_THRESHOLD;
                    }
                    profilingEnabled = getParameterAsBoolean("profilingEnabled");
                    dsJmxDataLoggingEnabled = getParameterAsBoolean("dsJmxDataLoggingEnabled");
                    platformJmxDataLoggingEnabled = getParameterAsBoolean("platformJmxDataLoggingEnabled");
                    dsJmxLogFileSize = getParameterAsInt("dsJmxLogFileSize");
                    dsJmxLogFileRotations = getParameterAsInt("dsJmxLogFileRotations");
                    // File size is clamped to [10, 500], e.g. 600 becomes 500 and 5 becomes 10.
                    // Rotations are clamped to [5, 40] the same way.
                    if (dsJmxLogFileSize > dsJmxLogFileSizeMax) {
                        dsJmxLogFileSize = dsJmxLogFileSizeMax;
                    }
                    if (dsJmxLogFileSize < dsJmxLogFileSizeMin) {
                        dsJmxLogFileSize = dsJmxLogFileSizeMin;
                    }
                    if (dsJmxLogFileRotations > dsJmxLogFileRotationsMax) {
                        dsJmxLogFileRotations = dsJmxLogFileRotationsMax;
                    }
                    if (dsJmxLogFileRotations < dsJmxLogFileRotationsMin) {
                        dsJmxLogFileRotations = dsJmxLogFileRotationsMin;
                    }
                    // "All Tenants" posts ALL_TENANTS_ID, so it is stored here as tenant -1.
                    tenantId = getParameterAsInt("tenant");
                    // The posted service is one of the getServices strings, so the label is turned
                    // back into "" just below.
                    service = getParameterAsString("service");
                    component = getParameterAsString("component");
                    if (service.equals(ALL_SERVICES)) {
                        service = "";
                    }

                    // save the system settings
                    try (TNConnection connection = context.beginConnection()) {
                        XMLWriter xmlWriter = new XMLWriter();
                        // Each saved setting is also written into this "SystemSettings" element,
                        // and the XML is recorded in the system event.
                        xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");

                        // These saves run in a fixed order on the same connection. If one throws,
                        // the later ones, the event and the runtime reconfiguration below are all
                        // skipped.
                        Settings.saveSystemSetting(SystemSettingHidden.profilingEnabled, profilingEnabled, xmlWriter, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.dsJmxDataLoggingEnabled, dsJmxDataLoggingEnabled, xmlWriter, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.platformJmxDataLoggingEnabled, platformJmxDataLoggingEnabled, xmlWriter, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.dsJmxLogFileSize, dsJmxLogFileSize, xmlWriter, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.dsJmxLogFileRotations, dsJmxLogFileRotations, xmlWriter, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.profileMethodsLongerThan, profileMethodsLongerThan, xmlWriter, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.profileMaintenanceJobsLongerThan, profileMaintenanceJobsLongerThan, xmlWriter, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.profileTenant, tenantId, xmlWriter, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.profileComponent, component, xmlWriter, connection);
                        Settings.saveSystemSetting(SystemSettingHidden.profileService, service, xmlWriter, connection);
                        // The element is closed before toString so the event holds a complete
                        // document.
                        xmlWriter.writeEndElement();

                        // The event is saved before the services are reconfigured, so a failed
                        // event save leaves the running services unchanged.
                        SystemEventPeer.saveEvent(SystemEvent.Type.SYSTEM_SETTINGS_SAVED, xmlWriter.toString(), connection);
                        // Component is stored but not passed here. Service is the already-mapped
                        // value, so all services reaches the profiler as "".
                        ProfilingService.configure(profilingEnabled, tenantId, service, profileMethodsLongerThan);
                        TimingService.getService().setLogThresholdMillis(profileMaintenanceJobsLongerThan);
                        // The changed flag is cleared only after the save and reconfiguration have
                        // both finished without an exception.
                        setChanged(false);
                    }
                } catch (Exception ex) {
                    log.error("Unable to save profiling settings", ex);
                    setMessage(Severity.ERROR, "Unable to save profiling settings");
                }
            }
            // It returns true both for a plain view and for a failed save. A failure shows up only
            // through the error message set in the catch.
            return true;
        } else {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen."); //$NON-NLS-1$
        }
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public boolean isDSJmxDataLoggingEnabled() {
        return dsJmxDataLoggingEnabled;
    }

    public boolean isPlatformJmxDataLoggingEnabled() {
        return platformJmxDataLoggingEnabled;
    }

    /**
     * Size and rotations are returned as strings for the form fields.
     */
    public String getJmxLogFileSize() {
        // The int is turned into a string by concatenation, e.g. 100 becomes "100".
        return dsJmxLogFileSize + "";
    }

    public String getJmxLogFileRotations() {
        return dsJmxLogFileRotations + "";
    }

    public int getProfileMethodsLongerThan() {
        return profileMethodsLongerThan;
    }

    public int getProfileMaintenanceJobsLongerThan() {
        return profileMaintenanceJobsLongerThan;
    }

    public List<Pair<String, String>> getTenants() {
        List<Pair<String, String>> tenants = new ArrayList<>();
        try {
            List<TenantInfo> tenantInfos = Tenants.getAllTenantInfoAllStates();
            for (TenantInfo tenantInfo : tenantInfos) {
                // The key is the tenant ID as text, which the postback parses back to an int
                // through getParameterAsInt("tenant").
                tenants.add(new Pair<>(tenantInfo.getID().toString(), tenantInfo.getTenantName()));
            }
        } catch (Exception ex) {
            log.warn("Unable to load tenants", ex); //$NON-NLS-1$
        }
        // Tenants are sorted by name, then "All Tenants" is inserted at index 0 so it stays first.
        // If loading fails, it is the only entry.
        Collections.sort(tenants, (o1, o2) -> o1.p2.compareTo(o2.p2));
        tenants.add(0, new Pair<>(ALL_TENANTS_ID, "All Tenants"));

        return tenants;
    }

    public List<String> getServices() {
        List<String> services = new ArrayList<>();
        // ALL_SERVICES comes first, then each ProfilingService.ServiceName in declaration order.
        services.add(ALL_SERVICES);
        for (ProfilingService.ServiceName serviceName : ProfilingService.ServiceName.values()) {
            // A chosen service string is saved exactly as posted, so these values are the ones
            // stored in profileService.
            services.add(serviceName.toString());
        }

        return services;
    }

    public String getTenant() {
        // It gives "-1" when all tenants are selected, the same form as the ALL_TENANTS_ID key in
        // getTenants.
        return String.valueOf(tenantId);
    }

    public String getComponent() {
        return component;
    }

    public String getService() {
        // After a load it returns ALL_SERVICES instead of "". After a successful postback that
        // chose All Services it returns "", since the label was mapped back before saving and is
        // not restored.
        return service;
    }
}
