/*
 * Registers how each network-related list view orders its sortable columns. Every static method
 * takes a Sorting2 for one row type and binds UI column keys either to a schema table and column
 * name or to a Comparator over the row objects. Keys passed to addDefaultSortColumnMap go through
 * the default variant, and all others go through addSortColumnMap. Most comparators compare the
 * displayed summary strings case-insensitively, so those columns order by the text shown rather
 * than by any underlying value.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.pelsavio.ds.events.api.eventattributes.PacketLogAttributes;
import com.pelsavio.ds.events.api.eventattributes.PayloadLogAttributes;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;

import java.util.Comparator;
import java.util.IdentityHashMap;

/**
 * Holds only static methods and no fields, so the methods share no state and do not depend on one
 * another's call order.
 */
public class NetworkSortingDefinitions {
    /**
     * Stateful filters sort by the Name column by default. The other three keys compare display
     * strings with compareToIgnoreCase, so "allow" and "Allow" tie at 0 and "abc" sorts before
     * "ABD". Each getter must return non-null, because compareToIgnoreCase throws
     * NullPointerException on a null receiver or argument.
     */
    public static void setSortingForStatefulFilters(Sorting2<StatefulFilter> sorting) {
        sorting.addDefaultSortColumnMap("name", StatefulFilter.getSchemaTableStatic(), "Name");
        sorting.addSortColumnMap("summaryDescription", (k, v) -> k.getSummaryDescription().compareToIgnoreCase(v.getSummaryDescription()));

        // controlRadio orders rows by the string from getControlChecked, so rows group by that
        // text rather than by a boolean.
        sorting.addSortColumnMap("controlRadio", (k, v) -> k.getControlChecked().compareToIgnoreCase(v.getControlChecked()));

        // The icon column is ordered by its tooltip text, which is the only comparable value
        // registered for it.
        sorting.addSortColumnMap("icon", (k, v) -> k.getSummaryIconTooltip().compareToIgnoreCase(v.getSummaryIconTooltip()));
    }

    /**
     * Packet filter keys mix both forms: Priority, PacketDirection, Alert and DisabledLog are
     * bound to columns of PacketFilter's schema table, while every other key compares formatted
     * summary text.
     */
    public static void setSortingForPacketFilters(Sorting2<PacketFilter> sorting) {
        sorting.addDefaultSortColumnMap("name", PacketFilter.getSchemaTableStatic(), "Name");
        sorting.addSortColumnMap("summaryDescription", (k, v) -> k.getSummaryDescription().compareToIgnoreCase(v.getSummaryDescription()));

        sorting.addSortColumnMap("icon", (k, v) -> k.getSummaryIconTooltip().compareToIgnoreCase(v.getSummaryIconTooltip()));

        sorting.addSortColumnMap("controlCheck", (k, v) -> k.getControlChecked().compareToIgnoreCase(v.getControlChecked()));

        sorting.addSortColumnMap("summaryActionType", (k, v) -> k.getSummaryActionType().compareToIgnoreCase(v.getSummaryActionType()));

        // summaryPriority takes its order from the Priority column, not from the summary string
        // shown in the list.
        sorting.addSortColumnMap("summaryPriority", PacketFilter.getSchemaTableStatic(), "Priority");

        sorting.addSortColumnMap("summaryDirection", PacketFilter.getSchemaTableStatic(), "PacketDirection");

        sorting.addSortColumnMap("summaryFrameType", (k, v) -> k.getSummaryFrameType().compareToIgnoreCase(v.getSummaryFrameType()));

        sorting.addSortColumnMap("summaryProtocol", (k, v) -> k.getSummaryProtocol().compareToIgnoreCase(v.getSummaryProtocol()));

        sorting.addSortColumnMap("summarySourceIP", (k, v) -> k.getSummarySourceIP().compareToIgnoreCase(v.getSummarySourceIP()));

        sorting.addSortColumnMap("summarySourceMAC", (k, v) -> k.getSummarySourceMAC().compareToIgnoreCase(v.getSummarySourceMAC()));

        // Ports are also text here, so "80" sorts after "443" because '8' is greater than '4'.
        sorting.addSortColumnMap("summarySourcePort", (k, v) -> k.getSummarySourcePort().compareToIgnoreCase(v.getSummarySourcePort()));

        sorting.addSortColumnMap("summaryDestinationIP", (k, v) -> k.getSummaryDestinationIP().compareToIgnoreCase(v.getSummaryDestinationIP()));

        sorting.addSortColumnMap("summaryDestinationMAC", (k, v) -> k.getSummaryDestinationMAC().compareToIgnoreCase(v.getSummaryDestinationMAC()));

        sorting.addSortColumnMap("summaryDestinationPort", (k, v) -> k.getSummaryDestinationPort().compareToIgnoreCase(v.getSummaryDestinationPort()));

        sorting.addSortColumnMap("summarySpecificFlags", (k, v) -> k.getSummarySpecificFlags().compareToIgnoreCase(v.getSummarySpecificFlags()));

        sorting.addSortColumnMap("summarySchedule", (k, v) -> k.getSummarySchedule().compareToIgnoreCase(v.getSummarySchedule()));

        // Alert and DisabledLog are sorted through their schema columns, not through the icons
        // displayed for them.
        sorting.addSortColumnMap("alertIcon", PacketFilter.getSchemaTableStatic(), "Alert");

        sorting.addSortColumnMap("disableLogIcon", PacketFilter.getSchemaTableStatic(), "DisabledLog");

        sorting.addSortColumnMap("summaryRuleContext", (k, v) -> k.getSummaryRuleContext().compareToIgnoreCase(v.getSummaryRuleContext()));
    }

    /**
     * MAC lists default to the Name column. The description and details keys compare their strings
     * case-insensitively, and both values must be non-null.
     */
    public static void setSortingForMACLists(Sorting2<MACList> sorting) {
        sorting.addDefaultSortColumnMap("name", MACList.getSchemaTableStatic(), "Name");
        sorting.addSortColumnMap("summaryDescription", (k, v) -> k.getSummaryDescription().compareToIgnoreCase(v.getSummaryDescription()));

        sorting.addSortColumnMap("details", (k, v) -> k.getDetails().compareToIgnoreCase(v.getDetails()));
    }
    
    /**
     * Rule contexts default to the Name column. Version is bound to a schema column, and the
     * remaining keys compare their summary strings.
     */
    public static void setSortingForRuleContexts(Sorting2<RuleContext> sorting) {
        sorting.addDefaultSortColumnMap("name", RuleContext.getSchemaTableStatic(), "Name");
        sorting.addSortColumnMap("summaryDescription", (k, v) -> k.getSummaryDescription().compareToIgnoreCase(v.getSummaryDescription()));

        sorting.addSortColumnMap("summaryVersionControlIcon", (k, v) -> k.getSummaryVersionControlIconTooltip().compareToIgnoreCase(v.getSummaryVersionControlIconTooltip()));

        sorting.addSortColumnMap("summaryOnDomainStatus", (k, v) -> k.getSummaryOnDomainStatus().compareToIgnoreCase((v.getSummaryOnDomainStatus())));

        // Version is read from RuleContext's schema column, so it is never compared as summary
        // text.
        sorting.addSortColumnMap("version", RuleContext.getSchemaTableStatic(), "Version");
    }

    /**
     * Connection types default to Name. Version and Tags come from ConnectionType's schema
     * columns, and every other key compares getter strings case-insensitively.
     */
    public static void setSortingForConnectionTypes(Sorting2<ConnectionType> sorting) {
        sorting.addDefaultSortColumnMap("name", ConnectionType.getSchemaTableStatic(), "Name");
        sorting.addSortColumnMap("summaryDescription", (k, v) -> k.getSummaryDescription().compareToIgnoreCase(v.getSummaryDescription()));

        sorting.addSortColumnMap("icon", (k, v) -> k.getSummaryIconTooltip().compareToIgnoreCase(v.getSummaryIconTooltip()));

        sorting.addSortColumnMap("summaryVersionControlIcon", (k, v) -> k.getSummaryVersionControlIconTooltip().compareToIgnoreCase(v.getSummaryVersionControlIconTooltip()));

        sorting.addSortColumnMap("summaryDirection", (k, v) -> k.getSummaryDirection().compareToIgnoreCase(v.getSummaryDirection()));

        sorting.addSortColumnMap("summaryProtocol", (k, v) -> k.getSummaryProtocol().compareToIgnoreCase(v.getSummaryProtocol()));

        sorting.addSortColumnMap("summaryProtocolDetails", (k, v) -> k.getSummaryProtocolDetails().compareToIgnoreCase(v.getSummaryProtocolDetails()));

        sorting.addSortColumnMap("version", ConnectionType.getSchemaTableStatic(), "Version");

        // Here tags is bound to the Tags column, whereas the PayloadFilter2 key with the same name
        // compares getTags() strings.
        sorting.addSortColumnMap("tags", ConnectionType.getSchemaTableStatic(), "Tags");

        sorting.addSortColumnMap("summaryRecommendable", (k, v) -> k.getSummaryRecommendable().compareToIgnoreCase(v.getSummaryRecommendable()));
    }

    /**
     * PayloadFilter2 registers two keys through addDefaultSortColumnMap: fullName, through a
     * hand-written memoizing comparator, and summaryDescription. The remaining keys use schema
     * columns, getter strings, a delegated comparison or parsed agent versions.
     */
    public static void setSortingForPayloadFilter2s(Sorting2<PayloadFilter2> sorting) {
        // The anonymous comparator is created once per call of this method, so its cache belongs
        // to that single registration and lives as long as the comparator does.
        sorting.addDefaultSortColumnMap("fullName", new Comparator<PayloadFilter2>() {

            // full names are costly to build, so each one is computed once per sort
            IdentityHashMap<PayloadFilter2, String> fullNameCache = new IdentityHashMap<>();

            // The cache is an IdentityHashMap, so keys match by reference: two distinct filters
            // that are equal() still get separate entries. Because each name is stored after its
            // first lookup, sorting n rows calls getFullName at most once per distinct row,
            // instead of twice per comparison.
            @Override
            public int compare(PayloadFilter2 t, PayloadFilter2 u) {
                String s1 = fullNameCache.get(t);
                String s2;
                // A null from get means a cache miss, which triggers the one-time computation and
                // store for t. The same steps then follow for u.
                if (s1 == null) {
                    s1 = t.getFullName();
                    fullNameCache.put(t, s1);
                }
                s2 = fullNameCache.get(u);
                if (s2 == null) {
                    s2 = u.getFullName();
                    fullNameCache.put(u, s2);
                }
                // Names are compared case-insensitively, as in the other columns, so "tcp rule"
                // and "TCP Rule" tie at 0.
                return s1.compareToIgnoreCase(s2);
            }
        });
        sorting.addDefaultSortColumnMap("summaryDescription", (k, v) -> k.getSummaryDescription().compareToIgnoreCase(v.getSummaryDescription()));

        sorting.addSortColumnMap("icon", (k, v) -> k.getSummaryIconTooltip().compareToIgnoreCase(v.getSummaryIconTooltip()));

        sorting.addSortColumnMap("controlCheck", (k, v) -> k.getControlChecked().compareToIgnoreCase(v.getControlChecked()));

        // Ordering of the recommendation status is delegated entirely to
        // PayloadFilter2.compareRecommendation, so its rules belong to that class rather than to
        // any text comparison.
        sorting.addSortColumnMap("summaryRecommendationStatusIcon", (k, v) -> k.compareRecommendation(v));

        sorting.addSortColumnMap("summaryVersionControlIcon", (k, v) -> k.getSummaryVersionControlIconTooltip().compareToIgnoreCase(v.getSummaryVersionControlIconTooltip()));

        sorting.addSortColumnMap("summaryConnectionType", (k, v) -> k.getSummaryConnectionType().compareToIgnoreCase(v.getSummaryConnectionType()));

        sorting.addSortColumnMap("summaryPriority", PayloadFilter2.getSchemaTableStatic(), "Priority");

        // summarySeverityHTML sorts by the Severity column, not by any formatted text.
        sorting.addSortColumnMap("summarySeverityHTML", PayloadFilter2.getSchemaTableStatic(), "Severity");

        sorting.addSortColumnMap("summaryMode", (k, v) -> k.getSummaryMode().compareToIgnoreCase(v.getSummaryMode()));

        sorting.addSortColumnMap("summaryType", (k, v) -> k.getSummaryType().compareToIgnoreCase(v.getSummaryType()));

        // The four reference keys are each bound to a column whose name ends in Cache. The key
        // names and column names differ, so a renamed column has to be changed here by its column
        // name.
        sorting.addSortColumnMap("summaryCVE", PayloadFilter2.getSchemaTableStatic(), "CVECache");

        sorting.addSortColumnMap("summaryTIPPINGPOINT", PayloadFilter2.getSchemaTableStatic(), "SECUNIACache");

        sorting.addSortColumnMap("summaryBUGTRAQ", PayloadFilter2.getSchemaTableStatic(), "BUGTRAQCache");

        sorting.addSortColumnMap("summaryMS", PayloadFilter2.getSchemaTableStatic(), "MSCache");

        // CVSS score uses the natural compareTo of the type that getCvssScore returns rather than
        // a text comparison, and the left score must not be null.
        sorting.addSortColumnMap("summaryCvssScore", (k, v) -> k.getCvssScore().compareTo(v.getCvssScore()));

        // Issued and OriginalIssue are schema columns, so their order comes from the stored values
        // rather than from display text.
        sorting.addSortColumnMap("summaryIssued", PayloadFilter2.getSchemaTableStatic(), "Issued");

        sorting.addSortColumnMap("summaryOriginallyIssued", PayloadFilter2.getSchemaTableStatic(), "OriginalIssue");

        sorting.addSortColumnMap("version", PayloadFilter2.getSchemaTableStatic(), "Version");

        sorting.addSortColumnMap("summarySchedule", (k, v) -> k.getSummarySchedule().compareToIgnoreCase(v.getSummarySchedule()));

        sorting.addSortColumnMap("alertIcon", PayloadFilter2.getSchemaTableStatic(), "Alert");

        // Packet filters bind DisabledLog while this table binds DisableLog. Each string must
        // match the column name in its own schema.
        sorting.addSortColumnMap("disableLogIcon", PayloadFilter2.getSchemaTableStatic(), "DisableLog");

        sorting.addSortColumnMap("includePacketDataIcon", PayloadFilter2.getSchemaTableStatic(), "IncludePacketData");

        sorting.addSortColumnMap("logPacketDropIcon", PayloadFilter2.getSchemaTableStatic(), "LogPacketDrop");

        sorting.addSortColumnMap("logPacketModifyIcon", PayloadFilter2.getSchemaTableStatic(), "LogPacketModify");

        sorting.addSortColumnMap("summaryRecommendable", (k, v) -> k.getSummaryRecommendable().compareToIgnoreCase(v.getSummaryRecommendable()));

        // Minimum agent versions are parsed into AgentVersion, so the order is whatever
        // AgentVersion.compareTo defines, not string order, in which "10.0" would precede "9.0"
        // because '1' is less than '9'. Both objects are built anew on every comparison.
        sorting.addSortColumnMap("summaryMinimumAgentVersion", (k, v) -> {
            AgentVersion av1 = new AgentVersion(k.getSummaryMinimumAgentVersion());
            AgentVersion av2 = new AgentVersion(v.getSummaryMinimumAgentVersion());
            return av1.compareTo(av2);
        });

        sorting.addSortColumnMap("summaryRuleCategory", (k, v) -> k.getSummaryRuleCategory().compareToIgnoreCase(v.getSummaryRuleCategory()));

        sorting.addSortColumnMap("summaryRuleContext", (k, v) -> k.getSummaryRuleContext().compareToIgnoreCase(v.getSummaryRuleContext()));

        // Here tags compares getTags() text case-insensitively, unlike ConnectionType, which sorts
        // by its Tags column.
        sorting.addSortColumnMap("tags", (k, v) -> k.getTags().compareToIgnoreCase(v.getTags()));
    }

    /**
     * Each attribute-backed key names the packetlogs table, a column and that column's type from
     * PacketLogAttributes.getType. The other keys compare summary strings built for each event.
     * Rows default to LogDate order.
     */
    public static void setSortingForPacketLogs(Sorting2<PacketLogJSONEvent> sorting) {
        sorting.addDefaultSortColumnMap("summaryLogDate", "packetlogs",
                "LogDate", PacketLogAttributes.getType("LogDate"));

        // The icon key and repeatCount both map to the RepeatCount column, so they produce the
        // same ordering.
        sorting.addSortColumnMap("icon", "packetlogs",
                "RepeatCount", PacketLogAttributes.getType("RepeatCount"));

        sorting.addSortColumnMap("summaryHostname", (k, v) -> k.getSummaryHostname().compareToIgnoreCase(v.getSummaryHostname()));

        sorting.addSortColumnMap("summaryReason", (k, v) -> k.getSummaryReason().compareToIgnoreCase(v.getSummaryReason()));

        sorting.addSortColumnMap("summaryAction", "packetlogs",
                "Action", PacketLogAttributes.getType("Action"));

        sorting.addSortColumnMap("summaryRank", "packetlogs",
                "Rank", PacketLogAttributes.getType("Rank"));

        // Direction, frame and protocol compare their summary text rather than a packetlogs
        // column.
        sorting.addSortColumnMap("summaryDirection", (k, v) -> k.getSummaryDirection().compareToIgnoreCase(v.getSummaryDirection()));

        sorting.addSortColumnMap("interface", "packetlogs",
                "Interface", PacketLogAttributes.getType("Interface"));

        sorting.addSortColumnMap("summaryFrame", (k, v) -> k.getSummaryFrame().compareToIgnoreCase(v.getSummaryFrame()));

        sorting.addSortColumnMap("summaryProtocol", (k, v) -> k.getSummaryProtocol().compareToIgnoreCase(v.getSummaryProtocol()));

        sorting.addSortColumnMap("flags", "packetlogs",
                "Flags", PacketLogAttributes.getType("Flags"));

        sorting.addSortColumnMap("summarySourceIP", (k, v) -> k.getSummarySourceIP().compareToIgnoreCase(v.getSummarySourceIP()));

        sorting.addSortColumnMap("sourceMAC", "packetlogs",
                "SourceMAC", PacketLogAttributes.getType("SourceMAC"));

        // Ports here come from the SourcePort and DestinationPort columns, unlike packet filters,
        // which compare port summaries as text.
        sorting.addSortColumnMap("summarySourcePort", "packetlogs",
                "SourcePort", PacketLogAttributes.getType("SourcePort"));

        sorting.addSortColumnMap("summaryDestinationIP", (k, v) -> k.getSummaryDestinationIP().compareToIgnoreCase(v.getSummaryDestinationIP()));

        sorting.addSortColumnMap("destinationMAC", "packetlogs",
                "DestinationMAC", PacketLogAttributes.getType("DestinationMAC"));

        sorting.addSortColumnMap("summaryDestinationPort", "packetlogs",
                "DestinationPort", PacketLogAttributes.getType("DestinationPort"));

        sorting.addSortColumnMap("packetSize", "packetlogs",
                "PacketSize", PacketLogAttributes.getType("PacketSize"));

        sorting.addSortColumnMap("repeatCount", "packetlogs",
                "RepeatCount", PacketLogAttributes.getType("RepeatCount"));

        // summaryTagsHTML compares the whole getTagsHTML string, so any markup inside it takes
        // part in the ordering.
        sorting.addSortColumnMap("summaryTagsHTML", (k, v) -> k.getTagsHTML().compareToIgnoreCase(v.getTagsHTML()));

        sorting.addSortColumnMap("driverTime", "packetlogs",
                "DriverTime", PacketLogAttributes.getType("DriverTime"));

        sorting.addSortColumnMap("summaryOrigin", (k, v) -> k.getSummaryOrigin().compareToIgnoreCase(v.getSummaryOrigin()));
    }
    
    /**
     * Payload logs follow the packet-log pattern against the payloadlogs table and
     * PayloadLogAttributes types. Severity and IPDatagramLength appear only here, and
     * summaryAction compares text instead of using an Action column.
     */
    public static void setSortingForPayloadLogs(Sorting2<PayloadLogJSONEvent> sorting) {
        sorting.addDefaultSortColumnMap("summaryLogDate", "payloadlogs",
                "LogDate", PayloadLogAttributes.getType("LogDate"));

        sorting.addSortColumnMap("icon", "payloadlogs",
                "RepeatCount", PayloadLogAttributes.getType("RepeatCount"));

        sorting.addSortColumnMap("summaryHostname", (k, v) -> k.getSummaryHostname().compareToIgnoreCase(v.getSummaryHostname()));

        sorting.addSortColumnMap("summaryReason", (k, v) -> k.getSummaryReason().compareToIgnoreCase(v.getSummaryReason()));

        sorting.addSortColumnMap("summaryAction", (k, v) -> k.getSummaryAction().compareToIgnoreCase(v.getSummaryAction()));

        sorting.addSortColumnMap("summaryRank", "payloadlogs",
                "Rank", PayloadLogAttributes.getType("Rank"));

        sorting.addSortColumnMap("summarySeverity", "payloadlogs",
                "Severity", PayloadLogAttributes.getType("Severity"));

        // summaryFlow is bound to the Direction column while summaryDirection compares summary
        // text, so they are two separately registered orderings.
        sorting.addSortColumnMap("summaryFlow", "payloadlogs",
                "Direction", PayloadLogAttributes.getType("Direction"));

        sorting.addSortColumnMap("summaryDirection", (k, v) -> k.getSummaryDirection().compareToIgnoreCase(v.getSummaryDirection()));

        sorting.addSortColumnMap("interface", "payloadlogs",
                "Interface", PayloadLogAttributes.getType("Interface"));

        sorting.addSortColumnMap("summaryProtocol", (k, v) -> k.getSummaryProtocol().compareToIgnoreCase(v.getSummaryProtocol()));

        sorting.addSortColumnMap("flags", "payloadlogs",
                "Flags", PayloadLogAttributes.getType("Flags"));

        sorting.addSortColumnMap("summarySourceIP", (k, v) -> k.getSummarySourceIP().compareToIgnoreCase(v.getSummarySourceIP()));

        sorting.addSortColumnMap("sourceMAC", "payloadlogs",
                "SourceMAC", PayloadLogAttributes.getType("SourceMAC"));

        sorting.addSortColumnMap("summarySourcePort", "payloadlogs",
                "SourcePort", PayloadLogAttributes.getType("SourcePort"));

        sorting.addSortColumnMap("summaryDestinationIP", (k, v) -> k.getSummaryDestinationIP().compareToIgnoreCase(v.getSummaryDestinationIP()));

        sorting.addSortColumnMap("destinationMAC", "payloadlogs",
                "DestinationMAC", PayloadLogAttributes.getType("DestinationMAC"));

        sorting.addSortColumnMap("summaryDestinationPort", "payloadlogs",
                "DestinationPort", PayloadLogAttributes.getType("DestinationPort"));

        // IPDatagramLength uses the same string for the key and the column, and its type comes
        // from PayloadLogAttributes.
        sorting.addSortColumnMap("IPDatagramLength", "payloadlogs",
                "IPDatagramLength", PayloadLogAttributes.getType("IPDatagramLength"));

        sorting.addSortColumnMap("repeatCount", "payloadlogs",
                "RepeatCount", PayloadLogAttributes.getType("RepeatCount"));

        sorting.addSortColumnMap("summaryTagsHTML", (k, v) -> k.getTagsHTML().compareToIgnoreCase(v.getTagsHTML()));

        sorting.addSortColumnMap("driverTime", "payloadlogs",
                "DriverTime", PayloadLogAttributes.getType("DriverTime"));

        // Origin compares summary text case-insensitively, and each event must return non-null.
        sorting.addSortColumnMap("summaryOrigin", (k, v) -> k.getSummaryOrigin().compareToIgnoreCase(v.getSummaryOrigin()));
    }
}
