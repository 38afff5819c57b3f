/*
 * Declares a fixed set of shared Resource constants. Each pairs the plugin-wide NAMESPACE,
 * imported statically from NetworkPluginConstants, with a key string that starts with
 * "all.audit.property.". No method here reads or changes them. All are static final, so each is
 * built once when the class is first initialized and the same instance is then returned on every
 * access. Callers only read the fields; the class has no state of its own and no required call
 * order.
 */
package com.pelsavio.ds.network.resources;

import static com.pelsavio.ds.network.NetworkPluginConstants.NAMESPACE;

import com.pelsavio.ds.platform.objects.Resource;

/**
 * Only static fields are declared here, so the implicit constructor creates instances that carry
 * nothing; the constants are meant to be read through the class name.
 */
public class NetworkAuditResources {
	/**
	 * The key is the camel-case form of the constant name after the shared prefix, for example
	 * DISABLELOG maps to "disableLog". The casing inside keys is not uniform, so a new key should
	 * be copied exactly from the existing spelling rather than derived from the field name.
	 */
	public static final Resource DISABLELOG = new Resource(NAMESPACE, "all.audit.property.disableLog");
	public static final Resource INTERFACETYPES = new Resource(NAMESPACE, "all.audit.property.interfaceTypes");
	public static final Resource NETWORKCONTROL = new Resource(NAMESPACE, "all.audit.property.networkControl");
	public static final Resource VULNERABILITYSHIELD = new Resource(NAMESPACE, "all.audit.property.vulnerabilityShield");
	public static final Resource ONDOMAINSTATUS = new Resource(NAMESPACE, "all.audit.property.onDomainStatus");
	public static final Resource APPLYTOLOCKEDINTERFACES = new Resource(NAMESPACE, "all.audit.property.applyToLockedInterfaces");
	public static final Resource FILTERACTION = new Resource(NAMESPACE, "all.audit.property.filterAction");
	public static final Resource PACKETDIRECTION = new Resource(NAMESPACE, "all.audit.property.packetDirection");
	public static final Resource FRAMETYPE = new Resource(NAMESPACE, "all.audit.property.frameType");
	/**
	 * Address keys capitalize the acronym, as in "sourceIP" and "sourceMAC", while the constant
	 * names are all upper case. A key written as "sourceIp" would be a different string.
	 */
	public static final Resource SOURCEIP = new Resource(NAMESPACE, "all.audit.property.sourceIP");
	public static final Resource SOURCEMAC = new Resource(NAMESPACE, "all.audit.property.sourceMAC");
	public static final Resource SOURCEPORT = new Resource(NAMESPACE, "all.audit.property.sourcePort");
	public static final Resource DESTINATIONIP = new Resource(NAMESPACE, "all.audit.property.destinationIP");
	public static final Resource DESTINATIONMAC = new Resource(NAMESPACE, "all.audit.property.destinationMAC");
	public static final Resource DESTINATIONPORT = new Resource(NAMESPACE, "all.audit.property.destinationPort");
	public static final Resource SPECIFICFLAGS = new Resource(NAMESPACE, "all.audit.property.specificFlags");
	public static final Resource ICMPTYPE = new Resource(NAMESPACE, "all.audit.property.icmpType");
	public static final Resource ICMPCODE = new Resource(NAMESPACE, "all.audit.property.icmpCode");
	public static final Resource DENYFRAGMENTEDPACKETS = new Resource(NAMESPACE, "all.audit.property.denyFragmentedPackets");
	/**
	 * This key spells the protocol as "Tcp" followed by "ECN", whereas the stateful keys below use
	 * "TCP". Each spelling must be kept as it stands for the key string to stay the same.
	 */
	public static final Resource DENYTCPECNFLAGS = new Resource(NAMESPACE, "all.audit.property.denyTcpECNFlags");
	public static final Resource ENABLETCPSTATEFULINSPECTION = new Resource(NAMESPACE, "all.audit.property.enableTCPStatefulInspection");
	public static final Resource ENABLETCPSTATEFULLOGGING = new Resource(NAMESPACE, "all.audit.property.enableTCPStatefulLogging");
	public static final Resource ALLOWINCOMINGACTIVEFTP = new Resource(NAMESPACE, "all.audit.property.allowIncomingActiveFTP");
	public static final Resource ALLOWOUTGOINGACTIVEFTP = new Resource(NAMESPACE, "all.audit.property.allowOutgoingActiveFTP");
	public static final Resource ALLOWINCOMINGPASSIVEFTP = new Resource(NAMESPACE, "all.audit.property.allowIncomingPassiveFTP");
	public static final Resource ALLOWOUTGOINGPASSIVEFTP = new Resource(NAMESPACE, "all.audit.property.allowOutgoingPassiveFTP");
	
	/**
	 * Each limit setting comes as a pair whose keys differ only by a trailing "To". For example,
	 * "limitIncomingConnections" and "limitIncomingConnectionsTo" are two separate resources, and
	 * renaming one leaves the other untouched.
	 */
	public static final Resource LIMITINCOMINGCONNECTIONS = new Resource(NAMESPACE, "all.audit.property.limitIncomingConnections");
	public static final Resource LIMITINCOMINGCONNECTIONSTO = new Resource(NAMESPACE, "all.audit.property.limitIncomingConnectionsTo");
	public static final Resource LIMITOUTGOINGCONNECTIONS = new Resource(NAMESPACE, "all.audit.property.limitOutgoingConnections");
	public static final Resource LIMITOUTGOINGCONNECTIONSTO = new Resource(NAMESPACE, "all.audit.property.limitOutgoingConnectionsTo");
	public static final Resource LIMITHALFOPENCONNECTIONS = new Resource(NAMESPACE, "all.audit.property.limitHalfOpenConnections");
	public static final Resource LIMITHALFOPENCONNECTIONSTO = new Resource(NAMESPACE, "all.audit.property.limitHalfOpenConnectionsTo");
	public static final Resource ENABLEUDPSTATEFULINSPECTION = new Resource(NAMESPACE, "all.audit.property.enableUDPStatefulInspection");
	public static final Resource ENABLEUDPSTATEFULLOGGING = new Resource(NAMESPACE, "all.audit.property.enableUDPStatefulLogging");
	public static final Resource ENABLEICMPSTATEFULINSPECTION = new Resource(NAMESPACE, "all.audit.property.enableICMPStatefulInspection");
	public static final Resource ENABLEICMPSTATEFULLOGGING = new Resource(NAMESPACE, "all.audit.property.enableICMPStatefulLogging");
	
	/**
	 * The threshold key extends the base key with "Threshold". The two are independent strings, so
	 * changing one does not change the other.
	 */
	public static final Resource SYNFLOODPROTECTION = new Resource(NAMESPACE, "all.audit.property.synFloodProtection");
	public static final Resource SYNFLOODPROTECTIONTHRESHOLD = new Resource(NAMESPACE, "all.audit.property.synFloodProtectionThreshold");
	
	/**
	 * Three related keys share the "ackStorm" stem: the base setting, its threshold and the
	 * drop-connection entry.
	 */
	public static final Resource ACKSTORMPROTECTION = new Resource(NAMESPACE, "all.audit.property.ackStormProtection");
	public static final Resource ACKSTORMPROTECTIONTHRESHOLD = new Resource(NAMESPACE, "all.audit.property.ackStormProtectionThreshold");
	public static final Resource ACKSTORMDROPCONNECTION = new Resource(NAMESPACE, "all.audit.property.ackStormDropConnection");
	
	/**
	 * These connection-type and detection keys follow the same pattern as the others: the shared
	 * prefix followed by a camel-case suffix.
	 */
	public static final Resource CONNECTIONTYPE = new Resource(NAMESPACE, "all.audit.property.connectionType");
	public static final Resource DETECTONLY = new Resource(NAMESPACE, "all.audit.property.detectOnly");
	public static final Resource ALLOWONCHANGE = new Resource(NAMESPACE, "all.audit.property.allowOnChange");
	
	/**
	 * The logging and debug keys sit under the same namespace and prefix as the filter settings.
	 * Code that looks a resource up by key sees them only through their exact suffix.
	 */
	public static final Resource LOGPACKETDROP = new Resource(NAMESPACE, "all.audit.property.logPacketDrop");
	public static final Resource LOGPACKETMODIFY = new Resource(NAMESPACE, "all.audit.property.logPacketModify");
	public static final Resource INCLUDEPACKETDATA = new Resource(NAMESPACE, "all.audit.property.includePacketData");
	public static final Resource DEBUGMODE = new Resource(NAMESPACE, "all.audit.property.debugMode");
	
	/**
	 * Rule, direction and protocol-detail entries are plain keys in the same format. DIRECTION and
	 * PACKETDIRECTION are separate strings.
	 */
	public static final Resource RULES = new Resource(NAMESPACE, "all.audit.property.rules");
	public static final Resource DIRECTION = new Resource(NAMESPACE, "all.audit.property.direction");
	public static final Resource PROTOCOLDETAILS = new Resource(NAMESPACE, "all.audit.property.protocolDetails");
			
	/**
	 * Constants from this line on use underscores in their names, but their keys stay camel case.
	 * For example, SSLCREDENTIAL_NAME maps to "sslCredentialName", so the underscore never appears
	 * in the key.
	 */
	public static final Resource SSLCREDENTIAL_NAME = new Resource(NAMESPACE, "all.audit.property.sslCredentialName");
	public static final Resource SSLCREDENTIAL_IDENTIFIER = new Resource(NAMESPACE, "all.audit.property.sslCredentialIdentifier");
	public static final Resource SSLCREDENTIAL_TYPE = new Resource(NAMESPACE, "all.audit.property.sslCredentialType");
	/**
	 * IP_ASSIGNMENT maps to "ipAssignment" with a lower-case "ip", unlike the "IP" used in the
	 * source and destination keys above.
	 */
	public static final Resource IP_ASSIGNMENT = new Resource(NAMESPACE, "all.audit.property.ipAssignment");
	public static final Resource INTERFACEASSIGNMENT = new Resource(NAMESPACE, "all.audit.property.interfaceAssignment");
	public static final Resource MACS = new Resource(NAMESPACE, "all.audit.property.macs");
	
	/**
	 * The last key follows the same format as the rest. A new constant added here needs the same
	 * NAMESPACE argument so that it is built the same way as the others.
	 */
	public static final Resource RULECONTEXT = new Resource(NAMESPACE, "all.audit.property.ruleContext");
}
