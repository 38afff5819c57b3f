/*
 * Holds the shared static constants of the container-control plugin: its namespace, cluster
 * scheduler lock names and ids, license and module codes, summary keys, access rights, minimum
 * agent versions, system event types and a telemetry category. All values are built once, when the
 * class is first initialized. Java runs static initializers in textual order, so NAMESPACE must
 * come before the static block and before every Resource, AssetPath and RightKey that wraps it.
 * The module code is built from the license code, and several summary keys are built from the
 * module code, so the order of those declarations matters as well.
 */
package com.pelsavio.ds.containercontrol;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RightKey;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance state; callers read its static fields directly.
 */
public class ContainerControlPluginConstants
{
    /**
     * Every Resource, AssetPath and RightKey below is built with this namespace. It is declared
     * first because fields declared above it would see null during class initialization.
     */
    public static final Namespace NAMESPACE = Namespace.getNamespace("com.pelsavio.ds.containercontrol");
    /**
     * Final fixes only the reference. The list starts empty, nothing in this class adds to it, and
     * any code that can reach it may change its contents.
     */
    public static final List<SelectionUtilities.PropertySet> ContainerControlTaggingProperties = new ArrayList<>();

    static { // Register Namespace Altitude
        // Runs once, on class initialization, after NAMESPACE is assigned. It gives the namespace
        // the altitude value 50; the meaning of that number is defined by Namespace.
        Namespace.registerAltitude(NAMESPACE, 50);
    }

    /**
     * Each scanner type carries a string that differs from the constant's own name.
     */
    public enum SCANNER_TYPE {
        /**
         * getValue returns "smartcheck" while name() returns "SMART_CHECK". Code that maps stored
         * strings back to a type must compare against getValue, because valueOf would not match
         * the lowercase form.
         */
        SMART_CHECK("smartcheck");

        /**
         * Set only by the constructor, and no setter is declared here, so it keeps the string
         * given to the constant.
         */
        private String value;

        SCANNER_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // CCTRL cluster tasks scheduler locks
    public static final String CCTRL_IMAGE_ACTION_UPDATE_SCHEDULER_LOCK_DESCRIPTOR =
            "CCTRL_IMAGE_ACTION_UPDATE_THREAD";
    /**
     * Each scheduler lock pairs a descriptor string with a numeric id. The five ids here are
     * distinct and consecutive, from 10200 to 10204. Static final ints are compile-time constants,
     * so classes that read them inline the value and keep the old one until they are recompiled.
     */
    public static final int CCTRL_IMAGE_ACTION_UPDATE_SCHEDULER_LOCK_ID = 10200;

    public static final String CCTRL_REGISTRY_SCANNER_NODE_RECOVERY_SCHEDULER_LOCK_DESCRIPTOR =
            "CCTRL_REGISTRY_SCANNER_NODE_RECOVERY_THREAD";
    /**
     * Lock id 10201, paired with the node recovery descriptor above.
     */
    public static final int CCTRL_REGISTRY_SCANNER_NODE_RECOVERY_SCHEDULER_LOCK_ID = 10201;

    public static final String CCTRL_REGISTRY_SCANNER_STATUS_CHECK_SCHEDULER_LOCK_DESCRIPTOR =
            "CCTRL_REGISTRY_SCANNER_STATUS_CHECK_THREAD";
    /**
     * Lock id 10202, paired with the status check descriptor above.
     */
    public static final int CCTRL_REGISTRY_SCANNER_STATUS_CHECK_SCHEDULER_LOCK_ID = 10202;

    public static final String CCTRL_REGISTRY_SCANNER_FIRST_REPORT_RETRIEVE_SCHEDULER_LOCK_DESCRIPTOR =
            "CCTRL_REGISTRY_SCANNER_RETRIEVE_FIRST_REPORT_THREAD";
    /**
     * The descriptor text orders its words "RETRIEVE_FIRST_REPORT", unlike the constant name
     * "FIRST_REPORT_RETRIEVE". A text search using the constant's word order will not find the
     * descriptor.
     */
    public static final int CCTRL_REGISTRY_SCANNER_FIRST_REPORT_RETRIEVE_SCHEDULER_LOCK_ID = 10203;

    public static final String CCTRL_REGISTRY_SCANNER_WEBHOOK_SYNC_SCHEDULER_LOCK_DESCRIPTOR =
            "CCTRL_REGISTRY_SCANNER_WEBHOOK_SYNC_THREAD";
    /**
     * Lock id 10204 is the highest id in this group.
     */
    public static final int CCTRL_REGISTRY_SCANNER_WEBHOOK_SYNC_SCHEDULER_LOCK_ID = 10204;

    // Licensing
    public static final LicenseCode LICENSE_CCTRL = new LicenseCode(2,
                                                                   new Resource(NAMESPACE, "license.friendlyName"),
                                                                   "3D",
                                                                   8, true);
    /**
     * Takes LICENSE_CCTRL, declared just above, as its last argument. If the two declarations
     * swapped places, the module would receive null during initialization.
     */
    public static final ModuleCode CCTRL = new ModuleCode("CCTRL",
                                                         "container-control",
                                                         new Resource(NAMESPACE, "friendlyName"),
                                                         true,
                                                          LICENSE_CCTRL);

    /**
     * CCTRL is an object, so this concatenation calls its toString at class initialization and is
     * not a compile-time constant. The key text depends on that method: if it returned "CCTRL",
     * the key would be "module-CCTRL-tooltip".
     */
    public static final String SUMMARY_CCTRL_TOOLTIP =
            "module-" + CCTRL + "-" + "tooltip";
    /**
     * Built the same way as the tooltip key, ending in "-icon" instead.
     */
    public static final String SUMMARY_CCTRL_ICON =
            "module-" + CCTRL + "-" + "icon";
    /**
     * Inserts "merged-" before the suffix, giving "module-" + CCTRL + "-merged-icon".
     */
    public static final String SUMMARY_MERGED_CCTRL_ICON =
            "module-" + CCTRL + "-" + "merged" + "-" + "icon";
    /**
     * A relative asset path resolved within NAMESPACE, not an absolute file location.
     */
    public static final AssetPath FEATURE_ICON_CCTRL =
            new AssetPath(NAMESPACE, "images/icons/container_control.svg");
    /**
     * The merged counterpart of SUMMARY_CCTRL_TOOLTIP, built the same way as the merged icon key.
     */
    public static final String SUMMARY_MERGED_CCTRL_TOOLTIP =
            "module-" + CCTRL + "-" + "merged" + "-" + "tooltip";
    /**
     * A plain string literal, inlined as a compile-time constant wherever it is read.
     */
    public static final String DEPENDENCY_RESOLVER_CCTRL = "containerControl";
    /**
     * The three last-fetch keys differ only by suffix (none, "Smart", "Long"), so each names a
     * separate entry.
     */
    public static final String SUMMARY_LAST_CCTRL_EVENT_FETCH = "summaryLastCCTRLEventFetch";
    public static final String SUMMARY_LAST_CCTRL_EVENT_FETCH_SMART = "summaryLastCCTRLEventFetchSmart";
    public static final String SUMMARY_LAST_CCTRL_EVENT_FETCH_LONG = "summaryLastCCTRLEventFetchLong";
    /**
     * 1 << 10 equals 1024, which has only bit 10 set. It can be combined with other flags by
     * bitwise OR and tested with a mask using AND.
     */
    public static final int TYPE_CONTAINER_CONTROL_EVENT = 1 << 10;
    /**
     * SMART_CHECK is the only constant in SCANNER_TYPE, so the default is also the only choice at
     * present.
     */
    public static final SCANNER_TYPE DEFAULT_SCANNER_TYPE = SCANNER_TYPE.SMART_CHECK;

    // rights
    public static final Rights CCTRL_REGISTRY_SCANNER_CREATE = new Rights(
            new RightKey(NAMESPACE, "canCreateContainerControlRegistryScanners"),
            new Resource(NAMESPACE, "rights.canCreateContainerControlRegistryScanner"),
            Rights.RightType.CREATE
    );

    /**
     * Each right pairs a stored RightKey with a display Resource and a RightType. The key and
     * resource strings follow slightly different wording, so both must be searched when renaming.
     */
    public static final Rights CCTRL_REGISTRY_SCANNER_DELETE = new Rights(
            new RightKey(NAMESPACE, "canDeleteContainerControlRegistryScanners"),
            new Resource(NAMESPACE, "rights.canDeleteContainerControlRegistryScanner"),
            Rights.RightType.DELETE
    );

    /**
     * The key says "canEdit" while the resource says "canUpdate". Code that checks the right uses
     * the key text, not the resource text.
     */
    public static final Rights CCTRL_REGISTRY_SCANNER_UPDATE = new Rights(
            new RightKey(NAMESPACE, "canEditContainerControlRegistryScanners"),
            new Resource(NAMESPACE, "rights.canUpdateContainerControlRegistryScanner"),
            Rights.RightType.UPDATE
    );

    /**
     * Lists create, update and delete in that order. Array elements stay writable even though the
     * field is final.
     */
    public static final Rights[] ALL_REGISTRY_SCANNER_RIGHTS = {
            CCTRL_REGISTRY_SCANNER_CREATE,
            CCTRL_REGISTRY_SCANNER_UPDATE,
            CCTRL_REGISTRY_SCANNER_DELETE
    };

    /**
     * A separate array that currently holds the same three rights in the same order. The trailing
     * comma is legal Java. A right added to one array is not added to the other.
     */
    public static final Rights[] ALL_CCTRL_RIGHTS = {
            CCTRL_REGISTRY_SCANNER_CREATE,
            CCTRL_REGISTRY_SCANNER_UPDATE,
            CCTRL_REGISTRY_SCANNER_DELETE,
    };

    public static final AgentVersion agentVersionSupportingContainerControlHostname =
            new AgentVersion(12, 3, 0, 0);

    /**
     * Kept apart from the hostname version above and compared independently by its users.
     */
    public static final AgentVersion agentVersionSupportingContainerControl =
            new AgentVersion(12, 3, 0, 0);

    /**
     * System event ids run consecutively from 3100 to 3116 across this class. The agent extension
     * and host authorization plugin events all set the audit type to NONE and mark the agent as
     * the default origin.
     */
    public static final SystemEventType CCTRL_AGENT_EXTENSION_INSTALL_STARTED =
            new SystemEventType.SystemEventTypeBuilder(3100)
                    .name("CCTRL_AGENT_EXTENSION_INSTALL_STARTED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlExtensionInstallStarted"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlExtensionInstallStarted"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * Same shape as the install-started event, with id 3101 and severity 1.
     */
    public static final SystemEventType CCTRL_AGENT_EXTENSION_INSTALL_SUCCEEDED =
            new SystemEventType.SystemEventTypeBuilder(3101)
                    .name("CCTRL_AGENT_EXTENSION_INSTALL_SUCCEEDED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlExtensionInstallSucceeded"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlExtensionInstallSucceeded"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * This failure uses severity 2, lower than the severity 3 used by the authorization plugin
     * failures below.
     */
    public static final SystemEventType CCTRL_AGENT_EXTENSION_INSTALL_FAILED =
            new SystemEventType.SystemEventTypeBuilder(3102)
                    .name("CCTRL_AGENT_EXTENSION_INSTALL_FAILED")
                    .severity(2)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlExtensionInstallFailed"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlExtensionInstallFailed"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * Download success shares severity 1 with the install success and install start events.
     */
    public static final SystemEventType CCTRL_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED =
            new SystemEventType.SystemEventTypeBuilder(3103)
                    .name("CCTRL_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlExtensionDownloadSucceeded"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlExtensionDownloadSucceeded"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * The first of the host authorization plugin events, ids 3104 to 3110.
     */
    public static final SystemEventType HOST_CCTRL_AUTHZ_PLUGIN_INSTALL_SUCCEEDED =
            new SystemEventType.SystemEventTypeBuilder(3104)
                    .name("HOST_CCTRL_AUTHZ_PLUGIN_INSTALL_SUCCEEDED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlAuthzPluginInstallSucceeded"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlAuthzPluginInstallSucceeded"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * Failures in this group use severity 3; the matching success events use severity 1.
     */
    public static final SystemEventType HOST_CCTRL_AUTHZ_PLUGIN_INSTALL_FAILED =
            new SystemEventType.SystemEventTypeBuilder(3105)
                    .name("HOST_CCTRL_AUTHZ_PLUGIN_INSTALL_FAILED")
                    .severity(3)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlAuthzPluginInstallFailed"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlAuthzPluginInstallFailed"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * Connection success uses severity 1; its not-connected counterpart below uses 3.
     */
    public static final SystemEventType HOST_CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECTED =
            new SystemEventType.SystemEventTypeBuilder(3106)
                    .name("HOST_CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECTED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlAuthzPluginDockerConnected"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlAuthzPluginDockerConnected"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * Severity 3, matching the other failure states in this group.
     */
    public static final SystemEventType HOST_CCTRL_AUTHZ_PLUGIN_DOCKER_NOT_CONNECTED =
            new SystemEventType.SystemEventTypeBuilder(3107)
                    .name("HOST_CCTRL_AUTHZ_PLUGIN_DOCKER_NOT_CONNECTED")
                    .severity(3)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlAuthzPluginDockerNotConnected"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlAuthzPluginDockerNotConnected"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * The success half of the send-config pair; the failure follows with id 3109.
     */
    public static final SystemEventType HOST_CCTRL_AUTHZ_PLUGIN_SEND_CONFIG_SUCCEEDED =
            new SystemEventType.SystemEventTypeBuilder(3108)
                    .name("HOST_CCTRL_AUTHZ_PLUGIN_SEND_CONFIG_SUCCEEDED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlAuthzPluginSendConfigSucceeded"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlAuthzPluginSendConfigSucceeded"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * Severity 3, like the other authorization plugin failures.
     */
    public static final SystemEventType HOST_CCTRL_AUTHZ_PLUGIN_SEND_CONFIG_FAILED =
            new SystemEventType.SystemEventTypeBuilder(3109)
                    .name("HOST_CCTRL_AUTHZ_PLUGIN_SEND_CONFIG_FAILED")
                    .severity(3)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlAuthzPluginSendConfigFailed"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlAuthzPluginSendConfigFailed"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * Severity 3, and the last event id in the agent-origin group.
     */
    public static final SystemEventType HOST_CCTRL_AUTHZ_PLUGIN_CANNOT_PARSE_REQUEST =
            new SystemEventType.SystemEventTypeBuilder(3110)
                    .name("HOST_CCTRL_AUTHZ_PLUGIN_CANNOT_PARSE_REQUEST")
                    .severity(3)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlAuthzPluginCannotParseRequest"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.cctrlAuthzPluginCannotParseRequest"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();

    /**
     * The name string "ADMINISTRATOR_VIEWED_LOG_CCTRL_EVENT" differs from the field name, so
     * lookups by name must use the string. No description is set, and the event is neither
     * recorded nor notified by default.
     */
    public static final SystemEventType ADMINISTRATOR_VIEWED_CCTL_EVENT =
            new SystemEventType.SystemEventTypeBuilder(3111)
                    .name("ADMINISTRATOR_VIEWED_LOG_CCTRL_EVENT")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.administratorViewedContainerControlEvent"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .doNotRecordEventByDefault(true)
                    .doNotNotifyByDefault(true)
                    .build();

    /**
     * Sets no description and no agent-origin flag, so it uses the builder's defaults for both.
     */
    public static final SystemEventType CONTAINER_CONTROL_EVENTS_EXPORTED =
            new SystemEventType.SystemEventTypeBuilder(3112)
                    .name("CONTAINER_CONTROL_EVENTS_EXPORTED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.containerControlSecurityEventsExported"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .build();

    /**
     * Pairs with CCTRL_REGISTRY_SCANNER_CREATE. Audit type CREATED and auditClass RegistryScanner
     * tie the audit entry to that entity.
     */
    public static final SystemEventType REGISTRY_SCANNER_CREATED =
            new SystemEventType.SystemEventTypeBuilder(3113)
                    .name("REGISTRY_SCANNER_CREATED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlRegistryScannerCreated"))
                    .auditType(SystemEventType.AuditType.CREATED)
                    .auditClass(RegistryScanner.class)
                    .build();

    /**
     * The deletion counterpart, with audit type DELETED and the same audit class.
     */
    public static final SystemEventType REGISTRY_SCANNER_DELETED =
            new SystemEventType.SystemEventTypeBuilder(3114)
                    .name("REGISTRY_SCANNER_DELETED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlRegistryScannerDeleted"))
                    .auditType(SystemEventType.AuditType.DELETED)
                    .auditClass(RegistryScanner.class)
                    .build();

    /**
     * The update counterpart, with audit type UPDATED and the same audit class.
     */
    public static final SystemEventType REGISTRY_SCANNER_UPDATED =
            new SystemEventType.SystemEventTypeBuilder(3115)
                    .name("REGISTRY_SCANNER_UPDATED")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlRegistryScannerUpdated"))
                    .auditType(SystemEventType.AuditType.UPDATED)
                    .auditClass(RegistryScanner.class)
                    .build();

    /**
     * Severity 3 and audit type NONE, with no auditClass, unlike the three registry scanner audit
     * events above.
     */
    public static final SystemEventType REGISTRY_SCANNER_DISCONNECTED =
        new SystemEventType.SystemEventTypeBuilder(3116)
            .name("REGISTRY_SCANNER_DISCONNECTED")
            .severity(3)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.cctrlRegistryScannerDisconnected"))
            .auditType(SystemEventType.AuditType.NONE)
            .build();

    /**
     * Telemetry
     **/
    public static final String CCTRL_TELEMETRY_CATEGORY = "CCTRL";


    /**
     * A compile-time constant fixed at 0; classes that read it inline the value.
     */
    public static final int LOADBALANCER_COMMUNICATION_MANAGER_NODE_ID = 0;
}
