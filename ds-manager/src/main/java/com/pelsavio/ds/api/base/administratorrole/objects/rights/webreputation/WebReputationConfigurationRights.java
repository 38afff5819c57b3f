/*
 * Holds one nullable Boolean right for editing web reputation configuration, which nests under
 * WebReputationRights; Jackson and Swagger annotations give it its JSON root name and its API
 * model description.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.webreputation;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="Web reputation configuration right details.")
@JsonRootName("webReputationConfigurationRights")
public class WebReputationConfigurationRights {

	/**
	 * A boxed Boolean can be null as well as true or false, and
	 * isCanEditWebReputationConfiguration returns it as is, so callers must handle null before
	 * unboxing.
	 */
	@ApiModelProperty(value="Right to edit web reputation configuration.")
	private Boolean canEditWebReputationConfiguration;

    public Boolean isCanEditWebReputationConfiguration() {
        return canEditWebReputationConfiguration;
    }

    public void setCanEditWebReputationConfiguration(Boolean canEditWebReputationConfiguration) {
        this.canEditWebReputationConfiguration = canEditWebReputationConfiguration;
    }

    /**
     * Writes the same field as setCanEditWebReputationConfiguration but returns this, so
     * construction and assignment can be chained in a single expression.
     */
    public WebReputationConfigurationRights withCanEditWebReputationConfigurations(Boolean canEditWebReputationConfiguration) {
        this.canEditWebReputationConfiguration = canEditWebReputationConfiguration;

        return this;
    }
}
