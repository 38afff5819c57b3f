/*
 * Carries one agent version control rule as a telemetry event, built through the nested Builder.
 * The Builder's constructor presets the name and category to "AgentVersionControl", and the
 * with-methods fill the five rule fields. build() runs the base build, passes the builder to the
 * protected constructor, which copies every field, and calls validate() on the result before
 * returning it. No validate override exists here, so only the inherited checks apply and every
 * rule field may be null.
 */
package com.pelsavio.manager.core.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * Describes one agent version control rule of a tenant: platform, architecture, type and the
 * pinned version.
 */
public class AgentVersionControlTelemetryEvent extends TelemetryEvent {
    private final String arch;
    private final String platform;
    private final String type;
    private final Integer dsEnv;
    private final String version;

    protected AgentVersionControlTelemetryEvent(Builder builder) {
        super(builder);
        this.arch = builder.arch;
        this.platform = builder.platform;
        this.type = builder.type;
        this.dsEnv = builder.dsEnv;
        this.version = builder.version;
    }

    public String getArch() {
        return arch;
    }

    public String getPlatform() {
        return platform;
    }

    public String getType() {
        return type;
    }

    public Integer getDsEnv() {
        return dsEnv;
    }

    public String getVersion() {
        return version;
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private String arch;
        private String platform;
        private String type;
        private Integer dsEnv;
        private String version;

        public Builder() {
            withName("AgentVersionControl");
            withCategory("AgentVersionControl");
        }

        @Override
        public Builder getThis() {
            return this;
        }

        /**
         * Accepts any object and stores its toString() text, so an Integer 64 becomes "64"; null
         * stays null rather than becoming the text "null".
         */
        public Builder withArch(Object arch) {
            this.arch = arch == null ? null : arch.toString();
            return this;
        }

        public Builder withPlatform(Object platform) {
            this.platform = platform == null ? null : platform.toString();
            return this;
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        /**
         * Kept as an Integer with no range check; passing null leaves dsEnv unset.
         */
        public Builder withDsEnv(Integer dsEnv) {
            this.dsEnv = dsEnv;
            return this;
        }

        /**
         * Same conversion as withArch, so callers may pass a version object rather than
         * preformatted text.
         */
        public Builder withVersion(Object version) {
            this.version = version == null ? null : version.toString();
            return this;
        }

        @Override
        public AgentVersionControlTelemetryEvent build() throws ValidationException {
            super.build();
            AgentVersionControlTelemetryEvent event = new AgentVersionControlTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
