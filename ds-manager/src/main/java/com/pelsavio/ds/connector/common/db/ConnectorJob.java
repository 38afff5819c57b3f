/*
 * Persistent record of one connector job in the connectorjobs table, mapping thirteen typed
 * columns and four indexes onto properties of the inherited persistence base. A single static
 * SchemaTable is built when the class loads and can be rebuilt on demand. Every accessor reads or
 * writes its value through the inherited property store, keyed by a SchemaColumn constant.
 * validateProperties runs the base checks and then validate, which requires tenant, job type,
 * provider type and object ID. ConnectorJobPeer builds its queries from these same column
 * constants.
 */
package com.pelsavio.ds.connector.common.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaIndex.Column;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.common.job.IConnectorJob;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to manage connector jobs stored in the connectorjobs table.
 * Each job stores its job type, target object and parameters, and its status is updated once it is handled.
 */
public class ConnectorJob extends T0PersistentObject implements IConnectorJob {
    protected final static Log log = LogFactory.getLog(ConnectorJob.class);

    /**
     * Table name; it is also the prefix of every index name below, and the peer deletes from this
     * table by name.
     */
    public static final String TABLE_NAME = "connectorjobs";
    /**
     * One SchemaTable for the whole class, shared by every instance; initSchemaTable replaces the
     * object rather than changing it.
     */
    private static SchemaTable schemaTable;

    /** ConnectorJobID */
    public static final String CONNECTORJOBID = "ConnectorJobID";
    /**
     * Long job ID; the peer's queryJobByStatus selects this column in a subquery and then matches
     * outer rows against it.
     */
    public static final SchemaColumn<Long> CONNECTORJOBID_COLUMN = new SchemaColumn<Long>(CONNECTORJOBID,
                                                                                         Types.BIGINT, long0, false, 0,
                                                                                         0, 0, true, true, false);

    /** TenantID */
    public static final String TENANTID = "TenantID";
    /**
     * Integer tenant; validate rejects null, and it is the first column of the combined index.
     */
    public static final SchemaColumn<Integer> TENANTID_COLUMN = new SchemaColumn<Integer>(TENANTID, Types.INTEGER, 0,
                                                                                          false);

    /** JobType */
    public static final String JOBTYPE = "JobType";
    /**
     * Integer job type, stored and compared as a raw number; validate rejects null.
     */
    public static final SchemaColumn<Integer> JOBTYPE_COLUMN = new SchemaColumn<Integer>(JOBTYPE, Types.INTEGER, null,
                                                                                         false);

    /** ConnectorProviderType */
    public static final String CONNECTORPROVIDERTYPE = "ConnectorProviderType";
    /**
     * Raw Integer provider type; nothing in this class converts it to or from
     * ConnectorProviderType, and validate rejects null.
     */
    public static final SchemaColumn<Integer> CONNECTORPROVIDERTYPE_COLUMN = new SchemaColumn<Integer>(
                                                                                                       CONNECTORPROVIDERTYPE,
                                                                                                       Types.INTEGER,
                                                                                                       DatabaseLockProvider.CONNECTOR_PROVIDER_TYPE_NONE,
                                                                                                       false);

    /** ObjectID */
    public static final String OBJECTID = "ObjectID";
    /**
     * String ID of the job's target; validate rejects only null, so an empty string passes.
     */
    public static final SchemaColumn<String> OBJECTID_COLUMN = new SchemaColumn<String>(OBJECTID, Types.VARCHAR, "",
                                                                                        false, 256);

    /** AdditionalParameter */
    public static final String ADDITIONALPARAMETER = "AdditionalParameter";
    /**
     * Extra parameters stored as long free text; toString leaves them out.
     */
    public static final SchemaColumn<String> ADDITIONALPARAMETER_COLUMN = new SchemaColumn<String>(ADDITIONALPARAMETER,
                                                                                                   Types.LONGVARCHAR,
                                                                                                   null, true);

    /** SubmitDate */
    public static final String SUBMITDATE = "SubmitDate";
    /**
     * Submit time; the peer's queryJobByStatus orders by it, and the status-submit-date index
     * pairs it with status.
     */
    public static final SchemaColumn<Date> SUBMITDATE_COLUMN = new SchemaColumn<Date>(SUBMITDATE, Types.TIMESTAMP,
                                                                                      null, false);

    /** SubmitterServiceID */
    public static final String SUBMITTERSERVICEID = "SubmitterServiceID";
    public static final SchemaColumn<String> SUBMITTERSERVICEID_COLUMN = new SchemaColumn<String>(SUBMITTERSERVICEID,
                                                                                                  Types.VARCHAR, null,
                                                                                                  false, 64);

    /** CompletedDate */
    public static final String COMPLETEDDATE = "CompletedDate";
    /**
     * Completion time; apart from status, it is the only column with a single-column index of its
     * own, and toString leaves it out.
     */
    public static final SchemaColumn<Date> COMPLETEDDATE_COLUMN = new SchemaColumn<Date>(COMPLETEDDATE, Types.TIMESTAMP,
                                                                                         null, true);

    /** ConsumerServiceID */
    public static final String CONSUMERSERVICEID = "ConsumerServiceID";
    /**
     * toString prints the consumer service ID but not the submitter's.
     */
    public static final SchemaColumn<String> CONSUMERSERVICEID_COLUMN = new SchemaColumn<String>(CONSUMERSERVICEID,
                                                                                                 Types.VARCHAR, null,
                                                                                                 true, 64);

    /** Status */
    public static final String STATUS = "Status";
    /**
     * Integer status; the peer filters on it in both of its status-aware queries, and it appears
     * in three of the four indexes.
     */
    public static final SchemaColumn<Integer> STATUS_COLUMN = new SchemaColumn<Integer>(STATUS, Types.INTEGER, null,
                                                                                        false);

    /** ErrorCode */
    public static final String ERRORCODE = "ErrorCode";
    public static final SchemaColumn<Integer> ERRORCODE_COLUMN = new SchemaColumn<Integer>(ERRORCODE, Types.INTEGER,
                                                                                            null, true);

    /** ErrorMessage */
    public static final String ERRORMESSAGE = "ErrorMessage";
    public static final SchemaColumn<String> ERRORMESSAGE_COLUMN = new SchemaColumn<String>(ERRORMESSAGE,
                                                                                             Types.LONGVARCHAR, null,
                                                                                             true);

    /**
     * Each index name is the table name plus a suffix, for example connectorjobs_combined. The
     * combined index lists tenant, job type, provider type, object ID and status, the same columns
     * the peer's multi-field doSelect filters on.
     */
    public static final String INDEX_COMBINED = TABLE_NAME + "_combined";
    public static final String INDEX_STATUS = TABLE_NAME + "_status";
    public static final String INDEX_COMPLETED_DATE = TABLE_NAME + "_completed_date";
    public static final String INDEX_STATUS_SUBMITDATE = TABLE_NAME + "_status_submit_date";

    // Ensure the schema table is initialized when the class is loaded.
    static {
        // Building the table at class load means schemaTable is already set before any other
        // method of the class runs.
        initSchemaTable();
    }

    // --- Database Persistence Methods ------------------------------

    public void reinitialize() {
        // This swaps in a new static table for the whole class, not just this instance; references
        // fetched earlier still point at the old table.
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        // Delegates to the static getter, so every instance reports the same table.
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // Builds the table on first use if it is still null; after that, the existing table is
        // returned.
        if (schemaTable == null) {
            initSchemaTable();
        }

        return schemaTable;
    }

    private static void initSchemaTable() {
        // Each column's place in the array is the trailing number 0 to 12. Each index lists its
        // columns in the order given, so the combined index starts with tenant, and the
        // status-submit-date index puts status before submit date.
        schemaTable =
                new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                        CONNECTORJOBID_COLUMN,// 0                        

                        TENANTID_COLUMN,// 1                        

                        JOBTYPE_COLUMN,// 2                        

                        CONNECTORPROVIDERTYPE_COLUMN,// 3                         

                        OBJECTID_COLUMN,// 4

                        ADDITIONALPARAMETER_COLUMN,// 5

                        SUBMITDATE_COLUMN,// 6                        

                        SUBMITTERSERVICEID_COLUMN,// 7

                        COMPLETEDDATE_COLUMN,// 8

                        CONSUMERSERVICEID_COLUMN,// 9

                        STATUS_COLUMN,// 10                              

                        ERRORCODE_COLUMN,// 11

                        ERRORMESSAGE_COLUMN// 12
                }, new SchemaIndex[] {
                        new SchemaIndex(INDEX_COMBINED, false, new Column[] {
                                new Column(TENANTID_COLUMN, true), new Column(JOBTYPE_COLUMN, true),
                                new Column(CONNECTORPROVIDERTYPE_COLUMN, true), new Column(OBJECTID_COLUMN, true),
                                new Column(STATUS_COLUMN, true) }),

                        new SchemaIndex(INDEX_STATUS, false, new Column[] { new Column(STATUS_COLUMN, true) }),

                        new SchemaIndex(INDEX_COMPLETED_DATE, false,
                                        new Column[] { new Column(COMPLETEDDATE_COLUMN, true) }),
                        new SchemaIndex(INDEX_STATUS_SUBMITDATE, false,
                                        new Column[] { new Column(STATUS_COLUMN, true),
                                                new Column(SUBMITDATE_COLUMN, true) }) });

    }

    /**
     * @return the connector job ID
     */
    @Override
    public Long getConnectorJobID() {
        // Every getter and setter passes its column constant to the inherited getProperty or
        // setProperty, so the column's type parameter fixes the value type, here Long.
        return getProperty(CONNECTORJOBID_COLUMN);
    }

    /**
     * Set connector job ID
     * 
     * @param connectorJobID
     */
    public void setConnectorJobID(Long connectorJobID) {
        // Setters store the value as given and none checks it; null checks wait until validate.
        setProperty(CONNECTORJOBID_COLUMN, connectorJobID);
    }

    /**
     * 
     * @return tenant ID of this connector job
     */
    public Integer getTenantID() {
        return getProperty(TENANTID_COLUMN);
    }

    /**
     * @param tenantID
     *            to be set for this connector job
     */
    public void setTenantID(Integer tenantID) {
        setProperty(TENANTID_COLUMN, tenantID);
    }

    /**
     * @return job type, see {@link ConnectorJobType}
     */
    @Override
    public Integer getJobType() {
        return getProperty(JOBTYPE_COLUMN);
    }

    /**
     * @param jobType
     *            {@link ConnectorJobType}
     */
    public void setJobType(Integer jobType) {
        setProperty(JOBTYPE_COLUMN, jobType);
    }

    /**
     * @return ConnectorProviderType of the target connector
     */
    public Integer getConnectorProviderType() {
        return getProperty(CONNECTORPROVIDERTYPE_COLUMN);
    }

    /**
     * @param connectorProviderType
     *            of the target connector
     */
    public void setConnectorProviderType(Integer connectorProviderType) {
        setProperty(CONNECTORPROVIDERTYPE_COLUMN, connectorProviderType);
    }

    /**
     * @return object ID of the target connector
     */
    @Override
    public String getObjectID() {
        return getProperty(OBJECTID_COLUMN);
    }

    /**
     * @param objectID
     *            of the target connector
     */
    public void setObjectID(String objectID) {
        setProperty(OBJECTID_COLUMN, objectID);
    }

    /**
     * @return additional parameters
     */
    public String getAdditionalParameter() {
        return getProperty(ADDITIONALPARAMETER_COLUMN);
    }

    /**
     * @param additionalParameter
     *            additional parameters
     */
    public void setAdditionalParameter(String additionalParameter) {
        setProperty(ADDITIONALPARAMETER_COLUMN, additionalParameter);
    }

    /**
     * @return the date when current job was submitted to database
     */
    @Override
    public Date getSubmitDate() {
        // No method in this class fills in the submit date besides setSubmitDate.
        return getProperty(SUBMITDATE_COLUMN);
    }

    /**
     * @param submitDate
     *            submit date of current job
     */
    public void setSubmitDate(Date submitDate) {
        setProperty(SUBMITDATE_COLUMN, submitDate);
    }

    /**
     * @return origin ID of the service to submit current job
     */
    public String getSubmitterServiceID() {
        return getProperty(SUBMITTERSERVICEID_COLUMN);
    }

    /**
     * @param submitterServiceID
     *            is the current origin ID of the service to submit current job
     */
    public void setSubmitterServiceID(String submitterServiceID) {
        setProperty(SUBMITTERSERVICEID_COLUMN, submitterServiceID);
    }

    /**
     * @return the date when current job was finished
     */
    @Override
    public Date getCompletedDate() {
        return getProperty(COMPLETEDDATE_COLUMN);
    }

    /**
     * @param completedDate
     *            date when current job was finished
     */
    public void setCompletedDate(Date completedDate) {
        setProperty(COMPLETEDDATE_COLUMN, completedDate);
    }

    /**
     * @return the original ID of service which handles current job
     */
    @Override
    public String getConsumerServiceID() {
        return getProperty(CONSUMERSERVICEID_COLUMN);
    }

    /**
     * @param consumerServiceID
     *            the original ID of service which handles current job
     */
    public void setConsumerServiceID(String consumerServiceID) {
        setProperty(CONSUMERSERVICEID_COLUMN, consumerServiceID);
    }

    /**
     * 
     * @return the status of this job, defined by {@link ConnectorJobStatus}
     */
    @Override
    public Integer getStatus() {
        return getProperty(STATUS_COLUMN);
    }

    /**
     * @param status
     *            {@link ConnectorJobStatus}
     */
    public void setStatus(Integer status) {
        // Any Integer is accepted; this setter does no range or value check.
        setProperty(STATUS_COLUMN, status);
    }

    /**
     * @return error code if exception exists
     */
    @Override
    public Integer getErrorCode() {
        return getProperty(ERRORCODE_COLUMN);
    }

    /**
     * @param errorCode
     *            if exception exists
     */
    public void setErrorCode(Integer errorCode) {
        setProperty(ERRORCODE_COLUMN, errorCode);
    }

    /**
     * @return error message if exception exists
     */
    @Override
    public String getErrorMessage() {
        return getProperty(ERRORMESSAGE_COLUMN);
    }

    /**
     * @param errorMessage
     *            if exception exists
     */
    public void setErrorMessage(String errorMessage) {
        setProperty(ERRORMESSAGE_COLUMN, errorMessage);
    }

    @Override
    public void validateProperties() throws Exception {
        // The base checks run first, so a failure there is thrown before validate's null checks
        // are reached.
        super.validateProperties();

        validate();
    }

    /**
     * This method is used to validate all properties are valid before insert/update operations.
     * 
     * @throws ConnectorException
     */
    public void validate() throws ConnectorException {
        // Checks run in a fixed order and stop at the first null. For example, a job missing both
        // tenant and object ID reports only the TenantID message. Status, submit date and the
        // service IDs are not checked here.
        if (this.getTenantID() == null) {
            throw new ConnectorException("TenantID should not be null.",
                                         ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }

        if (this.getJobType() == null) {
            throw new ConnectorException("JobType should not be null.", ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }

        if (this.getConnectorProviderType() == null) {
            throw new ConnectorException("ConnectorProviderType should not be null.",
                                         ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }

        if (this.getObjectID() == null) {
            throw new ConnectorException("ObjectID should not be null.", ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }
    }

    @Override
    public String toString() {
        // Prints ID, tenant, job type, provider type, object ID, consumer service, submit date,
        // status and the error fields under their column names. Additional parameter, submitter
        // service and completed date are left out.
        ToStringBuilder tbuilder = new ToStringBuilder(this);
        tbuilder.append(CONNECTORJOBID, getConnectorJobID());
        tbuilder.append(TENANTID, getTenantID());
        tbuilder.append(JOBTYPE, getJobType());
        tbuilder.append(CONNECTORPROVIDERTYPE, getConnectorProviderType());
        tbuilder.append(OBJECTID, getObjectID());
        tbuilder.append(CONSUMERSERVICEID, getConsumerServiceID());
        tbuilder.append(SUBMITDATE, getSubmitDate());
        tbuilder.append(STATUS, getStatus());
        tbuilder.append(ERRORCODE, getErrorCode());
        tbuilder.append(ERRORMESSAGE, getErrorMessage());
        return tbuilder.toString();
    }
}
