/*
 * Maps a scanner webhook in both directions. When writing, NON_NULL leaves out every null field,
 * so a request carries only the fields that were set. When reading, id is filled as well and
 * unknown members are dropped. Events travel as their API strings through SmartCheckEventType,
 * whose @JsonValue and @JsonCreator pair converts in each direction.
 */
package com.pelsavio.ds.containercontrol.registryscanner.api.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A webhook registered with the scanner (POST /api/webhooks): the scanner calls hookURL, signed
 * with secret, for the listed events. The reply carries the ID the scanner gave it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmartCheckWebhook {

    /**
     * The events a webhook can listen to, under their names in the scanner's API.
     */
    public enum SmartCheckEventType {
        SCAN_REQUESTED("scan-requested"),
        SCAN_COMPLETED("scan-completed");

        private final String value;

        SmartCheckEventType(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        /**
         * Matches the exact, case-sensitive string, so "scan-completed" gives SCAN_COMPLETED. Any
         * other text ends in IllegalArgumentException, so a reply that lists an unknown event
         * cannot be read into this class.
         */
        @JsonCreator
        public static SmartCheckEventType fromValue(String value) {
            for (SmartCheckEventType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(value);
        }
    }

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("hookURL")
    private String hookUrl;

    @JsonProperty("secret")
    private String secret;

    /**
     * Each element is written through getValue(), so {SCAN_COMPLETED} becomes ["scan-completed"].
     */
    @JsonProperty("events")
    private SmartCheckEventType[] events;

    /**
     * Boolean rather than boolean, so an unset flag is null and is left out of the request
     * entirely instead of being sent as false. The same holds for insecureSkipVerify.
     */
    @JsonProperty("active")
    private Boolean active;

    @JsonProperty("contentType")
    private String contentType;

    @JsonProperty("insecureSkipVerify")
    private Boolean insecureSkipVerify;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHookUrl() {
        return hookUrl;
    }

    public void setHookUrl(String hookUrl) {
        this.hookUrl = hookUrl;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public SmartCheckEventType[] getEvents() {
        return events;
    }

    public void setEvents(SmartCheckEventType[] events) {
        this.events = events;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Boolean getInsecureSkipVerify() {
        return insecureSkipVerify;
    }

    public void setInsecureSkipVerify(Boolean insecureSkipVerify) {
        this.insecureSkipVerify = insecureSkipVerify;
    }
}
