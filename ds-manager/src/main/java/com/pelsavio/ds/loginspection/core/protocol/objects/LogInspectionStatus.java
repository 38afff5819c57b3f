package com.pelsavio.ds.loginspection.core.protocol.objects;

/**
 * Holds log inspection status information.
 */
public class LogInspectionStatus
{
    /**
     * Variable use to save the LI Status in the session
     */
    public static final String LI_STATUS_KEY = "LiStatus";
    /**
     * Indicates that the DB failure status is ok
     */
    public static final int DBFAILURE_STATUS_OK = 0;
    /**
     * Indicates that a DB error has occurred.
     */
    public static final int DBFAILURE_STATUS_ERROR = 1;

    /**
     * Tracks the DB failure status
     * Default is DBFAILURE_STATUS_OK
     */
    private int dbFailure;

    /**
     * Returns the DB Failure Status.
     * @return the DB failure status
     */
    public int getDbFailure() {
        return dbFailure;
    }

    /**
     * Sets the DB Failure status
     * @param dbFailure the DB failure status
     */
    public void setDbFailure(final int dbFailure) {
        // Any int is stored unchanged; only the two constants above are defined. The field
        // defaults to 0, which is DBFAILURE_STATUS_OK.
        this.dbFailure = dbFailure;
    }
}
