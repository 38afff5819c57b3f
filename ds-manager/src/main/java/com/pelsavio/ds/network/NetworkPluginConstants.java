/*
 * Static definitions for the network plugin's firewall and intrusion-prevention modules: a
 * namespace, tagging property lists, a shared license and two module codes, access rights, system
 * event types, security configuration element types with one action validator, agent version
 * thresholds, chart colors, width keys and summary key strings. Nearly every Resource, RightKey,
 * AssetPath and WidthKey is built against NAMESPACE, so it is declared first. Java runs static
 * field initializers and static blocks in textual order when the class loads. Loading also has
 * side effects: it registers the namespace's altitude and registers three element types. Several
 * later fields read earlier ones, so declarations cannot be reordered freely.
 */
package com.pelsavio.ds.network;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction.ActionValidator;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction.ElementType;
import com.dranotix.commoncore.detectionengine.VersionConcrete;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.images.Graph;
import com.dranotix.manager.core.tagging.SelectionUtilities.PropertySet;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RightKey;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.audit.SystemEventType.AuditType;
import com.pelsavio.ds.platform.objects.audit.SystemEventType.SystemEventTypeBuilder;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members, so every initializer below runs exactly once, the first time the
 * class is initialized. Code that touches any field here therefore also triggers the namespace
 * altitude registration and the three ElementType registrations further down.
 */
public class NetworkPluginConstants {

    /**
     * Built from the package name string. Every Resource, RightKey, AssetPath and WidthKey in this
     * class takes this object as its first argument, so localized keys and asset paths resolve
     * within this namespace rather than a platform-wide one.
     */
    public static final Namespace NAMESPACE = Namespace.getNamespace("com.pelsavio.ds.network");

    static {
        // This static block runs immediately after NAMESPACE is assigned, because static
        // initializers execute in source order. The registration is therefore complete before any
        // later initializer builds a Resource or RightKey against the namespace.
        Namespace.registerAltitude(NAMESPACE, 200);
    }

    /**
     * Firewall event properties that can be used in conjunction with tagging.
     */
    public static final List<PropertySet> firewallTaggingProperties = new ArrayList<PropertySet>();
    static {
        // Each PropertySet takes four arguments: an id, a Resource whose key is
        // "all.tagging.propertySet.2." followed by that id, a boolean, and the event column names
        // the property covers. The boolean is true for 11 of the 16 entries. It is false only for
        // host, rank, interface, flags and origin. Entries are appended in the order written, so
        // the list keeps this order.
        firewallTaggingProperties.add(new PropertySet(
                "host",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.host"),
                false,
                new String[] { "HostID" }
        ));
        // The only firewall entry that spans two columns: "Type" and "PacketFilterID" are grouped
        // under the single "reason" property.
        firewallTaggingProperties.add(new PropertySet("reason",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.reason"),
                true,
                new String[] { "Type", "PacketFilterID" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "action",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.action"),
                true,
                new String[] { "Action" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "rank",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.rank"),
                false,
                new String[] { "Rank" }
        ));
        // In this list "direction" maps to the "Direction" column. The intrusion-prevention list
        // below maps the same id to a different column, so ids are not interchangeable between the
        // two lists.
        firewallTaggingProperties.add(new PropertySet(
                "direction",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.direction"),
                true,
                new String[] { "Direction" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "interface",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.interface"),
                false,
                new String[] { "Interface" }
        ));
        // "frameType" appears only in the firewall list. The intrusion-prevention list has no
        // entry for the "Frame" column.
        firewallTaggingProperties.add(new PropertySet(
                "frameType",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.frameType"),
                true,
                new String[] { "Frame" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "protocol",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.protocol"),
                true,
                new String[] { "Protocol" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "flags",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.flags"),
                false,
                new String[] { "Flags" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "sourceIP",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.sourceIP"),
                true,
                new String[] { "SourceIP" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "sourceMAC",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.sourceMAC"),
                true,
                new String[] { "SourceMAC" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "sourcePort",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.sourcePort"),
                true,
                new String[] { "SourcePort" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "destinationIP",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.destinationIP"),
                true,
                new String[] { "DestinationIP" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "destinationMAC",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.destinationMAC"),
                true,
                new String[] { "DestinationMAC" }
        ));
        firewallTaggingProperties.add(new PropertySet(
                "destinationPort",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.destinationPort"),
                true,
                new String[] { "DestinationPort" }
        ));
        // The last of the 16 firewall entries. Adding a property means adding a matching
        // "all.tagging.propertySet.2.<id>" resource key, because the key is built here as a
        // literal string.
        firewallTaggingProperties.add(new PropertySet(
                "origin",
                new Resource(NAMESPACE, "all.tagging.propertySet.2.origin"),
                false,
                new String[] { "Origin" }
        ));

    }

    /**
     * Intrusion prevention event properties that can be used in conjunction with tagging.
     */
    public static final List<PropertySet> dpiTaggingProperties = new ArrayList<>();
    static {
        // Same PropertySet layout as the firewall list, but every resource key uses the segment
        // "4" instead of "2". The list has 18 entries. The boolean is false for host, rank,
        // interface, flags and origin, and true for the rest.
        dpiTaggingProperties.add(new PropertySet(
                "host",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.host"),
                false,
                new String[] { "HostID" }
        ));
        // The reason property groups the "PayloadFilterID" and "Status" columns, whereas the
        // firewall reason groups "Type" and "PacketFilterID".
        dpiTaggingProperties.add(new PropertySet(
                "reason",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.reason"),
                true,
                new String[] { "PayloadFilterID", "Status" }
        ));
        // "connectionType" and "severity" exist only in this list, not in
        // firewallTaggingProperties.
        dpiTaggingProperties.add(new PropertySet(
                "connectionType",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.connectionType"),
                true,
                new String[] { "ConnectionTypeID" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "action",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.action"),
                true,
                new String[] { "Action" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "rank",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.rank"),
                false,
                new String[] { "Rank" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "severity",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.severity"),
                true,
                new String[] { "Severity" }
        ));
        // In this list "direction" is backed by the "Direction2" column. The "Direction" column is
        // exposed as "flow" instead, on the next entry.
        dpiTaggingProperties.add(new PropertySet(
                "direction",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.direction"),
                true,
                new String[] { "Direction2" }
        ));
        // Maps "flow" to the "Direction" column, the same column the firewall list labels
        // "direction". A lookup by id alone can therefore reach different columns depending on
        // which list is used.
        dpiTaggingProperties.add(new PropertySet(
                "flow",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.flow"),
                true,
                new String[] { "Direction" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "interface",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.interface"),
                false,
                new String[] { "Interface" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "protocol",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.protocol"),
                true,
                new String[] { "Protocol" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "flags",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.flags"),
                false,
                new String[] { "Flags" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "sourceIP",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.sourceIP"),
                true,
                new String[] { "SourceIP" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "sourceMAC",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.sourceMAC"),
                true,
                new String[] { "SourceMAC" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "sourcePort",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.sourcePort"),
                true,
                new String[] { "SourcePort" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "destinationIP",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.destinationIP"),
                true,
                new String[] { "DestinationIP" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "destinationMAC",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.destinationMAC"),
                true,
                new String[] { "DestinationMAC" }
        ));
        dpiTaggingProperties.add(new PropertySet(
                "destinationPort",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.destinationPort"),
                true,
                new String[] { "DestinationPort" }
        ));
        // The last of the 18 intrusion-prevention entries. As with the firewall list, a new id
        // needs a matching "all.tagging.propertySet.4.<id>" resource key.
        dpiTaggingProperties.add(new PropertySet(
                "origin",
                new Resource(NAMESPACE, "all.tagging.propertySet.4.origin"),
                false,
                new String[] { "Origin" }
        ));
    }

    /**
     * One LicenseCode instance shared by both FW and DPI below, so the two module codes reference
     * the same license object. The friendly name resource key is resolved within NAMESPACE.
     */
    public static final LicenseCode LICENSE_FWDPI = new LicenseCode(
            1,
            new Resource(NAMESPACE, "friendlyName"),
            "3C",
            4,
            true
    );

    /**
     * Both module codes pass LICENSE_FWDPI and true for the fourth argument. The SUMMARY_FW_*
     * strings further down concatenate this object, so they embed whatever its toString() returns.
     */
    public static final ModuleCode FW = new ModuleCode("FW", "firewall", new Resource(NAMESPACE, "all.firewall"), true, LICENSE_FWDPI);
    /**
     * Declared after LICENSE_FWDPI, which it reads during initialization. Java's forward-reference
     * rule would reject a simple-name reference to LICENSE_FWDPI if the order were swapped.
     */
    public static final ModuleCode DPI = new ModuleCode("DPI", "intrusion-prevention", new Resource(NAMESPACE, "all.dpi"), true, LICENSE_FWDPI);

    public static final int REPORT_GROUPID = 2;

    /**
     * A compile-time constant, so javac copies its value into every class that references it.
     * Changing the value requires recompiling those classes as well.
     */
    public static final String PNP_SYSLOG_CODE = "PNP";
    public static final String PNP_APPLIES_TO = "pnp";

    /**
     * Every right here follows one pattern: a RightKey named after the right, a Resource whose key
     * is that same name prefixed with "rights.", and the matching RightType. Six object kinds each
     * get a CREATE, UPDATE and DELETE right, 18 in all.
     */
    public static final Rights PACKET_FILTER_CREATE =
            new Rights(new RightKey(NAMESPACE, "canCreateNewPacketFilters"),
                    new Resource(NAMESPACE, "rights.canCreateNewPacketFilters"),
                    Rights.RightType.CREATE);
    public static final Rights PACKET_FILTER_UPDATE =
            new Rights(new RightKey(NAMESPACE, "canEditPacketFilterProperties"),
                    new Resource(NAMESPACE, "rights.canEditPacketFilterProperties"),
                    Rights.RightType.UPDATE);
    public static final Rights PACKET_FILTER_DELETE =
            new Rights(new RightKey(NAMESPACE, "canDeletePacketFilters"),
                    new Resource(NAMESPACE, "rights.canDeletePacketFilters"),
                    Rights.RightType.DELETE);
    /**
     * Same triple for stateful filters. The UPDATE key is phrased as "canEdit...Properties", while
     * the CREATE key is "canCreateNew..." and the DELETE key is "canDelete...".
     */
    public static final Rights STATEFUL_FILTER_CREATE =
            new Rights(new RightKey(NAMESPACE, "canCreateNewStatefulFilters"),
                    new Resource(NAMESPACE, "rights.canCreateNewStatefulFilters"),
                    Rights.RightType.CREATE);
    public static final Rights STATEFUL_FILTER_UPDATE =
            new Rights(new RightKey(NAMESPACE, "canEditStatefulFilterProperties"),
                    new Resource(NAMESPACE, "rights.canEditStatefulFilterProperties"),
                    Rights.RightType.UPDATE);
    public static final Rights STATEFUL_FILTER_DELETE =
            new Rights(new RightKey(NAMESPACE, "canDeleteStatefulFilters"),
                    new Resource(NAMESPACE, "rights.canDeleteStatefulFilters"),
                    Rights.RightType.DELETE);
    public static final Rights PAYLOAD_FILTER_CREATE =
            new Rights(new RightKey(NAMESPACE, "canCreateNewPayloadFilters"),
                    new Resource(NAMESPACE, "rights.canCreateNewPayloadFilters"),
                    Rights.RightType.CREATE);
    public static final Rights PAYLOAD_FILTER_UPDATE =
            new Rights(new RightKey(NAMESPACE, "canEditPayloadFilterProperties"),
                    new Resource(NAMESPACE, "rights.canEditPayloadFilterProperties"),
                    Rights.RightType.UPDATE);
    public static final Rights PAYLOAD_FILTER_DELETE =
            new Rights(new RightKey(NAMESPACE, "canDeletePayloadFilters"),
                    new Resource(NAMESPACE, "rights.canDeletePayloadFilters"),
                    Rights.RightType.DELETE);
    public static final Rights CONNECTION_TYPE_CREATE =
            new Rights(new RightKey(NAMESPACE, "canCreateNewConnectionTypes"),
                    new Resource(NAMESPACE, "rights.canCreateNewConnectionTypes"),
                    Rights.RightType.CREATE);
    public static final Rights CONNECTION_TYPE_UPDATE =
            new Rights(new RightKey(NAMESPACE, "canEditConnectionTypeProperties"),
                    new Resource(NAMESPACE, "rights.canEditConnectionTypeProperties"),
                    Rights.RightType.UPDATE);
    public static final Rights CONNECTION_TYPE_DELETE =
            new Rights(new RightKey(NAMESPACE, "canDeleteConnectionTypes"),
                    new Resource(NAMESPACE, "rights.canDeleteConnectionTypes"),
                    Rights.RightType.DELETE);
    /**
     * The MAC list rights keep "MAC" in capitals inside the key strings, for example
     * "canCreateNewMACLists". Any resource entry must match this spelling.
     */
    public static final Rights MAC_LIST_CREATE =
            new Rights(new RightKey(NAMESPACE, "canCreateNewMACLists"),
                    new Resource(NAMESPACE, "rights.canCreateNewMACLists"),
                    Rights.RightType.CREATE);
    public static final Rights MAC_LIST_UPDATE =
            new Rights(new RightKey(NAMESPACE, "canEditMACListProperties"),
                    new Resource(NAMESPACE, "rights.canEditMACListProperties"),
                    Rights.RightType.UPDATE);
    public static final Rights MAC_LIST_DELETE =
            new Rights(new RightKey(NAMESPACE, "canDeleteMACLists"),
                    new Resource(NAMESPACE, "rights.canDeleteMACLists"),
                    Rights.RightType.DELETE);
    public static final Rights RULE_CONTEXT_CREATE =
            new Rights(new RightKey(NAMESPACE, "canCreateNewRuleContexts"),
                    new Resource(NAMESPACE, "rights.canCreateNewRuleContexts"),
                    Rights.RightType.CREATE);
    public static final Rights RULE_CONTEXT_UPDATE =
            new Rights(new RightKey(NAMESPACE, "canEditRuleContextProperties"),
                    new Resource(NAMESPACE, "rights.canEditRuleContextProperties"),
                    Rights.RightType.UPDATE);
    public static final Rights RULE_CONTEXT_DELETE =
            new Rights(new RightKey(NAMESPACE, "canDeleteRuleContexts"),
                    new Resource(NAMESPACE, "rights.canDeleteRuleContexts"),
                    Rights.RightType.DELETE);

    /**
     * Lists all 18 rights declared above in declaration order. A new right is not part of this
     * collection unless it is also added here, after its own declaration, since array initializers
     * read the fields at class initialization.
     */
    public static final Rights[] ALL_NETWORK_RIGHTS = new Rights[] {
        PACKET_FILTER_CREATE,
        PACKET_FILTER_UPDATE,
        PACKET_FILTER_DELETE,
        STATEFUL_FILTER_CREATE,
        STATEFUL_FILTER_UPDATE,
        STATEFUL_FILTER_DELETE,
        PAYLOAD_FILTER_CREATE,
        PAYLOAD_FILTER_UPDATE,
        PAYLOAD_FILTER_DELETE,
        CONNECTION_TYPE_CREATE,
        CONNECTION_TYPE_UPDATE,
        CONNECTION_TYPE_DELETE,
        MAC_LIST_CREATE,
        MAC_LIST_UPDATE,
        MAC_LIST_DELETE,
        RULE_CONTEXT_CREATE,
        RULE_CONTEXT_UPDATE,
        RULE_CONTEXT_DELETE,
    };

    //
    // System Event Types
    //

    // Single purpose events
    public static final SystemEventType PACKET_LOGS_EXPORTED =
            new SystemEventTypeBuilder(111)
            .name("PACKET_LOGS_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetLogsExported"))
            .auditType(AuditType.NONE)
            .build();
    /**
     * Built by SystemEventTypeBuilder with a numeric ID. In every event type in this class, the
     * name string equals the field name. Uses AuditType.NONE with no audit class, as do all the
     * non-CRUD events in this class.
     */
    public static final SystemEventType PAYLOAD_LOGS_EXPORTED =
            new SystemEventTypeBuilder(112)
            .name("PAYLOAD_LOGS_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadLogsExported"))
            .auditType(AuditType.NONE)
            .build();
    /**
     * IDs 1554 and 1555 form a pair, one for packet filter configuration and one for payload
     * filter configuration. Neither sets an audit class.
     */
    public static final SystemEventType PACKET_FILTER_CONFIGURATION_UPDATED =
            new SystemEventTypeBuilder(1554)
            .name("PACKET_FILTER_CONFIGURATION_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterConfigurationUpdated"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType PAYLOAD_FILTER_CONFIGURATION_UPDATED =
            new SystemEventTypeBuilder(1555)
            .name("PAYLOAD_FILTER_CONFIGURATION_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterConfigurationUpdated"))
            .auditType(AuditType.NONE)
            .build();

    // SSL Host Configuration
    public static final SystemEventType SSLHOSTCONFIGURATION_CREATED =
            new SystemEventTypeBuilder(330)
            .name("SSLHOSTCONFIGURATION_CREATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.sslHostConfigurationCreated"))
            .auditType(AuditType.CREATED)
            .auditClass(SSLHostConfiguration.class)
            .build();
    /**
     * The SSL host configuration group uses IDs 330 to 332 for created, deleted and updated, each
     * with SSLHostConfiguration as the audit class. Unlike the filter groups below, this group has
     * no exported or imported types.
     */
    public static final SystemEventType SSLHOSTCONFIGURATION_DELETED =
            new SystemEventTypeBuilder(331)
            .name("SSLHOSTCONFIGURATION_DELETED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.sslHostConfigurationDeleted"))
            .auditType(AuditType.DELETED)
            .auditClass(SSLHostConfiguration.class)
            .build();
    /**
     * The audit type matches the action in the name (UPDATED here). The audit class ties the event
     * to the SSLHostConfiguration entity type.
     */
    public static final SystemEventType SSLHOSTCONFIGURATION_UPDATED =
            new SystemEventTypeBuilder(332)
            .name("SSLHOSTCONFIGURATION_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.sslHostConfigurationUpdated"))
            .auditType(AuditType.UPDATED)
            .auditClass(SSLHostConfiguration.class)
            .build();

    /**
     * A problem event with severity 2 and a description resource. Its counterpart at ID 369 is
     * declared next.
     */
    public static final SystemEventType VIRTUAL_AGENT_INTERFACE_MISMATCH =
            new SystemEventTypeBuilder(368)
            .name("VIRTUAL_AGENT_INTERFACE_MISMATCH")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.virtualInterfaceMismatch"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatch"))
            .auditType(AuditType.NONE)
            .build();
    /**
     * Severity is 1 here, compared with 2 for the mismatch event at 368. Both carry title and
     * description resources.
     */
    public static final SystemEventType VIRTUAL_AGENT_INTERFACE_MISMATCH_RESOLVED =
            new SystemEventTypeBuilder(369)
            .name("VIRTUAL_AGENT_INTERFACE_MISMATCH_RESOLVED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.virtualInterfaceMismatchResolved"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.virtualInterfaceMismatchResolved"))
            .auditType(AuditType.NONE)
            .build();


    // Packet filters
    public static final SystemEventType PACKET_FILTER_CREATED =
            new SystemEventTypeBuilder(410)
            .name("PACKET_FILTER_CREATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterCreated"))
            .auditType(AuditType.CREATED)
            .auditClass(PacketFilter.class)
            .build();
    /**
     * Packet filter events occupy IDs 410 to 414. The same five-slot layout repeats for each
     * entity group below: base+0 created, +1 deleted, +2 updated, +3 exported, +4 imported. Only
     * the first three set an audit type and audit class (PacketFilter here).
     */
    public static final SystemEventType PACKET_FILTER_DELETED =
            new SystemEventTypeBuilder(411)
            .name("PACKET_FILTER_DELETED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterDeleted"))
            .auditType(AuditType.DELETED)
            .auditClass(PacketFilter.class)
            .build();
    public static final SystemEventType PACKET_FILTER_UPDATED =
            new SystemEventTypeBuilder(412)
            .name("PACKET_FILTER_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterUpdated"))
            .auditType(AuditType.UPDATED)
            .auditClass(PacketFilter.class)
            .build();
    /**
     * Export and import events use AuditType.NONE and set no audit class, even though they concern
     * the same entity as the CRUD events above.
     */
    public static final SystemEventType PACKET_FILTER_EXPORTED =
            new SystemEventTypeBuilder(413)
            .name("PACKET_FILTER_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterExported"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType PACKET_FILTER_IMPORTED =
            new SystemEventTypeBuilder(414)
            .name("PACKET_FILTER_IMPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterImported"))
            .auditType(AuditType.NONE)
            .build();

    // Stateful filters
    public static final SystemEventType STATEFUL_FILTER_CREATED =
            new SystemEventTypeBuilder(420)
            .name("STATEFUL_FILTER_CREATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.statefulFilterCreated"))
            .auditType(AuditType.CREATED)
            .auditClass(StatefulFilter.class)
            .build();
    /**
     * Stateful filter group at base 420 with StatefulFilter as the audit class, following the same
     * five-slot layout as packet filters.
     */
    public static final SystemEventType STATEFUL_FILTER_DELETED =
            new SystemEventTypeBuilder(421)
            .name("STATEFUL_FILTER_DELETED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.statefulFilterDeleted"))
            .auditType(AuditType.DELETED)
            .auditClass(StatefulFilter.class)
            .build();
    public static final SystemEventType STATEFUL_FILTER_UPDATED =
            new SystemEventTypeBuilder(422)
            .name("STATEFUL_FILTER_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.statefulFilterUpdated"))
            .auditType(AuditType.UPDATED)
            .auditClass(StatefulFilter.class)
            .build();
    /**
     * ID 423 is base+3 of the stateful filter group, the export slot.
     */
    public static final SystemEventType STATEFUL_FILTER_EXPORTED =
            new SystemEventTypeBuilder(423)
            .name("STATEFUL_FILTER_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.statefulFilterExported"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType STATEFUL_FILTER_IMPORTED =
            new SystemEventTypeBuilder(424)
            .name("STATEFUL_FILTER_IMPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.statefulFilterImported"))
            .auditType(AuditType.NONE)
            .build();

    // Connection types
    public static final SystemEventType CONNECTION_TYPE_CREATED =
            new SystemEventTypeBuilder(460)
            .name("CONNECTION_TYPE_CREATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.connectionTypeCreated"))
            .auditType(AuditType.CREATED)
            .auditClass(ConnectionType.class)
            .build();
    /**
     * Connection type group at base 460. The audit class for the three CRUD types is
     * ConnectionType.
     */
    public static final SystemEventType CONNECTION_TYPE_DELETED =
            new SystemEventTypeBuilder(461)
            .name("CONNECTION_TYPE_DELETED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.connectionTypeDeleted"))
            .auditType(AuditType.DELETED)
            .auditClass(ConnectionType.class)
            .build();
    public static final SystemEventType CONNECTION_TYPE_UPDATED =
            new SystemEventTypeBuilder(462)
            .name("CONNECTION_TYPE_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.connectionTypeUpdated"))
            .auditType(AuditType.UPDATED)
            .auditClass(ConnectionType.class)
            .build();
    public static final SystemEventType CONNECTION_TYPE_EXPORTED =
            new SystemEventTypeBuilder(463)
            .name("CONNECTION_TYPE_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.connectionTypeExported"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType CONNECTION_TYPE_IMPORTED =
            new SystemEventTypeBuilder(464)
            .name("CONNECTION_TYPE_IMPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.connectionTypeImported"))
            .auditType(AuditType.NONE)
            .build();

    // Payload filters
    public static final SystemEventType PAYLOAD_FILTER_CREATED =
            new SystemEventTypeBuilder(470)
            .name("PAYLOAD_FILTER_CREATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterCreated"))
            .auditType(AuditType.CREATED)
            .auditClass(PayloadFilter2.class)
            .build();
    /**
     * Payload filter group at base 470. Its audit class is PayloadFilter2, and the rights above
     * for the same entity are named PAYLOAD_FILTER_*.
     */
    public static final SystemEventType PAYLOAD_FILTER_DELETED =
            new SystemEventTypeBuilder(471)
            .name("PAYLOAD_FILTER_DELETED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterDeleted"))
            .auditType(AuditType.DELETED)
            .auditClass(PayloadFilter2.class)
            .build();
    public static final SystemEventType PAYLOAD_FILTER_UPDATED =
            new SystemEventTypeBuilder(472)
            .name("PAYLOAD_FILTER_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterUpdated"))
            .auditType(AuditType.UPDATED)
            .auditClass(PayloadFilter2.class)
            .build();
    public static final SystemEventType PAYLOAD_FILTER_EXPORTED =
            new SystemEventTypeBuilder(473)
            .name("PAYLOAD_FILTER_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterExported"))
            .auditType(AuditType.NONE)
            .build();
    /**
     * ID 474 is base+4 of the payload filter group and closes its five-slot range.
     */
    public static final SystemEventType PAYLOAD_FILTER_IMPORTED =
            new SystemEventTypeBuilder(474)
            .name("PAYLOAD_FILTER_IMPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterImported"))
            .auditType(AuditType.NONE)
            .build();

    // Rule Contexts
    public static final SystemEventType RULE_CONTEXT_CREATED =
            new SystemEventTypeBuilder(505)
            .name("RULE_CONTEXT_CREATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.ruleContextCreated"))
            .auditType(AuditType.CREATED)
            .auditClass(RuleContext.class)
            .build();
    /**
     * Rule context group at base 505, with RuleContext as the audit class for created (505),
     * deleted (506) and updated (507).
     */
    public static final SystemEventType RULE_CONTEXT_DELETED =
            new SystemEventTypeBuilder(506)
            .name("RULE_CONTEXT_DELETED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.ruleContextDeleted"))
            .auditType(AuditType.DELETED)
            .auditClass(RuleContext.class)
            .build();
    public static final SystemEventType RULE_CONTEXT_UPDATED =
            new SystemEventTypeBuilder(507)
            .name("RULE_CONTEXT_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.ruleContextUpdated"))
            .auditType(AuditType.UPDATED)
            .auditClass(RuleContext.class)
            .build();
    public static final SystemEventType RULE_CONTEXT_EXPORTED =
            new SystemEventTypeBuilder(508)
            .name("RULE_CONTEXT_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.ruleContextExported"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType RULE_CONTEXT_IMPORTED =
            new SystemEventTypeBuilder(509)
            .name("RULE_CONTEXT_IMPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.ruleContextImported"))
            .auditType(AuditType.NONE)
            .build();

    // MAC Lists
    public static final SystemEventType MAC_LIST_CREATED =
            new SystemEventTypeBuilder(530)
            .name("MAC_LIST_CREATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.mACListCreated"))
            .auditType(AuditType.CREATED)
            .auditClass(MACList.class)
            .build();
    /**
     * MAC list group at base 530 with MACList as the audit class. The title keys use the prefix
     * "mACList" as written, which differs in case from the field names, so resource entries must
     * use that exact spelling.
     */
    public static final SystemEventType MAC_LIST_DELETED =
            new SystemEventTypeBuilder(531)
            .name("MAC_LIST_DELETED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.mACListDeleted"))
            .auditType(AuditType.DELETED)
            .auditClass(MACList.class)
            .build();
    public static final SystemEventType MAC_LIST_UPDATED =
            new SystemEventTypeBuilder(532)
            .name("MAC_LIST_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.mACListUpdated"))
            .auditType(AuditType.UPDATED)
            .auditClass(MACList.class)
            .build();
    public static final SystemEventType MAC_LIST_EXPORTED =
            new SystemEventTypeBuilder(533)
            .name("MAC_LIST_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.mACListExported"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType MAC_LIST_IMPORTED =
            new SystemEventTypeBuilder(534)
            .name("MAC_LIST_IMPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.mACListImported"))
            .auditType(AuditType.NONE)
            .build();

    /**
     * IDs 580 to 584 hold configuration-state events, each with a title and a description
     * resource. This one and its resolved counterpart at 581 both have severity 2.
     */
    public static final SystemEventType CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY =
            new SystemEventTypeBuilder(580)
            .name("CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.connectionTypePortListIncompatibility"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.connectionTypePortListIncompatibility"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY_RESOLVED =
            new SystemEventTypeBuilder(581)
            .name("CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY_RESOLVED")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.connectionTypePortListIncompatibilityResolved"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.connectionTypePortListIncompatibilityResolved"))
            .auditType(AuditType.NONE)
            .build();
    /**
     * A problem/resolved pair at 582 and 583: severity 2 for the problem and severity 1 for the
     * resolved event.
     */
    public static final SystemEventType PAYLOAD_FILTERS_REQUIRE_CONFIGURATION =
            new SystemEventTypeBuilder(582)
            .name("PAYLOAD_FILTERS_REQUIRE_CONFIGURATION")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFiltersRequireConfiguration"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.payloadFiltersRequireConfiguration"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType PAYLOAD_FILTERS_REQUIRE_CONFIGURATION_RESOLVED =
            new SystemEventTypeBuilder(583)
            .name("PAYLOAD_FILTERS_REQUIRE_CONFIGURATION_RESOLVED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFiltersRequireConfigurationResolved"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.payloadFiltersRequireConfigurationResolved"))
            .auditType(AuditType.NONE)
            .build();
    /**
     * ID 584 has no resolved counterpart declared in this class.
     */
    public static final SystemEventType APPLICATION_TYPES_REQUIRE_CONFIGURATION =
            new SystemEventTypeBuilder(584)
            .name("APPLICATION_TYPES_REQUIRE_CONFIGURATION")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.applicationTypesRequireConfiguration"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.applicationTypesRequireConfiguration"))
            .auditType(AuditType.NONE)
            .build();

    /**
     * Only this event and the one at ID 613 call doNotRecordEventByDefault(true) and
     * doNotNotifyByDefault(true). Every other event type here leaves both builder defaults
     * untouched. ID 612 is not used in this class.
     */
    public static final SystemEventType ADMINISTRATOR_VIEWED_PACKET_LOG =
            new SystemEventTypeBuilder(611)
            .name("ADMINISTRATOR_VIEWED_PACKET_LOG")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.administratorViewedPacketLog"))
            .auditType(AuditType.NONE)
            .doNotRecordEventByDefault(true)
            .doNotNotifyByDefault(true)
            .build();
    public static final SystemEventType ADMINISTRATOR_VIEWED_PAYLOAD_LOG =
            new SystemEventTypeBuilder(613)
            .name("ADMINISTRATOR_VIEWED_PAYLOAD_LOG")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.administratorViewedPayloadLog"))
            .auditType(AuditType.NONE)
            .doNotRecordEventByDefault(true)
            .doNotNotifyByDefault(true)
            .build();

    /**
     * IDs 766 and 767 are two incompatibility events. ID 768 is one resolved event whose name
     * carries neither variant. All three have severity 2 and description resources.
     */
    public static final SystemEventType AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY =
            new SystemEventTypeBuilder(766)
            .name("AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentGlobalDetectModeConfigurationIncompatibility"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentGlobalDetectModeConfigurationIncompatibility"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY =
            new SystemEventTypeBuilder(767)
            .name("AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentGlobalDetectModeVersionIncompatibility"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentGlobalDetectModeVersionIncompatibility"))
            .auditType(AuditType.NONE)
            .build();
    public static final SystemEventType AGENT_GLOBALDETECTMODE_INCOMPATIBILITY_RESOLVED =
            new SystemEventTypeBuilder(768)
            .name("AGENT_GLOBALDETECTMODE_INCOMPATIBILITY_RESOLVED")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentGlobalDetectModeIncompatibilityResolved"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentGlobalDetectModeIncompatibilityResolved"))
            .auditType(AuditType.NONE)
            .build();

    /**
     * All agent-side events from here on call eventOriginDefaultIsAgent(true), which none of the
     * earlier types do. Driver offline events have severity 3, and the back-online events at 733
     * and 739 have severity 1.
     */
    public static final SystemEventType AGENT_PACKET_DRIVER_OFFLINE =
            new SystemEventTypeBuilder(732)
            .name("AGENT_PACKET_DRIVER_OFFLINE")
            .severity(3)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentPacketDriverOffline"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();
    public static final SystemEventType AGENT_PACKET_DRIVER_BACK_ONLINE =
            new SystemEventTypeBuilder(733)
            .name("AGENT_PACKET_DRIVER_BACK_ONLINE")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentPacketDriverBackOnline"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();
    /**
     * The payload driver pair uses IDs 738 and 739, with the same severity split (3 and 1) as the
     * packet driver pair at 732 and 733.
     */
    public static final SystemEventType AGENT_PAYLOAD_DRIVER_OFFLINE =
            new SystemEventTypeBuilder(738)
            .name("AGENT_PAYLOAD_DRIVER_OFFLINE")
            .severity(3)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentPayloadDriverOffline"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();
    public static final SystemEventType AGENT_PAYLOAD_DRIVER_BACK_ONLINE =
            new SystemEventTypeBuilder(739)
            .name("AGENT_PAYLOAD_DRIVER_BACK_ONLINE")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentPayloadDriverBackOnline"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();
    /**
     * ID 803 has severity 2. IDs 804 to 806 are compile error types with severity 3, and each has
     * a description resource.
     */
    public static final SystemEventType AGENT_CONFIG_SIZE_TOO_BIG =
            new SystemEventTypeBuilder(803)
            .name("AGENT_CONFIG_SIZE_TOO_BIG")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentConfigSizeTooBig"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentConfigSizeTooBig"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();
    public static final SystemEventType AGENT_PAYLOAD_COMPILER_ERROR =
            new SystemEventTypeBuilder(804)
            .name("AGENT_PAYLOAD_COMPILER_ERROR")
            .severity(3)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentPayloadCompilerError"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentPayloadCompilerError"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();
    public static final SystemEventType AGENT_PAYLOAD_COMPILE_FILTER_ERROR =
            new SystemEventTypeBuilder(805)
            .name("AGENT_PAYLOAD_COMPILE_FILTER_ERROR")
            .severity(3)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentPayloadCompileFilterError"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentPayloadCompileFilterError"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();
    public static final SystemEventType AGENT_PAYLOAD_COMPILE_GENERIC_ERROR =
            new SystemEventTypeBuilder(806)
            .name("AGENT_PAYLOAD_COMPILE_GENERIC_ERROR")
            .severity(3)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentPayloadCompileGenericError"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentPayloadCompileGenericError"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    /**
     * Probe events 850 to 854 all have severity 2, a description, and the same helpLink resource
     * key. They are the only event types in this class that set a helpLink.
     */
    public static final SystemEventType AGENT_PROBE_FINGERPRINT =
            new SystemEventTypeBuilder(850)
            .name("AGENT_PROBE_FINGERPRINT")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentProbeFingerprint"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentProbeFingerprint"))
            .helpLink(new Resource(NAMESPACE, "all.alertTypes.agentReconnaissanceDetected.helpLink"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    /**
     * Shares its help link key with the other probe events, so editing that one resource entry
     * changes the help for all five.
     */
    public static final SystemEventType AGENT_PROBE_SCAN =
            new SystemEventTypeBuilder(851)
            .name("AGENT_PROBE_SCAN")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentProbeScan"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentProbeScan"))
            .helpLink(new Resource(NAMESPACE, "all.alertTypes.agentReconnaissanceDetected.helpLink"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    /**
     * ID 852. Like every probe event it is also listed in trafficAnalysisEvents and has its own
     * COLOR_AGENT_PROBE_* color.
     */
    public static final SystemEventType AGENT_PROBE_NULL =
            new SystemEventTypeBuilder(852)
            .name("AGENT_PROBE_NULL")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentProbeNull"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentProbeNull"))
            .helpLink(new Resource(NAMESPACE, "all.alertTypes.agentReconnaissanceDetected.helpLink"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    /**
     * The title and description keys spell the suffix "SynFin" with a capital F, while the field
     * name uses "SYNFIN".
     */
    public static final SystemEventType AGENT_PROBE_SYNFIN =
            new SystemEventTypeBuilder(853)
            .name("AGENT_PROBE_SYNFIN")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentProbeSynFin"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentProbeSynFin"))
            .helpLink(new Resource(NAMESPACE, "all.alertTypes.agentReconnaissanceDetected.helpLink"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    /**
     * ID 854 is the last probe type declared, yet it comes first in trafficAnalysisEvents, which
     * lists the five probes in reverse declaration order.
     */
    public static final SystemEventType AGENT_PROBE_XMAS =
            new SystemEventTypeBuilder(854)
            .name("AGENT_PROBE_XMAS")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentProbeXmas"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentProbeXmas"))
            .helpLink(new Resource(NAMESPACE, "all.alertTypes.agentReconnaissanceDetected.helpLink"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    /**
     * Packet filter extension lifecycle at IDs 2400 to 2403: install started, install succeeded,
     * install failed and download succeeded. Only the failed event has severity 2.
     */
    public static final SystemEventType PACKET_FILTER_AGENT_EXTENSION_INSTALL_STARTED =
            new SystemEventTypeBuilder(2400)
            .name("PACKET_FILTER_AGENT_EXTENSION_INSTALL_STARTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterExtensionInstallStarted"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.packetFilterExtensionInstallStarted"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    public static final SystemEventType PACKET_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED =
            new SystemEventTypeBuilder(2401)
            .name("PACKET_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterExtensionInstallSucceeded"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.packetFilterExtensionInstallSucceeded"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    /**
     * Severity 2, the only non-1 severity in the 2400 to 2403 range.
     */
    public static final SystemEventType PACKET_FILTER_AGENT_EXTENSION_INSTALL_FAILED =
            new SystemEventTypeBuilder(2402)
            .name("PACKET_FILTER_AGENT_EXTENSION_INSTALL_FAILED")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterExtensionInstallFailed"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.packetFilterExtensionInstallFailed"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    public static final SystemEventType PACKET_FILTER_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED =
            new SystemEventTypeBuilder(2403)
            .name("PACKET_FILTER_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.packetFilterExtensionDownloadSucceeded"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.packetFilterExtensionDownloadSucceeded"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    /**
     * Payload filter extension events mirror the packet filter ones with IDs offset by 100 (2500
     * to 2503), with the same slot order and severities.
     */
    public static final SystemEventType PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_STARTED =
            new SystemEventTypeBuilder(2500)
            .name("PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_STARTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterExtensionInstallStarted"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.payloadFilterExtensionInstallStarted"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    public static final SystemEventType PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED =
            new SystemEventTypeBuilder(2501)
            .name("PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterExtensionInstallSucceeded"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.payloadFilterExtensionInstallSucceeded"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    /**
     * Like its packet filter counterpart at 2402, this is the only severity 2 event within its
     * range.
     */
    public static final SystemEventType PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_FAILED =
            new SystemEventTypeBuilder(2502)
            .name("PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_FAILED")
            .severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterExtensionInstallFailed"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.payloadFilterExtensionInstallFailed"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    public static final SystemEventType PAYLOAD_FILTER_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED =
            new SystemEventTypeBuilder(2503)
            .name("PAYLOAD_FILTER_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.payloadFilterExtensionDownloadSucceeded"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.payloadFilterExtensionDownloadSucceeded"))
            .auditType(AuditType.NONE)
            .eventOriginDefaultIsAgent(true)
            .build();

    // Traffic analysis events
    public static final SystemEventType[] trafficAnalysisEvents = new SystemEventType[] {
        AGENT_PROBE_XMAS,
        AGENT_PROBE_SYNFIN,
        AGENT_PROBE_NULL,
        AGENT_PROBE_SCAN,
        AGENT_PROBE_FINGERPRINT,
    };

    //
    // Summary
    //
    public static final int TYPE_FIREWALL_EVENT = 2;
    /**
     * The value 4 equals the segment used in every dpiTaggingProperties resource key, and
     * TYPE_FIREWALL_EVENT's 2 equals the firewall key segment. Those keys are literal strings, so
     * changing these constants does not update them.
     */
    public static final int TYPE_DPI_EVENT = 4;

    /**
     * Plain compile-time string constants, inlined into referencing classes at compile time. Each
     * base key has "Smart" and "Long" variants, and the same pattern repeats for DPI and for the
     * "Merged" forms, giving 12 keys.
     */
    public static final String SUMMARY_LAST_FW_EVENT_FETCH = "summaryLastFWEventFetch";
    public static final String SUMMARY_LAST_FW_EVENT_FETCH_SMART = "summaryLastFWEventFetchSmart";
    public static final String SUMMARY_LAST_FW_EVENT_FETCH_LONG = "summaryLastFWEventFetchLong";

    public static final String SUMMARY_LAST_DPI_EVENT_FETCH = "summaryLastDPIEventFetch";
    public static final String SUMMARY_LAST_DPI_EVENT_FETCH_SMART = "summaryLastDPIEventFetchSmart";
    public static final String SUMMARY_LAST_DPI_EVENT_FETCH_LONG = "summaryLastDPIEventFetchLong";

    /**
     * The merged keys insert "Merged" after "summary". Otherwise they mirror the firewall keys
     * above, suffixes included.
     */
    public static final String SUMMARY_MERGED_LAST_FW_EVENT_FETCH = "summaryMergedLastFWEventFetch";
    public static final String SUMMARY_MERGED_LAST_FW_EVENT_FETCH_SMART = "summaryMergedLastFWEventFetchSmart";
    public static final String SUMMARY_MERGED_LAST_FW_EVENT_FETCH_LONG = "summaryMergedLastFWEventFetchLong";

    public static final String SUMMARY_MERGED_LAST_DPI_EVENT_FETCH = "summaryMergedLastDPIEventFetch";
    public static final String SUMMARY_MERGED_LAST_DPI_EVENT_FETCH_SMART = "summaryMergedLastDPIEventFetchSmart";
    public static final String SUMMARY_MERGED_LAST_DPI_EVENT_FETCH_LONG = "summaryMergedLastDPIEventFetchLong";

    /**
     * Not a compile-time constant, because FW is an object. The string is built at class
     * initialization by calling FW's toString(). For example, if that returned "FW", the value
     * would be "module-FW-icon".
     */
    public static final String SUMMARY_FW_ICON = "module-" + FW + "-" + "icon";
    public static final String SUMMARY_FW_LIGHT = "module-" + FW + "-" + "light";
    public static final String SUMMARY_FW_TOOLTIP = "module-" + FW + "-" + "tooltip";
    public static final String SUMMARY_FW_STATUS = "module-" + FW + "-" + "status";
    /**
     * Status and override keys exist only in the non-merged FW and DPI sets. The merged sets below
     * define only icon, light and tooltip.
     */
    public static final String SUMMARY_FW_OVERRIDE = "module-" + FW + "-" + "override";

    /**
     * Same construction as the FW keys, using DPI's toString(). DPI is declared above, so it is
     * initialized before these concatenations run.
     */
    public static final String SUMMARY_DPI_ICON = "module-" + DPI + "-" + "icon";
    public static final String SUMMARY_DPI_LIGHT = "module-" + DPI + "-" + "light";
    public static final String SUMMARY_DPI_TOOLTIP = "module-" + DPI + "-" + "tooltip";
    public static final String SUMMARY_DPI_STATUS = "module-" + DPI + "-" + "status";
    public static final String SUMMARY_DPI_OVERRIDE = "module-" + DPI + "-" + "override";

    /**
     * Merged keys insert the literal "merged" segment, yielding "module-" + FW + "-merged-icon".
     */
    public static final String SUMMARY_MERGED_FW_ICON = "module-" + FW + "-" + "merged" + "-" + "icon";
    public static final String SUMMARY_MERGED_FW_LIGHT = "module-" + FW + "-" + "merged" + "-" + "light";
    public static final String SUMMARY_MERGED_FW_TOOLTIP = "module-" + FW + "-" + "merged" + "-" + "tooltip";

    public static final String SUMMARY_MERGED_DPI_ICON = "module-" + DPI + "-" + "merged" + "-" + "icon";
    public static final String SUMMARY_MERGED_DPI_LIGHT = "module-" + DPI + "-" + "merged" + "-" + "light";
    public static final String SUMMARY_MERGED_DPI_TOOLTIP = "module-" + DPI + "-" + "merged" + "-" + "tooltip";

    //
    // Features
    //
    public static final AssetPath FEATURE_ICON_FW = new AssetPath(NAMESPACE, "images/icons/firewall.svg");
    /**
     * Both feature icon paths are relative to NAMESPACE: "images/icons/firewall.svg" and
     * "images/icons/dpi.svg".
     */
    public static final AssetPath FEATURE_ICON_DPI = new AssetPath(NAMESPACE, "images/icons/dpi.svg");

    //
    // Security Configuration Elements
    //
    public static ElementType APPLICATIONTYPE = ElementType.registerType("APPLICATIONTYPE",
            1000,
            null, new ApplicationTypeActionValidator());

    /**
     * registerType runs during class initialization, so the element type is registered as a side
     * effect of loading this class. Unlike APPLICATIONTYPE, it passes null for both the version
     * and the validator.
     */
    public static ElementType PAYLOADFILTER = ElementType.registerType("PAYLOADFILTER",
            100,
            null, null);

    /**
     * The only element type registered with a version (6, 0, 0). It passes no validator.
     */
    public static ElementType FIREWALLRULE = ElementType.registerType("FIREWALLRULE",
            0,
            new VersionConcrete(new int[] { 6, 0, 0 }),
            null);

    /**
     * Attached only to APPLICATIONTYPE. validate() throws for any action whose isAssign() returns
     * false and returns normally otherwise. For example, an unassign action fails with the
     * "error.detectionRuleActionApplicationTypeUnassign" resource.
     */
    static class ApplicationTypeActionValidator extends ActionValidator {
        /**
         * Used only by Java serialization. It pins the stream version so it is not recomputed from
         * the class shape when the class changes.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Declared to throw ValidationException. The only rejection path is the non-assign check
         * below, and any assign action passes.
         */
        @Override
        public void validate(SecurityConfigurationElementAssignmentAction action) throws ValidationException {
            // Application Type actions are assign only
            if (!action.isAssign()) {
                // The error carries a namespaced Resource key instead of a literal message, so the
                // text comes from the namespace's resources.
                throw new ValidationException(new Resource(NAMESPACE, "error.detectionRuleActionApplicationTypeUnassign"));
            }
        }
    }

    /**
     * Compile-time constant, so it is inlined into callers at compile time.
     */
    public static final String DEPENDENCY_RESOLVER_DPI = "dpi";

    //
    // Agent version
    //

    public static final AgentVersion agentVersionSupportingGlobalDetectMode = new AgentVersion(5, 2, 0, 0);
    /**
     * The first four version thresholds use the four-integer constructor. The last two parse
     * dotted strings instead.
     */
    public static final AgentVersion agentVersionSupportingSSLPayloadInspection = new AgentVersion(4, 5, 0, 0);
    public static final AgentVersion agentVersionSupportingBypassPacketFilters = new AgentVersion(5, 0, 0, 0);
    /**
     * The only integer-built threshold with a non-zero fourth component (265).
     */
    public static final AgentVersion agentVersionSupportingUnifiedNetworkDriverLogs = new AgentVersion(7, 0, 0, 265);
    public static final AgentVersion agentVersionSupportingSecondBlockIPv6Setting = new AgentVersion(8, 0, 0, 0);
    public static final AgentVersion agentVersionSupportingContextNotConnectedNoInternet_6 = new AgentVersion("6.1.0.63");
    public static final AgentVersion agentVersionSupportingContextNotConnectedNoInternet_7 = new AgentVersion("7.0.0.2074");

    //
    // Colors
    //

    // Firewall events
    public static final Color COLOR_PACKET_PREVENTED = Graph.COLOR_BLUE;
    /**
     * All chart colors alias Graph palette constants, so changing a color in Graph changes it here
     * too.
     */
    public static final Color COLOR_PACKET_DETECTED = Graph.COLOR_LIGHT_BLUE;
    public static final Color COLOR_PACKET_STATIC_PREVENTED = Graph.COLOR_PURPLE;
    /**
     * Shares Graph.COLOR_PURPLE with COLOR_PACKET_STATIC_PREVENTED, so both fields refer to the
     * same Color.
     */
    public static final Color COLOR_PACKET_STATIC_DETECTED = Graph.COLOR_PURPLE;
    public static final Color COLOR_PACKET_FILTER_PREVENTED = Graph.COLOR_LIGHT_PURPLE;
    public static final Color COLOR_PACKET_FILTER_DETECTED = Graph.COLOR_LIGHT_PURPLE;
    /**
     * COLOR_PAYLOAD_FILTER_DETECT_ONLY and COLOR_PAYLOAD_FILTER_PREVENT sit in the firewall event
     * group, yet reuse the light-purple and purple values of the packet filter colors.
     */
    public static final Color COLOR_PAYLOAD_FILTER_DETECT_ONLY = Graph.COLOR_LIGHT_PURPLE;
    public static final Color COLOR_PAYLOAD_FILTER_PREVENT = Graph.COLOR_PURPLE;

    // Intrusion prevention events
    public static final Color COLOR_PAYLOAD_STATIC_PREVENTED = Graph.COLOR_BLUE;
    /**
     * Prevented and detected share one color for static payload events (blue) and one for filter
     * payload events (light blue).
     */
    public static final Color COLOR_PAYLOAD_STATIC_DETECTED = Graph.COLOR_BLUE;
    public static final Color COLOR_PAYLOAD_FILTER_PREVENTED = Graph.COLOR_LIGHT_BLUE;
    public static final Color COLOR_PAYLOAD_FILTER_DETECTED = Graph.COLOR_LIGHT_BLUE;

    // Intrusion prevention severities
    public static final Color COLOR_PAYLOAD_FILTER_SEVERITY_LOW = Graph.COLOR_ACCENT_GREEN;
    /**
     * Severity colors step from green (low) through accent orange (medium) and dark orange (high)
     * to red (critical).
     */
    public static final Color COLOR_PAYLOAD_FILTER_SEVERITY_MEDIUM = Graph.COLOR_ACCENT_ORANGE;
    public static final Color COLOR_PAYLOAD_FILTER_SEVERITY_HIGH = Graph.COLOR_DARK_ORANGE;
    public static final Color COLOR_PAYLOAD_FILTER_SEVERITY_CRITICAL = Graph.COLOR_RED;

    // Traffic analysis
    public static final Color COLOR_AGENT_PROBE_XMAS = Graph.COLOR_ACCENT_RED;
    /**
     * One distinct color per probe event in trafficAnalysisEvents, from COLOR_AGENT_PROBE_XMAS
     * through COLOR_AGENT_PROBE_FINGERPRINT.
     */
    public static final Color COLOR_AGENT_PROBE_SYNFIN = Graph.COLOR_LIGHT_RED;
    public static final Color COLOR_AGENT_PROBE_NULL = Graph.COLOR_ORANGE_800;
    public static final Color COLOR_AGENT_PROBE_SCAN = Graph.COLOR_AMBER;
    public static final Color COLOR_AGENT_PROBE_FINGERPRINT = Graph.COLOR_ACCENT_ORANGE;

    //
    // Dimensions
    //
    public static final WidthKey PACKET_FILTER_OVERRIDE_PROPERTIES_TD1 = new WidthKey(NAMESPACE, "dimensions.packetFilterOverridePropertiesTD1.width", 120);
    /**
     * Each WidthKey pairs a namespaced key ending in ".width" with an integer. The values here are
     * 120, 70, 240, 240, 160 and 90.
     */
    public static final WidthKey PACKET_FILTER_PROPERTIES_TD1 = new WidthKey(NAMESPACE, "dimensions.packetFilterPropertiesTD1.width", 70);
    public static final WidthKey PACKET_FILTER_SUBCONTEXT_ACTION_MENU = new WidthKey(NAMESPACE, "dimensions.packetFilterSubcontextActionsMenu.width", 240);
    /**
     * Shares the value 240 with the packet filter subcontext action menu on the previous line. The
     * two keys are independent, so changing one leaves the other as is.
     */
    public static final WidthKey PAYLOAD_FILTER_SUBCONTEXT_ACTION_MENU = new WidthKey(NAMESPACE, "dimensions.payloadFilterSubcontextActionsMenu.width", 240);

    public static final WidthKey ASSIGN_NEW_CREDENTIALS_BUTTON_WIDTH = new WidthKey(NAMESPACE, "dimensions.assignNewCredentialsButton.width", 160);

    public static final WidthKey PROPERTIES_SCREEN_LABEL = new WidthKey(NAMESPACE, "dimensions.propertiesScreenLabel.width", 90);


    //
    // Ransomware - DPI
    //
    public static final Color RANSOMWARE_BAR_COLOR_DPI = Graph.COLOR_IP_ORANGE;
    /**
     * The DPI ransomware color is Graph.COLOR_IP_ORANGE, paired with the icon
     * PlatformAssetPaths.ICON_IP_ORANGE, so color and icon share one orange variant.
     */
    public static final String RANSOMWARE_FILTER_NAME_KEYWORD_DPI = "ransomware";
    /**
     * A compile-time string constant, "PayloadLogs", inlined into any class that references it.
     */
    public static final String RANSOMWARE_SCREEN_NAME_DPI = "PayloadLogs";
    /**
     * Taken from the platform asset paths rather than built against NAMESPACE like FEATURE_ICON_FW
     * and FEATURE_ICON_DPI.
     */
    public static final AssetPath RANSOMWARE_ICON_DPI = PlatformAssetPaths.ICON_IP_ORANGE;

}
