/*
 * Groups one connector's id, VCenterInfo and NSXManagerInfo into a single JSON request and
 * response body. The nested objects bind through the annotated accessors, so their JSON keys come
 * from those annotations, not from the field names.
 */
package com.pelsavio.ds.api.base.vcenterconnector.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName(value = "VCenterConnector")
@ApiModel(description = "Everything about VCenter connector.")
public class VCenterConnector {
    /**
     * READ_ONLY means Jackson writes id out but ignores it in incoming JSON, so only server code
     * calling setID assigns it.
     */
    @ApiModelProperty(value = "ID number of the vCenter connector.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonProperty(value = "id", access = JsonProperty.Access.READ_ONLY)
    private Integer id;
	    
    @ApiModelProperty(value = "vCenter settings.")
	private VCenterInfo vCenter = null;

    @ApiModelProperty(value = "NSX manager settings.")
	private NSXManagerInfo nsxManagerInfo = null;

    public Integer getID() {
        return this.id;
    }

    public void setID(Integer id) {
        this.id = id;
    }
    
    /**
     * The getter and the setter both map to NSXManager, so the JSON is read and written under that
     * one key rather than under the field name.
     */
    @JsonProperty(value = "NSXManager")
    public NSXManagerInfo getNSXManagerInfo() {
        return this.nsxManagerInfo;
    }

    @JsonProperty(value = "NSXManager")
    public void setNSXManagerInfo(NSXManagerInfo info) {
        this.nsxManagerInfo = info;
    }

    @JsonProperty(value = "vCenter")
    public VCenterInfo getvCenter() {
        return this.vCenter;
    }
    
    @JsonProperty(value = "vCenter")
    public void setvCenter(VCenterInfo vCenter) {
        this.vCenter = vCenter;
    }
}
