/*
 * Holds one administrator account as a JAXB-mapped bean, and serves as the payload inside the
 * request and response wrappers that follow. Every property is an object type left null until set,
 * so an unset field can be told apart from false or zero, and every getter is marked as an
 * optional XML element. Each property has a plain setter plus a with* variant that calls the
 * setter and returns this, so calls can be chained. Of the setters, only setLocale alters the
 * value it is given, and the two nested enums translate between XML text and int codes.
 */
package com.pelsavio.ds.platform.rest.object.administrators;

import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

public class Administrator {
    @XmlEnum
    public enum TimeFormat {
        @XmlEnumValue("12") TWELVE_HOUR(12),
        @XmlEnumValue("24") TWENTY_FOUR_HOUR(24);

        private final int value;

        TimeFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Reverse lookup from the int code by a linear scan of values(), and it never returns
         * null. forValue(24) gives TWENTY_FOUR_HOUR, while forValue(0) matches nothing and throws
         * IllegalArgumentException with the message "0".
         */
        public static TimeFormat forValue(int value) {
            for (TimeFormat e : values()) {
                if (e.value == value) {
                    return e;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    @XmlEnum
    public enum MFAType {
        @XmlEnumValue("none") NONE(0),
        @XmlEnumValue("local-totp") LOCAL_TOTP(1);

        private final int value;

        MFAType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same scan as TimeFormat.forValue: forValue(1) gives LOCAL_TOTP, and any code other than
         * 0 or 1, such as 2, throws IllegalArgumentException naming that code.
         */
        public static MFAType forValue(int value) {
            for (MFAType e : values()) {
                if (e.value == value) {
                    return e;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * No field has an initialiser, so a new Administrator holds null in every property until a
     * setter or with* method is called.
     */
    private Integer id;
    private String username;
    private String password;
    private String fullName;
    private String description;
    private Integer roleID;
    private String locale;
    private String timeZone;
    private TimeFormat timeFormat;
    private Boolean passwordNeverExpires;
    private Boolean active;
    private MFAType mfaType;
    private String phoneNumber;
    private String mobileNumber;
    private String pagerNumber;
    private String emailAddress;
    private Boolean primaryContact;
    private Boolean receiveNotifications;
    private Boolean enableReportPDFPassword;
    private String reportPDFPassword;
    /**
     * The four Long values are stored exactly as passed in, and this class does no conversion,
     * comparison or range check on them.
     */
    private Long created;
    private Long lastPasswordChange;
    private Long lastSignIn;
    private Long unlockTime;
    private Integer unsuccessfulSignInAttempts;
    private String directoryName;
    private String directoryInfo;
    private Boolean external;
    private String externalUserID;
    private Boolean temporary;
    private Boolean readOnly;

    /**
     * No element name is given, so JAXB derives it from the getter/setter pair. required=false
     * lets the element be absent when XML is unmarshalled, which leaves the property null.
     */
    @XmlElement(required = false, defaultValue = "")
    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * Goes through setID rather than writing the field, so whatever the setter does also applies
     * to chained calls. It returns this, as in new Administrator().withID(5).withUsername("a").
     */
    public Administrator withID(Integer value) {
        setID(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Administrator withUsername(String value) {
        setUsername(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Administrator withPassword(String value) {
        setPassword(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Administrator withFullName(String value) {
        setFullName(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Administrator withDescription(String value) {
        setDescription(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Integer getRoleID() {
        return roleID;
    }

    public void setRoleID(Integer roleID) {
        this.roleID = roleID;
    }

    public Administrator withRoleID(Integer value) {
        setRoleID(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getLocale() {
        return locale;
    }

    /**
     * Only the separator is normalised: every '_' becomes '-', so "en_US" is stored and later
     * returned as "en-US", with case and other characters untouched. The null check lets null
     * clear the field instead of throwing NullPointerException.
     */
    public void setLocale(String locale) {
        if (locale != null) {
            locale = locale.replace('_', '-');
        }
        this.locale = locale;
    }

    /**
     * Shares the normalisation because it calls setLocale, so withLocale("fr_CA") also yields
     * "fr-CA".
     */
    public Administrator withLocale(String value) {
        setLocale(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Stores the zone ID text as given, with no rewriting or validation unlike setLocale, so an
     * unknown zone name is kept.
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Administrator withTimeZone(String value) {
        setTimeZone(value);
        return this;
    }

    /**
     * Converts through getID, so TimeZone.getTimeZone("UTC") stores "UTC". A null TimeZone throws
     * NullPointerException. A bare null literal argument does not compile, since both overloads
     * accept it and neither is more specific.
     */
    public Administrator withTimeZone(TimeZone value) {
        setTimeZone(value.getID());
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public TimeFormat getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(TimeFormat timeFormat) {
        this.timeFormat = timeFormat;
    }

    public Administrator withTimeFormat(TimeFormat timeFormat) {
        setTimeFormat(timeFormat);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Boolean getPasswordNeverExpires() {
        return passwordNeverExpires;
    }

    public void setPasswordNeverExpires(Boolean passwordNeverExpires) {
        this.passwordNeverExpires = passwordNeverExpires;
    }

    public Administrator withPasswordNeverExpires(Boolean value) {
        setPasswordNeverExpires(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Administrator withActive(Boolean active) {
        setActive(active);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public MFAType getMfaType() {
        return mfaType;
    }

    /**
     * Accepts null, which clears the setting; otherwise XML carries "none" or "local-totp".
     */
    public void setMfaType(MFAType mfaType) {
        this.mfaType = mfaType;
    }

    public Administrator withMfaType(MFAType mfaType) {
        setMfaType(mfaType);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Administrator withPhoneNumber(String value) {
        setPhoneNumber(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public Administrator withMobileNumber(String value) {
        setMobileNumber(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getPagerNumber() {
        return pagerNumber;
    }

    public void setPagerNumber(String pagerNumber) {
        this.pagerNumber = pagerNumber;
    }

    public Administrator withPagerNumber(String value) {
        setPagerNumber(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Administrator withEmailAddress(String value) {
        setEmailAddress(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Boolean isPrimaryContact() {
        return primaryContact;
    }

    public void setPrimaryContact(Boolean primaryContact) {
        this.primaryContact = primaryContact;
    }

    public Administrator withPrimaryContact(Boolean value) {
        setPrimaryContact(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Boolean getReceiveNotifications() {
        return receiveNotifications;
    }

    public void setReceiveNotifications(Boolean receiveNotifications) {
        this.receiveNotifications = receiveNotifications;
    }

    public Administrator withReceiveNotifications(Boolean value) {
        setReceiveNotifications(value);
        return this;
    }

    /**
     * The accessors are named ReportPDFPasswordEnabled while the field is enableReportPDFPassword.
     * Because the annotation sits on the getter and the field is private and unannotated, the XML
     * name follows the accessor pair, so renaming the field alone changes nothing on the wire.
     */
    @XmlElement(required = false, defaultValue = "")
    public Boolean getReportPDFPasswordEnabled() {
        return enableReportPDFPassword;
    }

    public void setReportPDFPasswordEnabled(Boolean value) {
        this.enableReportPDFPassword = value;
    }

    public Administrator withReportPDFPasswordEnabled(Boolean value) {
        setReportPDFPasswordEnabled(value);
        return this;
    }

    /**
     * Kept apart from the enabled flag above, and nothing here ties the two, so a password may be
     * set while that flag is false or null.
     */
    @XmlElement(required = false, defaultValue = "")
    public String getReportPDFPassword() {
        return reportPDFPassword;
    }

    public void setReportPDFPassword(String value) {
        this.reportPDFPassword = value;
    }

    public Administrator withReportPDFPassword(String value) {
        setReportPDFPassword(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public Administrator withCreated(Long value) {
        setCreated(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Long getLastPasswordChange() {
        return lastPasswordChange;
    }

    public void setLastPasswordChange(Long lastPasswordChange) {
        this.lastPasswordChange = lastPasswordChange;
    }

    public Administrator withLastPasswordChange(Long value) {
        setLastPasswordChange(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Long getLastSignIn() {
        return lastSignIn;
    }

    public void setLastSignIn(Long lastSignIn) {
        this.lastSignIn = lastSignIn;
    }

    public Administrator withLastSignIn(Long value) {
        setLastSignIn(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Long getUnlockTime() {
        return unlockTime;
    }

    public void setUnlockTime(Long unlockTime) {
        this.unlockTime = unlockTime;
    }

    public Administrator withUnlockTime(Long value) {
        setUnlockTime(value);
        return this;
    }

    /**
     * A counter carried through as given; this class neither increments nor resets it.
     */
    @XmlElement(required = false, defaultValue = "")
    public Integer getUnsuccessfulSignInAttempts() {
        return unsuccessfulSignInAttempts;
    }

    public void setUnsuccessfulSignInAttempts(Integer unsuccessfulSignInAttempts) {
        this.unsuccessfulSignInAttempts = unsuccessfulSignInAttempts;
    }

    public Administrator withUnsuccessfulSignInAttempts(Integer value) {
        setUnsuccessfulSignInAttempts(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public Administrator withDirectoryName(String value) {
        setDirectoryName(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getDirectoryInfo() {
        return directoryInfo;
    }

    public void setDirectoryInfo(String directoryInfo) {
        this.directoryInfo = directoryInfo;
    }

    public Administrator withDirectoryInfo(String value) {
        setDirectoryInfo(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Boolean isExternal() {
        return external;
    }

    public void setExternal(Boolean external) {
        this.external = external;
    }

    public Administrator withExternal(Boolean external) {
        setExternal(external);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getExternalUserID() {
        return externalUserID;
    }

    public void setExternalUserID(String externalUserID) {
        this.externalUserID = externalUserID;
    }

    public Administrator withExternalUserID(String value) {
        setExternalUserID(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public Administrator withTemporary(Boolean value) {
        setTemporary(value);
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Administrator withReadOnly(Boolean value) {
        setReadOnly(value);
        return this;
    }
}
