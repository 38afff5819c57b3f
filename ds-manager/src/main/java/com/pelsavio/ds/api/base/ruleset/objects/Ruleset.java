/*
 * Defines the JSON shape of an application control ruleset exchanged by the API. Clients can write
 * only name and description. ID, version, type and both timestamps are READ_ONLY and can be set
 * only from Java, through the setters or the chaining with* methods. The nested Type enum ties
 * each JSON type string to an integer code taken from AppControlRuleset, and forValue maps such a
 * code back to its constant.
 */
package com.pelsavio.ds.api.base.ruleset.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;

import io.swagger.annotations.ApiModelProperty;

public class Ruleset
{
    /**
     * Exposed as ID in JSON. Because it is READ_ONLY, Jackson ignores an ID that a client sends in
     * a request body.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the ruleset. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long rulesetID;

    /**
     * Has no access restriction, so clients can both read and write it, as with description.
     */
    @ApiModelProperty(value = "Name of the ruleset. Searchable as String.")
    private String name;

    @ApiModelProperty(value = "Description of the ruleset. Searchable as String.")
    private String description;

    /**
     * Read-only to clients. The model text says it rises by one on each rule change, but nothing
     * in this class increments it; the value is whatever the setter last stored.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Version number of the ruleset. Incremented by one whenever the ruleset rules are modified. Searchable as Numeric.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer version;

    /**
     * Clients cannot choose the type on create or modify, because Jackson drops it from request
     * bodies.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Type of the ruleset. Searchable as Choice.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Type type;

    /**
     * Both this field and lastUpdated hold milliseconds since the epoch in a Long, which fits
     * values beyond the Integer range.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Timestamp of the ruleset's creation, in milliseconds since epoch. Searchable as Date.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long created;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Timestamp of when the ruleset was last updated, in milliseconds since epoch. Searchable as Date.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long lastUpdated;


    /**
     * Each constant pairs a hyphenated JSON string with an integer code from the AppControlRuleset
     * constants. getValue returns that code and forValue accepts it, so the two sets of constants
     * must stay in step.
     */
    public enum Type implements APIEnum
    {
        @JsonProperty("local-file") LOCAL_FILE(AppControlRuleset.RULESET_TYPE_LOCAL_FILE),
        @JsonProperty("local-hash") LOCAL_HASH(AppControlRuleset.RULESET_TYPE_LOCAL_HASH),
        @JsonProperty("shared-file") SHARED_FILE(AppControlRuleset.RULESET_TYPE_SHARED_FILE),
        @JsonProperty("shared-hash") SHARED_HASH(AppControlRuleset.RULESET_TYPE_SHARED_HASH);

        private final int value;

        private Type(int value)
        {
            this.value = value;
        }

        @Override
        public int getValue()
        {
            return value;
        }

        /**
         * Converts an integer code back to its constant. It scans in declaration order and returns
         * the first constant whose code equals the argument.
         */
        public static Type forValue(int value)
        {
            for (Type t : Type.values())
            {
                if (t.value == value)
                {
                    return t;
                }
            }
            // A code that matches no constant raises IllegalArgumentException with the number as
            // its message; an argument of 99 that no constant carries gives the message "99".
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }


    public Long getRulesetID()
    {
        return rulesetID;
    }

    public void setRulesetID(Long rulesetID)
    {
        this.rulesetID = rulesetID;
    }

    /**
     * Sets the field on this object and returns it, so a ruleset can be built in one expression
     * such as new Ruleset().withName(n).withDescription(d).
     */
    public Ruleset withRulesetID(Long rulesetID)
    {
        this.rulesetID = rulesetID;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Ruleset withName(String name)
    {
        this.name = name;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Ruleset withDescription(String description)
    {
        this.description = description;
        return this;
    }

    public Integer getVersion()
    {
        return version;
    }

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    public Ruleset withVersion(Integer version)
    {
        this.version = version;
        return this;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public Ruleset withType(Type type)
    {
        this.type = type;
        return this;
    }

    public Long getCreated()
    {
        return created;
    }

    public void setCreated(Long created)
    {
        this.created = created;
    }

    public Ruleset withCreated(Long created)
    {
        this.created = created;
        return this;
    }

    public Long getLastUpdated()
    {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated)
    {
        this.lastUpdated = lastUpdated;
    }

    public Ruleset withLastUpdated(Long lastUpdated)
    {
        this.lastUpdated = lastUpdated;
        return this;
    }
}
