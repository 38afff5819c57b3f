/*
 * Defines the JSON shape of one application control rule exchanged by the API: an executable
 * identified by its SHA-256 hash, size, path and file name, plus the action taken when it is
 * launched. Jackson reads and writes the private fields through the bean accessors, and Swagger
 * annotations describe each field in the API model. Every field except action is marked READ_ONLY,
 * so a client can change only the action. The other fields can be set only from Java, through the
 * setters or the chaining with* methods. The nested Action enum maps between the JSON strings and
 * the numeric codes.
 */
package com.pelsavio.ds.api.base.ruleset.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * When root wrapping is enabled on the Jackson mapper, a single rule is wrapped in an object under
 * the key applicationControlRule.
 */
@JsonRootName("applicationControlRule")
@ApiModel(description = "Ruleset rule details.")
public class ApplicationControlRule
{
    /**
     * Serialized under the JSON name ID rather than ruleID. Because it is READ_ONLY, Jackson
     * ignores an ID sent in a request body when deserializing.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the rule. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long ruleID;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "SHA-256 hash of the executable. Searchable as String.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String sha256;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Size of the executable in bytes. Searchable as Numeric.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long size;

    /**
     * The only field without READ_ONLY, so it is the one value a request body can set. It travels
     * as "allow" or "block", following the JsonProperty names on the enum constants.
     */
    @ApiModelProperty(value = "Action to take when a user launches the executable. Searchable as Choice.")
    private Action action;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Full path of the executable. Searchable as String.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String path;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "File name of the executable.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String fileName;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the last administrator to update the rule. Searchable as Numeric.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer lastUpdatedAdministrator;

    /**
     * Milliseconds since the epoch, held in a Long because such values exceed the Integer range.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Timestamp of the last rule modification, in milliseconds since epoch. Searchable as Date.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long lastUpdated;


    /**
     * Jackson uses the JsonProperty names on the constants for the JSON text, while the numeric
     * code is exposed through APIEnum.getValue.
     */
    public enum Action implements APIEnum
    {
        @JsonProperty("allow") ALLOW(0),
        @JsonProperty("block") BLOCK(1);

        private final int value;

        Action(int value)
        {
            this.value = value;
        }

        @Override
        public int getValue()
        {
            return value;
        }

        /**
         * Lower-cases the constant name, which matches the JSON names; for example, BLOCK gives
         * "block".
         */
        public String getStringValue()
        {
            return name().toLowerCase();
        }

        /**
         * Scans both constants and compares ignoring case, so "Allow", "ALLOW" and "allow" all
         * give ALLOW.
         */
        public static Action forValue(String value)
        {
            for (Action t : Action.values())
            {
                if (t.getStringValue().equalsIgnoreCase(value))
                {
                    return t;
                }
            }
            // Any input that matches no constant raises IllegalArgumentException with the input as
            // its message, for example "deny". A null argument also ends here, because
            // equalsIgnoreCase(null) is false, and the message is then "null".
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    public Long getRuleID()
    {
        return ruleID;
    }

    public void setRuleID(Long ruleID)
    {
        this.ruleID = ruleID;
    }

    /**
     * Like every with* method here, this sets the field on the same object and returns it so calls
     * can be chained, e.g. new ApplicationControlRule().withRuleID(5L).withAction(Action.BLOCK).
     */
    public ApplicationControlRule withRuleID(Long ruleID)
    {
        this.ruleID = ruleID;
        return this;
    }

    public String getSha256()
    {
        return sha256;
    }

    public void setSha256(String sha256)
    {
        this.sha256 = sha256;
    }

    public ApplicationControlRule withSha256(String sha256)
    {
        this.sha256 = sha256;
        return this;
    }

    public Long getSize()
    {
        return size;
    }

    public void setSize(Long size)
    {
        this.size = size;
    }

    public ApplicationControlRule withSize(Long size)
    {
        this.size = size;
        return this;
    }

    public Action getAction()
    {
        return action;
    }

    public void setAction(Action action)
    {
        this.action = action;
    }

    public ApplicationControlRule withAction(Action action)
    {
        this.action = action;
        return this;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public ApplicationControlRule withPath(String path)
    {
        this.path = path;
        return this;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public ApplicationControlRule withFileName(String fileName)
    {
        this.fileName = fileName;
        return this;
    }

    public Integer getLastUpdatedAdministrator()
    {
        return lastUpdatedAdministrator;
    }

    public void setLastUpdatedAdministrator(Integer lastUpdatedAdministrator)
    {
        this.lastUpdatedAdministrator = lastUpdatedAdministrator;
    }

    public ApplicationControlRule withLastUpdatedAdministrator(Integer lastUpdatedAdministrator)
    {
        this.lastUpdatedAdministrator = lastUpdatedAdministrator;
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

    public ApplicationControlRule withLastUpdated(Long lastUpdated)
    {
        this.lastUpdated = lastUpdated;
        return this;
    }
}
