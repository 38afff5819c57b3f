/*
 * Holds one module's parts of a host's security configuration and writes them as XML in a fixed
 * order: HostFilters, SecurityConfig, SecurityProfile, AgentConfig, ScanCacheSettings,
 * ScanCachePolicyAssignments, then IPLists. Parts that are null are skipped, and so are
 * configuration sets that are empty. The setters only store references, so whatever is set before
 * writeBean is what gets written. Of requiredCommonObjects, writeBean writes only the fake IP
 * lists and none of the ID sets.
 */
package com.pelsavio.ds.platform.objects.protocol;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.dranotix.commoncore.general.beanwriter.XMLIntrospector;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * A module's parts of the security configuration of a host: the rules assigned to the host, the
 * objects of the configuration, the assignments of its policies, its agent configuration, its scan
 * settings, and the shared objects they refer to.
 */
public class SecurityConfigurationComponents {
    private ConfigurationSet hostFiltersComponents;
    private ConfigurationSet securityConfigComponents;
    private ConfigurationSet securityProfileComponents;
    private AgentConfigurationSet agentConfigComponents;
    private ScanSettingsSet scanSettings;
    private ConfigurationSet scanCachePolicyAssignments;
    /**
     * Public, final and built with the object, so callers can add IDs and fake IP lists straight
     * into it, and writeBean can read fakeIPs without a null check.
     */
    public final RequiredCommonObjects requiredCommonObjects = new RequiredCommonObjects();

    public ConfigurationSet getHostFiltersComponents() {
        return hostFiltersComponents;
    }

    public void setHostFiltersComponents(ConfigurationSet hostFiltersComponents) {
        this.hostFiltersComponents = hostFiltersComponents;
    }

    public ConfigurationSet getSecurityConfigComponents() {
        return securityConfigComponents;
    }

    public void setSecurityConfigComponents(ConfigurationSet securityConfigComponents) {
        this.securityConfigComponents = securityConfigComponents;
    }

    public ConfigurationSet getSecurityProfileComponents() {
        return securityProfileComponents;
    }

    public void setSecurityProfileComponents(ConfigurationSet securityProfileComponents) {
        this.securityProfileComponents = securityProfileComponents;
    }

    public AgentConfigurationSet getAgentConfigComponents() {
        return agentConfigComponents;
    }

    public void setAgentConfigComponents(AgentConfigurationSet agentConfigComponents) {
        this.agentConfigComponents = agentConfigComponents;
    }

    public ScanSettingsSet getScanSettings() {
        return scanSettings;
    }

    public void setScanSettings(ScanSettingsSet scanSettings) {
        this.scanSettings = scanSettings;
    }

    public ConfigurationSet getScanCachePolicyAssignments() {
        return scanCachePolicyAssignments;
    }

    public void setScanCachePolicyAssignments(ConfigurationSet scanCachePolicyAssignments) {
        this.scanCachePolicyAssignments = scanCachePolicyAssignments;
    }

    public RequiredCommonObjects getRequiredCommonObjects() {
        return requiredCommonObjects;
    }

    /**
     * Writes the parts that have content, each as an element: HostFilters, SecurityConfig,
     * SecurityProfile, AgentConfig, ScanCacheSettings, ScanCachePolicyAssignments, and the fake
     * IP lists (IPLists/IPList with ID, name and IPs).
     */
    public void writeBean(XMLWriter xmlWriter) {
        // One introspector is shared by every part written in this call.
        XMLIntrospector introspector = new XMLIntrospector();
        try {
            writeSet(xmlWriter, introspector, hostFiltersComponents, "HostFilters");
            writeSet(xmlWriter, introspector, securityConfigComponents, "SecurityConfig");
            writeSet(xmlWriter, introspector, securityProfileComponents, "SecurityProfile");
            // The AgentConfig wrapper is written whenever the set is non-null, even if
            // writeContent then writes nothing; there is no emptiness check here as there is in
            // writeSet.
            if (agentConfigComponents != null) {
                xmlWriter.writeStartElement("AgentConfig");
                agentConfigComponents.writeContent(xmlWriter, introspector);
                xmlWriter.writeEndElement();
            }
            // A null scanSettings writes nothing. A non-null one whose cache settings are null or
            // empty also writes nothing, because writeSet skips it.
            if (scanSettings != null) {
                writeSet(xmlWriter, introspector, scanSettings.getScanCacheSettings(), "ScanCacheSettings");
            }
            writeSet(xmlWriter, introspector, scanCachePolicyAssignments, "ScanCachePolicyAssignments");
            // With no fake IP lists, the IPLists wrapper is left out entirely rather than written
            // empty.
            if (!requiredCommonObjects.fakeIPs.isEmpty()) {
                xmlWriter.writeStartElement("IPLists");
                for (RequiredCommonObjects.FakeIPList ipList : requiredCommonObjects.fakeIPs) {
                    xmlWriter.writeStartElement("IPList");
                    // ID is always written. An unset int field is written as "0".
                    xmlWriter.writeAttributeString("ID", String.valueOf(ipList.ID));
                    // Name and IPs are optional attributes: each is omitted when null rather than
                    // written as an empty string.
                    if (ipList.name != null) {
                        xmlWriter.writeAttributeString("name", ipList.name);
                    }
                    if (ipList.IPs != null) {
                        xmlWriter.writeAttributeString("IPs", ipList.IPs);
                    }
                    xmlWriter.writeEndElement();
                }
                xmlWriter.writeEndElement();
            }
        } catch (IOException e) {
            // XMLWriter's IOException is rethrown unchecked, so writeBean declares no checked
            // exception.
            throw new UncheckedIOException(e);
        }
    }

    private static void writeSet(XMLWriter xmlWriter, XMLIntrospector introspector, ConfigurationSet set, String name)
            throws IOException {
        // Both null and empty sets are skipped. For example, a non-null HostFilters set with no
        // entries produces no HostFilters element.
        if (set != null && !set.isEmpty()) {
            set.write(xmlWriter, introspector, name);
        }
    }
}
