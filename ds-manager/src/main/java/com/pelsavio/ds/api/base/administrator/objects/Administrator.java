/*
 * Holds one administrator account as the REST API exchanges it. Jackson reads request JSON into it
 * through the no-argument constructor and setters, and writes responses from the getters, while
 * the Swagger annotations feed the generated documentation. Fields fall into writable settings and
 * output-only values that Jackson ignores on input. Three nested enums implement APIEnum, each
 * pairing a JSON string with an int code and offering forValue to turn a code back into a
 * constant. Server code builds or clones instances with the copy constructor and the chained with*
 * methods, and nothing in the class validates values.
 */
package com.pelsavio.ds.api.base.administrator.objects;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.enums.Locale;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.TimeZone;

/**
 * Mutable bean serialized under the root name "administrator" when root wrapping is on. Every
 * field starts null, so a null can mark a value that was never supplied, as opposed to false or 0.
 */
@JsonRootName("administrator")
@ApiModel(description = "Administrator details. An Administrator object represents a Deep Security user.")
public class Administrator {
	/**
	 * READ_ONLY makes Jackson write the ID out but ignore it in request bodies, so clients cannot
	 * choose or change it. The explicit name gives the JSON key "ID".
	 */
	@JsonProperty(value="ID", access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="ID of the Administrator. Searchable as ID.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Integer id;
	@ApiModelProperty(value="Username of the Administrator. Searchable as String.")
	private String username;
	/**
	 * Stored exactly as given: the bean neither hashes nor checks it, and the copy constructor
	 * carries it into every copy.
	 */
	@ApiModelProperty(value="Password of the Administrator.")
	private String password;
	@ApiModelProperty(value="Full name of the Administrator. Searchable as String.")
	private String fullName;
	@ApiModelProperty(value="Description of the Administrator. Searchable as String.")
	private String description;
	/**
	 * Holds only the role's numeric ID, not the role itself, so a value that names no existing
	 * role is not caught here.
	 */
	@ApiModelProperty(value="ID of the role assigned to the Administrator. Searchable as Numeric.")
	private Integer roleID;
	/**
	 * This Locale is the API enum imported from the common enums package, not java.util.Locale, so
	 * only that enum's constants can be stored.
	 */
	@ApiModelProperty(value="Locale of the Administrator.")
	private Locale locale;
	/**
	 * The explicit name keeps the JSON key "UTCOffset"; without it Jackson would derive
	 * "utcOffset" from the accessors.
	 */
	@JsonProperty("UTCOffset")
	@ApiModelProperty(value="UTC offset of the Administrator.")
	private String utcOffset;
	/**
	 * Kept as plain text. The String setter stores whatever it is given, while
	 * withTimeZone(TimeZone) stores the zone's ID.
	 */
	@ApiModelProperty(value="Time zone of the Administrator. Searchable as String.")
	private String timeZone;
	@ApiModelProperty(value="Time format preference of the Administrator. Can be either the 12-hour format or the 24-hour format. Searchable as Choice.")
	private TimeFormat timeFormat;
	/**
	 * The documented default of false is not assigned in this class, so an administrator built
	 * here reports null until something sets it.
	 */
	@ApiModelProperty(value="Enabled if the Administrator's password never expires. Defaults to `false`. Searchable as Boolean.")
	private Boolean passwordNeverExpires;
	@ApiModelProperty(value="If set to `true`, the Administrator can authenticate. If set to `false`, the Administrator is locked out. Searchable as Boolean.")
	private Boolean active;
	/**
	 * As with the other defaults in the descriptions, "none" is not assigned here, so the field
	 * stays null until set.
	 */
	@ApiModelProperty(value="Specifies the type of multi-factor authentication used to authenticate the Administrator. Defaults to `none`. Searchable as Choice.")
	private MFAType mfaType;
	@ApiModelProperty(value="Phone number of the Administrator. Searchable as String.")
	private String phoneNumber;
	@ApiModelProperty(value="Mobile number of the Administrator. Searchable as String.")
	private String mobileNumber;
	@ApiModelProperty(value="Pager number of the Administrator. Searchable as String.")
	private String pagerNumber;
	@ApiModelProperty(value="Email address of the Administrator. Searchable as String.")
	private String emailAddress;
	/**
	 * The emailAddress requirement in the description is not checked by this bean, so a true flag
	 * with a null address is stored as is.
	 */
	@ApiModelProperty(value="If set to `true`, the administrator is a primary contact. Primary contacts receive Deep Security as a Service account-related emails for that tenant. A valid `emailAddress` is required. Searchable as Boolean.")
	private Boolean primaryContact;
	/**
	 * Likewise stored without checking that emailAddress is set.
	 */
	@ApiModelProperty(value="If set to `true`, alert emails will be sent to the Administrator. A valid `emailAddress` is required. Searchable as Boolean.")
	private Boolean receiveNotifications;
	@ApiModelProperty(value="Controls whether the reports that the Administrator generates are password-protected. Set to `true` to password-protect, and `false` otherwise. Defaults to `false`. Searchable as Boolean.")
	private Boolean reportPDFPasswordEnabled;
	/**
	 * Kept even when reportPDFPasswordEnabled is false or null. The two fields are set
	 * independently, and the copy constructor copies both.
	 */
	@ApiModelProperty(value="Password that protects the reports that the Administrator generates. Ignored when `reportPDFPasswordEnabled` is `false`.")
	private String reportPDFPassword;
	/**
	 * This field and the following READ_ONLY fields are output only. Values a client sends for
	 * them are dropped on deserialization, so server code has to fill them in.
	 */
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Timestamp when the Administrator was created, in milliseconds since epoch. Searchable as Date.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Long created;
	/**
	 * Like created, this is a millisecond timestamp in a Long, so null means no value while 0
	 * would mean the epoch itself.
	 */
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Timestamp when the Administrator's password was last changed, in milliseconds since epoch. Searchable as Date.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Long lastPasswordChange;
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Timestamp when the Administrator last signed in, in milliseconds since epoch. Searchable as Date.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Long lastSignIn;
	/**
	 * The bean does not relate this to active or to the sign-in attempt count. Any Long can be
	 * stored.
	 */
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Timestamp at which the Administrator will be unlocked, in milliseconds since epoch. Ignored if the Administrator is not locked out using a time-based lock out scheme. Searchable as Date." , accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Long unlockTime;
	/**
	 * An Integer, so a count of 0 and an unknown count (null) stay distinct.
	 */
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Number of unsuccessful sign-in attempts for the Administrator. This number is reset to `0` when a successful authentication occurs. Searchable as Numeric.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Integer unsuccessfulSignInAttempts;
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Security Account Manager (SAM) account name for the Administrator. Ignored if the Administrator is not managed by an identity provider. Searchable as String.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private String directoryName;
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Unique ID used for single sign-on using a Security Account Manager (SAM) identity provider. Ignored if the Administrator is not managed by an identity provider.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private String directoryInfo;
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="If set to `true` the Administrator is externally authenticated using SAML. Defaults to `false`. Ignored if the Administrator is not externally authenticated. Searchable as Boolean.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Boolean external;
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="SAML User ID of the Administrator. Used to support external authentication of the Administrator. Ignored if the Administrator is not externally authenticated. Searchable as String.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private String externalUserID;
	/**
	 * Serialized through Type's JSON names, so NORMAL appears as "normal". Because the field is
	 * read-only, a client cannot send a type.
	 */
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Administrator account type. Can either be `normal` or `temporary`. Defaults to `normal`. Searchable as Choice.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Type type;
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Set to `true` if the Administrator is read-only. Defaults to `false`. Searchable as Boolean.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Boolean readOnly;
	
	/**
	 * JSON carries the strings "12" and "24", while getValue exposes the same number as an int.
	 * For example, TWENTY_FOUR_HOUR serializes as "24" and getValue() returns 24.
	 */
	public enum TimeFormat implements APIEnum {
		@JsonProperty("12") TWELVE_HOUR(12),
		@JsonProperty("24") TWENTY_FOUR_HOUR(24);
		
		/**
		 * Final and set once per constant. forValue compares against it.
		 */
		private final int value;
		TimeFormat(int value) { this.value = value; }
		
		@Override public int getValue() { return value; }
		
		/**
		 * Any int other than 12 or 24 throws IllegalArgumentException whose message is just the
		 * number, e.g. "13". It never returns null.
		 */
		public static TimeFormat forValue(int value) {
			// This is a linear scan over values(), which builds a fresh array on each call. With
			// two constants, forValue(24) skips TWELVE_HOUR and returns TWENTY_FOUR_HOUR on the
			// second step.
			for(TimeFormat tf : TimeFormat.values()) {
				if(tf.value == value) {
					return tf;
				}
			}
			// Reached only when no constant matched, e.g. forValue(13) after both checks fail.
			throw new IllegalArgumentException(String.valueOf(value));
		}
	}
	
	/**
	 * The ints are taken from the core Administrator.MFAType enum, so getValue and forValue
	 * translate between this API form and that one, and they follow it if its values change. The
	 * JSON names "none" and "local-totp" are fixed here.
	 */
	public enum MFAType implements APIEnum {
		/**
		 * The int is read from the core enum when this enum is initialized, so loading MFAType
		 * also loads the core Administrator class.
		 */
		@JsonProperty("none") NONE(com.dranotix.manager.core.db.Administrator.MFAType.NONE.getValue()),
		@JsonProperty("local-totp") LOCAL_TOTP(com.dranotix.manager.core.db.Administrator.MFAType.LOCAL_TOTP.getValue());
		
		private final int value;
		MFAType(int value) { this.value = value; }
		
		@Override public int getValue() { return value; }
		
		/**
		 * Returns the first constant whose value matches; an unknown int throws
		 * IllegalArgumentException with the number as its message. If the two core values ever
		 * coincided, LOCAL_TOTP could never be returned.
		 */
		public static MFAType forValue(int value) {
			// This is the same linear scan as TimeFormat.forValue, in declaration order, which is
			// why NONE wins any tie.
			for(MFAType mfaType : MFAType.values()) {
				if(mfaType.value == value) {
					return mfaType;
				}
			}
			throw new IllegalArgumentException(String.valueOf(value));
		}
	}
	
	/**
	 * In getValue and forValue, NORMAL is 0 and TEMPORARY is 1, while JSON uses "normal" and
	 * "temporary".
	 */
	public enum Type implements APIEnum {
		/**
		 * Unlike MFAType, the codes 0 and 1 are fixed here rather than taken from a core enum.
		 */
		@JsonProperty("normal") NORMAL(0),
		@JsonProperty("temporary") TEMPORARY(1);
		
		private final int value;
		Type(int value) { this.value = value; }

		@Override public int getValue() { return value; }
		
		/**
		 * Throws IllegalArgumentException for any code other than 0 or 1, e.g. forValue(2). It
		 * never returns null.
		 */
		public static Type forValue(int value) {
			// For example, forValue(1) passes NORMAL and returns TEMPORARY on the second
			// iteration.
			for(Type t : Type.values()) {
				if(t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException(String.valueOf(value));
		}
	}
	
	/**
	 * Leaves every field null. Jackson uses this no-argument constructor when deserializing.
	 */
	public Administrator() {
		// Nothing to do.
	}
	
	/**
	 * Copies every field, including the password and the read-only values, by assigning the
	 * references the getters return; nothing is cloned. A field added to this class must also be
	 * added here, or copies will silently lose it. A null argument throws NullPointerException.
	 */
	protected Administrator(Administrator administrator) {
		// The source is read through its getters, not its fields. If it is a subclass that
		// overrides a getter, the overridden value is what gets copied.
		this.id = administrator.getID();
		this.username = administrator.getUsername();
		this.password = administrator.getPassword();
		this.fullName = administrator.getFullName();
		this.description = administrator.getDescription();
		this.roleID = administrator.getRoleID();
		this.locale = administrator.getLocale();
		this.utcOffset = administrator.getUtcOffset();
		this.timeZone = administrator.getTimeZone();
		this.timeFormat = administrator.getTimeFormat();
		this.passwordNeverExpires = administrator.getPasswordNeverExpires();
		// Some Boolean flags use is* getters and others use get*, so each line here must call the
		// matching name.
		this.active = administrator.isActive();
		this.mfaType = administrator.getMfaType();
		this.phoneNumber = administrator.getPhoneNumber();
		this.mobileNumber = administrator.getMobileNumber();
		this.pagerNumber = administrator.getPagerNumber();
		this.emailAddress = administrator.getEmailAddress();
		this.primaryContact = administrator.isPrimaryContact();
		this.receiveNotifications = administrator.getReceiveNotifications();
		this.reportPDFPasswordEnabled = administrator.getReportPDFPasswordEnabled();
		this.reportPDFPassword = administrator.getReportPDFPassword();
		this.created = administrator.getCreated();
		this.lastPasswordChange = administrator.getLastPasswordChange();
		this.lastSignIn = administrator.getLastSignIn();
		this.unlockTime = administrator.getUnlockTime();
		this.unsuccessfulSignInAttempts = administrator.getUnsuccessfulSignInAttempts();
		this.directoryName = administrator.getDirectoryName();
		this.directoryInfo = administrator.getDirectoryInfo();
		this.external = administrator.isExternal();
		this.externalUserID = administrator.getExternalUserID();
		// Enum constants are shared singletons, so copying the reference for type, timeFormat and
		// mfaType is the same as copying the value.
		this.type = administrator.getType();
		this.readOnly = administrator.isReadOnly();
	}

	/**
	 * Default accessor naming would turn getID into the JSON key "id". The field annotation is
	 * what keeps "ID".
	 */
	public Integer getID() {
		return this.id;
	}
	
	/**
	 * READ_ONLY only affects JSON binding, so server code can still assign the ID through this
	 * setter.
	 */
	public void setID(Integer id) {
		this.id = id;
	}
	
	/**
	 * Each with* method calls the matching setter and returns this so calls can be chained. The
	 * declared return type stays Administrator even on a subclass.
	 */
	public Administrator withID(Integer id) {
		// Because this goes through setID, a subclass that overrides the setter also sees values
		// set by chaining.
		setID(id);
		return this;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public Administrator withUsername(String username) {
		setUsername(username);
		return this;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public Administrator withPassword(String password) {
		setPassword(password);
		return this;
	}
	
	public String getFullName() {
		return this.fullName;
	}
	
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	
	public Administrator withFullName(String fullName) {
		setFullName(fullName);
		return this;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Administrator withDescription(String description) {
		setDescription(description);
		return this;
	}
	
	public Integer getRoleID() {
		return this.roleID;
	}
	
	public void setRoleID(Integer roleID) {
		this.roleID = roleID;
	}
	
	public Administrator withRoleID(Integer roleID) {
		setRoleID(roleID);
		return this;
	}
	
	/**
	 * Property names inside the locale value are matched case-insensitively when it is
	 * deserialized.
	 */
	@JsonFormat(with={JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
	public Locale getLocale() {
		return this.locale;
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	public Administrator withLocale(Locale locale) {
		setLocale(locale);
		return this;
	}
	
	public String getUtcOffset() {
		return this.utcOffset;
	}
	
	public void setUtcOffset(String utcOffset) {
		this.utcOffset = utcOffset;
	}
	
	public Administrator withUtcOffset(String utcOffset) {
		setUtcOffset(utcOffset);
		return this;
	}
	
	public String getTimeZone() {
		return this.timeZone;
	}
	
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	
	public Administrator withTimeZone(String timeZone) {
		setTimeZone(timeZone);
		return this;
	}
	
	/**
	 * Unlike the String overload, this writes the field directly instead of going through
	 * setTimeZone. It throws NullPointerException when timeZone is null. The stored text is
	 * the zone identifier that TimeZone.getID() yields.
	 */
	public Administrator withTimeZone(TimeZone timeZone) {
		// For example, TimeZone.getTimeZone("Europe/Paris") stores "Europe/Paris". An unrecognized
		// ID passed to getTimeZone yields the GMT zone, so "GMT" is stored.
		this.timeZone = timeZone.getID();
		return this;
	}
	
	public TimeFormat getTimeFormat() {
		return this.timeFormat;
	}
	
	public void setTimeFormat(TimeFormat timeFormat) {
		this.timeFormat = timeFormat;
	}
	
	public Administrator withTimeFormat(TimeFormat timeFormat) {
		setTimeFormat(timeFormat);
		return this;
	}
	
	public Boolean getPasswordNeverExpires() {
		return this.passwordNeverExpires;
	}
	
	/**
	 * The parameter is named neverExpires, but it sets passwordNeverExpires; there is no separate
	 * field.
	 */
	public void setPasswordNeverExpires(Boolean neverExpires) {
		this.passwordNeverExpires = neverExpires;
	}
	
	public Administrator withPasswordNeverExpires(Boolean passwordNeverExpires) {
		setPasswordNeverExpires(passwordNeverExpires);
		return this;
	}
	
	/**
	 * The flags are Boolean wrappers that stay null until set, so unboxing one in a condition
	 * without a null check throws NullPointerException.
	 */
	public Boolean isActive() {
		return this.active;
	}
	
	public void setActive(Boolean isActive) {
		this.active = isActive;
	}
	
	public Administrator withActive(Boolean isActive) {
		setActive(isActive);
		return this;
	}
	
	public MFAType getMfaType() {
		return this.mfaType;
	}
	
	public void setMfaType(MFAType mfaType) {
		this.mfaType = mfaType;
	}
	
	public Administrator withMfaType(MFAType mfaType) {
		setMfaType(mfaType);
		return this;
	}
	
	public String getPhoneNumber() {
		return this.phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public Administrator withPhoneNumber(String phoneNumber) {
		setPhoneNumber(phoneNumber);
		return this;
	}
	
	public String getMobileNumber() {
		return this.mobileNumber;
	}
	
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	
	public Administrator withMobileNumber(String mobileNumber) {
		setMobileNumber(mobileNumber);
		return this;
	}
	
	public String getPagerNumber() {
		return this.pagerNumber;
	}
	
	public void setPagerNumber(String pagerNumber) {
		this.pagerNumber = pagerNumber;
	}
	
	public Administrator withPagerNumber(String pagerNumber) {
		setPagerNumber(pagerNumber);
		return this;
	}
	
	public String getEmailAddress() {
		return this.emailAddress;
	}
	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public Administrator withEmailAddress(String emailAddress) {
		setEmailAddress(emailAddress);
		return this;
	}
	
	/**
	 * Returns the wrapper as stored, so null means the flag was never set rather than false.
	 */
	public Boolean isPrimaryContact() {
		return this.primaryContact;
	}
	
	public void setPrimaryContact(Boolean primaryContact) {
		this.primaryContact = primaryContact;
	}
	
	public Administrator withPrimaryContact(Boolean primaryContact) {
		setPrimaryContact(primaryContact);
		return this;
	}
	
	public Boolean getReceiveNotifications() {
		return this.receiveNotifications;
	}
	
	public void setReceiveNotifications(Boolean receiveNotifications) {
		this.receiveNotifications = receiveNotifications;
	}
	
	public Administrator withReceiveNotifications(Boolean receiveNotifications) {
		setReceiveNotifications(receiveNotifications);
		return this;
	}
	
	public Boolean getReportPDFPasswordEnabled() {
		return this.reportPDFPasswordEnabled;
	}
	
	public void setReportPDFPasswordEnabled(Boolean reportPDFPasswordEnabled) {
		this.reportPDFPasswordEnabled = reportPDFPasswordEnabled;
	}
	
	public Administrator withReportPDFPasswordEnabled(Boolean reportPDFPasswordEnabled) {
		setReportPDFPasswordEnabled(reportPDFPasswordEnabled);
		return this;
	}
	
	public String getReportPDFPassword() {
		return this.reportPDFPassword;
	}
	
	public void setReportPDFPassword(String reportPDFPassword) {
		this.reportPDFPassword = reportPDFPassword;
	}
	
	public Administrator withReportPDFPassword(String reportPDFPassword) {
		setReportPDFPassword(reportPDFPassword);
		return this;
	}
	
	/**
	 * Returned as stored. JSON input never fills this field, so only setCreated or withCreated
	 * give it a value.
	 */
	public Long getCreated() {
		return this.created;
	}
	
	public void setCreated(Long created) {
		this.created = created;
	}
	
	public Administrator withCreated(Long created) {
		setCreated(created);
		return this;
	}
	
	public Long getLastPasswordChange() {
		return this.lastPasswordChange;
	}
	
	public void setLastPasswordChange(Long lastPasswordChange) {
		this.lastPasswordChange = lastPasswordChange;
	}
	
	public Administrator withLastPasswordChange(Long lastPasswordChange) {
		setLastPasswordChange(lastPasswordChange);
		return this;
	}
	
	public Long getLastSignIn() {
		return this.lastSignIn;
	}
	
	public void setLastSignIn(Long lastSignIn) {
		this.lastSignIn = lastSignIn;
	}
	
	public Administrator withLastSignIn(Long lastSignIn) {
		setLastSignIn(lastSignIn);
		return this;
	}
	
	public Long getUnlockTime() {
		return this.unlockTime;
	}
	
	public void setUnlockTime(Long unlockTime) {
		this.unlockTime = unlockTime;
	}
	
	public Administrator withUnlockTime(Long unlockTime) {
		setUnlockTime(unlockTime);
		return this;
	}
	
	public Integer getUnsuccessfulSignInAttempts() {
		return this.unsuccessfulSignInAttempts;
	}
	
	/**
	 * Accepts any Integer, including negative values. No reset-to-zero logic lives in this bean.
	 */
	public void setUnsuccessfulSignInAttempts(Integer unsuccessfulSignInAttempts) {
		this.unsuccessfulSignInAttempts = unsuccessfulSignInAttempts;
	}
	
	public Administrator withUnsuccessfulSignInAttempts(Integer unsuccessfulSignInAttempts) {
		setUnsuccessfulSignInAttempts(unsuccessfulSignInAttempts);
		return this;
	}
	
	public String getDirectoryName() {
		return this.directoryName;
	}
	
	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}
	
	public Administrator withDirectoryName(String directoryName) {
		setDirectoryName(directoryName);
		return this;
	}
	
	public String getDirectoryInfo() {
		return this.directoryInfo;
	}
	
	public void setDirectoryInfo(String directoryInfo) {
		this.directoryInfo = directoryInfo;
	}
	
	public Administrator withDirectoryInfo(String directoryInfo) {
		setDirectoryInfo(directoryInfo);
		return this;
	}
	
	public Boolean isExternal() {
		return this.external;
	}
	
	public void setExternal(Boolean external) {
		this.external = external;
	}
	
	public Administrator withExternal(Boolean external) {
		setExternal(external);
		return this;
	}
	
	public String getExternalUserID() {
		return this.externalUserID;
	}
	
	public void setExternalUserID(String externalUserID) {
		this.externalUserID = externalUserID;
	}
	
	public Administrator withExternalUserID(String externalUserID) {
		setExternalUserID(externalUserID);
		return this;
	}
	
	public Type getType() {
		return this.type;
	}
	
	public void setType(Type type) {
		// Null clears the type, and the documented "normal" default is not substituted here.
		this.type = type;
	}
	
	public Administrator withType(Type type) {
		setType(type);
		return this;
	}
	
	/**
	 * Whatever this returns, the bean itself still lets every setter run; the flag is only stored
	 * and reported.
	 */
	public Boolean isReadOnly() {
		return this.readOnly;
	}
	
	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public Administrator withReadOnly(Boolean readOnly) {
		// Like the other with* methods, this returns the same instance, not a copy.
		setReadOnly(readOnly);
		return this;
	}
}
