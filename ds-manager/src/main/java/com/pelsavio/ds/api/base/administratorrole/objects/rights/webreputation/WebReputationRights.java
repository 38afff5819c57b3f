/*
 * Groups the web reputation configuration rights under the webReputationRights root name, with one
 * nested field reached through a getter, a setter and a fluent setter.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.webreputation;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="Web reputation rights details.")
@JsonRootName("webReputationRights")
public class WebReputationRights {

	/**
	 * Null until it is assigned; code that reads the inner edit right must check this reference
	 * first and then the Boolean it holds.
	 */
	@ApiModelProperty(value="Rights related to web reputation configurations.")
	private WebReputationConfigurationRights webReputationConfigurationRights;

	public WebReputationConfigurationRights getWebReputationConfigurationRights() {
		return webReputationConfigurationRights;
	}

	public void setWebReputationConfigurationRights(WebReputationConfigurationRights webReputationConfigurationRights) {
		this.webReputationConfigurationRights = webReputationConfigurationRights;
	}

	/**
	 * Stores the argument exactly as the setter does, null included, and returns this so it can be
	 * chained.
	 */
	public WebReputationRights withWebReputationConfigurationRights(WebReputationConfigurationRights webReputationConfigurationRights) {
		this.webReputationConfigurationRights = webReputationConfigurationRights;

		return this;
	}
}
