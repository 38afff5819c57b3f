/*
 * Returns a host's ID and its X.509 certificate as a Base64 string. Both values are set once
 * through a constructor, and the class has no setters.
 */
package com.pelsavio.ds.api.base.computeridentity.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Base64;

@JsonRootName("identityResponse")
@ApiModel(description = "{\"description\":\"Details of the computer record that is associated with the agent.\"," + //
	"\"dsmswaggerDocumentTypes\":["
	+ "\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"" + //
	"]}")
public class IdentityResponse {

	/**
	 * READ_ONLY makes Jackson write this field in responses but ignore it if it appears in
	 * incoming JSON.
	 */
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "ID of the computer record associated with the agent.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private int hostID;

	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "The encoded X509 Certificate", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String encodedX509Certificate;

	public IdentityResponse(int hostID, String encodedX509Certificate) {
		this.hostID = hostID;
		this.encodedX509Certificate = encodedX509Certificate;
	}

	/**
	 * Encodes the raw certificate bytes with the standard Base64 alphabet, with padding and no
	 * line breaks. For example, 3 bytes become 4 characters and 1 byte becomes 2 characters plus
	 * "==".
	 */
	public IdentityResponse(int hostID, byte[] bytesX509Certificate) {
		this.hostID = hostID;
		this.encodedX509Certificate = Base64.getEncoder().encodeToString(bytesX509Certificate);
	}

	public int getHostID() {
		return this.hostID;
	}

	public String getEncodedX509Certificate() {
		return this.encodedX509Certificate;
	}

}
