/*
 * Builds the parameter map for the forensic audit report by rebuilding each selected host's state
 * at a chosen audit date from audited system-event snapshots. getReportData checks module
 * visibility, selects hosts, and finds each host's snapshot, first searching up to the host's
 * latest AgentUpdated event and then, if that finds nothing, up to the full report date. It then
 * gathers the host's integrity rules, applies overrides from the host and from its
 * security-profile chain, and groups the rules into CollectionBeans. getProfileChain walks the
 * profile parents at the audit date, and populateAssignedObjectCollections merges duplicate rules
 * by ID. The hosts field stays on the instance, so a later call whose filter type is 0 reuses the
 * hosts selected earlier.
 */
package com.pelsavio.ds.integrity.report;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.HostInterfaceIPPeer;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.CollectionBean;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.StringBean;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.IntegrityHostPlugin;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A report data provider for the Forensic Audit Report.
 *
 */
public class IntegrityForensicAuditReportDataProvider
    extends AbstractReportDataProvider
{
    /**
     * Writes debug messages when a host or security-profile event cannot be turned into an
     * auditable snapshot.
     */
    protected static Log log =
        LogFactory.getLog( IntegrityForensicAuditReportDataProvider.class );

    /**
     * Hosts covered by the report; getReportData selects them again only when this list is null or
     * empty or the host filter type is non-zero.
     */
    List<Host> hosts = new ArrayList<Host>();

    /**
     * Passed to the host filter together with securityProfiles when the host selection criteria
     * are built.
     */
    protected List<HostGroup> hostGroups;
    /**
     * Replaced from the report at the start of every visible getReportData call, before hosts are
     * selected.
     */
    private List<SecurityProfile> securityProfiles;

    /**
     * Factory which instantiates IntegrityForensicAuditReportDataProviders.
     *
     */
    public static class IntegrityForensicAuditReportDataProviderFactory
        extends AbstractReportDataProviderFactory
    {
        /**
         * Creates a new IntegrityForensicAuditReportDataProviderFactory.
         *
         */
        public IntegrityForensicAuditReportDataProviderFactory()
        {
            // Passes the report key ForensicAuditReport to the base factory.
            super( "ForensicAuditReport" );
        }

        @Override
        public IntegrityForensicAuditReportDataProvider createReportDataProvider()
        {
            // Each call gives a new provider, so the cached hosts list is never shared between
            // providers.
            return new IntegrityForensicAuditReportDataProvider();
        }
    };

    /**
     * Returns "isIntegrityVisible" and, when the module is visible,
     * "assignedIntegrityRulesForHost", which maps each host ID to that host's name-sorted rule
     * beans; a host with no usable snapshot gets no entry.
     */
    public Map<String, Object> getReportData( Report report )
    throws Exception
    {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Filled per host inside the loop and published only after every host has been processed.
        Map<Integer, ArrayList<CollectionBean>> assignedIntegrityRulesForHostMap =
            new HashMap<Integer, ArrayList<CollectionBean>>();

        boolean isIntegrityVisible = ManagerGlobals.isVisible( IntegrityPluginConstants.IM,
                                                               report.isUserChooseToHideUnlicensedModules(),
                                                               report.getConnection().getContext() );

        parameters.put( "isIntegrityVisible", new Boolean( isIntegrityVisible ) );
        
        HostFilter hostFilter = report.getHostFilter();

        // With the module hidden, the map holds only the visibility flag and no host query is run.
        if( !isIntegrityVisible )
        {
        	return parameters;
        }

        // The audit date is the report's specific date plus one minute, so that events stamped
        // within that minute pass the later on-or-before tests; for example, a date of 10:00:00
        // becomes 10:01:00 and includes an event at 10:00:30.
        Calendar auditCalendar = Calendar.getInstance();
        auditCalendar.setTimeInMillis( report.getTimeFilter().getSpecificDate().getTime() );
        auditCalendar.add( Calendar.MINUTE, 1 );
        Date reportAuditDate = auditCalendar.getTime();

        TNConnection con = report.getConnection();
       
        // One Criteria object is reused: it is filled once for the host query and then cleared and
        // rebuilt for each host's event query.
        Criteria crit = new Criteria();

        securityProfiles = report.getSecurityProfiles();
        
        // A non-zero filter type forces a new query even when hosts were cached by an earlier call
        // on this instance.
        if( hosts == null || hosts.isEmpty() || hostFilter.getType() != 0)
        {
            // Hosts are ordered by hostname, and the filter appends its own conditions for host
            // groups and security profiles.
            crit.orderBy( "hosts", Host.getSchemaTableStatic().get( "Hostname" ),
                          true );
            hostFilter.appendToCriteria(
                crit, "hosts", "HostID", hostGroups, securityProfiles
              );
            hosts = HostPeer.doSelectNoHidden( crit, con );
        }

        if( isIntegrityVisible )
        {
            for( Host host : hosts )
            {
                Host hostForensicSnapshot = null;
                // Cloned so that moving this host's audit date back never changes reportAuditDate,
                // which later hosts and the fallback still need.
                Date auditDate = (Date) reportAuditDate.clone();
                Date agentUpdateDate = null;
                SystemEvent lastAuditableHostEvent = null;

                // filter out host events up to the host's AgentUpdated event. If the AgentUpdated event doesn't exist, search up until the reportAuditDate
                crit.clear();
                // Selects this host's AgentUpdated events at or before the audit date, newest
                // first, so index 0 is the latest update.
                crit.where( "TargetType", Host.class.getSimpleName() );
                crit.where( Where.AND, new Where( "TargetID",
                                                  host.getHostID() ) );
                crit.where( Where.AND, new Where( "Time",
                                                  Where.LESS_THAN_OR_EQUAL_TO,
                                                  Types.TIMESTAMP,
                                                  auditDate ) );
                crit.where( Where.AND, new Where( "Number",
                                                  SystemEvent.Type.AGENT_UPDATED.getNumber() ) );
                crit.orderBy( SystemEvent.getSchemaTableStatic().get( "Time" ),
                              false );

                List<SystemEvent> agentUpdatedEvents = SystemEventPeer.doSelect( crit,
                                                                                 con );

                // When an update exists, the snapshot search is bounded by its time; for example,
                // a report date of 10:01 and an update at 09:30 make the host search stop at
                // 09:30.
                if( agentUpdatedEvents.size() > 0 )
                {
                    agentUpdateDate = agentUpdatedEvents.get( 0 ).getTime();
                    auditDate = (Date) agentUpdateDate.clone();
                }

                agentUpdatedEvents.clear();

                // Latest auditable event for this host up to auditDate; its XML is the snapshot
                // the rest of the loop reads.
                SystemEvent systemEvent = SystemEventPeer.getLastAuditableSystemEventBeforeDate( Host.class,
                                                                                                 SystemEvent.targetIDIntegerToLong( host.getHostID() ),
                                                                                                 auditDate,
                                                                                                 con );

                // A snapshot that cannot be built leaves hostForensicSnapshot null and is only
                // logged, so the fallback below can still try.
                if( systemEvent != null && systemEvent.isAuditable() )
                {
                    hostForensicSnapshot = (Host) systemEvent.snapshotToIAuditable();
                    
                    if( hostForensicSnapshot != null )
                    {
                        lastAuditableHostEvent = systemEvent;
                    }
                    else
                    {
                        log.debug( "Couldn't get valid auditable info for host (1) from system event: "
                            + systemEvent.getSystemEventID() );
                    }
                }

                // The fallback runs only when the agent-update bound was applied. It widens the
                // search back to the full report date, and auditDate keeps that wider value for
                // all later summary and rule lookups.
                if( hostForensicSnapshot == null && agentUpdateDate != null )
                {
                    // try the entire host history
                    auditDate = (Date) reportAuditDate.clone();
                    lastAuditableHostEvent = null;

                    systemEvent = SystemEventPeer.getLastAuditableSystemEventBeforeDate( Host.class,
                                                                                         SystemEvent.targetIDIntegerToLong( host.getHostID() ),
                                                                                         auditDate,
                                                                                         con );

                    if( systemEvent != null && systemEvent.isAuditable() )
                    {
                        hostForensicSnapshot = (Host) systemEvent.snapshotToIAuditable();
                        
                        if( hostForensicSnapshot != null )
                        {
                            lastAuditableHostEvent = systemEvent;
                        }
                        else
                        {
                            log.debug( "Couldn't get valid auditable info for host (2) from system event: "
                                + systemEvent.getSystemEventID() );
                        }
                    }
                }

                // lastAuditableHostEvent is set only together with a non-null snapshot, so hosts
                // without a usable event are skipped entirely.
                if( hostForensicSnapshot != null && lastAuditableHostEvent != null )
                {
                    // Parsed once and reused to extract interfaces, IPs, host-level overrides and
                    // integrity rules.
                    Document hostSnapshot = StringUtilities.parseXmlFile( lastAuditableHostEvent.getObjectXML(),
                                                                          false );

                    // get the audit summary fields for the particular audit date.
                    hostForensicSnapshot.populateSummaryFieldsFromHistory( auditDate, con );

                    // The interfaces and IPs are read from the same snapshot, and their summary
                    // fields are then filled through the connection.
                    List<HostInterface> hostInterfaces = SystemEventPeer.getPersistentObjectsFromSnapshot( HostInterface.class,
                                                                                                           hostSnapshot );
                    List<HostInterfaceIP> hostInterfaceIPs = SystemEventPeer.getPersistentObjectsFromSnapshot( HostInterfaceIP.class,
                                                                                                               hostSnapshot );

                    HostInterfacePeer.populateSummaryFields( hostInterfaces, null, con );
                    HostInterfaceIPPeer.populateSummaryFields( hostInterfaceIPs, con );

                    // Case-insensitive comparison of display names, so interface names that differ
                    // only in case sort next to each other.
                    Collections.sort( hostInterfaces,
                                      ( hostInterface1, hostInterface2 ) -> {
                        // sort by the network interface names
                        return hostInterface1.getSummaryDisplayName().compareToIgnoreCase( hostInterface2.getSummaryDisplayName() );
                    } );

                    // Host-level overrides come first; each profile's overrides are appended after
                    // them in chain order, leaf before parents.
                    List<IntegrityRuleOverride> integrityRuleOverrides =
                        SystemEventPeer.getPersistentObjectsFromSnapshot( IntegrityRuleOverride.class,
                                                                          hostSnapshot );

                    // get the security profile chain for the host
                    AuditProfileChain securityProfileChain =
                        getProfileChain( hostForensicSnapshot.getSecurityProfileID(),
                                         auditDate,
                                         con );
                    // Profiles whose snapshot is null add no overrides, but they stay in
                    // profileIDChain for the apply call.
                    for( Integer securityProfileID : securityProfileChain.profileIDChain )
                    {
                        Document securityProfileSnapshot =
                            securityProfileChain.securityProfileSnapshotMap.get( securityProfileID );

                        if( securityProfileSnapshot != null )
                        {
                            integrityRuleOverrides.addAll( SystemEventPeer.getPersistentObjectsFromSnapshot( IntegrityRuleOverride.class,
                                                                                                             securityProfileSnapshot ) );
                        }
                    }

                    Map<Integer, CollectionBean> assignedIntegrityRulesMap =
                        new HashMap<Integer, CollectionBean>();
                    ArrayList<CollectionBean> assignedIntegrityRules =
                        new ArrayList<CollectionBean>();
                    // Localized label attached to every rule bean; a rule met more than once
                    // receives the label once per occurrence.
                    String assignedString =
                        report.getReportResourceManager().getString( "forensicAuditReport.assignedToHost" );

                    // apply the overrides to the assigned integrity rules
                    List<IntegrityRule> hostIntegrityRules =
                        IntegrityHostPlugin.getIntegrityRulesFromAudit( hostSnapshot,
                                                                        auditDate,
                                                                        con );

                    Iterator<IntegrityRule> integrityRuleIterator =
                        hostIntegrityRules.iterator();

                    while( integrityRuleIterator.hasNext() )
                    {
                        IntegrityRule integrityRule =
                            integrityRuleIterator.next();
                        // Each rule is changed in place by the collected overrides, and the
                        // profile chain is passed so they are resolved against this host's
                        // profiles.
                        IntegrityRuleOverridePeer.apply( integrityRule,
                                                         integrityRuleOverrides,
                                                         false,
                                                         securityProfileChain.profileIDChain );
                        
                        // Populate the object with the correct information from successful
                        // audit events found on or before the specified audit date.
                        integrityRule.populateSummaryFieldsFromHistory( auditDate,
                                                                        con.getContext() );
                    }

                    // Merges rules by IntegrityRuleID into beans kept in first-seen order, which
                    // the sort below then reorders.
                    populateAssignedObjectCollections( hostIntegrityRules,
                                                       assignedIntegrityRulesMap,
                                                       assignedIntegrityRules,
                                                       assignedString,
                                                       "IntegrityRuleID" );

                    // Clearing the list does not affect the beans, which hold the rule objects
                    // themselves.
                    hostIntegrityRules.clear();

                    // Orders the beans by rule name, ignoring case, using the IntegrityRule
                    // wrapped in each bean.
                    Collections.sort( assignedIntegrityRules,
                                      ( integrityRule1, integrityRule2 ) -> ( (IntegrityRule) integrityRule1.getObject() ).getName().compareToIgnoreCase( ( (IntegrityRule) integrityRule2.getObject() ).getName() ) );

                    assignedIntegrityRulesForHostMap.put( host.getHostID(),
                                                          assignedIntegrityRules );
                }
            }
        }

        parameters.put( "assignedIntegrityRulesForHost",
                        assignedIntegrityRulesForHostMap );

        return parameters;
    }

    /**
     * Walks from the leaf profile up through getParentSecurityProfileID, reading each profile from
     * its latest auditable event up to auditDate. A null leaf returns an empty chain with a null
     * leafProfileID. The walk stops at the first profile whose event is missing, not auditable or
     * not convertible, or whose parent is null.
     */
    private static AuditProfileChain getProfileChain( Integer leafProfileID,
                                                      Date auditDate,
                                                      TNConnection con )
        throws SQLException, SAXException, IOException, ParserConfigurationException
    {
        AuditProfileChain returnChain = new AuditProfileChain();

        if( leafProfileID == null )
        {
            return returnChain;
        }

        returnChain.leafProfileID = leafProfileID;

        Integer currentProfileID = leafProfileID;

        while( currentProfileID != null )
        {
            // kept for logging, since currentProfileID is reset below
            Integer searchedProfileID = currentProfileID;
            SystemEvent systemEvent;
            systemEvent = SystemEventPeer.getLastAuditableSystemEventBeforeDate( SecurityProfile.class,
                                                                                 SystemEvent.targetIDIntegerToLong( currentProfileID ),
                                                                                 auditDate,
                                                                                 con );

            SecurityProfile currentSecurityProfile = null;
            // Cleared before the checks so that any failure below ends the loop; only a successful
            // snapshot supplies the next ID.
            currentProfileID = null;

            if( systemEvent != null && systemEvent.isAuditable() )
            {
                currentSecurityProfile = (SecurityProfile) systemEvent.snapshotToIAuditable();

                if( currentSecurityProfile != null )
                {
                    // Appending here keeps the chain ordered from leaf to root, and all three
                    // collections are keyed by the ID taken from the snapshot.
                    returnChain.profileIDChain.add( currentSecurityProfile.getSecurityProfileID() );
                    returnChain.profileMap.put( currentSecurityProfile.getSecurityProfileID(),
                                                currentSecurityProfile );
                    returnChain.securityProfileSnapshotMap.put( currentSecurityProfile.getSecurityProfileID(),
                                                                StringUtilities.parseXmlFile( systemEvent.getObjectXML(),
                                                                                              false ) );

                    // The parent ID comes from the profile as it stood at the audit date, not from
                    // its current state.
                    currentProfileID = currentSecurityProfile.getParentSecurityProfileID();
                }
            }
            else
            {
                // searchedProfileID is needed here because currentProfileID has already been set
                // to null.
                log.debug( "Couldn't get valid auditable info for security profile ("
                    + searchedProfileID + ") from system event: "
                    + ( systemEvent != null ? systemEvent.getSystemEventID() : "<none found>" ) );
            }
        }

        return returnChain;
    }

    /**
     * A class containing a security profile chain at a particular audit time.
     *
     */
    public static class AuditProfileChain
    {
        /**
         * The profile ID the walk started from; it stays null when getProfileChain is given no
         * leaf.
         */
        public Integer leafProfileID = null;
        /**
         * Profile IDs in walk order: the leaf first, then each parent up to the last one that
         * could be read.
         */
        public LinkedList<Integer> profileIDChain =
            new LinkedList<Integer>();
        /**
         * Snapshot-derived SecurityProfile for each ID in profileIDChain.
         */
        public Map<Integer, SecurityProfile> profileMap =
            new HashMap<Integer, SecurityProfile>();
        /**
         * Parsed event XML for each profile, used by getReportData to pull that profile's
         * IntegrityRuleOverride objects.
         */
        public Map<Integer, Document> securityProfileSnapshotMap =
            new HashMap<Integer, Document>();
    }

    /**
     * Applies the single-object overload to each element in list order, so when IDs repeat the
     * first occurrence decides the bean's position in the list.
     */
    private void populateAssignedObjectCollections( List<? extends PersistentObject<?>> objectList,
                                                    Map<Integer, CollectionBean> assignedObjectBeanMap,
                                                    List<CollectionBean> assignedObjectBeanList,
                                                    String assignedString,
                                                    String propertyKey )
    {
        for( PersistentObject<?> persistentObject : objectList )
        {
            populateAssignedObjectCollections( persistentObject,
                                               assignedObjectBeanMap,
                                               assignedObjectBeanList,
                                               assignedString,
                                               propertyKey );
        }
    }

    /**
     * Groups objects by the Integer value of propertyKey. The first object with a given value gets
     * a new bean holding one label, and that bean is added to both the map and the list. Each
     * later object with the same value only adds another label to that existing bean. For example,
     * rule 7 met twice gives one bean with two labels. A null value is a valid HashMap key, so all
     * objects with a null ID share one bean.
     */
    private void populateAssignedObjectCollections( PersistentObject<?> persistentObject,
                                                    Map<Integer, CollectionBean> assignedObjectBeanMap,
                                                    List<CollectionBean> assignedObjectBeanList,
                                                    String assignedString,
                                                    String propertyKey )
    {
        if( !assignedObjectBeanMap.containsKey( persistentObject.getPropertyAsInteger( propertyKey ) ) )
        {
            ArrayList<StringBean> assignedStringList =
                new ArrayList<StringBean>();
            assignedStringList.add( new StringBean( assignedString,
                                                    assignedString ) );

            CollectionBean assignedObjectBean =
                new CollectionBean( persistentObject,
                                    assignedStringList );
            assignedObjectBeanMap.put( persistentObject.getPropertyAsInteger( propertyKey ),
                                       assignedObjectBean );
            assignedObjectBeanList.add( assignedObjectBean );
        }
        else
        {
            // The later object itself is not stored; only the bean created for the first object
            // keeps its data.
            assignedObjectBeanMap.
                get( persistentObject.getPropertyAsInteger( propertyKey ) ).
                    addToCollection( new StringBean( assignedString,
                                                     assignedString ) );
        }
    }
}
