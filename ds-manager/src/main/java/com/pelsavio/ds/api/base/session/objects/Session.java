/*
 * Holds one administrator session as a JSON-mapped bean wrapped under the root name "Session": its
 * ID, the request ID of its creation, the administrator ID, three epoch-millisecond timestamps and
 * how it was accessed. Each field has a plain getter and setter plus a with-method that sets it
 * and returns the same instance, so values can be set in one chained expression. The nested access
 * type maps between its constant, an integer code and the JSON names "gui" and "webService".
 */
package com.pelsavio.ds.api.base.session.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.apache.commons.lang3.StringUtils;

@JsonRootName("Session")
@ApiModel(description = "Details of a Session created by an administrator's login to Deep Security Manager. " +
        "Sessions can be created through the Deep Security Manager Console, or the Web Services API.")
public class Session {

    public static enum AccessType {
        @JsonProperty("gui")
        GUI(0),
        @JsonProperty("webService")
        WEB_SERVICE(1);

        /**
         * GUI is 0 and WEB_SERVICE is 1; forValue needs these codes to stay distinct to map each
         * back to one constant.
         */
        private final int value;

        private AccessType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code matches, so
         * forValue(1) yields WEB_SERVICE; any other number, such as 2, throws
         * IllegalArgumentException with the number as its message.
         */
        public static AccessType forValue(int value) {
            for (AccessType status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            throw new IllegalArgumentException("" + value);
        }

        /**
         * Matches the constant name, not the JSON name, and is case-sensitive: "WEB_SERVICE"
         * succeeds, while "webService" or a null name throws IllegalArgumentException.
         */
        public static AccessType forName(String name) {
            for (AccessType accessType : values()) {
                if (StringUtils.equals(accessType.name(), name)) {
                    return accessType;
                }
            }
            throw new IllegalArgumentException(name);
        }
    }

    private String sessionID;
    /**
     * This is a request ID specific to the creation of the Session.
     */
    @JsonProperty("RID")
    @ApiModelProperty("Request ID. This value can only be retrieved upon creation.")
    private String requestID;
    @ApiModelProperty("ID of the administrator associated with the Session.")
    private Integer administratorID;
    /**
     * The timestamps are boxed Longs, so null means no value was set, and unboxing a null one into
     * a long throws NullPointerException.
     */
    @ApiModelProperty("Time of Session creation in milliseconds since epoch.")
    private Long created;
    @ApiModelProperty("Time of the Session's last activity in milliseconds since epoch.")
    private Long lastActivity;
    @ApiModelProperty("Time the Session closed in milliseconds since epoch.")
    private Long closed;

    @ApiModelProperty("Type of access of the associated administrator's role, used to create the session. " +
            "\"gui\" grants a Session access to the Deep Security Manager Console and \"webService\" " +
            "grants access to the Web Servie API.")
    private AccessType accessType;

    @JsonIgnore
    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Same effect as the setter but returns this instance so calls chain, e.g. new
     * Session().withSessionID(id).withAdministratorID(7); the other with-methods follow this
     * pattern.
     */
    public Session withSessionID(String sessionID) {
        this.sessionID = sessionID;
        return this;

    }

    /**
     * Serialized under the JSON name "RID" given on the field, not "requestID".
     */
    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public Session withRequestID(String requestID) {
        this.requestID = requestID;
        return this;
    }

    public Integer getAdministratorID() {
        return administratorID;
    }

    public void setAdministratorID(Integer administratorID) {
        this.administratorID = administratorID;
    }

    public Session withAdministratorID(Integer administratorID) {
        this.administratorID = administratorID;
        return this;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public Session withCreated(Long created) {
        this.created = created;
        return this;
    }

    public Long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public Session withLastActivity(Long lastActivity) {
        this.lastActivity = lastActivity;
        return this;
    }

    public Long getClosed() {
        return closed;
    }

    public void setClosed(Long closed) {
        this.closed = closed;
    }

    public Session withClosed(Long closed) {
        this.closed = closed;
        return this;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }
    public Session withAccessType(AccessType accessType) {
        this.accessType = accessType;
        return this;
    }

}
