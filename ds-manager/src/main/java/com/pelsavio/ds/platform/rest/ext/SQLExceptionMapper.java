package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import java.sql.SQLException;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ObjectNotFoundSQLException is told apart inside this mapper, so expected misses and real
 * database failures get different statuses and log levels.
 */
@Provider
public class SQLExceptionMapper implements ExceptionMapper<SQLException> {
    @Context
    private HttpHeaders headers;
    
    @Context
    private UriInfo uriInfo;
    protected static final Log log = LogFactory.getLog(SQLExceptionMapper.class);

    @Override
    public Response toResponse(SQLException e) {
        // If this is an exception we DO throw on purpose, then log only at DEBUG
        if (e instanceof ObjectNotFoundSQLException) {
            log.debug("REST API method at " + uriInfo.getPath() + " encountered error", e);
            // A missing object is a client-facing 404, not a server fault.
            return ErrorMessageUtility.createResponse(Status.NOT_FOUND, e.getMessage(), headers);
        }
        else {
            // if this is not planned, log at error level
            log.error("REST API method at " + uriInfo.getPath() + " encountered error", e);
            // Any other SQL failure becomes 500. A message the code throws on purpose (no SQL state,
            // such as a group still in use) is sent; a database error's text stays in the log.
            return ErrorMessageUtility.createResponse(Status.INTERNAL_SERVER_ERROR,
                    e.getSQLState() == null ? e.getMessage() : "Internal database error", headers);
        }
    }
}
