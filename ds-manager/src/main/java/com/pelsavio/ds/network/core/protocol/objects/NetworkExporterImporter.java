/*
 * Handles exporting and importing network rules for the shared exporter framework. For a set of
 * security profiles, it gathers rules, overrides, metadata, profile link rows and interface types
 * into export lists, one list per class. For a single rule type, it writes those rules to XML,
 * followed by the IP lists, port lists, MAC lists, schedules, connection types or rule contexts
 * they reference. On import, it reports which classes come with each import type, which objects
 * can be imported or deleted, and which payload filters are refused. The methods share no state:
 * each one builds its collections locally, and a RequiredCommonObjects holder carries referenced
 * IDs from the fetch step to the lookup step.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.configuration.SecurityConfigurationFactory;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverride;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataPeer;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverride;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilterPeer;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.ExporterImporter;
import com.pelsavio.ds.platform.objects.protocol.PersistentObjectExportList;
import com.pelsavio.ds.platform.objects.protocol.RequiredCommonObjects;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Declares no fields, so every method works only from its arguments and the session or context
 * passed in.
 */
public class NetworkExporterImporter extends ExporterImporter {

	/**
	 * Collects everything the given profiles use from network rules, grouped by class. Twenty-one
	 * empty sets are created and wrapped into export lists first. One provider call then fills
	 * them from the profiles, so the list order set here is the order the caller receives. This
	 * method loads no IP list, port list or schedule objects; for those, only
	 * requiredCommonObjects is passed on to the provider.
	 */
	public List<PersistentObjectExportList> getProfileComponentsForSecurityProfiles(List<? extends ISecurityProfile> profiles, RequiredCommonObjects requiredCommonObjects, TNSession session) throws SQLException {
		// Each entry pairs a class with its collection, so the caller can process the result class
		// by class in the order added below.
		List<PersistentObjectExportList> returnList = new ArrayList<PersistentObjectExportList>();

		// Hash sets remove repeats, so a filter shared by several profiles appears at most once,
		// as far as the element types' equals and hashCode allow.
		Set<MACList> macLists = new HashSet<MACList>();
		Set<com.pelsavio.ds.network.db.RuleContext> ruleContexts = new HashSet<com.pelsavio.ds.network.db.RuleContext>();
		Set<com.pelsavio.ds.network.db.PacketFilter> packetFilters = new HashSet<com.pelsavio.ds.network.db.PacketFilter>();
		Set<PacketFilterOverride> packetFilterOverrides = new HashSet<PacketFilterOverride>();
		Set<com.pelsavio.ds.network.db.StatefulFilter> statefulFilters = new HashSet<com.pelsavio.ds.network.db.StatefulFilter>();
		Set<com.pelsavio.ds.network.db.PayloadFilter2> payloadFilter2s = new HashSet<com.pelsavio.ds.network.db.PayloadFilter2>();
		Set<PayloadFilter2Override> payloadFilter2Overrides = new HashSet<PayloadFilter2Override>();
		Set<PayloadFilter2Metadata> payloadFilter2Metadatas = new HashSet<PayloadFilter2Metadata>();
		Set<PayloadFilter2MetadataOverride> payloadFilter2MetadataOverrides = new HashSet<PayloadFilter2MetadataOverride>();
		Set<com.pelsavio.ds.network.db.ConnectionType> connectionTypes = new HashSet<com.pelsavio.ds.network.db.ConnectionType>();
		Set<ConnectionTypeOverride> connectionTypeOverrides = new HashSet<ConnectionTypeOverride>();
		Set<ConnectionTypeMetadata> connectionTypeMetadatas = new HashSet<ConnectionTypeMetadata>();
		Set<ConnectionTypeMetadataOverride> connectionTypeMetadataOverrides = new HashSet<ConnectionTypeMetadataOverride>();

		Set<SecurityProfilePacketFilter> securityProfilePacketFilters = new HashSet<SecurityProfilePacketFilter>();
		Set<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes = new HashSet<SecurityProfilePacketFilterInterfaceType>();
		Set<SecurityProfileStatefulFilter> securityProfileStatefulFilters = new HashSet<SecurityProfileStatefulFilter>();
		Set<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s = new HashSet<SecurityProfilePayloadFilter2>();
		Set<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes = new HashSet<SecurityProfilePayloadFilter2InterfaceType>();
		Set<SecurityProfileConnectionType> securityProfileConnectionTypes = new HashSet<SecurityProfileConnectionType>();
		Set<SecurityProfileConnectionTypeInterfaceType> securityProfileConnectionTypeInterfaceTypes = new HashSet<SecurityProfileConnectionTypeInterfaceType>();
		// Starts at 0 and is used only as an argument below. Because a boxed Integer is passed by
		// value, any reassignment inside that call cannot change this local.
		Integer globalAllInterfacesStatefulFilterID = 0;
		// This insertion-ordered set is passed to the provider, but unlike the sets above it is
		// never wrapped into an export list, so nothing in it reaches the returned list.
		LinkedHashSet<Integer> spGlobalAllInterfacesStatefulFilterID = new LinkedHashSet<Integer>();

		Set<InterfaceType> interfaceTypes = new HashSet<InterfaceType>();
		
		// The sets are wrapped while still empty; the same set instances are then handed to the
		// provider call below.
		returnList.add(new PersistentObjectExportList(MACList.class, macLists));
		returnList.add(new PersistentObjectExportList(com.pelsavio.ds.network.db.RuleContext.class, ruleContexts));
		returnList.add(new PersistentObjectExportList(com.pelsavio.ds.network.db.PacketFilter.class, packetFilters));
		returnList.add(new PersistentObjectExportList(PacketFilterOverride.class, packetFilterOverrides));
		returnList.add(new PersistentObjectExportList(com.pelsavio.ds.network.db.StatefulFilter.class, statefulFilters));
		returnList.add(new PersistentObjectExportList(com.pelsavio.ds.network.db.PayloadFilter2.class, payloadFilter2s));
		returnList.add(new PersistentObjectExportList(PayloadFilter2Override.class, payloadFilter2Overrides));
		returnList.add(new PersistentObjectExportList(PayloadFilter2Metadata.class, payloadFilter2Metadatas));
		returnList.add(new PersistentObjectExportList(PayloadFilter2MetadataOverride.class, payloadFilter2MetadataOverrides));
		returnList.add(new PersistentObjectExportList(com.pelsavio.ds.network.db.ConnectionType.class, connectionTypes));
		returnList.add(new PersistentObjectExportList(ConnectionTypeOverride.class, connectionTypeOverrides));
		returnList.add(new PersistentObjectExportList(ConnectionTypeMetadata.class, connectionTypeMetadatas));
		returnList.add(new PersistentObjectExportList(ConnectionTypeMetadataOverride.class, connectionTypeMetadataOverrides));
		returnList.add(new PersistentObjectExportList(SecurityProfilePacketFilter.class, securityProfilePacketFilters));
		returnList.add(new PersistentObjectExportList(SecurityProfilePacketFilterInterfaceType.class, securityProfilePacketFilterInterfaceTypes));
		returnList.add(new PersistentObjectExportList(SecurityProfileStatefulFilter.class, securityProfileStatefulFilters));
		returnList.add(new PersistentObjectExportList(SecurityProfilePayloadFilter2.class, securityProfilePayloadFilter2s));
		returnList.add(new PersistentObjectExportList(SecurityProfilePayloadFilter2InterfaceType.class, securityProfilePayloadFilter2InterfaceTypes));
		returnList.add(new PersistentObjectExportList(SecurityProfileConnectionType.class, securityProfileConnectionTypes));
		returnList.add(new PersistentObjectExportList(SecurityProfileConnectionTypeInterfaceType.class, securityProfileConnectionTypeInterfaceTypes));
		
		// InterfaceType is added last, after the twenty profile-related lists. getClassesForImport
		// names the same twenty-one classes for a SecurityProfile import.
		returnList.add(new PersistentObjectExportList(InterfaceType.class,interfaceTypes));


		// A single call fills every set above from the profiles. The literal true is passed
		// through unchanged, and its meaning lies in the provider.
		NetworkSecurityConfigurationComponentProvider.fetchProfileComponentsForSecurityProfiles(profiles, securityProfilePacketFilters, securityProfilePacketFilterInterfaceTypes, securityProfileStatefulFilters, securityProfilePayloadFilter2s, securityProfilePayloadFilter2InterfaceTypes, securityProfileConnectionTypes, securityProfileConnectionTypeInterfaceTypes, interfaceTypes, statefulFilters, packetFilters, packetFilterOverrides, payloadFilter2s, payloadFilter2Overrides, payloadFilter2Metadatas, payloadFilter2MetadataOverrides, connectionTypes, connectionTypeOverrides, connectionTypeMetadatas, connectionTypeMetadataOverrides, true, requiredCommonObjects, macLists, ruleContexts, globalAllInterfacesStatefulFilterID, spGlobalAllInterfacesStatefulFilterID, session);


			return returnList;
	}

	/**
	 * Chooses the writer by exact Class equality, so a subclass of a listed type does not match.
	 * Returns true once one of the six rule types has been written, and false for any other type
	 * so the caller knows nothing was written. The unchecked casts assume the list elements match
	 * exportType; a mismatch shows up as a ClassCastException only when an element is used.
	 */
	public boolean export(Class exportType, List<? extends TNPersistentObject> objectsToExport, XMLWriter xmlWriter, TNSession session) throws Exception {
		if (exportType.equals(com.pelsavio.ds.network.db.PacketFilter.class)) {
			exportPacketFiltersToXML((List<com.pelsavio.ds.network.db.PacketFilter>) objectsToExport, xmlWriter, session);
		} else if (exportType.equals(com.pelsavio.ds.network.db.StatefulFilter.class)) {
			exportStatefulFiltersToXML((List<com.pelsavio.ds.network.db.StatefulFilter>) objectsToExport, xmlWriter, session);
		} else if (exportType.equals(com.pelsavio.ds.network.db.PayloadFilter2.class)) {
			exportPayloadFiltersToXML((List<com.pelsavio.ds.network.db.PayloadFilter2>) objectsToExport, xmlWriter, session);
		} else if (exportType.equals(com.pelsavio.ds.network.db.ConnectionType.class)) {
			exportConnectionTypesToXML((List<com.pelsavio.ds.network.db.ConnectionType>) objectsToExport, xmlWriter, session);
		} else if (exportType.equals(MACList.class)) {
			exportMACListsToXML((List<MACList>) objectsToExport, xmlWriter, session);
		} else if (exportType.equals(com.pelsavio.ds.network.db.RuleContext.class)) {
			exportRuleContextsToXML((List<com.pelsavio.ds.network.db.RuleContext>) objectsToExport, xmlWriter, session);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Reads whole tables using a Criteria with no conditions. The one exception is
	 * PacketFilterOverride, which keeps only rows whose HostID is null. It returns nine export
	 * lists. Unlike the profile export, it does not include payload filters, connection types, or
	 * their overrides and metadata.
	 */
	public List<PersistentObjectExportList> getComponentsForExampleSecurityProfiles(TNSession session) throws SQLException {
		List<PersistentObjectExportList> returnList = new ArrayList<PersistentObjectExportList>();

		List<MACList> macLists = MACListPeer.doSelect(new Criteria(), session);
		List<com.pelsavio.ds.network.db.RuleContext> ruleContexts = RuleContextPeer.doSelect(new Criteria(), session);
		List<com.pelsavio.ds.network.db.PacketFilter> packetFilters = PacketFilterPeer.doSelect(new Criteria(), session);
		// Overrides that are tied to a host have a non-null HostID, so this condition leaves them
		// out.
		List<PacketFilterOverride> packetFilterOverrides = PacketFilterOverridePeer.doSelect(new Criteria().where("HostID", Where.IS_NULL), session);
		List<com.pelsavio.ds.network.db.StatefulFilter> statefulFilters = StatefulFilterPeer.doSelect(new Criteria(), session);
		List<SecurityProfilePacketFilter> securityProfilePacketFilters = SecurityProfilePacketFilterPeer.doSelect(new Criteria(), session);
		List<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes = SecurityProfilePacketFilterInterfaceTypePeer.doSelect(new Criteria(), session);
		List<SecurityProfileStatefulFilter> securityProfileStatefulFilters = SecurityProfileStatefulFilterPeer.doSelect(new Criteria(), session);
		List<InterfaceType> interfaceTypes= InterfaceTypePeer.doSelect(new Criteria(), session);

		returnList.add(new PersistentObjectExportList(MACList.class, macLists));
		returnList.add(new PersistentObjectExportList(com.pelsavio.ds.network.db.RuleContext.class, ruleContexts));
		returnList.add(new PersistentObjectExportList(com.pelsavio.ds.network.db.PacketFilter.class, packetFilters));
		returnList.add(new PersistentObjectExportList(PacketFilterOverride.class, packetFilterOverrides));
		returnList.add(new PersistentObjectExportList(com.pelsavio.ds.network.db.StatefulFilter.class, statefulFilters));
		returnList.add(new PersistentObjectExportList(SecurityProfilePacketFilter.class, securityProfilePacketFilters));
		returnList.add(new PersistentObjectExportList(SecurityProfilePacketFilterInterfaceType.class, securityProfilePacketFilterInterfaceTypes));
		returnList.add(new PersistentObjectExportList(SecurityProfileStatefulFilter.class, securityProfileStatefulFilters));
		// The lists keep the same relative class order as the profile export, with InterfaceType
		// again placed last.
		returnList.add(new PersistentObjectExportList(InterfaceType.class,interfaceTypes));
		return returnList;
	}

	/**
	 * Works in two phases. First, the provider walks the filters, fills the MAC list and rule
	 * context sets, and is given requiredCommonObjects for the referenced IDs. Second,
	 * SecurityConfigurationFactory turns ipListIDs, portListIDs and scheduleIDs into objects. The
	 * XML is written only after both phases, covering the same six classes that
	 * getClassesForImport returns for a PacketFilter import.
	 */
	private static void exportPacketFiltersToXML(List<com.pelsavio.ds.network.db.PacketFilter> packetFilters, XMLWriter xmlWriter, TNSession session) throws Exception {
		Set<IPList> ipLists = new HashSet<IPList>();
		Set<PortList> portLists = new HashSet<PortList>();
		Set<MACList> macLists = new HashSet<MACList>();
		Set<Schedule> schedules = new HashSet<Schedule>();
		Set<com.pelsavio.ds.network.db.RuleContext> ruleContexts = new HashSet<com.pelsavio.ds.network.db.RuleContext>();

		// A fresh holder is created on every call, so IDs gathered in one export cannot mix into
		// another.
		RequiredCommonObjects requiredCommonObjects = new RequiredCommonObjects();

		NetworkSecurityConfigurationComponentProvider.fetchProfileComponentsForPacketFilters(packetFilters, requiredCommonObjects, macLists, ruleContexts, session);
		// Order matters here: these lookups read the ID fields of requiredCommonObjects, which
		// must first have been passed to the provider call above.
		SecurityConfigurationFactory.addIPListsToCollection(requiredCommonObjects.ipListIDs, ipLists, session);
		SecurityConfigurationFactory.addPortListsToCollection(requiredCommonObjects.portListIDs, portLists, session);
		SecurityConfigurationFactory.addSchedulesToCollection(requiredCommonObjects.scheduleIDs, schedules, session);

		// The packet filters are written before the objects they reference. The later sets are
		// deduplicated, so a port list used by ten filters is written once.
		PacketFilterPeer.toXML(packetFilters, xmlWriter, session);
		PortListPeer.toXML(portLists, xmlWriter, session);
		IPListPeer.toXML(ipLists, xmlWriter, session);
		MACListPeer.toXML(macLists, xmlWriter, session);
		SchedulePeer.toXML(schedules, xmlWriter, session);
		RuleContextPeer.toXML(ruleContexts, xmlWriter, session);
	}

	/**
	 * Stateful filters are written alone, with no referenced objects gathered, which matches the
	 * single class getClassesForImport returns for them.
	 */
	private static void exportStatefulFiltersToXML(List<com.pelsavio.ds.network.db.StatefulFilter> statefulFilters, XMLWriter xmlWriter, TNSession con) throws Exception {
		StatefulFilterPeer.toXML(statefulFilters, xmlWriter, con);
	}

	/**
	 * Follows the same two-phase pattern as packet filters, but gathers no IP or MAC lists.
	 * Connection types, their metadata and rule contexts are passed to the provider as sets, while
	 * port lists and schedules are resolved afterwards from the IDs in commonObjects.
	 */
	private static void exportPayloadFiltersToXML(List<com.pelsavio.ds.network.db.PayloadFilter2> payloadFilters, XMLWriter xmlWriter, TNSession session) throws Exception {
		Set<Schedule> schedules = new HashSet<Schedule>();
		Set<PortList> portLists = new HashSet<PortList>();
		Set<com.pelsavio.ds.network.db.ConnectionType> connectionTypes = new HashSet<com.pelsavio.ds.network.db.ConnectionType>();
		Set<ConnectionTypeMetadata> connectionTypeMetadatas = new HashSet<ConnectionTypeMetadata>();
		Set<com.pelsavio.ds.network.db.RuleContext> ruleContexts = new HashSet<com.pelsavio.ds.network.db.RuleContext>();

		RequiredCommonObjects commonObjects = new RequiredCommonObjects();

		NetworkSecurityConfigurationComponentProvider.fetchProfileComponentsForPayloadFilter2s(payloadFilters, connectionTypes,  commonObjects, connectionTypeMetadatas, ruleContexts, session);
		// These lookups must run after the provider call, because they read the port list and
		// schedule IDs held in commonObjects.
		SecurityConfigurationFactory.addPortListsToCollection(commonObjects.portListIDs, portLists, session);
		SecurityConfigurationFactory.addSchedulesToCollection(commonObjects.scheduleIDs, schedules, session);

		// Writes six classes, starting with the payload filters. These are the same six that
		// getClassesForImport returns for a PayloadFilter2 import.
		PayloadFilter2Peer.toXML(payloadFilters, xmlWriter, session);
		ConnectionTypePeer.toXML(connectionTypes, xmlWriter, session);
		PortListPeer.toXML(portLists, xmlWriter, session);
		SchedulePeer.toXML(schedules, xmlWriter, session);
		ConnectionTypeMetadataPeer.toXML(connectionTypeMetadatas, xmlWriter, session);
		RuleContextPeer.toXML(ruleContexts, xmlWriter, session);
	}

	/**
	 * Gathers only the port lists referenced by the connection types. Connection type metadata is
	 * not exported, matching the two classes named for a ConnectionType import.
	 */
	private static void exportConnectionTypesToXML(List<com.pelsavio.ds.network.db.ConnectionType> connectionTypes, XMLWriter xmlWriter, TNSession session) throws Exception {
		// TODO: handle metadata

		Set<PortList> portLists = new HashSet<PortList>();
		RequiredCommonObjects requiredCommonObjects = new RequiredCommonObjects();

		// Unlike the other provider calls, this one is not given the session; it works only from
		// the connection types and the ID holder.
		NetworkSecurityConfigurationComponentProvider.fetchProfileComponentsForConnectionTypes(connectionTypes, requiredCommonObjects);
		SecurityConfigurationFactory.addPortListsToCollection(requiredCommonObjects.portListIDs, portLists, session);

		// Writes the connection types first, then the port lists resolved from their IDs.
		ConnectionTypePeer.toXML(connectionTypes, xmlWriter, session);
		PortListPeer.toXML(portLists, xmlWriter, session);
	}

	/**
	 * MAC lists reference nothing else that is gathered here, so they are written directly.
	 */
	private static void exportMACListsToXML(List<MACList> mACLists, XMLWriter xmlWriter, TNSession con) throws Exception {
		MACListPeer.toXML(mACLists, xmlWriter, con);
	}

	/**
	 * Rule contexts are likewise written on their own; the filter exports above also include them
	 * when the filters reference them.
	 */
	private static void exportRuleContextsToXML(List<com.pelsavio.ds.network.db.RuleContext> ruleContexts, XMLWriter xmlWriter, TNSession con) throws Exception {
		RuleContextPeer.toXML(ruleContexts, xmlWriter, con);
	}

	/**
	 * Names the classes that come with an import of importType, mirroring what export writes for
	 * that type. For example, PacketFilter yields six classes: IP lists, port lists, MAC lists,
	 * schedules, rule contexts and packet filters. Any importType not listed, including IPList or
	 * Schedule on their own, yields an empty set.
	 */
	public Set<Class<? extends PersistentObject<?>>> getClassesForImport(Class importType) {
		Set<Class<? extends PersistentObject<?>>> classes = new HashSet<Class<? extends PersistentObject<?>>>();
		// For a security profile, the twenty-one classes match the export lists built by
		// getProfileComponentsForSecurityProfiles. The HashSet does not keep their order.
		if (importType.equals(SecurityProfile.class)) {
			classes.add(MACList.class);
			classes.add(com.pelsavio.ds.network.db.RuleContext.class);
			classes.add(com.pelsavio.ds.network.db.PacketFilter.class);
			classes.add(PacketFilterOverride.class);
			classes.add(com.pelsavio.ds.network.db.StatefulFilter.class);
			classes.add(com.pelsavio.ds.network.db.PayloadFilter2.class);
			classes.add(PayloadFilter2Override.class);
			classes.add(PayloadFilter2Metadata.class);
			classes.add(PayloadFilter2MetadataOverride.class);
			classes.add(com.pelsavio.ds.network.db.ConnectionType.class);
			classes.add(ConnectionTypeOverride.class);
			classes.add(ConnectionTypeMetadata.class);
			classes.add(ConnectionTypeMetadataOverride.class);
			classes.add(SecurityProfilePacketFilter.class);
			classes.add(SecurityProfilePacketFilterInterfaceType.class);
			classes.add(SecurityProfileStatefulFilter.class);
			classes.add(SecurityProfilePayloadFilter2.class);
			classes.add(SecurityProfilePayloadFilter2InterfaceType.class);
			classes.add(SecurityProfileConnectionType.class);
			classes.add(SecurityProfileConnectionTypeInterfaceType.class);
			classes.add(InterfaceType.class);

		} else if (importType.equals(com.pelsavio.ds.network.db.PacketFilter.class)) {
			classes.add(IPList.class);
			classes.add(PortList.class);
			classes.add(MACList.class);
			classes.add(Schedule.class);
			classes.add(com.pelsavio.ds.network.db.RuleContext.class);
			classes.add(com.pelsavio.ds.network.db.PacketFilter.class);
		} else if (importType.equals(com.pelsavio.ds.network.db.StatefulFilter.class)) {
			classes.add(com.pelsavio.ds.network.db.StatefulFilter.class);
		} else if (importType.equals(com.pelsavio.ds.network.db.PayloadFilter2.class)) {
			classes.add(com.pelsavio.ds.network.db.PayloadFilter2.class);
			classes.add(com.pelsavio.ds.network.db.ConnectionType.class);
			classes.add(ConnectionTypeMetadata.class);
			classes.add(PortList.class);
			classes.add(Schedule.class);
			classes.add(com.pelsavio.ds.network.db.RuleContext.class);
		} else if (importType.equals(com.pelsavio.ds.network.db.ConnectionType.class)) {
			classes.add(com.pelsavio.ds.network.db.ConnectionType.class);
			classes.add(PortList.class);
			// TODO: handle metadata
		} else if (importType.equals(MACList.class)) {
			classes.add(MACList.class);
		} else if (importType.equals(com.pelsavio.ds.network.db.RuleContext.class)) {
			classes.add(com.pelsavio.ds.network.db.RuleContext.class);
		}

		// The caller gets a new set each time, so adding to it does not affect later calls.
		return classes;
	}
	
	/**
	 * Returns one new, empty instance of each of twenty profile-related classes, in a fixed
	 * insertion order. InterfaceType is not among them, even though both the profile export and
	 * the SecurityProfile import set include it.
	 */
	public LinkedHashSet<TNPersistentObject> getAllImportableObjectsTN() {
		LinkedHashSet<TNPersistentObject> importableObjects = new LinkedHashSet<TNPersistentObject>();
		importableObjects.add(new MACList());
		importableObjects.add(new com.pelsavio.ds.network.db.RuleContext());
		importableObjects.add(new com.pelsavio.ds.network.db.PacketFilter());
		importableObjects.add(new PacketFilterOverride());
		importableObjects.add(new com.pelsavio.ds.network.db.StatefulFilter());
		importableObjects.add(new com.pelsavio.ds.network.db.PayloadFilter2());
		importableObjects.add(new PayloadFilter2Override());
		importableObjects.add(new PayloadFilter2Metadata());
		importableObjects.add(new PayloadFilter2MetadataOverride());
		importableObjects.add(new com.pelsavio.ds.network.db.ConnectionType());
		importableObjects.add(new ConnectionTypeOverride());
		importableObjects.add(new ConnectionTypeMetadata());
		importableObjects.add(new ConnectionTypeMetadataOverride());
		importableObjects.add(new SecurityProfilePacketFilter());
		importableObjects.add(new SecurityProfilePacketFilterInterfaceType());
		importableObjects.add(new SecurityProfileStatefulFilter());
		importableObjects.add(new SecurityProfilePayloadFilter2());
		importableObjects.add(new SecurityProfilePayloadFilter2InterfaceType());
		importableObjects.add(new SecurityProfileConnectionType());
		importableObjects.add(new SecurityProfileConnectionTypeInterfaceType());
		return importableObjects;
	}
	
	/**
	 * Names only PayloadFilter2, although failsCheckForReferencedRulesReferenceCount also handles
	 * ConnectionType.
	 */
	public Set<String> getCheckForReferencedRulesRuleNames() {
		Set<String> returnSet = new HashSet<String>();
		returnSet.add("PayloadFilter2");
		return returnSet;
	}

	/**
	 * Returns true when no row of the named rule type has the given TBUID. For example, zero
	 * matching payload filters gives true, and three gives false. Each branch opens its own
	 * connection from the context and closes it in finally, so the connection is released even if
	 * the count throws. Any other rule name returns false without a database call.
	 */
	public boolean failsCheckForReferencedRulesReferenceCount(String ruleName, String tbuid, Context context) throws SQLException {
		// The name match is exact and case-sensitive, so "payloadFilter2" falls through to false.
		if (ruleName.equals("PayloadFilter2")) {
			TNConnection connection = null;
			try {
				connection = context.beginConnection();
				return (com.pelsavio.ds.network.db.PayloadFilter2Peer.doCount(new Criteria().where("TBUID", tbuid), connection) == 0);
			} finally {
				context.close(connection);
			}
		} else if (ruleName.equals("ConnectionType")) {
			TNConnection connection = null;
			try {
				connection = context.beginConnection();
				return (com.pelsavio.ds.network.db.ConnectionTypePeer.doCount(new Criteria().where("TBUID", tbuid), connection) == 0);
			} finally {
				context.close(connection);
			}
		}
		return false;
	}

	/**
	 * Lists the same two rule types whose TBUID references the check above can count, each as a
	 * new, empty instance.
	 */
	public List<TNPersistentObject> getDeleteableImportObjectsTN() {
		List<TNPersistentObject> deleteableObjects = new ArrayList<TNPersistentObject>();
		deleteableObjects.add(new com.pelsavio.ds.network.db.PayloadFilter2());
		deleteableObjects.add(new com.pelsavio.ds.network.db.ConnectionType());
		return deleteableObjects;
	}

	/**
	 * Inspects only objects whose table name is exactly payloadfilter2s; every other object is let
	 * through. The cast relies on that table name belonging to PayloadFilter2, so any other class
	 * reporting that name would throw a ClassCastException.
	 */
	public boolean preventImport(TNPersistentObject importObject) {
		if ("payloadfilter2s".equals(importObject.getSchemaTable().getTableName())) {
			// Only payload filters of type 1 may be imported
			com.pelsavio.ds.network.db.PayloadFilter2 payloadFilter2 = (com.pelsavio.ds.network.db.PayloadFilter2) importObject;
			// For example, a payload filter with type 2 returns true and is blocked, while type 1
			// falls through to false.
			if (payloadFilter2.getType() != 1) {
				return true;
			}
		}
		return false;
	}

}
