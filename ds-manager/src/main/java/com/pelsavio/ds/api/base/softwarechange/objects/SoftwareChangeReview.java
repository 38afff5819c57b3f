/*
 * Carries a request to allow or block a set of software changes, and the results that come back
 * for it. A client sets the IDs and action, often by chaining the with-methods. The results list
 * is read-only to Jackson, so it is written to output JSON but ignored in incoming JSON. The
 * nested enum gives each action a lowercase JSON name and a numeric value.
 */
package com.pelsavio.ds.api.base.softwarechange.objects;

import static com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

import java.util.List;

@JsonRootName("softwareChangeReview")
@ApiModel(description = "Software change review details.")
public class SoftwareChangeReview {

    @ApiModelProperty("List of software change IDs.")
    private Long[] softwareChangeIDs;

    @ApiModelProperty("Action to perform on the software changes.")
    private SoftwareChangeReviewAction action;

    /**
     * Because Jackson skips this property when reading a request body, the list is filled only by
     * calling the setter or the with-method.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "Results of software changes.", accessMode = AccessMode.READ_ONLY)
    private List<SoftwareChangeReviewResult> softwareChangeReviewResults;

    public enum SoftwareChangeReviewAction implements APIEnum {
        @JsonProperty("allow") ALLOW(0),
        @JsonProperty("block") BLOCK(1);

        private final int index;

        SoftwareChangeReviewAction(int index) {
            this.index = index;
        }
        /**
         * Numeric code of the action: ALLOW gives 0 and BLOCK gives 1.
         */
        public int getValue() { return this.index; }

        public String toString() { return name().toLowerCase(); }

        /**
         * Compares case-insensitively against the lowercase toString, so "BLOCK" and "block" both
         * return BLOCK. Any other input, including null, throws IllegalArgumentException.
         */
        public static SoftwareChangeReviewAction fromValue(String name) {
            for (SoftwareChangeReviewAction e : values())
                if (e.toString().equalsIgnoreCase(name)) return e;
            throw new IllegalArgumentException(name);
        }
    }

    public Long[] getSoftwareChangeIDs() { return this.softwareChangeIDs; }
    public void setSoftwareChangeIDs(Long[] softwareChangeIDs) { this.softwareChangeIDs = softwareChangeIDs; }
    public SoftwareChangeReview withSoftwareChangeIDs(Long[] softwareChangeIDs) { this.softwareChangeIDs = softwareChangeIDs; return this; }
    public SoftwareChangeReviewAction getAction() { return this.action; }
    public void setAction(SoftwareChangeReviewAction action) { this.action = action; }
    public SoftwareChangeReview withAction(SoftwareChangeReviewAction action) { this.action = action; return this; }
    public List<SoftwareChangeReviewResult> getSoftwareChangeReviewResults() { return this.softwareChangeReviewResults; }
    public void setSoftwareChangeReviewResults(List<SoftwareChangeReviewResult> softwareChangeReviewResults) { this.softwareChangeReviewResults = softwareChangeReviewResults; }
    public SoftwareChangeReview withSoftwareChangeReviewResults(List<SoftwareChangeReviewResult> softwareChangeReviewResults) { this.softwareChangeReviewResults = softwareChangeReviewResults; return this; }
}
