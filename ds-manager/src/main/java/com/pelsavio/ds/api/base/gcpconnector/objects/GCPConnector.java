/*
 * Holds one GCP connector as a Jackson-bound data object that the API reads from and writes to
 * JSON, wrapped under the root name "GCPConnector" when root wrapping is on. The ID, owner
 * project, private key ID and client email fields are read-only: Jackson writes them out but
 * ignores them in request bodies, so they can only be filled through their setters or with-
 * methods. Only the name and service account fields can be set from request JSON. Each property
 * has a plain setter and a fluent with- variant that returns this for chaining.
 */
package com.pelsavio.ds.api.base.gcpconnector.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

@JsonRootName("GCPConnector")
@ApiModel(description = "Everything about GCP connector.")
public class GCPConnector {

	/**
	 * Serialized under the key "ID"; an ID sent in a request body is ignored, so the field stays
	 * null unless code sets it.
	 */
	@JsonProperty(value="ID",access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "ID of the connector.", accessMode = AccessMode.READ_ONLY)
	private Integer id;
	
	@ApiModelProperty("Display name of the connector. Searchable as String.")
	private String name;
	
	/**
	 * Has no access restriction, so it is both accepted from requests and returned in responses,
	 * holding the base64 text as given.
	 */
	@ApiModelProperty("Service account of the connector, base64-encoded.")
	private String serviceAccount;

	/**
	 * This field and the two below are ignored in request bodies; their values come only from
	 * setters called on this object.
	 */
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="The project ID which owns the service account. Searchable as String.", accessMode = AccessMode.READ_ONLY)
	private String ownerProjectID;

	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value="Private key ID of the GCP service account. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String privateKeyID;

	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value="Client email of the GCP service account. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String clientEmail;

	public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * Assigns the field directly instead of going through setID, with the same effect, and returns
     * this.
     */
    public GCPConnector withID(Integer id) {
        this.id = id;
        return this;
    }

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Like every with- method here, delegates to the setter and returns this, allowing chains such
	 * as new GCPConnector().withName("a").withServiceAccount(s).
	 */
	public GCPConnector withName(String value) {
		this.setName(value);
		return this;
	}

	public String getServiceAccount() {
		return this.serviceAccount;
	}

	public void setServiceAccount(String value) {
		this.serviceAccount = value;
	}

	public GCPConnector withServiceAccount(String value) {
		this.setServiceAccount(value);
		return this;
	}

	public String getOwnerProjectID() {
		return this.ownerProjectID;
	}

	public void setOwnerProjectID(String value) {
		this.ownerProjectID = value;
	}

	public GCPConnector withOwnerProjectID(String value) {
		this.setOwnerProjectID(value);
		return this;
	}

	public String getPrivateKeyID() {
		return this.privateKeyID;
	}

	public void setPrivateKeyID(String value) {
		this.privateKeyID = value;
	}

	public GCPConnector withPrivateKeyID(String value) {
		this.setPrivateKeyID(value);
		return this;
	}

	public String getClientEmail() {
		return this.clientEmail;
	}

	public void setClientEmail(String value) {
		this.clientEmail = value;
	}

	public GCPConnector withClientEmail(String value) {
		this.setClientEmail(value);
		return this;
	}

}
