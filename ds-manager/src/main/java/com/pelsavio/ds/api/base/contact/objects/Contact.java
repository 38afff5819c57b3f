package com.pelsavio.ds.api.base.contact.objects;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.base.common.enums.Locale;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Contact.
 *
 */
@JsonRootName("contact")
@ApiModel(description = "Details of a Contact. A contact is a user who cannot sign into Deep Security Manager but can be sent reports via scheduled tasks.")
public class Contact {
    /**
     * The JSON name is "ID" and the field is read-only to Jackson: it is written out in responses
     * but ignored when a request body is read. Code can still set it through setID or withID.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the Contact. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;

    @ApiModelProperty(value = "Name of the Contact. Searchable as String.")
    private String name;

    @ApiModelProperty(value = "Description of the Contact. Searchable as String.")
    private String description;

    @ApiModelProperty(value = "Phone number of the Contact. Searchable as String.")
    private String phoneNumber;

    @ApiModelProperty(value = "Mobile number of the Contact. Searchable as String.")
    private String mobileNumber;

    @ApiModelProperty(value = "Pager number of the Contact. Searchable as String.")
    private String pagerNumber;

    @ApiModelProperty(value = "Email address of the Contact. Searchable as String.")
    private String emailAddress;

    /**
     * Locale here is the project's own enum from the common enums package, not java.util.Locale.
     */
    @ApiModelProperty(value = "Locale of the Contact.")
    private Locale locale;

    @ApiModelProperty(value = "ID of the role assigned to the Contact. Searchable as Numeric.")
    private Integer roleID;

    /**
     * This is a Boolean rather than a boolean, so it stays null when the client leaves it out.
     * Callers must handle null, not just true or false.
     */
    @ApiModelProperty(value = "Controls whether the reports that the Contact generates are password-protected. Set to true to password-protect, and false otherwise. Defaults to false. Searchable as Boolean.")
    private Boolean reportPDFPasswordEnabled;

    /**
     * This class stores the password and the enabled flag separately and never checks one against
     * the other. A password can be set while the flag is false or null.
     */
    @ApiModelProperty(value = "Password that protects the reports that the Contact generates. Ignored when reportPDFPasswordEnabled is false.")
    private String reportPDFPassword;

    /**
     * ID.
     *
     * @return id
     */
    public Integer getID() {
        return id;
    }

    /**
     * Sets the ID for the API object.
     *
     * @param id ID for the object
     */
    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * Sets the ID for the API object.
     *
     * @param id ID for the object
     * @return the object after assignment of the ID
     */
    public Contact withID(Integer id) {
        // Like the other with-methods, this changes this instance and returns it for chaining. No
        // copy is made.
        this.id = id;
        return this;
    }

    /**
     * Name.
     *
     * @return contactName
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name for the API object.
     *
     * @param name name for the object
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the name for the API object.
     *
     * @param name name for the object
     * @return the object after assignment of the name
     */
    public Contact withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Description.
     *
     * @return contactDescription
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description for the API object.
     *
     * @param description description for the object
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sets the description for the API object.
     *
     * @param description description for the object
     * @return the object after assignment of the description
     */
    public Contact withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * ID of the role for the Contact
     *
     * @return roleID
     */
    public Integer getRoleID() {
        return roleID;
    }

    /**
     * Sets the role ID for the Contact.
     *
     * @param roleID role ID for the Contact
     */
    public void setRoleID(Integer roleID) {
        this.roleID = roleID;
    }

    /**
     * Sets the role ID for the Contact.
     *
     * @param roleID role ID for the Contact
     * @return the Contact after assignment of the role ID
     */
    public Contact withRoleID(Integer roleID) {
        this.roleID = roleID;
        return this;
    }

    /**
     * Phone number of the Contact.
     *
     * @return phone number
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Sets the phone number of the Contact.
     *
     * @param phoneNumber phone number for the Contact
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Sets the phone number of the Contact.
     *
     * @param phoneNumber phone number of the contact
     * @return the Contact after assignment of the phone number
     */
    public Contact withPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    /**
     * Mobile number of the Contact.
     *
     * @return mobile number
     */
    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Sets the mobile number of the Contact.
     *
     * @param mobileNumber mobile number for the Contact
     */
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * Sets the mobile number of the Contact.
     *
     * @param mobileNumber mobile number of the contact
     * @return the Contact after assignment of the mobile number
     */
    public Contact withMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }

    /**
     * Pager number of the Contact.
     *
     * @return pager number
     */
    public String getPagerNumber() {
        return pagerNumber;
    }

    /**
     * Sets the pager number of the Contact.
     *
     * @param pagerNumber pager number for the Contact
     */
    public void setPagerNumber(String pagerNumber) {
        this.pagerNumber = pagerNumber;
    }

    /**
     * Sets the pager number of the Contact.
     *
     * @param pagerNumber pager number of the Contact
     * @return the Contact after assignment of the pager number
     */
    public Contact withPagerNumber(String pagerNumber) {
        this.pagerNumber = pagerNumber;
        return this;
    }

    /**
     * Email address of the Contact.
     *
     * @return email address
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Sets the email address of the Contact.
     *
     * @param emailAddress email address for the Contact
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Sets the email address of the Contact.
     *
     * @param emailAddress the email address of the contact
     * @return the Contact after assignment of the email address
     */
    public Contact withEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    /**
     * If true, reports will be password-protected
     *
     * @return true if reports will be password-protected, false or null otherwise
     */
    public Boolean isReportPDFPasswordEnabled() {
        // This returns the Boolean as stored, so it may be null. Unboxing it straight into a
        // boolean throws NullPointerException when it is unset.
        return reportPDFPasswordEnabled;
    }

    /**
     * If true, reports will be password-protected
     *
     * @param reportPDFPasswordEnabled true if reports will be password-protected, false or null otherwise
     */
    public void setReportPDFPasswordEnabled(Boolean reportPDFPasswordEnabled) {
        this.reportPDFPasswordEnabled = reportPDFPasswordEnabled;
    }

    /**
     * If true, reports will be password-protected
     *
     * @param reportPDFPasswordEnabled true if reports will be password-protected, false or null otherwise
     * @return the Contact after assignment of report password enabled flag
     */
    public Contact withReportPDFPasswordEnabled(Boolean reportPDFPasswordEnabled) {
        this.reportPDFPasswordEnabled = reportPDFPasswordEnabled;
        return this;
    }

    /**
     * Password that protects the contact's reports
     *
     * @return the contact's report password
     */
    public String getReportPDFPassword() {
        return reportPDFPassword;
    }

    /**
     * Password that protects the contact's reports
     *
     * @param reportPDFPassword the contact's report password
     */
    public void setReportPDFPassword(String reportPDFPassword) {
        this.reportPDFPassword = reportPDFPassword;
    }

    /**
     * Password that protects the contact's reports
     *
     * @param reportPDFPassword the contact's report password
     * @return the Contact after assignment of report password
     */
    public Contact withReportPDFPassword(String reportPDFPassword) {
        this.reportPDFPassword = reportPDFPassword;
        return this;
    }

    /**
     * Locale of the Contact.
     *
     * @return The locale for this instance. If the locale is null, the deserialization may have failed to find a matching value
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
    public Locale getLocale() {
        return locale;
    }

    /**
     * This is a plain assignment. A null or unmatched locale value is stored as null.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Unlike the other with-methods, this goes through setLocale instead of assigning the field
     * directly. Any logic added to setLocale therefore also applies here.
     */
    public Contact withLocale(Locale locale) {
        setLocale(locale);
        return this;
    }
}
