/*
 * Wraps a stored system event for the manager's lists and detail views: typed accessors over
 * inherited columns, a lookup from the stored Number to a SystemEventType, and a
 * populateSummaryFields pass that fills the summary strings the getters return. The nested Type
 * class builds each core event type with its number, name, severity and resource keys, and its
 * static initializer registers all of them under the core namespace. The constructor calls
 * Type.register, so registration has happened before getType is used on any instance. Snapshot
 * reading goes from getObjectXML to SystemEventPeer, which parses the XML and rebuilds the target
 * object.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.TaggingStatics;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * A system event as the manager lists and shows it: a row of the systemevents table (the events
 * storage's SystemEvent, whose columns it shares) with the summary fields computed for display
 * (title, severity, description, who did it, on which manager node). An event that audits a
 * change of an object holds the object's snapshot (its XML and that of its related rows), from
 * which the object as it was can be rebuilt.
 */
public class SystemEvent extends com.pelsavio.ds.events.entities.SystemEvent implements ITagableObject
{
    private static final long serialVersionUID = 1L;
    /**
     * Used to warn about an unreadable compressed snapshot and, at debug level, when rebuilding
     * the audited object fails.
     */
    private static final Log log = LogFactory.getLog(SystemEvent.class);

    public static final String TABLE_NAME = "systemevents";
    /**
     * Same column as the inherited SYSTEMEVENTCACHEID_COL, under a second name.
     */
    public static final SchemaColumn<Long> SYSTEMEVENTCACHEID_COLUMN = SYSTEMEVENTCACHEID_COL;

    /** Event origins (the Origin column). */
    public static final int ORIGIN_UNKNOWN = -1;
    /**
     * Only these three values get a label in originName; ORIGIN_UNKNOWN and any other number show
     * as an empty origin.
     */
    public static final int ORIGIN_AGENT = 0;
    public static final int ORIGIN_RELAY = 1;
    public static final int ORIGIN_MANAGER = 2;

    /**
     * Every summary field starts as an empty string, so the getters return "" rather than null
     * until populateSummaryFields has run. A field that pass skips, such as the time of an event
     * with no log date, keeps its earlier value.
     */
    private String summaryTitle = "";
    private String summarySeverity = "";
    private String summaryDescription = "";
    private String summaryDescriptionHelpLink = "";
    private String summaryActionBy = "";
    private String summaryManagerNode = "";
    private String summaryOrigin = "";
    private String summaryTags = "";
    private String summaryTagsHTML = "";
    private String summaryTime = "";

    /**
     * The core's event types, registered under the core namespace.
     */
    public static final class Type
    {
        private Type()
        {
        }

        /**
         * Starts a builder for one type from the number stored in the Number column, the
         * constant's name and a severity (0, 1 or 2 here), with title and description resource
         * keys derived from the name. For ADMINISTRATOR_CREATED the derived part is
         * administratorCreated, giving all.systemEvents.titles.administratorCreated and
         * all.systemEvents.descriptions.administratorCreated.
         */
        private static SystemEventType.SystemEventTypeBuilder type(int number, String name, int severity)
        {
            StringBuilder camel = new StringBuilder();
            for (String part : name.toLowerCase(Locale.ENGLISH).split("_"))
            {
                // The first part is kept as is and each later part gets its first letter
                // upper-cased, so ADMINISTRATOR_ROLE_UPDATED becomes administratorRoleUpdated. An
                // empty part after the first, as from a doubled underscore, would make charAt(0)
                // throw.
                camel.append(camel.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            }
            // The builder is returned unbuilt, so a caller can add auditType and auditClass before
            // build().
            return new SystemEventType.SystemEventTypeBuilder(number).name(name).severity(severity)
                .title(new Resource(CoreNamespace.CNS, "all.systemEvents.titles." + camel))
                .description(new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions." + camel));
        }

        /**
         * Types built with auditType and auditClass record the kind of change (created, updated or
         * deleted) and the class of the changed object. Types without them, such as
         * ADMINISTRATOR_INVALID_REQUEST below, carry neither.
         */
        public static final SystemEventType ADMINISTRATOR_CREATED = type(100, "ADMINISTRATOR_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(Administrator.class).build();
        public static final SystemEventType ADMINISTRATOR_DELETED = type(101, "ADMINISTRATOR_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(Administrator.class).build();
        public static final SystemEventType ADMINISTRATOR_INVALID_REQUEST = type(102, "ADMINISTRATOR_INVALID_REQUEST", 2).build();
        public static final SystemEventType ADMINISTRATOR_LOCKED_OUT = type(103, "ADMINISTRATOR_LOCKED_OUT", 2).build();
        public static final SystemEventType ADMINISTRATOR_PASSWORD_SET = type(104, "ADMINISTRATOR_PASSWORD_SET", 0).build();
        public static final SystemEventType ADMINISTRATOR_ROLE_CREATED = type(105, "ADMINISTRATOR_ROLE_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(AdministratorRole.class).build();
        public static final SystemEventType ADMINISTRATOR_ROLE_DELETED = type(106, "ADMINISTRATOR_ROLE_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(AdministratorRole.class).build();
        public static final SystemEventType ADMINISTRATOR_ROLE_UPDATED = type(107, "ADMINISTRATOR_ROLE_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(AdministratorRole.class).build();
        public static final SystemEventType ADMINISTRATOR_SIGNED_IN = type(108, "ADMINISTRATOR_SIGNED_IN", 0).build();
        public static final SystemEventType ADMINISTRATOR_SIGNED_IN_AS_TENANT = type(109, "ADMINISTRATOR_SIGNED_IN_AS_TENANT", 0).build();
        public static final SystemEventType ADMINISTRATOR_UNLOCKED = type(110, "ADMINISTRATOR_UNLOCKED", 0).build();
        /**
         * Numbers do not follow declaration order: ADMINISTRATOR_UPDATED is 358, between 110 and
         * 113. getType finds a type only by the number in the Number column, so stored rows depend
         * on a constant's number, not on its position.
         */
        public static final SystemEventType ADMINISTRATOR_UPDATED = type(358, "ADMINISTRATOR_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(Administrator.class).build();
        public static final SystemEventType ADMINISTRATOR_VIEWED_SYSTEM_EVENT = type(359, "ADMINISTRATOR_VIEWED_SYSTEM_EVENT", 0).build();
        public static final SystemEventType AGENT_ABNORMAL_RESTART = type(113, "AGENT_ABNORMAL_RESTART", 2).build();
        public static final SystemEventType AGENT_ACTIVATE_FAILED = type(114, "AGENT_ACTIVATE_FAILED", 2).build();
        public static final SystemEventType AGENT_ACTIVATE_FAILURE_RESOLVED = type(115, "AGENT_ACTIVATE_FAILURE_RESOLVED", 0).build();
        public static final SystemEventType AGENT_BACK_ONLINE = type(116, "AGENT_BACK_ONLINE", 0).build();
        /**
         * Severity 1 shows as a warning in populateSummaryFields, 2 as an error and 0 as info.
         */
        public static final SystemEventType AGENT_CLOCK_CHANGED = type(117, "AGENT_CLOCK_CHANGED", 1).build();
        public static final SystemEventType AGENT_COMMUNICATIONS_PROBLEM = type(118, "AGENT_COMMUNICATIONS_PROBLEM", 2).build();
        public static final SystemEventType AGENT_COMMUNICATIONS_PROBLEM_RESOLVED = type(119, "AGENT_COMMUNICATIONS_PROBLEM_RESOLVED", 0).build();
        public static final SystemEventType AGENT_COMPONENT_UPDATE_SUCCESS = type(120, "AGENT_COMPONENT_UPDATE_SUCCESS", 0).build();
        public static final SystemEventType AGENT_EVENTS_TRUNCATED = type(121, "AGENT_EVENTS_TRUNCATED", 2).build();
        public static final SystemEventType AGENT_INSTALLER_EXPORTED = type(122, "AGENT_INSTALLER_EXPORTED", 0).build();
        public static final SystemEventType AGENT_INSTALLER_UPDATED = type(123, "AGENT_INSTALLER_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(AgentInstaller.class).build();
        public static final SystemEventType AGENT_INSTALL_FAILED = type(124, "AGENT_INSTALL_FAILED", 2).build();
        public static final SystemEventType AGENT_INSTALL_FAILURE_RESOLVED = type(125, "AGENT_INSTALL_FAILURE_RESOLVED", 0).build();
        public static final SystemEventType AGENT_INSUFFICIENT_DISK_SPACE = type(126, "AGENT_INSUFFICIENT_DISK_SPACE", 2).build();
        public static final SystemEventType AGENT_INSUFFICIENT_DISK_SPACE_RESOLVED = type(127, "AGENT_INSUFFICIENT_DISK_SPACE_RESOLVED", 0).build();
        public static final SystemEventType AGENT_LOGS_SUPPRESSED = type(128, "AGENT_LOGS_SUPPRESSED", 1).build();
        public static final SystemEventType AGENT_OFFLINE = type(129, "AGENT_OFFLINE", 2).build();
        public static final SystemEventType AGENT_OLD_VERSION_DETECTED = type(130, "AGENT_OLD_VERSION_DETECTED", 1).build();
        public static final SystemEventType AGENT_SOFTWARE_PACKAGE_FOUND = type(131, "AGENT_SOFTWARE_PACKAGE_FOUND", 0).build();
        public static final SystemEventType AGENT_SOFTWARE_PACKAGE_MISSING = type(132, "AGENT_SOFTWARE_PACKAGE_MISSING", 2).build();
        public static final SystemEventType AGENT_SOFTWARE_UPGRADE_FAILED = type(133, "AGENT_SOFTWARE_UPGRADE_FAILED", 2).build();
        public static final SystemEventType AGENT_SOFTWARE_UPGRADE_FAILURE_RESOLVED = type(134, "AGENT_SOFTWARE_UPGRADE_FAILURE_RESOLVED", 0).build();
        public static final SystemEventType AGENT_UPDATED = type(135, "AGENT_UPDATED", 0).build();
        public static final SystemEventType AGENT_UPDATE_FAILED = type(136, "AGENT_UPDATE_FAILED", 2).build();
        public static final SystemEventType AGENT_UPDATE_FAILURE_RESOLVED = type(137, "AGENT_UPDATE_FAILURE_RESOLVED", 0).build();
        public static final SystemEventType AGENT_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY = type(138, "AGENT_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY", 1).build();
        public static final SystemEventType AGENT_UPVERSION_DETECTED = type(139, "AGENT_UPVERSION_DETECTED", 1).build();
        public static final SystemEventType AGENT_VERSION_INCOMPATIBILITY_RESOLVED = type(140, "AGENT_VERSION_INCOMPATIBILITY_RESOLVED", 0).build();
        public static final SystemEventType AGENT_VERSION_UPGRADE_REQUIRED = type(141, "AGENT_VERSION_UPGRADE_REQUIRED", 1).build();
        public static final SystemEventType ALERT_CHANGED = type(142, "ALERT_CHANGED", 1).build();
        public static final SystemEventType ALERT_STARTED = type(143, "ALERT_STARTED", 0).build();
        public static final SystemEventType AMAZON_ACCOUNT_UPDATED = type(144, "AMAZON_ACCOUNT_UPDATED", 0).build();
        public static final SystemEventType APPLIANCE_FASTPATH_CONNECTION_FAILURE = type(145, "APPLIANCE_FASTPATH_CONNECTION_FAILURE", 2).build();
        public static final SystemEventType APPLIANCE_FASTPATH_CONNECTION_RESTORED = type(146, "APPLIANCE_FASTPATH_CONNECTION_RESTORED", 0).build();
        public static final SystemEventType APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY = type(147, "APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY", 2).build();
        public static final SystemEventType APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY_RESOLVED = type(148, "APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY_RESOLVED", 0).build();
        public static final SystemEventType APPLIANCE_SVM_UPGRADE_REQUESTED = type(149, "APPLIANCE_SVM_UPGRADE_REQUESTED", 0).build();
        public static final SystemEventType ASSET_VALUE_CREATED = type(150, "ASSET_VALUE_CREATED", 0).build();
        public static final SystemEventType ASSET_VALUE_DELETED = type(151, "ASSET_VALUE_DELETED", 0).build();
        public static final SystemEventType ASSET_VALUE_UPDATED = type(152, "ASSET_VALUE_UPDATED", 0).build();
        public static final SystemEventType AUTHENTICATION_FAILED = type(153, "AUTHENTICATION_FAILED", 2).build();
        public static final SystemEventType AUTO_TAG_RULE_CREATED = type(154, "AUTO_TAG_RULE_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(AutoTagRule.class).build();
        public static final SystemEventType AUTO_TAG_RULE_DELETED = type(155, "AUTO_TAG_RULE_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(AutoTagRule.class).build();
        public static final SystemEventType AUTO_TAG_RULE_UPDATED = type(156, "AUTO_TAG_RULE_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(AutoTagRule.class).build();
        public static final SystemEventType CENSUS_GFR_SERVER_CONNECTED = type(157, "CENSUS_GFR_SERVER_CONNECTED", 0).build();
        public static final SystemEventType CENSUS_GFR_SERVER_DISCONNECTED = type(158, "CENSUS_GFR_SERVER_DISCONNECTED", 2).build();
        public static final SystemEventType COMPUTER_MOVED_UNPROTECTED = type(159, "COMPUTER_MOVED_UNPROTECTED", 2).build();
        public static final SystemEventType COMPUTER_MOVE_FAILED = type(160, "COMPUTER_MOVE_FAILED", 2).build();
        public static final SystemEventType COMPUTER_MOVE_RESOLVED = type(161, "COMPUTER_MOVE_RESOLVED", 0).build();
        /**
         * COMPUTER_REBOOT_REQUIRED has number 360 while the constant after it has 163.
         */
        public static final SystemEventType COMPUTER_REBOOT_REQUIRED = type(360, "COMPUTER_REBOOT_REQUIRED", 1).build();
        public static final SystemEventType COMPUTER_REBOOT_REQUIRED_DISABLE_WINDOWS_DEFENDER = type(163, "COMPUTER_REBOOT_REQUIRED_DISABLE_WINDOWS_DEFENDER", 1).build();
        public static final SystemEventType CONTACT_CREATED = type(164, "CONTACT_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(Contact.class).build();
        public static final SystemEventType CONTACT_DELETED = type(165, "CONTACT_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(Contact.class).build();
        public static final SystemEventType CONTACT_UPDATED = type(166, "CONTACT_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(Contact.class).build();
        public static final SystemEventType DIAGNOSTIC_PACKAGE_EXPORTED = type(167, "DIAGNOSTIC_PACKAGE_EXPORTED", 0).build();
        public static final SystemEventType DIAGNOSTIC_PACKAGE_GENERATED = type(168, "DIAGNOSTIC_PACKAGE_GENERATED", 0).build();
        public static final SystemEventType DIRECTORY_SYNC_FINISHED = type(169, "DIRECTORY_SYNC_FINISHED", 0).build();
        public static final SystemEventType DIRECTORY_SYNC_REQUESTED = type(170, "DIRECTORY_SYNC_REQUESTED", 0).build();
        public static final SystemEventType DISCOVER_HOSTS_CANCELED = type(171, "DISCOVER_HOSTS_CANCELED", 0).build();
        public static final SystemEventType DISCOVER_HOSTS_REQUESTED = type(172, "DISCOVER_HOSTS_REQUESTED", 0).build();
        public static final SystemEventType DUPLICATE_COMPUTER_DETECTED = type(173, "DUPLICATE_COMPUTER_DETECTED", 1).build();
        public static final SystemEventType DUPLICATE_COMPUTER_RESOLVED = type(174, "DUPLICATE_COMPUTER_RESOLVED", 0).build();
        public static final SystemEventType EVENTS_EXPORTED = type(175, "EVENTS_EXPORTED", 0).build();
        public static final SystemEventType HOSTS_EXPORTED = type(176, "HOSTS_EXPORTED", 0).build();
        public static final SystemEventType HOSTS_IMPORTED = type(177, "HOSTS_IMPORTED", 0).build();
        public static final SystemEventType HOST_COMPONENT_UPDATE_REQUESTED = type(178, "HOST_COMPONENT_UPDATE_REQUESTED", 0).build();
        public static final SystemEventType INTERNAL_SOFTWARE_ERROR = type(179, "INTERNAL_SOFTWARE_ERROR", 2).build();
        public static final SystemEventType INVENTORY_SOFTWARE_CHECK_FAILED = type(180, "INVENTORY_SOFTWARE_CHECK_FAILED", 2).build();
        public static final SystemEventType INVENTORY_SOFTWARE_DOWNLOAD_FAILED = type(181, "INVENTORY_SOFTWARE_DOWNLOAD_FAILED", 2).build();
        public static final SystemEventType IP_LIST_EXPORTED = type(182, "IP_LIST_EXPORTED", 0).build();
        public static final SystemEventType IP_LIST_IMPORTED = type(183, "IP_LIST_IMPORTED", 0).build();
        public static final SystemEventType LICENSE_CHANGED = type(184, "LICENSE_CHANGED", 1).build();
        public static final SystemEventType MANAGER_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY = type(185, "MANAGER_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY", 1).build();
        public static final SystemEventType MANAGER_UPGRADE_STARTED = type(186, "MANAGER_UPGRADE_STARTED", 0).build();
        public static final SystemEventType MANUAL_COMPONENT_UPDATE_FAILED = type(187, "MANUAL_COMPONENT_UPDATE_FAILED", 2).build();
        public static final SystemEventType MULTIPLE_ACTIVATED_APPLIANCES = type(188, "MULTIPLE_ACTIVATED_APPLIANCES", 2).build();
        public static final SystemEventType MULTIPLE_ACTIVATED_APPLIANCES_RESOLVED = type(189, "MULTIPLE_ACTIVATED_APPLIANCES_RESOLVED", 0).build();
        public static final SystemEventType PLUGIN_INSTALL_FAILED = type(190, "PLUGIN_INSTALL_FAILED", 2).build();
        public static final SystemEventType PLUGIN_INSTALL_SUCCESS = type(191, "PLUGIN_INSTALL_SUCCESS", 0).build();
        public static final SystemEventType PLUGIN_START_FAILED = type(192, "PLUGIN_START_FAILED", 2).build();
        public static final SystemEventType PLUGIN_START_SUCCESS = type(193, "PLUGIN_START_SUCCESS", 0).build();
        public static final SystemEventType PLUGIN_STOP_SUCCESS = type(194, "PLUGIN_STOP_SUCCESS", 0).build();
        public static final SystemEventType PLUGIN_UNINSTALL_FAILED = type(195, "PLUGIN_UNINSTALL_FAILED", 2).build();
        public static final SystemEventType PLUGIN_UNINSTALL_SUCCESS = type(196, "PLUGIN_UNINSTALL_SUCCESS", 0).build();
        public static final SystemEventType PLUGIN_UPGRADE_FAILED = type(197, "PLUGIN_UPGRADE_FAILED", 2).build();
        public static final SystemEventType PLUGIN_UPGRADE_SUCCESS = type(198, "PLUGIN_UPGRADE_SUCCESS", 0).build();
        public static final SystemEventType PORT_LIST_EXPORTED = type(199, "PORT_LIST_EXPORTED", 0).build();
        public static final SystemEventType PORT_LIST_IMPORTED = type(200, "PORT_LIST_IMPORTED", 0).build();
        public static final SystemEventType PRIMARY_TENANT_ACCESS_ALLOWED = type(201, "PRIMARY_TENANT_ACCESS_ALLOWED", 0).build();
        public static final SystemEventType PRIMARY_TENANT_ACCESS_DISABLED = type(202, "PRIMARY_TENANT_ACCESS_DISABLED", 0).build();
        public static final SystemEventType PRIMARY_TENANT_ACCESS_ENABLED = type(203, "PRIMARY_TENANT_ACCESS_ENABLED", 0).build();
        public static final SystemEventType PRIMARY_TENANT_ACCESS_EXPIRED = type(204, "PRIMARY_TENANT_ACCESS_EXPIRED", 1).build();
        public static final SystemEventType PRIMARY_TENANT_ACCESS_REVOKED = type(205, "PRIMARY_TENANT_ACCESS_REVOKED", 1).build();
        public static final SystemEventType PROXY_EXPORTED = type(206, "PROXY_EXPORTED", 0).build();
        public static final SystemEventType PROXY_IMPORTED = type(207, "PROXY_IMPORTED", 0).build();
        public static final SystemEventType RULE_INCOMPATIBILITY_RESOLVED = type(208, "RULE_INCOMPATIBILITY_RESOLVED", 0).build();
        public static final SystemEventType SCAN_CACHE_EXPORTED = type(209, "SCAN_CACHE_EXPORTED", 0).build();
        public static final SystemEventType SCAN_CACHE_IMPORTED = type(210, "SCAN_CACHE_IMPORTED", 0).build();
        public static final SystemEventType SCHEDULED_TASK_EXECUTED = type(211, "SCHEDULED_TASK_EXECUTED", 0).build();
        public static final SystemEventType SCHEDULE_EXPORTED = type(212, "SCHEDULE_EXPORTED", 0).build();
        public static final SystemEventType SCHEDULE_IMPORTED = type(213, "SCHEDULE_IMPORTED", 0).build();
        public static final SystemEventType SECURITY_PROFILES_IMPORTED = type(214, "SECURITY_PROFILES_IMPORTED", 0).build();
        public static final SystemEventType SECURITY_PROFILE_CREATED = type(215, "SECURITY_PROFILE_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(SecurityProfile.class).build();
        public static final SystemEventType SECURITY_PROFILE_DELETED = type(216, "SECURITY_PROFILE_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(SecurityProfile.class).build();
        public static final SystemEventType SECURITY_PROFILE_EXPORTED = type(217, "SECURITY_PROFILE_EXPORTED", 0).build();
        public static final SystemEventType SECURITY_PROFILE_UPDATED = type(218, "SECURITY_PROFILE_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(SecurityProfile.class).build();
        public static final SystemEventType SOFTWARE_PACKAGE_MODIFIED = type(219, "SOFTWARE_PACKAGE_MODIFIED", 0).build();
        public static final SystemEventType SYSLOG_CONFIGURATION_EXPORTED = type(220, "SYSLOG_CONFIGURATION_EXPORTED", 0).build();
        public static final SystemEventType SYSLOG_CONFIGURATION_IMPORTED = type(221, "SYSLOG_CONFIGURATION_IMPORTED", 0).build();
        public static final SystemEventType SYSTEM_SETTINGS_SAVED = type(222, "SYSTEM_SETTINGS_SAVED", 0).build();
        public static final SystemEventType TENANT_CREATED = type(223, "TENANT_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(Tenant.class).build();
        public static final SystemEventType TENANT_CREATION_FAILED = type(224, "TENANT_CREATION_FAILED", 2).build();
        public static final SystemEventType TENANT_DATABASE_SERVER_CREATED = type(225, "TENANT_DATABASE_SERVER_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(TenantDatabaseServer.class).build();
        public static final SystemEventType TENANT_DATABASE_SERVER_DELETED = type(226, "TENANT_DATABASE_SERVER_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(TenantDatabaseServer.class).build();
        public static final SystemEventType TENANT_DATABASE_SERVER_UPDATED = type(227, "TENANT_DATABASE_SERVER_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(TenantDatabaseServer.class).build();
        public static final SystemEventType TENANT_DELETED = type(228, "TENANT_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(Tenant.class).build();
        public static final SystemEventType TENANT_EXPORTED = type(229, "TENANT_EXPORTED", 0).build();
        public static final SystemEventType TENANT_FEATURES_UPDATED = type(230, "TENANT_FEATURES_UPDATED", 0).build();
        public static final SystemEventType TENANT_UPDATED = type(231, "TENANT_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(Tenant.class).build();
        public static final SystemEventType USER_SYNC_FINISHED = type(232, "USER_SYNC_FINISHED", 0).build();
        public static final SystemEventType VIRTUAL_SYNC_REQUESTED = type(233, "VIRTUAL_SYNC_REQUESTED", 0).build();
        public static final SystemEventType VMWARE_TOOLS_INSTALLED = type(234, "VMWARE_TOOLS_INSTALLED", 0).build();
        public static final SystemEventType VMWARE_TOOLS_NOT_INSTALLED = type(235, "VMWARE_TOOLS_NOT_INSTALLED", 1).build();
        public static final SystemEventType VULNERABILITY_SHIELD_UPDATE_APPLY_SUCCESS = type(236, "VULNERABILITY_SHIELD_UPDATE_APPLY_SUCCESS", 0).build();
        public static final SystemEventType XDR_REGISTRATION_CREATED = type(237, "XDR_REGISTRATION_CREATED", 0).build();
        public static final SystemEventType XDR_REGISTRATION_DELETED = type(238, "XDR_REGISTRATION_DELETED", 0).build();

        /**
         * From here the types come mostly in created, updated and deleted triples per audited
         * class, and their numbers are not contiguous either. For example, PORT_LIST_DELETED is
         * 361 while PORT_LIST_CREATED and PORT_LIST_UPDATED are 303 and 304.
         */
        public static final SystemEventType IP_LIST_CREATED = type(300, "IP_LIST_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(IPList.class).build();
        public static final SystemEventType IP_LIST_UPDATED = type(301, "IP_LIST_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(IPList.class).build();
        public static final SystemEventType IP_LIST_DELETED = type(302, "IP_LIST_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(IPList.class).build();
        public static final SystemEventType PORT_LIST_CREATED = type(303, "PORT_LIST_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(PortList.class).build();
        public static final SystemEventType PORT_LIST_UPDATED = type(304, "PORT_LIST_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(PortList.class).build();
        public static final SystemEventType PORT_LIST_DELETED = type(361, "PORT_LIST_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(PortList.class).build();
        /**
         * The numbers jump within a triple here too: PROXY_CREATED is 366, PROXY_UPDATED 307 and
         * PROXY_DELETED 362.
         */
        public static final SystemEventType PROXY_CREATED = type(366, "PROXY_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(Proxy.class).build();
        public static final SystemEventType PROXY_UPDATED = type(307, "PROXY_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(Proxy.class).build();
        public static final SystemEventType PROXY_DELETED = type(362, "PROXY_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(Proxy.class).build();
        public static final SystemEventType SCHEDULE_CREATED = type(367, "SCHEDULE_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(Schedule.class).build();
        public static final SystemEventType SCHEDULE_UPDATED = type(310, "SCHEDULE_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(Schedule.class).build();
        public static final SystemEventType SCHEDULE_DELETED = type(311, "SCHEDULE_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(Schedule.class).build();
        public static final SystemEventType SYSLOG_CONFIGURATION_CREATED = type(312, "SYSLOG_CONFIGURATION_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(SyslogConfiguration.class).build();
        public static final SystemEventType SYSLOG_CONFIGURATION_UPDATED = type(313, "SYSLOG_CONFIGURATION_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(SyslogConfiguration.class).build();
        public static final SystemEventType SYSLOG_CONFIGURATION_DELETED = type(314, "SYSLOG_CONFIGURATION_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(SyslogConfiguration.class).build();
        public static final SystemEventType SCAN_CACHE_CREATED = type(315, "SCAN_CACHE_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(ScanCachePolicyObject.class).build();
        public static final SystemEventType SCAN_CACHE_UPDATED = type(316, "SCAN_CACHE_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(ScanCachePolicyObject.class).build();
        public static final SystemEventType SCAN_CACHE_DELETED = type(317, "SCAN_CACHE_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(ScanCachePolicyObject.class).build();
        public static final SystemEventType RELAY_LIST_CREATED = type(318, "RELAY_LIST_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(RelayList.class).build();
        public static final SystemEventType RELAY_LIST_UPDATED = type(319, "RELAY_LIST_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(RelayList.class).build();
        public static final SystemEventType RELAY_LIST_DELETED = type(320, "RELAY_LIST_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(RelayList.class).build();
        public static final SystemEventType SCHEDULED_TASK_CREATED = type(321, "SCHEDULED_TASK_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(ScheduledTask.class).build();
        public static final SystemEventType SCHEDULED_TASK_UPDATED = type(322, "SCHEDULED_TASK_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(ScheduledTask.class).build();
        public static final SystemEventType SCHEDULED_TASK_DELETED = type(323, "SCHEDULED_TASK_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(ScheduledTask.class).build();
        public static final SystemEventType SAML_IDENTITY_PROVIDER_CREATED = type(324, "SAML_IDENTITY_PROVIDER_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(SAMLIdentityProvider.class).build();
        public static final SystemEventType SAML_IDENTITY_PROVIDER_UPDATED = type(325, "SAML_IDENTITY_PROVIDER_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(SAMLIdentityProvider.class).build();
        public static final SystemEventType SAML_IDENTITY_PROVIDER_DELETED = type(326, "SAML_IDENTITY_PROVIDER_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(SAMLIdentityProvider.class).build();
        public static final SystemEventType SMART_FOLDER_CREATED = type(327, "SMART_FOLDER_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(SmartFolder.class).build();
        public static final SystemEventType SMART_FOLDER_UPDATED = type(328, "SMART_FOLDER_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(SmartFolder.class).build();
        public static final SystemEventType SMART_FOLDER_DELETED = type(329, "SMART_FOLDER_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(SmartFolder.class).build();
        public static final SystemEventType INTERFACE_TYPE_CREATED = type(363, "INTERFACE_TYPE_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(InterfaceType.class).build();
        public static final SystemEventType INTERFACE_TYPE_UPDATED = type(364, "INTERFACE_TYPE_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(InterfaceType.class).build();
        public static final SystemEventType INTERFACE_TYPE_DELETED = type(365, "INTERFACE_TYPE_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(InterfaceType.class).build();
        public static final SystemEventType VIRTUAL_CREATED = type(333, "VIRTUAL_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(Virtual.class).build();
        public static final SystemEventType VIRTUAL_UPDATED = type(334, "VIRTUAL_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(Virtual.class).build();
        public static final SystemEventType VIRTUAL_DELETED = type(335, "VIRTUAL_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(Virtual.class).build();
        /**
         * The cloud class is written with its full package name, as Cloud is not imported.
         */
        public static final SystemEventType CLOUD_ACCOUNT_CREATED = type(336, "CLOUD_ACCOUNT_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(com.dranotix.manager.core.db.cloud.Cloud.class).build();
        public static final SystemEventType CLOUD_ACCOUNT_UPDATED = type(337, "CLOUD_ACCOUNT_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(com.dranotix.manager.core.db.cloud.Cloud.class).build();
        public static final SystemEventType CLOUD_ACCOUNT_DELETED = type(338, "CLOUD_ACCOUNT_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(com.dranotix.manager.core.db.cloud.Cloud.class).build();
        public static final SystemEventType SSL_CERTIFICATE_CREATED = type(339, "SSL_CERTIFICATE_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(SSLCertificate.class).build();
        public static final SystemEventType SSL_CERTIFICATE_UPDATED = type(340, "SSL_CERTIFICATE_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(SSLCertificate.class).build();
        public static final SystemEventType SSL_CERTIFICATE_DELETED = type(341, "SSL_CERTIFICATE_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(SSLCertificate.class).build();
        public static final SystemEventType SAVED_DASHBOARD_CREATED = type(342, "SAVED_DASHBOARD_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(SavedDashboard.class).build();
        public static final SystemEventType SAVED_DASHBOARD_UPDATED = type(343, "SAVED_DASHBOARD_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(SavedDashboard.class).build();
        public static final SystemEventType SAVED_DASHBOARD_DELETED = type(344, "SAVED_DASHBOARD_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(SavedDashboard.class).build();
        public static final SystemEventType SSO_GROUP_CREATED = type(345, "SSO_GROUP_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(SSOGroup.class).build();
        public static final SystemEventType SSO_GROUP_UPDATED = type(346, "SSO_GROUP_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(SSOGroup.class).build();
        public static final SystemEventType SSO_GROUP_DELETED = type(347, "SSO_GROUP_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(SSOGroup.class).build();
        public static final SystemEventType HOST_CREATED = type(348, "HOST_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(Host.class).build();
        public static final SystemEventType HOST_UPDATED = type(349, "HOST_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(Host.class).build();
        public static final SystemEventType HOST_DELETED = type(350, "HOST_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(Host.class).build();
        /**
         * HOST_MOVED has no auditType or auditClass, unlike the host triple around it.
         */
        public static final SystemEventType HOST_MOVED = type(351, "HOST_MOVED", 0).build();
        public static final SystemEventType HOST_GROUP_CREATED = type(352, "HOST_GROUP_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(HostGroup.class).build();
        public static final SystemEventType HOST_GROUP_UPDATED = type(353, "HOST_GROUP_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(HostGroup.class).build();
        public static final SystemEventType HOST_GROUP_DELETED = type(354, "HOST_GROUP_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(HostGroup.class).build();
        public static final SystemEventType DIRECTORY_CREATED = type(355, "DIRECTORY_CREATED", 0).auditType(SystemEventType.AuditType.CREATED).auditClass(Directory.class).build();
        public static final SystemEventType DIRECTORY_UPDATED = type(356, "DIRECTORY_UPDATED", 0).auditType(SystemEventType.AuditType.UPDATED).auditClass(Directory.class).build();
        public static final SystemEventType DIRECTORY_DELETED = type(357, "DIRECTORY_DELETED", 0).auditType(SystemEventType.AuditType.DELETED).auditClass(Directory.class).build();

        /**
         * Java runs this block after all the static field initializers above, because they come
         * first in the text, so every constant is already built when it is read here. The block
         * runs once, on the first initialization of Type, which a call to register() triggers.
         */
        static
        {
            // getFields returns the class's public fields, static ones included; field.get(null)
            // reads a static field without an instance.
            for (java.lang.reflect.Field field : Type.class.getFields())
            {
                // Only fields whose declared type is exactly SystemEventType are registered.
                if (field.getType() == SystemEventType.class)
                {
                    try
                    {
                        // Each type is registered under CoreNamespace.CNS, the same namespace its
                        // title and description resources use.
                        SystemEventType.registerType(CoreNamespace.CNS, (SystemEventType)field.get(null));
                    }
                    catch (IllegalAccessException e)
                    {
                        // A static initializer cannot throw a checked exception, so the failure is
                        // wrapped. The JVM then reports an ExceptionInInitializerError and Type
                        // cannot be used.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        /**
         * Makes sure the core's types are registered.
         */
        public static void register()
        {
        }
    }

    /**
     * Severity names as plain strings; populateSummaryFields takes its labels from
     * PlatformResources, not from these.
     */
    public static final String SEVERITY_INFO = "info";
    public static final String SEVERITY_WARNING = "warning";
    public static final String SEVERITY_ERROR = "error";

    public SystemEvent()
    {
        // Resource key for the display name of this kind of object, held in an inherited field.
        this.friendlyNameResourceKey = "all.databaseObjectNames.systemEvent";
        // Calling Type.register() forces Type's class initialization, so the core types are
        // registered before getType or populateSummaryFields resolves a number on any instance.
        Type.register();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        // Static methods are hidden, not overridden, so this redeclaration gives the subclass a
        // same-named entry point that returns the events storage's table.
        return com.pelsavio.ds.events.entities.SystemEvent.getSchemaTableStatic();
    }

    /**
     * The event's ID (the SystemEventID).
     */
    public Long getID()
    {
        return getSystemEventID();
    }

    public Date getTime()
    {
        // getTime and getDate are two names for the log date, and setTime writes the same column.
        return getLogDate();
    }

    public void setTime(Date time)
    {
        setLogDate(time);
    }

    public Date getDate()
    {
        return getLogDate();
    }

    /**
     * The host's ID when the event's target is a computer, else null.
     */
    public Integer getHostID()
    {
        // The target type must equal the simple name Host. Target type Host with target ID 42
        // gives 42; any other target type gives null even when an ID is set, and an ID beyond the
        // int range also gives null.
        return Host.class.getSimpleName().equals(getTargetType()) ? targetIDLongToInteger(getTargetID()) : null;
    }

    /**
     * The severity of the event's type (0 info, 1 warning, 2 error, 3 critical).
     */
    public int getSeverity()
    {
        SystemEventType type = getType();
        // With no resolved type the severity is 0.
        return type == null ? 0 : type.getSeverity();
    }

    public int getTagableObjectType()
    {
        // The same tag object type is used for every system event, whatever its event type.
        return TaggingStatics.TYPE_SYSTEM_EVENT;
    }

    /**
     * The event's tags as HTML (after populateSummaryFields).
     */
    public String getTagsHTML()
    {
        // Reads the same field as getSummaryTagsHTML.
        return summaryTagsHTML;
    }

    public Integer getTagSetID()
    {
        // The tag set ID is read as a generic property keyed by the TagSetID column's name.
        return getPropertyAsInteger(TAGSETID_COLUMN.getName());
    }

    public void setTagSetID(Integer tagSetID)
    {
        // Writes the property under the same name getTagSetID reads; the tag providers in
        // populateSummaryFields are given this ID.
        setProperty(TAGSETID_COLUMN.getName(), tagSetID);
    }

    public SystemEventType getType()
    {
        // A null Number returns null with no lookup; otherwise the number is looked up among the
        // registered types.
        return getNumber() == null ? null : SystemEventType.getType(getNumber());
    }

    /**
     * The snapshot of the audited object, as XML; "" when the event has none.
     */
    public String getObjectXML()
    {
        // Three sources are tried in order: the compressed audit column, the plain audit column,
        // then an OBJECTXML property. The first non-empty one wins, so a row that has the
        // compressed form reads the others only if decoding it fails.
        String compressed = (String)getProperty(AUDITXMLCOMPRESSED_COLUMN.getName());
        if (compressed != null && compressed.length() > 0)
        {
            // The compressed value is Base64 text of gzip data whose uncompressed bytes are UTF-8.
            // Try-with-resources closes the reader and, with it, the streams it wraps.
            try (Reader reader = new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(compressed))), StandardCharsets.UTF_8))
            {
                StringBuilder xml = new StringBuilder();
                char[] buffer = new char[8192];
                // read returns -1 at the end of the stream, which ends the loop; with an 8192-char
                // buffer it returns at least one character on each earlier call.
                for (int n; (n = reader.read(buffer)) > 0;)
                {
                    xml.append(buffer, 0, n);
                }
                return xml.toString();
            }
            catch (IOException | IllegalArgumentException e)
            {
                // Bad Base64 raises IllegalArgumentException and corrupt gzip data raises
                // IOException. Either is logged, and the method falls through to the uncompressed
                // columns instead of failing.
                log.warn("Unreadable compressed snapshot of system event " + getSystemEventID(), e);
            }
        }
        String audit = (String)getProperty(AUDITXML_COLUMN.getName());
        if (audit != null && audit.length() > 0)
        {
            return audit;
        }
        // Read by its literal property name rather than a column constant. A null becomes "", so
        // on every path the method returns a string, never null.
        String object = getPropertyAsString("OBJECTXML");
        return object == null ? "" : object;
    }

    /**
     * Whether the event holds a snapshot of the object it audits.
     */
    public boolean isAuditable()
    {
        // Decodes the whole snapshot on each call, decompressing it when it is stored compressed.
        return getObjectXML().length() > 0;
    }

    /**
     * The audited object as the snapshot holds it, or null when the event has none or its class
     * is unknown.
     */
    public ITNAuditable snapshotToIAuditable()
    {
        if (!isAuditable())
        {
            // With no snapshot there is nothing to rebuild; the snapshot is decoded again for
            // parsing below.
            return null;
        }
        try
        {
            // SystemEventPeer parses the snapshot, and the class to rebuild is chosen from the
            // event's target type name, not from the event type's auditClass.
            Document snapshot = SystemEventPeer.parseSnapshot(getObjectXML());
            Class<?> targetClass = SystemEventPeer.getTargetClass(getTargetType());
            if (targetClass == null || snapshot == null)
            {
                // A null from either lookup means there is nothing to rebuild.
                return null;
            }
            // The object is picked out of the snapshot by class and by the target ID narrowed to
            // Integer.
            Object found = SystemEventPeer.getSnapshotObject(targetClass, targetIDLongToInteger(getTargetID()), snapshot);
            // Anything found that is not an ITNAuditable is treated as not found.
            return found instanceof ITNAuditable ? (ITNAuditable)found : null;
        }
        catch (Exception e)
        {
            // Any failure while parsing or rebuilding is logged only at debug level and turned
            // into null, so callers cannot tell it apart from an event without a snapshot.
            log.debug("Could not rebuild the object of system event " + getSystemEventID(), e);
            return null;
        }
    }

    public static Long targetIDIntegerToLong(Integer targetID)
    {
        // Widening never loses a value; only null maps to null.
        return targetID == null ? null : Long.valueOf(targetID.longValue());
    }

    /**
     * The target ID as an Integer (null when it is null or does not fit).
     */
    public static Integer targetIDLongToInteger(Long targetID)
    {
        // The bounds check unboxes the Long. 42L gives 42, while 3000000000L exceeds
        // Integer.MAX_VALUE (2147483647) and gives null instead of wrapping to a negative int.
        if (targetID == null || targetID > Integer.MAX_VALUE || targetID < Integer.MIN_VALUE)
        {
            return null;
        }
        return Integer.valueOf(targetID.intValue());
    }

    // ----------------------------------------------------------------------------------------
    // Summary

    /**
     * Computes the display fields: time, title, severity, description, who caused the event (an
     * administrator, or the system), the manager node, the origin and the tags.
     */
    public void populateSummaryFields(List<Administrator> administrators, AuditAdministratorProvider auditAdministratorProvider,
        boolean extendedDescription, List<ManagerNode> managerNodes, AuditManagerNodeProvider auditManagerNodeProvider,
        TagSummaryProvider tagSummaryProvider, boolean hideUnlicensedModules, TNSession session) throws SQLException
    {
        // All text is produced in the session's locale, and the time also in the session's time
        // zone.
        Locale locale = session.getLocale();
        Date time = getTime();
        if (time != null)
        {
            // Date and time both use the MEDIUM style. The formatter gets the session's time zone
            // before use; without it, DateFormat would use the JVM's default zone.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            format.setTimeZone(session.getTimeZone());
            summaryTime = format.format(time);
        }
        // The type is resolved once here and reused for the title, severity, description and help
        // link.
        SystemEventType type = getType();
        // With no resolved type the title is the raw number, for example "999", or "null" when
        // Number itself is null, since String.valueOf on a null object gives that text.
        summaryTitle = type == null ? String.valueOf(getNumber()) : type.getTitleResource().getString(locale);
        int severity = type == null ? 0 : type.getSeverity();
        // Severity 2 or more maps to the error label, 1 to warning, and anything else, including 0
        // and negatives, to info; a severity of 3 therefore shows as an error.
        summarySeverity = (severity >= 2 ? PlatformResources.EVENT_SEVERITY_ERROR : severity == 1 ? PlatformResources.EVENT_SEVERITY_WARNING : PlatformResources.EVENT_SEVERITY_INFO)
            .getString(locale);
        // The description is built before the debug text is appended, so the debug text never
        // takes part in resource formatting.
        summaryDescription = describe(type, locale);
        Resource helpLink = type == null ? null : type.getHelpLinkResource();
        // Types without a help link get an empty string, not null.
        summaryDescriptionHelpLink = helpLink == null ? "" : helpLink.getString(locale);
        // Only an extended description gets the debug text, appended after a newline, and only
        // when that text is non-empty.
        if (extendedDescription && getDebug() != null && getDebug().length() > 0)
        {
            summaryDescription = summaryDescription + "\n" + getDebug();
        }
        // Defaults to the system label; it changes only when the event carries an administrator
        // ID.
        summaryActionBy = PlatformResources.SYSTEM.getString(locale);
        Integer administratorID = getAdministratorID();
        // With a preloaded list, rows whose administrator is in it need no provider call.
        if (administratorID != null)
        {
            String name = null;
            if (administrators != null)
            {
                // The supplied list is scanned first and the first matching ID wins. The provider
                // is asked only on a miss, and if both fail the ID itself is shown, for example
                // "17".
                for (Administrator administrator : administrators)
                {
                    if (administratorID.equals(administrator.getAdministratorID()))
                    {
                        name = administrator.getUsername();
                        break;
                    }
                }
            }
            if (name == null && auditAdministratorProvider != null)
            {
                name = auditAdministratorProvider.getName(administratorID, session);
            }
            summaryActionBy = name == null ? String.valueOf(administratorID) : name;
        }
        // The stored manager host name is the fallback, or "" when there is none.
        summaryManagerNode = getManagerHostName() == null ? "" : getManagerHostName();
        Integer managerNodeID = getManagerNodeID();
        // Same two-step lookup as for the administrator: first the preloaded node list, then the
        // provider.
        if (managerNodeID != null)
        {
            String name = null;
            if (managerNodes != null)
            {
                for (ManagerNode node : managerNodes)
                {
                    if (managerNodeID.equals(node.getManagerNodeID()))
                    {
                        name = node.getName();
                        break;
                    }
                }
            }
            if (name == null && auditManagerNodeProvider != null)
            {
                name = auditManagerNodeProvider.getName(managerNodeID, session);
            }
            // Unlike the administrator case, an unresolved node ID leaves the host name in place
            // instead of showing the number.
            if (name != null)
            {
                summaryManagerNode = name;
            }
        }
        // Values other than 0, 1 and 2 give an empty origin.
        summaryOrigin = originName(getOrigin(), locale);
        // Without a provider both tag fields are "", and a null from the provider also becomes "".
        summaryTags = tagSummaryProvider == null ? "" : nullToEmpty(tagSummaryProvider.getTags(getTagSetID(), session));
        summaryTagsHTML = tagSummaryProvider == null ? "" : nullToEmpty(tagSummaryProvider.getTagsHTML(getTagSetID(), session));
    }

    private String describe(SystemEventType type, Locale locale)
    {
        // Description priority: a stored resource key, formatted with arguments decoded from the
        // stored format text; else that format text as it stands; else the type's own description
        // resource; else "".
        String key = getDescriptionResourceKey();
        String toFormat = getDescriptionToFormat();
        if (key != null && key.length() > 0)
        {
            // The namespace comes from the row too, so the resource can belong to a namespace
            // other than the core one.
            Namespace namespace = Namespace.getNamespace(getDescriptionResourceNamespace());
            Object[] arguments = SystemEventPeer.decodeFormatObjects(toFormat);
            return new Resource(namespace, key, arguments).getString(locale);
        }
        // Without a key the stored text is shown as it is, with no argument substitution.
        if (toFormat != null && toFormat.length() > 0)
        {
            return toFormat;
        }
        // The type's generic description applies only when the row carries neither a key nor text.
        if (type != null && type.getDescriptionResource() != null)
        {
            return type.getDescriptionResource().getString(locale);
        }
        return "";
    }

    private static String originName(int origin, Locale locale)
    {
        // Each known origin maps to its core resource; everything else, ORIGIN_UNKNOWN included,
        // maps to "".
        switch (origin)
        {
            case ORIGIN_AGENT:
                return new Resource(CoreNamespace.CNS, "all.origin.agent").getString(locale);
            case ORIGIN_RELAY:
                return new Resource(CoreNamespace.CNS, "all.origin.relay").getString(locale);
            case ORIGIN_MANAGER:
                return new Resource(CoreNamespace.CNS, "all.origin.manager").getString(locale);
            default:
                return "";
        }
    }

    private static String nullToEmpty(String value)
    {
        return value == null ? "" : value;
    }

    public String getSummaryTime()
    {
        // Set by populateSummaryFields only when the event has a log date.
        return summaryTime;
    }

    public String getSummaryTitle()
    {
        // The localized type title, or the raw number when the type is not resolved.
        return summaryTitle;
    }

    public String getSummarySeverity()
    {
        // The localized info, warning or error label.
        return summarySeverity;
    }

    public String getSummaryDescription()
    {
        // Holds the debug text after a newline when populateSummaryFields was asked for the
        // extended description.
        return summaryDescription;
    }

    public String getSummaryDescriptionHelpLink()
    {
        // The type's localized help link, or "".
        return summaryDescriptionHelpLink;
    }

    public String getSummaryActionBy()
    {
        // A username, a numeric administrator ID or the system label.
        return summaryActionBy;
    }

    public String getSummaryManagerNode()
    {
        // The resolved node name, else the stored host name, else "".
        return summaryManagerNode;
    }

    public String getSummaryOrigin()
    {
        // The localized origin label, or "" for an unrecognized origin.
        return summaryOrigin;
    }

    public String getSummaryTags()
    {
        // Plain-text tags, the counterpart of summaryTagsHTML.
        return summaryTags;
    }

    /** The tags as HTML: the lists' summaryTagsHTML column. */
    public String getSummaryTagsHTML()
    {
        // Same value as getTagsHTML; both stay "" unless a tag provider was passed to
        // populateSummaryFields.
        return summaryTagsHTML;
    }
}
