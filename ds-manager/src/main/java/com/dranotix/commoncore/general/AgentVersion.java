package com.dranotix.commoncore.general;

/**
 * An agent version "major.minor.servicePack.build" (the build may follow a '-', as in
 * "20.0.0-1234"). An empty or missing version is 0.0.0.0, below every real one.
 */
public class AgentVersion extends BaseAgentVersion {

    public AgentVersion(String version) {
        super(parse(version, 4));
    }

    public AgentVersion(int majorVersion, int minorVersion, int servicePack, int build) {
        super(majorVersion, minorVersion, servicePack, build);
    }
}
