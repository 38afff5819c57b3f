package com.pelsavio.ds.connector.provider.google.agent;

/**
 * What an agent on a Compute Engine instance reports about the instance it runs on.
 */
public interface IGoogleComputeInstanceMetadata {

    /**
     * The instance's numeric ID, as text.
     */
    String getInstanceID();

    /**
     * The zone resource path, such as "projects/123456789/zones/us-central1-a".
     */
    String getZonePath();
}
