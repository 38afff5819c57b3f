/*
 * Represents one software change seen on a host, stored as a row of the acinventorychanges table.
 * The static columns and initSchemaTable define the table, its indexes, its partitioning on
 * ChangeEventTime and its retention rule. fromBinaryInfo checks a reported change and copies it
 * into a new row. The accessors read and write the persistence base's property store, and
 * setChangeEventTime also fills the hour bucket. populateSummaryFields fills display-only summary
 * strings that are not persisted, looking up the host and its effective ruleset through the
 * session.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.inventory.AuthorizationType;
import com.pelsavio.ds.appcontrol.inventory.DenormalizedBinaryChangeInfo;
import com.pelsavio.ds.appcontrol.util.AppControlNameProvider;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

/**
 * The time column named here is the same column the schema partitions on, so renaming
 * ChangeEventTime means changing both places.
 */
@TimeLimited(timeColumn = "ChangeEventTime")
public class AppControlInventoryChange extends TNPersistentObject {

	public static final String TABLE_NAME = "acinventorychanges";

	/**
	 * Holds the row identifier, which getACInventoryChangeID reads; this class declares no setter
	 * for it.
	 */
	public static final SchemaColumn<Long> ACINVENTORYCHANGEID = new SchemaColumn<>("ACInventoryChangeID", Types.Type.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false);
	/**
	 * The column definition comes from the platform. The HostID accessors and the
	 * hostid/hourbucket index refer to it by the literal name "HostID", so that name must match
	 * the one this column carries.
	 */
	public static final SchemaColumn<Integer> HOSTID = DatabaseManager.getHostForeignKeyColumn();
	/**
	 * The text columns carry length limits (254 here, 2000 for description and path) and
	 * TrimOption(false).
	 */
	public static final SchemaColumn<String> VENDORNAME = new SchemaColumn<>("VendorName", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> PRODUCTNAME = new SchemaColumn<>("ProductName", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> PRODUCTVERSION = new SchemaColumn<>("ProductVersion", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> FILEVERSION = new SchemaColumn<>("FileVersion", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> FILEDESCRIPTION = new SchemaColumn<>("FileDescription", Types.Type.VARCHAR, "", true, 2000, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> CATEGORY = new SchemaColumn<>("Category", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	/**
	 * The lengths 40, 64 and 32 match the hex-encoded lengths of SHA-1, SHA-256 and MD5 digests.
	 * The three setters store these values with setStringPropertyNoTrim.
	 */
	public static final SchemaColumn<String> SHA1 = new SchemaColumn<>("SHA1", Types.Type.VARCHAR, "", false, 40);
	public static final SchemaColumn<String> SHA256 = new SchemaColumn<>("SHA256", Types.Type.VARCHAR, "", false, 64);
	public static final SchemaColumn<String> MD5 = new SchemaColumn<>("MD5", Types.Type.VARCHAR, "", true, 32);
	public static final SchemaColumn<String> FILENAME = new SchemaColumn<>("FileName", Types.Type.VARCHAR, "", false, 255, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> PATH = new SchemaColumn<>("Path", Types.Type.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
	/**
	 * The constant is called SIZE, but the database column is named FileSize.
	 */
	public static final SchemaColumn<Long> SIZE = new SchemaColumn<>("FileSize", Types.Type.BIGINT, PersistentObject.long0, false);
	public static final SchemaColumn<Date> CHANGEEVENTTIME = new SchemaColumn<>("ChangeEventTime", Types.Type.TIMESTAMP, PersistentObject.defaultDate, false);
	public static final SchemaColumn<String> CHANGEBYPROCESS = new SchemaColumn<>("ChangeByProcess", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> CHANGEBYPROCESSID = new SchemaColumn<>("ChangeByProcessID", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> CHANGEBYUSER = new SchemaColumn<>("ChangeByUser", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> CHANGEBYUSERID = new SchemaColumn<>("ChangeByUserID", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	/**
	 * setChangeEventTime derives this value and no setter exists, so it changes only when the
	 * event time is set.
	 */
	public static final SchemaColumn<Date> HOURBUCKET = new SchemaColumn<>("HourBucket", Types.Type.TIMESTAMP, PersistentObject.defaultDate, false);
	/**
	 * The accessors read and write this column by the literal name "HostGroupID". fromBinaryInfo
	 * does not set it.
	 */
	public static final SchemaColumn<Integer> HOSTGROUPID = new SchemaColumn<>("HostGroupID", Types.Type.INTEGER, PersistentObject.integer0, true);
	public static final SchemaColumn<Boolean> REVIEWED = new SchemaColumn<>("Reviewed", Types.Type.BOOLEAN, false, false);

	/**
	 * This column is deprecated but still listed in the SchemaTable, so it remains part of the
	 * table even though this class has no accessor for it.
	 */
	@Deprecated
	public static final SchemaColumn<Long> APPCONTROLDECISIONLOGID = new SchemaColumn<>("AppControlDecisionLogID", Types.BIGINT, PersistentObject.long0, false);
	/**
	 * The constant name has a doubled T, but the column it maps is CreateTime.
	 */
	public static final SchemaColumn<Date> CREATETTIME = new SchemaColumn<>("CreateTime", Types.Type.TIMESTAMP, PersistentObject.defaultDate, true);
	public static final SchemaColumn<Date> MODIFYTIME = new SchemaColumn<>("ModifyTime", Types.Type.TIMESTAMP, PersistentObject.defaultDate, true);

	/**
	 * The summary fields are not schema columns. They keep these defaults (null id, empty strings)
	 * until populateSummaryFields runs.
	 */
	private Long summaryRulesetId = null;
	private String summaryFileSize = "";
	private String summaryRulesetName = "";
	private String summaryFilename = "";
	private String summarySHA256 = "";
	private String summarySHA1 = "";
	private String summaryMD5 = "";
	private String summaryFilePath = "";

	/**
	 * The index names are assigned inside initSchemaTable rather than at declaration, so every
	 * rebuild sets them again before they are used.
	 */
	private static String INDEX_HOSTID;
	private static String INDEX_HOURBUCKET_HOSTID;
	private static String INDEX_HOURBUCKET_HOSTGROUP;
	private static String INDEX_HOURBUCKET_FILENAME;
	private static String INDEX_HOURBUCKET_SHA256;
	private static String INDEX_CHANGEEVENTTIME;

	/**
	 * The static block builds this table when the class loads, and each later call to
	 * initSchemaTable replaces it.
	 */
	private static SchemaTable schemaTable;

	static {
		// Runs at class load, so getSchemaTableStatic normally finds the table already built.
		initSchemaTable();
	}

	@Override
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}

	/**
	 * Builds the table only if it is still null, as a fallback. Otherwise it returns the shared
	 * instance.
	 */
	public static SchemaTable getSchemaTableStatic() {
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	/**
	 * Although this is an instance method, it rebuilds the static table that every instance
	 * shares.
	 */
	public void reinitialize() {
		initSchemaTable();
	}

	private static void initSchemaTable() {

		INDEX_HOSTID = "acinvchange_hostid";
		INDEX_HOURBUCKET_HOSTID = "acinventorychange_hostid_hourbucket";
		INDEX_HOURBUCKET_HOSTGROUP = "acinventorychange_hourbucket_hostgroup";
		INDEX_HOURBUCKET_FILENAME = "acinvchange_hour_filename";
		INDEX_HOURBUCKET_SHA256 = "acinvchange_hour_sha256";
		INDEX_CHANGEEVENTTIME = "acinvchange_changeeventtime";

		// Reviewed and HourBucket lead four of the indexes, followed by host, host group, file
		// name or SHA256, so a query filtering on the reviewed flag and an hour range can use
		// them. The table is partitioned by ChangeEventTime. The retention period is passed as a
		// method reference to the peer rather than as a fixed value.
		schemaTable = new SchemaTable(TABLE_NAME,
			new SchemaColumn[] { ACINVENTORYCHANGEID,
				HOSTID,
				VENDORNAME,
				PRODUCTNAME,
				PRODUCTVERSION,
				FILEVERSION,
				FILEDESCRIPTION,
				CATEGORY,
				SHA1,
				SHA256,
				MD5,
				FILENAME,
				PATH,
				SIZE,
				CHANGEEVENTTIME,
				CHANGEBYPROCESS,
				CHANGEBYPROCESSID,
				CHANGEBYUSER,
				CHANGEBYUSERID,
				HOURBUCKET,
				HOSTGROUPID,
				REVIEWED,
				APPCONTROLDECISIONLOGID,
				CREATETTIME,
				MODIFYTIME },
			new SchemaIndex[] {
				new SchemaIndex(INDEX_HOURBUCKET_HOSTID, false, new SchemaIndex.Column[] {
					new SchemaIndex.Column(REVIEWED, true),
					new SchemaIndex.Column(HOURBUCKET, true),
					new SchemaIndex.Column("HostID", true)}),
				new SchemaIndex(INDEX_HOURBUCKET_HOSTGROUP, false, new SchemaIndex.Column[] {
					new SchemaIndex.Column(REVIEWED, true),
					new SchemaIndex.Column(HOURBUCKET, true),
					new SchemaIndex.Column("HostGroupID", true)}),
				new SchemaIndex(INDEX_HOURBUCKET_FILENAME, false, new SchemaIndex.Column[] {
					new SchemaIndex.Column(REVIEWED, true),
					new SchemaIndex.Column(HOURBUCKET, true),
					new SchemaIndex.Column(FILENAME, true)}),
				new SchemaIndex(INDEX_HOURBUCKET_SHA256, false, new SchemaIndex.Column[] {
					new SchemaIndex.Column(REVIEWED, true),
					new SchemaIndex.Column(HOURBUCKET, true),
					new SchemaIndex.Column(SHA256, true)}),
				new SchemaIndex(INDEX_HOSTID, false, new SchemaIndex.Column[] {
					new SchemaIndex.Column(HOSTID, true) }),
				new SchemaIndex(INDEX_CHANGEEVENTTIME, false, new SchemaIndex.Column[] {
					new SchemaIndex.Column(CHANGEEVENTTIME, true) })}
		, false).withPartition(CHANGEEVENTTIME).withRetentionPeriod(AppControlInventoryChangePeer::getRetentionPeriod);
	}

	/**
	 * Builds an unsaved row from a reported change. SHA1, SHA256 and the change event time must be
	 * non-null, or MandatoryFieldMissingException is thrown before any row is built. All other
	 * fields are copied as given, including nulls. Host group and ID are not set here.
	 */
	public static AppControlInventoryChange fromBinaryInfo(DenormalizedBinaryChangeInfo obj) throws Exception {

		if (obj.getSha1() == null)
			throw new MandatoryFieldMissingException("Failed to acquire Sha1 from reported software change");
		if (obj.getSha256() == null)
			throw new MandatoryFieldMissingException("Failed to acquire Sha256 from reported software change");
		// The null check must stay, because setChangeEventTime passes this value to
		// DateUtils.truncate, which rejects a null date.
		if (obj.getChangeEventTime() == null)
			throw new MandatoryFieldMissingException("Failed to acquire change event time from reported software change");

		AppControlInventoryChange change = new AppControlInventoryChange();
		// The reporting computer's id becomes the row's HostID.
		change.setHostID(obj.getComputerId());
		change.setCategory(obj.getCategory());
		change.setFileDescription(obj.getFileDescription());
		change.setFileName(obj.getFileName());
		change.setFileVersion(obj.getFileVersion());
		change.setMd5(obj.getMd5());
		// The install path is stored in the Path column.
		change.setPath(obj.getInstallPath());
		change.setProductName(obj.getProductName());
		change.setProductVersion(obj.getProductVersion());
		change.setSha1(obj.getSha1());
		change.setSha256(obj.getSha256());
		change.setSize(obj.getSize());
		change.setVendorName(obj.getVendorName());
		// Setting the event time here also sets HourBucket.
		change.setChangeEventTime(obj.getChangeEventTime());
		change.setCreateTime(obj.getCreateTime());
		change.setModifyTime(obj.getModifyTime());
		change.setChangeByProcess(obj.getChangeByProcess());
		change.setChangeByProcessID(obj.getChangeByProcessID());
		change.setChangeByUser(obj.getChangeByUser());
		change.setChangeByUserID(obj.getChangeByUserID());
		// Reviewed becomes true for every authorization type except UNAUTHORIZED, including a null
		// authorization type, since null is not equal to UNAUTHORIZED.
		change.setReviewed(obj.getAuthorizationType() != AuthorizationType.UNAUTHORIZED);

		return change;

	}

	public Long getACInventoryChangeID() {
		return getProperty(ACINVENTORYCHANGEID);
	}

	public Integer getHostID() {
		return getPropertyAsInteger("HostID");
	}

	public void setHostID(Integer hostID) {
		setProperty("HostID", hostID);
	}

	public Date getChangeEventTime() {
		return getProperty(CHANGEEVENTTIME);
	}

	/**
	 * Keeps HourBucket consistent with the event time by truncating to the hour in the default
	 * calendar. For example, 14:37:52.250 gives 14:00:00.000. A null time is rejected by
	 * DateUtils.truncate after the event time has already been stored.
	 */
	public void setChangeEventTime(Date time) {
		setProperty(AppControlInventoryChange.CHANGEEVENTTIME, time);
		setProperty(HOURBUCKET, DateUtils.truncate(time, Calendar.HOUR_OF_DAY));
	}

	public String getChangeByProcess() {
		return getProperty(CHANGEBYPROCESS);
	}

	public void setChangeByProcess(String process) {
		setProperty(CHANGEBYPROCESS, process);
	}

	public String getChangeByProcessID() {
		return getProperty(CHANGEBYPROCESSID);
	}

	public void setChangeByProcessID(String id) {
		setProperty(CHANGEBYPROCESSID, id);
	}

	public String getChangeByUser() {
		return getProperty(CHANGEBYUSER);
	}

	public void setChangeByUser(String user) {
		setProperty(CHANGEBYUSER, user);
	}

	public String getChangeByUserID() {
		return getProperty(CHANGEBYUSERID);
	}

	public void setChangeByUserID(String id) {
		setProperty(CHANGEBYUSERID, id);
	}

	public String getVendorName() {
		return getProperty(VENDORNAME);
	}

	public void setVendorName(String vendorName) {
		setProperty(VENDORNAME, vendorName);
	}

	public String getProductName() {
		return getProperty(PRODUCTNAME);
	}

	public void setProductName(String productName) {
		setProperty(PRODUCTNAME, productName);
	}

	public String getProductVersion() {
		return getProperty(PRODUCTVERSION);
	}

	public void setProductVersion(String productVersion) {
		setProperty(PRODUCTVERSION, productVersion);
	}

	public String getFileVersion() {
		return getProperty(FILEVERSION);
	}

	public void setFileVersion(String fileVersion) {
		setProperty(FILEVERSION, fileVersion);
	}

	public String getFileDescription() {
		return getProperty(FILEDESCRIPTION);
	}

	public void setFileDescription(String fileDescription) {
		setProperty(FILEDESCRIPTION, fileDescription);
	}

	public String getCategory() {
		return getProperty(CATEGORY);
	}

	public void setCategory(String category) {
		setProperty(CATEGORY, category);
	}

	public String getSha1() {
		return getProperty(SHA1);
	}

	/**
	 * The hash setters use setStringPropertyNoTrim, while the other string setters go through
	 * setProperty.
	 */
	public void setSha1(String sha1) {
		setStringPropertyNoTrim(SHA1, sha1);
	}

	public String getSha256() {
		return getProperty(SHA256);
	}

	public void setSha256(String sha256) {
		setStringPropertyNoTrim(SHA256, sha256);
	}

	public String getMd5() {
		return getProperty(MD5);
	}

	public void setMd5(String md5) {
		setStringPropertyNoTrim(MD5, md5);
	}

	public String getFileName() {
		return getProperty(FILENAME);
	}

	public void setFileName(String fileName) {
		setProperty(FILENAME, fileName);
	}

	public String getPath() {
		return getProperty(PATH);
	}

	public void setPath(String path) {
		setProperty(PATH, path);
	}

	public Long getSize() {
		return getProperty(SIZE);
	}

	public void setSize(Long size) {
		setProperty(SIZE, size);
	}

	public Date getHourBucket() {
		return getProperty(HOURBUCKET);
	}

	public Integer getHostGroupID() {
		return getPropertyAsInteger("HostGroupID");
	}

	public void setHostGroupID(Integer hostGroupID) {
		setProperty("HostGroupID", hostGroupID);
	}

	/**
	 * Returns the stored Boolean object, not a primitive.
	 */
	public Boolean isReviewed() {
		return getProperty(REVIEWED);
	}

	public void setReviewed(Boolean reviewed) {
		setProperty(REVIEWED, reviewed);
	}

	public Date getCreateTime() {
		return getProperty(CREATETTIME);
	}

	public void setCreateTime(Date time) {
		setProperty(CREATETTIME, time);
	}

	public Date getModifyTime() {
		return getProperty(MODIFYTIME);
	}

	public void setModifyTime(Date time) {
		setProperty(MODIFYTIME, time);
	}

	public String getSummaryRulesetName() {
		return summaryRulesetName;
	}

	public String getSummaryFileSize() {
		return summaryFileSize;
	}

	public String getSummaryFilename() {
		return summaryFilename;
	}

	public String getSummarySHA256() {
		return summarySHA256;
	}

	public String getSummaryFilePath() {
		return summaryFilePath;
	}

	public String getSummaryMD5() {
		return summaryMD5;
	}

	public String getSummarySHA1() {
		return summarySHA1;
	}

	public Long getSummaryRulesetId() {
		return summaryRulesetId;
	}

	/**
	 * Fills the summary fields from this row's stored values. The host must exist for getHostID,
	 * and its extension under the plugin namespace must be an AppControlHost. The SQLException
	 * comes from the host and ruleset lookups.
	 */
	public void populateSummaryFields(AppControlNameProvider np, TNSession session) throws SQLException {

		// Localized fallback text is looked up in the session's default locale, while ruleset
		// names use the session locale read on the next line.
		ResourceManager rm = ResourceManager.getInstance(session.getDefaultLocale(), AppControlPluginConstants.NAMESPACE);
		Locale locale = session.getLocale();

		/// populate file name
		String fileName = getFileName();
		summaryFilename = fileName;

		/// populate ruleset
		Host host = HostPeer.retrieveByPK(this.getHostID(), session);
		AppControlHost acHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
		// When the host has no effective ruleset, summaryRulesetId stays null and the name becomes
		// the localized "not available" text.
		Long rulesetID = acHost.getEffectiveRulesetID(session);
		if (null != rulesetID) {
			summaryRulesetId = rulesetID;
			summaryRulesetName = np.getName(rulesetID, locale);
		} else {
			summaryRulesetName = rm.getString("appControlInventoryChange.notAvailable");
		}

		/// populate SHA256, SHA1, MD5, file size, file path
		String sha256 = this.getSha256();
		summarySHA256 = sha256;
		String sha1 = this.getSha1();
		summarySHA1 = sha1;
		String md5 = this.getMd5();
		summaryMD5 = md5;
		Long fileSize = this.getSize();
		// The size is unboxed here, so it must be non-null. Its byte count is turned into display
		// text by FileUtilities.bytesToString.
		summaryFileSize = FileUtilities.bytesToString(fileSize.longValue());
		String filePath = this.getPath();
		summaryFilePath = filePath;
	}

}
