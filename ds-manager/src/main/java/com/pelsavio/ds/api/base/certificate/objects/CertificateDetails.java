/*
 * Holds the parsed attributes of a certificate: issuer and subject names, validity window, serial
 * number and two fingerprints. Every field is read-only for Jackson, so JSON input cannot fill
 * them and they only go out in responses. Server-side code sets them through the setters or
 * through the with-methods, which return this for chaining. The class only carries the values; it
 * does not compute fingerprints or check that the dates are consistent.
 */
package com.pelsavio.ds.api.base.certificate.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The root name applies only when the ObjectMapper has root wrapping enabled, which gives output
 * of the form {"certificateDetails": {...}}.
 */
@JsonRootName("certificateDetails")
@ApiModel(description = "Certificate details")
public class CertificateDetails {

	@JsonProperty(value = "issuerDN", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "The certificate issuer.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String issuerDN;

	@JsonProperty(value = "subjectDN", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "The certificate subject (owner).", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String subjectDN;

	/**
	 * The validity bounds are boxed Long values, so they stay null until set, unlike a primitive
	 * long that would default to 0. They are sent as plain JSON numbers, and this class does not
	 * fix their unit.
	 */
	@JsonProperty(value = "notBefore", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "The date on which the certificate validity period begins.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private Long notBefore;

	@JsonProperty(value = "notAfter", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "The date on which the certificate validity period ends.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private Long notAfter;

	/**
	 * Kept as a String, so serial numbers longer than a long can hold pass through without
	 * overflow.
	 */
	@JsonProperty(value = "serialNumber", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "A number that uniquely identifies the certificate and is issued by the certification authority.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String serialNumber;

	/**
	 * Both fingerprints are stored in whatever text format the setter receives; nothing here
	 * derives or checks them against the PEM.
	 */
	@JsonProperty(value = "sha1Fingerprint", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "The sha1 fingerprint of the certificate.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String sha1Fingerprint;

	@JsonProperty(value = "sha256Fingerprint", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "The sha256 fingerprint of the certificate.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String sha256Fingerprint;

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public CertificateDetails withIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
		return this;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public CertificateDetails withSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
		return this;
	}

	public Long getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Long notBefore) {
		this.notBefore = notBefore;
	}

	/**
	 * Works like setNotBefore but returns this, e.g. new
	 * CertificateDetails().withNotBefore(a).withNotAfter(b) sets both bounds at once. Nothing
	 * checks that notBefore comes before notAfter.
	 */
	public CertificateDetails withNotBefore(Long notBefore) {
		this.notBefore = notBefore;
		return this;
	}

	public Long getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Long notAfter) {
		this.notAfter = notAfter;
	}

	public CertificateDetails withNotAfter(Long notAfter) {
		this.notAfter = notAfter;
		return this;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public CertificateDetails withSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
		return this;
	}

	public String getSha1Fingerprint() {
		return sha1Fingerprint;
	}

	public void setSha1Fingerprint(String sha1Fingerprint) {
		this.sha1Fingerprint = sha1Fingerprint;
	}

	public CertificateDetails withSha1Fingerprint(String sha1Fingerprint) {
		this.sha1Fingerprint = sha1Fingerprint;
		return this;
	}

	public String getSha256Fingerprint() {
		return sha256Fingerprint;
	}

	public void setSha256Fingerprint(String sha256Fingerprint) {
		this.sha256Fingerprint = sha256Fingerprint;
	}

	public CertificateDetails withSha256Fingerprint(String sha256Fingerprint) {
		this.sha256Fingerprint = sha256Fingerprint;
		return this;
	}
}
