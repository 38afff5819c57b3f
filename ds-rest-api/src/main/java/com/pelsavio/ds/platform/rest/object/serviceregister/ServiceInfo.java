package com.pelsavio.ds.platform.rest.object.serviceregister;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A service that registers itself with the manager: its type, the URL it answers on and the API
 * key the manager uses to call it.
 */
@XmlRootElement(name = "serviceInfo")
public class ServiceInfo extends WebServiceRequest {

	private String serviceType;
	private String serviceUrl;
	private String apiKey;

	public ServiceInfo() {
	}

	public ServiceInfo(String sessionId, String serviceType, String serviceUrl, String apiKey) {
		super(sessionId);
		this.serviceType = serviceType;
		this.serviceUrl = serviceUrl;
		this.apiKey = apiKey;
	}

	@XmlElement(required = true)
	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	@XmlElement(required = true)
	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	@XmlElement(required = true)
	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}
