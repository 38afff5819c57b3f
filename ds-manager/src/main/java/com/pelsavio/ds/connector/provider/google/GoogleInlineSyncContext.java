package com.pelsavio.ds.connector.provider.google;

import com.pelsavio.ds.connector.provider.google.agent.IGoogleComputeInstanceMetadata;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstance;
import com.pelsavio.ds.connector.provider.google.db.GoogleProject;

/**
 * What an inline sync of one agent-reported instance works with: the agent's metadata, the
 * stored instance if there is one, and the project and connector the metadata leads to.
 */
public class GoogleInlineSyncContext {
    private final String metadataVersion;
    private final String agentReportedMetadataStr;
    private IGoogleComputeInstanceMetadata agentReportedMetadata;
    private GoogleComputeInstance googleComputeInstance;
    private GoogleProject project;
    private GoogleConnectorObject connector;
    private Long projectNumberFromMetadata;

    public GoogleInlineSyncContext(String metadataVersion, String agentReportedMetadataStr) {
        this.metadataVersion = metadataVersion;
        this.agentReportedMetadataStr = agentReportedMetadataStr;
    }

    public String getMetadataVersion() {
        return metadataVersion;
    }

    public String getAgentReportedMetadataStr() {
        return agentReportedMetadataStr;
    }

    public IGoogleComputeInstanceMetadata getAgentReportedMetadata() {
        return agentReportedMetadata;
    }

    public void setAgentReportedMetadata(IGoogleComputeInstanceMetadata agentReportedMetadata) {
        this.agentReportedMetadata = agentReportedMetadata;
    }

    public GoogleComputeInstance getGoogleComputeInstance() {
        return googleComputeInstance;
    }

    public void setGoogleComputeInstance(GoogleComputeInstance googleComputeInstance) {
        this.googleComputeInstance = googleComputeInstance;
    }

    public GoogleProject getProject() {
        return project;
    }

    public void setProject(GoogleProject project) {
        this.project = project;
    }

    public GoogleConnectorObject getConnector() {
        return connector;
    }

    public void setConnector(GoogleConnectorObject connector) {
        this.connector = connector;
    }

    public Long getProjectNumberFromMetadata() {
        return projectNumberFromMetadata;
    }

    public void setProjectNumberFromMetadata(Long projectNumberFromMetadata) {
        this.projectNumberFromMetadata = projectNumberFromMetadata;
    }

    /**
     * The instance ID the agent reported.
     */
    public String getInstanceID() {
        return agentReportedMetadata != null ? agentReportedMetadata.getInstanceID() : null;
    }

    /**
     * The Google project ID (not number) of the stored project.
     */
    public String getProjectID() {
        return project != null ? project.getProjectID() : null;
    }

    /**
     * The zone name at the end of the reported zone path.
     */
    public String getZoneName() {
        return agentReportedMetadata != null ? GoogleConnectorUtilities.getZoneName(agentReportedMetadata.getZonePath()) : null;
    }
}
