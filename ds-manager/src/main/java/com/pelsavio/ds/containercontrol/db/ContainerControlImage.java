/*
 * Maps one row of the containercontrolimages table: an image digest declared unique, a malware
 * detection status, two timestamps, a registry scanner reference, seven vulnerability counts and
 * an indexed RequiresActionUpdate flag. Every instance shares the static SchemaColumn constants,
 * and each getter and setter passes one of them to getProperty or setProperty as the key. A static
 * initializer builds the one shared SchemaTable from those columns, and the schema getters rebuild
 * it only if it is null. validateProperties runs the base checks and then validate, which rejects
 * a blank or over-long digest, a status outside the three known values, and any null or negative
 * count.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ContainerControlImage object represents a scanning status of an image.
 */
public class ContainerControlImage extends TNPersistentObject
{
	/**
	 * logging handler
	 */
	protected static final Log log = LogFactory.getLog(ContainerControlImage.class);

	// Malware detection status values
	public static final int CONTAINER_CONTROL_MALWARE_DETECTION_DEFAULT = -1;
	/**
	 * With the default of -1, these two codes make up the whole set of statuses validate accepts;
	 * 0, 3 or any other integer makes it throw.
	 */
	public static final int CONTAINER_CONTROL_MALWARE_DETECTION_NO_MALWARE = 1;
	public static final int CONTAINER_CONTROL_MALWARE_DETECTION_MALWARE_EXIST = 2;
	/**
	 * A literal sha256: prefix followed by exactly 64 hexadecimal characters of either case, so a
	 * matching digest is 71 characters long, well inside the 254-character column.
	 */
	public static final String IMAGE_DIGEST_SHA256_REGEX = "sha256:[A-Fa-f0-9]{64}";

	public static final String TABLE_NAME = "containercontrolimages";
	/**
	 * Name of the one index built in initSchemaTable, which covers only the RequiresActionUpdate
	 * column.
	 */
	public static final String INDEX_REQUIRES_ACTION_UPDATE = "CCtrlImages_ReqActionUpdate";

	public static final String CONTAINER_CONTROL_IMAGE_ID = "ContainerControlImageID";
	/**
	 * BIGINT key column with a long zero default; the class offers a getter for it but no setter.
	 */
	public static final SchemaColumn<Long> CONTAINER_CONTROL_IMAGE_ID_COLUMN
		= new SchemaColumn<Long> (CONTAINER_CONTROL_IMAGE_ID, Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, true);

	public static final String IMAGE_DIGEST = "ImageDigest";
	/**
	 * The width 255 - 1 = 254 is repeated in validate, so the column width and the length check
	 * must be changed together; uniqueKey declares the digest unique across rows.
	 */
	public static final SchemaColumn<String> IMAGE_DIGEST_COLUMN
		= new SchemaColumn<String> (IMAGE_DIGEST, Types.VARCHAR, "", false, 255 - 1).uniqueKey();

	public static final String MALWARE_DETECTION = "MalwareDetection";
	/**
	 * Defaults to the -1 status constant, which is one of the three values validate accepts.
	 */
	public static final SchemaColumn<Integer> MALWARE_DETECTION_COLUMN
		= new SchemaColumn<Integer> (MALWARE_DETECTION, Types.INTEGER, CONTAINER_CONTROL_MALWARE_DETECTION_DEFAULT, false);

	public static final String LAST_SCAN_TIME = "LastScanTime";
	/**
	 * Timestamp with a null default; validate puts no rule on it, so it can stay unset.
	 */
	public static final SchemaColumn<Date> LAST_SCAN_TIME_COLUMN
		= new SchemaColumn<Date> (LAST_SCAN_TIME, Types.TIMESTAMP, null, true);

	public static final String REGISTRY_SCANNER_ID = "RegistryScannerID";
	/**
	 * Declared as a foreign key to the RegistryScannerID column of the registryscanners table with
	 * the CASCADE option, and it defaults to integer zero.
	 */
	public static final SchemaColumn<Integer> REGISTRY_SCANNER_ID_COLUMN
		= new SchemaColumn<Integer> (REGISTRY_SCANNER_ID, Types.INTEGER, PersistentObject.integer0, false)
			.foreignKey("registryscanners", "RegistryScannerID", SchemaColumn.CASCADE);

	public static final String RECEIVE_REPORT_TIME = "ReceiveReportTime";
	/**
	 * Second timestamp, also with a null default and no check in validate.
	 */
	public static final SchemaColumn<Date> RECEIVE_REPORT_TIME_COLUMN
		= new SchemaColumn<Date> (RECEIVE_REPORT_TIME, Types.TIMESTAMP, null, true);

	public static final String VULNERABILITY_DEFCON1_COUNT = "VulnerabilityDefcon1Count";
	/**
	 * This and the six count columns below share the integer zero default; validate requires each
	 * one to be non-null and at least zero.
	 */
	public static final SchemaColumn<Integer> VULNERABILITY_DEFCON1_COUNT_COLUMN
		= new SchemaColumn<Integer> (VULNERABILITY_DEFCON1_COUNT, Types.INTEGER, PersistentObject.integer0, false);

	public static final String VULNERABILITY_CRITICAL_COUNT = "VulnerabilityCriticalCount";
	public static final SchemaColumn<Integer> VULNERABILITY_CRITICAL_COUNT_COLUMN
		= new SchemaColumn<Integer> (VULNERABILITY_CRITICAL_COUNT, Types.INTEGER, PersistentObject.integer0, false);

	public static final String VULNERABILITY_HIGH_COUNT = "VulnerabilityHighCount";
	public static final SchemaColumn<Integer> VULNERABILITY_HIGH_COUNT_COLUMN
		= new SchemaColumn<Integer> (VULNERABILITY_HIGH_COUNT, Types.INTEGER, PersistentObject.integer0, false);

	public static final String VULNERABILITY_MEDIUM_COUNT = "VulnerabilityMediumCount";
	public static final SchemaColumn<Integer> VULNERABILITY_MEDIUM_COUNT_COLUMN
		= new SchemaColumn<Integer> (VULNERABILITY_MEDIUM_COUNT, Types.INTEGER, PersistentObject.integer0, false);

	public static final String VULNERABILITY_LOW_COUNT = "VulnerabilityLowCount";
	public static final SchemaColumn<Integer> VULNERABILITY_LOW_COUNT_COLUMN
		= new SchemaColumn<Integer> (VULNERABILITY_LOW_COUNT, Types.INTEGER, PersistentObject.integer0, false);

	public static final String VULNERABILITY_NEGLIGIBLE_COUNT = "VulnerabilityNegligibleCount";
	public static final SchemaColumn<Integer> VULNERABILITY_NEGLIGIBLE_COUNT_COLUMN
		= new SchemaColumn<Integer> (VULNERABILITY_NEGLIGIBLE_COUNT, Types.INTEGER, PersistentObject.integer0, false);

	public static final String VULNERABILITY_UNKNOWN_COUNT = "VulnerabilityUnknownCount";
	public static final SchemaColumn<Integer> VULNERABILITY_UNKNOWN_COUNT_COLUMN
		= new SchemaColumn<Integer> (VULNERABILITY_UNKNOWN_COUNT, Types.INTEGER, PersistentObject.integer0, false);

	public static final String REQUIRES_ACTION_UPDATE = "RequiresActionUpdate";
	/**
	 * Boolean column that defaults to true and is the only column covered by an index, so queries
	 * filtering on it can use INDEX_REQUIRES_ACTION_UPDATE.
	 */
	public static final SchemaColumn<Boolean> REQUIRES_ACTION_UPDATE_COLUMN
		= new SchemaColumn<Boolean> (REQUIRES_ACTION_UPDATE, Types.BOOLEAN, true, false);

	/**
	 * One schema instance is shared by all objects of this class; reinitialize replaces it for all
	 * of them at once.
	 */
	private static SchemaTable schemaTable;

	static {
		// Builds the table when the class loads, so the null checks in the getters below only
		// matter if the field is later cleared.
		initSchemaTable();
	}

	/**
	 * Lets code get the schema without an instance; it returns the same object as getSchemaTable.
	 */
	public static SchemaTable getSchemaTableStatic()
	{
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	public SchemaTable getSchemaTable() {
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	/**
	 * Rebuilds the shared table from the same static column objects, so a later getSchemaTable
	 * call on any instance sees the new table.
	 */
	public void reinitialize()
	{
		initSchemaTable();
	}

	private static void initSchemaTable()
	{
		// Lists 14 columns in the order given and one index named INDEX_REQUIRES_ACTION_UPDATE
		// over the RequiresActionUpdate column alone; a new column needs its SchemaColumn constant
		// added to this array as well as accessors.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn<?>[]{
				CONTAINER_CONTROL_IMAGE_ID_COLUMN, IMAGE_DIGEST_COLUMN, MALWARE_DETECTION_COLUMN, LAST_SCAN_TIME_COLUMN,
				REGISTRY_SCANNER_ID_COLUMN, RECEIVE_REPORT_TIME_COLUMN,
				VULNERABILITY_DEFCON1_COUNT_COLUMN, VULNERABILITY_CRITICAL_COUNT_COLUMN, VULNERABILITY_HIGH_COUNT_COLUMN,
				VULNERABILITY_MEDIUM_COUNT_COLUMN, VULNERABILITY_LOW_COUNT_COLUMN, VULNERABILITY_NEGLIGIBLE_COUNT_COLUMN, VULNERABILITY_UNKNOWN_COUNT_COLUMN,
				REQUIRES_ACTION_UPDATE_COLUMN},
			new SchemaIndex[] { new SchemaIndex(INDEX_REQUIRES_ACTION_UPDATE, false, new SchemaIndex.Column[] {
					new SchemaIndex.Column(REQUIRES_ACTION_UPDATE_COLUMN, true)}),
		});
	}

	/**
	 * @return ContainerControlImageID of this ContainerControlImage.
	 */
	public Long getContainerControlImageID()
	{
		return getProperty(CONTAINER_CONTROL_IMAGE_ID_COLUMN);
	}

	/**
	 * @return Docker Image Digest of this ContainerControlImage.
	 */
	public String getImageDigest()
	{
		return getProperty(IMAGE_DIGEST_COLUMN);
	}

	/**
	 * @param imageDigest Docker Image Digest to set for this ContainerControlImage.
	 */
	public void setImageDigest(String imageDigest)
	{
		// No check happens here; a blank or over-long digest is only rejected when validate runs.
		setProperty(IMAGE_DIGEST_COLUMN, imageDigest);
	}

	/**
	 * @return MalwareDetection status of this ContainerControlImage.
	 */
	public Integer getMalwareDetection()
	{
		return getProperty(MALWARE_DETECTION_COLUMN);
	}

	/**
	 * @param malwareDetection MalwareDetection status to set for this ContainerControlImage.
	 */
	public void setMalwareDetection(Integer malwareDetection)
	{
		// Any Integer, including null, is stored as given; the range check lives in validate.
		setProperty(MALWARE_DETECTION_COLUMN, malwareDetection);
	}

	/**
	 * @return LastScanTime of this ContainerControlImage.
	 */
	public Date getLastScanTime()
	{
		return getProperty(LAST_SCAN_TIME_COLUMN);
	}

	/**
	 * @param lastScanTime LastScanTime to set for this ContainerControlImage.
	 */
	public void setLastScanTime(Date lastScanTime)
	{
		setProperty(LAST_SCAN_TIME_COLUMN, lastScanTime);
	}

	/**
	 * @return RegistryScannerID of this ContainerControlImage
	 */
	public Integer getRegistryScannerID()
	{
		return getProperty(REGISTRY_SCANNER_ID_COLUMN);
	}

	/**
	 * @param registryScannerID RegistryScannerID to set for this ContainerControlImage
	 */
	public void setRegistryScannerID(Integer registryScannerID)
	{
		setProperty(REGISTRY_SCANNER_ID_COLUMN, registryScannerID);
	}

	/**
	 * @return ReceiveReportTime of this ContainerControlImage
	 */
	public Date getReceiveReportTime()
	{
		return getProperty(RECEIVE_REPORT_TIME_COLUMN);
	}

	/**
	 * @param receiveReportTime ReceiveReportTime to set for this ContainerControlImage
	 */
	public void setReceiveReportTime(Date receiveReportTime)
	{
		setProperty(RECEIVE_REPORT_TIME_COLUMN, receiveReportTime);
	}

	/**
	 * @return VulnerabilityDefcon1Count of this ContainerControlImage
	 */
	public Integer getVulnerabilityDefcon1Count() {
		return getProperty(VULNERABILITY_DEFCON1_COUNT_COLUMN);
	}

	/**
	 * @param vulnerabilityDefcon1Count VulnerabilityDefcon1Count to set for this ContainerControlImage
	 */
	public void setVulnerabilityDefcon1Count(Integer vulnerabilityDefcon1Count) {
		setProperty(VULNERABILITY_DEFCON1_COUNT_COLUMN, vulnerabilityDefcon1Count);
	}

	/**
	 * @return VulnerabilityCriticalCount of this ContainerControlImage
	 */
	public Integer getVulnerabilityCriticalCount() {
		return getProperty(VULNERABILITY_CRITICAL_COUNT_COLUMN);
	}

	/**
	 * @param vulnerabilityCriticalCount VulnerabilityCriticalCount to set for this ContainerControlImage
	 */
	public void setVulnerabilityCriticalCount(Integer vulnerabilityCriticalCount) {
		setProperty(VULNERABILITY_CRITICAL_COUNT_COLUMN, vulnerabilityCriticalCount);
	}

	/**
	 * @return VulnerabilityHighCount of this ContainerControlImage
	 */
	public Integer getVulnerabilityHighCount() {
		return getProperty(VULNERABILITY_HIGH_COUNT_COLUMN);
	}

	/**
	 * @param vulnerabilityHighCount VulnerabilityHighCount to set for this ContainerControlImage
	 */
	public void setVulnerabilityHighCount(Integer vulnerabilityHighCount) {
		setProperty(VULNERABILITY_HIGH_COUNT_COLUMN, vulnerabilityHighCount);
	}

	/**
	 * @return VulnerabilityMediumCount of this ContainerControlImage
	 */
	public Integer getVulnerabilityMediumCount() {
		return getProperty(VULNERABILITY_MEDIUM_COUNT_COLUMN);
	}

	/**
	 * @param vulnerabilityMediumCount VulnerabilityMediumCount to set for this ContainerControlImage
	 */
	public void setVulnerabilityMediumCount(Integer vulnerabilityMediumCount) {
		setProperty(VULNERABILITY_MEDIUM_COUNT_COLUMN, vulnerabilityMediumCount);
	}

	/**
	 * @return VulnerabilityLowCount of this ContainerControlImage
	 */
	public Integer getVulnerabilityLowCount() {
		return getProperty(VULNERABILITY_LOW_COUNT_COLUMN);
	}

	/**
	 * @param vulnerabilityLowCount VulnerabilityLowCount to set for this ContainerControlImage
	 */
	public void setVulnerabilityLowCount(Integer vulnerabilityLowCount) {
		setProperty(VULNERABILITY_LOW_COUNT_COLUMN, vulnerabilityLowCount);
	}

	/**
	 * @return VulnerabilityNegligibleCount of this ContainerControlImage
	 */
	public Integer getVulnerabilityNegligibleCount() {
		return getProperty(VULNERABILITY_NEGLIGIBLE_COUNT_COLUMN);
	}

	/**
	 * @param vulnerabilityNegligibleCount VulnerabilityNegligibleCount to set for this ContainerControlImage
	 */
	public void setVulnerabilityNegligibleCount(Integer vulnerabilityNegligibleCount) {
		setProperty(VULNERABILITY_NEGLIGIBLE_COUNT_COLUMN, vulnerabilityNegligibleCount);
	}

	/**
	 * @return VulnerabilityUnknownCount of this ContainerControlImage
	 */
	public Integer getVulnerabilityUnknownCount() {
		return getProperty(VULNERABILITY_UNKNOWN_COUNT_COLUMN);
	}

	/**
	 * @param vulnerabilityUnknownCount VulnerabilityUnknownCount to set for this ContainerControlImage
	 */
	public void setVulnerabilityUnknownCount(Integer vulnerabilityUnknownCount) {
		setProperty(VULNERABILITY_UNKNOWN_COUNT_COLUMN, vulnerabilityUnknownCount);
	}

	/**
	 * @return RequiresActionUpdate of this ContainerControlImage
	 */
	public Boolean getRequiresActionUpdate()
	{
		return getProperty(REQUIRES_ACTION_UPDATE_COLUMN);
	}

	/**
	 * @param requiresActionUpdate RequiresActionUpdate to set for this ContainerControlImage
	 */
	public void setRequiresActionUpdate(boolean requiresActionUpdate)
	{
		// Takes a primitive boolean, so null cannot be set through this method, while the getter
		// returns a Boolean.
		setProperty(REQUIRES_ACTION_UPDATE_COLUMN, requiresActionUpdate);
	}

	@Override
	public void validateProperties() throws Exception
	{
		// The base class checks run first, so their failures are reported before any of the rules
		// in validate.
		super.validateProperties();
		validate();
	}

	/**
	 * Checks the image digest, the malware detection status and the vulnerability counts.
	 */
	public void validate() throws ValidationException
	{
		// isBlank treats null, empty and whitespace-only strings alike, and the limit of 254
		// mirrors the column width: a 71-character sha256 digest passes, while a 255-character
		// string throws.
		if (StringUtils.isBlank(getImageDigest()) || getImageDigest().length() > 255 - 1) {
			throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.imageDigestIsInvalid"));
		}

		// The null test must come first because each comparison unboxes the Integer; with a null
		// status the unboxing would throw NullPointerException instead of the ValidationException.
		// A status of 2 passes, while 0 throws.
		if (getMalwareDetection() == null || !(getMalwareDetection() == CONTAINER_CONTROL_MALWARE_DETECTION_DEFAULT ||
					getMalwareDetection() == CONTAINER_CONTROL_MALWARE_DETECTION_NO_MALWARE ||
					getMalwareDetection() == CONTAINER_CONTROL_MALWARE_DETECTION_MALWARE_EXIST)) {
			throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.malwareShouldbeIntegerAndInARange"));
		}

		// Each count is null-checked before it is compared, for the same unboxing reason; the
		// first null or negative count ends the check, so a high count of -1 throws even when all
		// the others are zero.
		if (getVulnerabilityDefcon1Count() == null || getVulnerabilityDefcon1Count() < 0 ||
				getVulnerabilityCriticalCount() == null || getVulnerabilityCriticalCount() < 0 ||
				getVulnerabilityHighCount() == null || getVulnerabilityHighCount() < 0 ||
				getVulnerabilityMediumCount() == null || getVulnerabilityMediumCount() < 0 ||
				getVulnerabilityLowCount() == null || getVulnerabilityLowCount() < 0 ||
				getVulnerabilityNegligibleCount() == null || getVulnerabilityNegligibleCount() < 0 ||
				getVulnerabilityUnknownCount() == null || getVulnerabilityUnknownCount() < 0) {
			throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.thresholdShouldNotBeLessThanZero"));
		} else if (getVulnerabilityDefcon1Count() == null || getVulnerabilityDefcon1Count() > Integer.MAX_VALUE ||
				getVulnerabilityCriticalCount() == null || getVulnerabilityCriticalCount() > Integer.MAX_VALUE ||
				getVulnerabilityHighCount() == null || getVulnerabilityHighCount() > Integer.MAX_VALUE ||
				getVulnerabilityMediumCount() == null || getVulnerabilityMediumCount() > Integer.MAX_VALUE ||
				getVulnerabilityLowCount() == null || getVulnerabilityLowCount() > Integer.MAX_VALUE ||
				getVulnerabilityNegligibleCount() == null || getVulnerabilityNegligibleCount() > Integer.MAX_VALUE ||
				getVulnerabilityUnknownCount() == null || getVulnerabilityUnknownCount() > Integer.MAX_VALUE) {
			// The error resource receives Integer.MAX_VALUE as its one message argument.
			throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.thresholdShouldNotBeLargerThan", new Object[] {Integer.MAX_VALUE}));
		}

		return;
	}

	/**
	 * @return Docker Image Digest of this ContainerControlImage.
	 */
	@Override
	public String toString()
	{
		// Returns the digest itself, so a logged or concatenated image shows as its digest.
		return getImageDigest();
	}
}
