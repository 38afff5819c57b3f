package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which parts of a computer a request asks for (the "expand" query parameter). Without any
 * option, or with "all", every part is included; with "none" only the basic fields are, unless a
 * part is enabled later (a search on a field of that part enables it).
 */
public class ComputerExpand {

    public enum Expand {
        @JsonProperty("none") NONE("none"),
        @JsonProperty("all") ALL("all"),
        @JsonProperty("computerStatus") COMPUTER_STATUS("computerStatus"),
        @JsonProperty("tasks") TASKS("tasks"),
        @JsonProperty("securityUpdates") SECURITY_UPDATES("securityUpdates"),
        @JsonProperty("computerSettings") COMPUTER_SETTINGS("computerSettings"),
        @JsonProperty("interfaces") INTERFACES("interfaces"),
        @JsonProperty("ESXSummary") ESX_SUMMARY("ESXSummary"),
        @JsonProperty("allSecurityModules") ALL_SECURITY_MODULES("allSecurityModules"),
        @JsonProperty("antiMalware") ANTI_MALWARE("antiMalware"),
        @JsonProperty("webReputation") WEB_REPUTATION("webReputation"),
        @JsonProperty("activityMonitoring") ACTIVITY_MONITORING("activityMonitoring"),
        @JsonProperty("firewall") FIREWALL("firewall"),
        @JsonProperty("intrusionPrevention") INTRUSION_PREVENTION("intrusionPrevention"),
        @JsonProperty("integrityMonitoring") INTEGRITY_MONITORING("integrityMonitoring"),
        @JsonProperty("logInspection") LOG_INSPECTION("logInspection"),
        @JsonProperty("applicationControl") APPLICATION_CONTROL("applicationControl"),
        @JsonProperty("SAP") SAP("SAP"),
        @JsonProperty("allVirtualMachineSummaries") ALL_VIRTUAL_MACHINE_SUMMARIES("allVirtualMachineSummaries"),
        @JsonProperty("azureARMVirtualMachineSummary") AZURE_ARM_VIRTUAL_MACHINE_SUMMARY("azureARMVirtualMachineSummary"),
        @JsonProperty("azureVMVirtualMachineSummary") AZURE_VM_VIRTUAL_MACHINE_SUMMARY("azureVMVirtualMachineSummary"),
        @JsonProperty("ec2VirtualMachineSummary") EC2_VIRTUAL_MACHINE_SUMMARY("ec2VirtualMachineSummary"),
        @JsonProperty("noConnectorVirtualMachineSummary") NO_CONNECTOR_VIRTUAL_MACHINE_SUMMARY("noConnectorVirtualMachineSummary"),
        @JsonProperty("vmwareVMVirtualMachineSummary") VMWARE_VM_VIRTUAL_MACHINE_SUMMARY("vmwareVMVirtualMachineSummary"),
        @JsonProperty("vcloudVMVirtualMachineSummary") VCLOUD_VM_VIRTUAL_MACHINE_SUMMARY("vcloudVMVirtualMachineSummary"),
        @JsonProperty("workspaceVirtualMachineSummary") WORKSPACE_VIRTUAL_MACHINE_SUMMARY("workspaceVirtualMachineSummary"),
        @JsonProperty("gcpVirtualMachineSummary") GCP_VIRTUAL_MACHINE_SUMMARY("gcpVirtualMachineSummary");

        private final String name;

        Expand(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The option named in a request (as "computerStatus"), so JAX-RS can read the query
         * parameter; the constant name is accepted too.
         *
         * @throws IllegalArgumentException for an unknown option
         */
        public static Expand fromString(String string) {
            for (Expand expand : values()) {
                if (expand.name.equalsIgnoreCase(string) || expand.name().equalsIgnoreCase(string)) {
                    return expand;
                }
            }
            throw new IllegalArgumentException("expand: " + string);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Set<Expand> enabled = EnumSet.noneOf(Expand.class);

    /**
     * @param expand the options of the request; null or empty is the same as "all"
     */
    public ComputerExpand(Set<Expand> expand) {
        if (expand == null || expand.isEmpty()) {
            enabled.add(Expand.ALL);
        } else {
            enabled.addAll(expand);
        }
    }

    /**
     * Whether the part is included. With "all" every part is, and "none" is not; with "none" and
     * nothing else enabled, only "none" is.
     */
    public boolean isEnabled(Expand expand) {
        if (expand == Expand.NONE) {
            return enabled.contains(Expand.NONE) && enabled.size() == 1;
        }
        return enabled.contains(Expand.ALL) || enabled.contains(expand);
    }

    public void enable(Expand expand) {
        enabled.add(expand);
    }

    @Override
    public String toString() {
        return enabled.toString();
    }
}
