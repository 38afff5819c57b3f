/*
 * Models a certificate resource for JSON binding with Jackson and for Swagger schema docs. The PEM
 * text and purpose can come from a client. The ID, parsed details and trusted flag are marked
 * read-only, so Jackson writes them out but ignores them on input. Each field has a getter, a
 * setter and a with-method that returns the same instance, so calls can be chained.
 */
package com.pelsavio.ds.api.base.certificate.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("certificate")
@ApiModel(description = "Certificate")
public class Certificate {

	/**
	 * In JSON, Purpose appears by its name "SSL". getValue exposes the integer code 1 through the
	 * APIEnum contract.
	 */
	public enum Purpose implements APIEnum {
		@JsonProperty("SSL")
		SSL(1);

		private final int value;

		Purpose(int v) {
			this.value = v;
		}

		@Override
		public int getValue() {
			return value;
		}

		/**
		 * Searches the constants one by one for a matching integer code. forValue(1) returns SSL;
		 * any other code, such as 0, throws IllegalArgumentException with the code as its message.
		 */
		public static Purpose forValue(int v) {
			for (Purpose t : values()) {
				if (t.value == v) {
					return t;
				}
			}
			throw new IllegalArgumentException(String.valueOf(v));
		}
	}

	/**
	 * With READ_ONLY access, an ID sent in request JSON is dropped during deserialization, but the
	 * value still appears in responses.
	 */
	@JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "ID of the SSL certificate. This ID is set automatically.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private Integer id;

	@JsonProperty("certificate")
	@ApiModelProperty(value = "The certificate. It's a PEM formatted string")
	private String pemCertificate;

	@JsonProperty(value = "certificateDetails", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "Detailed information about the certificate.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private CertificateDetails certificateDetails;

	/**
	 * This field is package-private, unlike the others, and read-only for JSON, so a request body
	 * cannot set it.
	 */
	@JsonProperty(value = "trusted", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "True if the certificate is trusted by Deep Security Manager or verified by a CA.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	Boolean trusted; 

	@JsonProperty("purpose")
	@ApiModelProperty("The type of connections for which the certificate is to be used.")
	private Purpose purpose;

	public Integer getID() {
		return id;
	}

	public void setID(Integer id) {
		this.id = id;
	}

	/**
	 * Does the same as setID but returns this, e.g. new
	 * Certificate().withID(5).withPurpose(Purpose.SSL) builds an object in one expression.
	 */
	public Certificate withID(Integer id) {
		this.id = id;
		return this;
	}
	
	public String getPemCertificate() {
		return pemCertificate;
	}

	public void setPemCertificate(String pemCertificate) {
		this.pemCertificate = pemCertificate;
	}

	public Certificate withPemCertificate(String pemCertificate) {
		this.pemCertificate = pemCertificate;
		return this;
	}

	public CertificateDetails getCertificateDetails() {
		return certificateDetails;
	}

	public void setCertificateDetails(CertificateDetails certificateDetails) {
		this.certificateDetails = certificateDetails;
	}

	public Certificate withCertificateDetails(CertificateDetails certificateDetails) {
		this.certificateDetails = certificateDetails;
		return this;
	}

	/**
	 * Returns the boxed flag, which is null until it is set; unboxing it straight into a boolean
	 * would then throw NullPointerException.
	 */
	public Boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(Boolean trusted) {
		this.trusted = trusted;
	}

	public Certificate withTrusted(Boolean trusted) {
		this.trusted = trusted;
		return this;
	}

	public Purpose getPurpose() {
		return purpose;
	}

	public void setPurpose(Purpose purpose) {
		this.purpose = purpose;
	}

	public Certificate withPurpose(Purpose purpose) {
		this.purpose = purpose;
		return this;
	}
}
