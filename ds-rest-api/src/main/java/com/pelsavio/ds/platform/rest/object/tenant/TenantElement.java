/*
 * JAXB root element "tenant" describing one tenant, carried inside CreateTenantRequest,
 * UpdateTenantRequest and TenantListing. Binding goes through the public getters, and their
 * annotations shape the XML. The required flag marks name, language, country and timeZone as
 * mandatory in a generated schema. The nillable flag makes a null value marshal as an element
 * marked xsi:nil instead of being left out. Three constructors fill the fields: a full one, the
 * same plus the last sign-in time, and a short one that supplies defaults for the flags.
 */
package com.pelsavio.ds.platform.rest.object.tenant;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tenant")
public class TenantElement {

	private Integer tenantID;

	private Integer databaseServerID;

	private String name;

	private String description;

	/**
	 * The field name is upper case, but the XML element takes its name from getGuid and setGuid,
	 * so it appears as guid.
	 */
	private String GUID;

	private String agentInitiatedActivationPassword;

	private String state;

	private String language;

	private String country;

	private String timeZone;

	private Boolean demoMode;

	private Boolean allModulesVisible;

	private String licenseMode;

	private String[] modulesVisible;

	private Boolean hideUnlicensedModules;

	private Long lastSigninTime;

	/**
	 * JAXB needs this no-argument constructor, and every field starts null, the flags included.
	 */
	public TenantElement() {
	}

	/**
	 * Arguments are positional and name comes before databaseServerID, unlike the field order, so
	 * two swapped String arguments such as state and language would compile without complaint;
	 * lastSigninTime stays null here.
	 */
	public TenantElement(Integer tenantID, String name, Integer databaseServerID, String description, String guid, String agentInitiatedActivationPassword, String state, String language, String country,
			String timeZone, Boolean demoMode, Boolean allModulesVisible, String licenseMode, String[] modulesVisible, Boolean hideUnlicensedModules) {
		this.tenantID = tenantID;
		this.name = name;
		this.databaseServerID = databaseServerID;
		this.description = description;
		this.GUID = guid;
		this.agentInitiatedActivationPassword = agentInitiatedActivationPassword;
		this.state = state;
		this.language = language;
		this.country = country;
		this.timeZone = timeZone;
		this.demoMode = demoMode;
		this.allModulesVisible = allModulesVisible;
		this.licenseMode = licenseMode;
		this.modulesVisible = modulesVisible;
		this.hideUnlicensedModules = hideUnlicensedModules;
	}

	public TenantElement(Integer tenantID, String name, Integer databaseServerID, String description, String guid, String agentInitiatedActivationPassword, String state, String language, String country,
			String timeZone, Boolean demoMode, Boolean allModulesVisible, String licenseMode, String[] modulesVisible, Boolean hideUnlicensedModules, Long lastSigninTime) {
		// Runs the fifteen-argument constructor first, then sets the one extra field.
		this(tenantID, name, databaseServerID, description, guid, agentInitiatedActivationPassword, state, language, country, timeZone, demoMode, allModulesVisible,
				licenseMode, modulesVisible, hideUnlicensedModules);
		this.lastSigninTime = lastSigninTime;
	}

	/**
	 * This constructor covers a new tenant known only by name and locale. For example, ("Sales",
	 * "en", "US", "UTC") gives demoMode false, allModulesVisible true, hideUnlicensedModules false
	 * and every other field null, so tenantID and databaseServerID marshal as nil elements.
	 */
	public TenantElement(String name, String language, String country, String timeZone) {
		this.name = name;
		this.language = language;
		this.country = country;
		this.timeZone = timeZone;
		this.demoMode = false;
		this.allModulesVisible = true;
		this.hideUnlicensedModules = false;
	}

	/**
	 * With nillable, a null id marshals as a tenantID element carrying xsi:nil="true" rather than
	 * being omitted.
	 */
	@XmlElement(nillable = true)
	public Integer getTenantID() {
		return tenantID;
	}

	public void setTenantID(Integer tenantID) {
		this.tenantID = tenantID;
	}

	/**
	 * The required flag only shapes a generated schema, and by default JAXB does not reject a
	 * missing name when unmarshalling.
	 */
	@XmlElement(required = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(nillable = true)
	public Integer getDatabaseServerID() {
		return databaseServerID;
	}

	public void setDatabaseServerID(Integer databaseServerID) {
		this.databaseServerID = databaseServerID;
	}

	@XmlElement(nillable = true)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(nillable = true)
	public String getGuid() {
		return GUID;
	}

	public void setGuid(String guid) {
		this.GUID = guid;
	}

	@XmlElement(nillable = true)
	public String getAgentInitiatedActivationPassword() {
		return agentInitiatedActivationPassword;
	}

	public void setAgentInitiatedActivationPassword(String agentInitiatedActivationPassword) {
		this.agentInitiatedActivationPassword = agentInitiatedActivationPassword;
	}

	@XmlElement(nillable = true)
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	@XmlElement(required = true)
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	@XmlElement(required = true)
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	@XmlElement(required = true)
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * The Boolean flags are boxed, so a null read from XML must be handled before unboxing; only
	 * the four-argument constructor supplies fixed defaults for them.
	 */
	@XmlElement(nillable = true)
	public Boolean getDemoMode() {
		return demoMode;
	}

	public void setDemoMode(Boolean demoMode) {
		this.demoMode = demoMode;
	}

	@XmlElement(nillable = true)
	public Boolean getAllModulesVisible() {
		return allModulesVisible;
	}

	public void setAllModulesVisible(Boolean allModulesVisible) {
		this.allModulesVisible = allModulesVisible;
	}

	@XmlElement(nillable = true)
	public String getLicenseMode() {
		return licenseMode;
	}

	public void setLicenseMode(String licenseMode) {
		this.licenseMode = licenseMode;
	}

	/**
	 * Unlike the other getters, this one has no nillable flag, so a null array is omitted and each
	 * entry becomes its own modulesVisible element.
	 */
	@XmlElement
	public String[] getModulesVisible() {
		return modulesVisible;
	}

	public void setModulesVisible(String[] modulesVisible) {
		this.modulesVisible = modulesVisible;
	}

	@XmlElement(nillable = true)
	public Boolean getHideUnlicensedModules() {
		return hideUnlicensedModules;
	}

	public void setHideUnlicensedModules(Boolean hideUnlicensedModules) {
		this.hideUnlicensedModules = hideUnlicensedModules;
	}

	/**
	 * When an administrator of the tenant last signed in, in milliseconds since the epoch; null if
	 * never.
	 */
	@XmlElement(nillable = true)
	public Long getLastSigninTime() {
		return lastSigninTime;
	}

	public void setLastSigninTime(Long lastSigninTime) {
		this.lastSigninTime = lastSigninTime;
	}

}
