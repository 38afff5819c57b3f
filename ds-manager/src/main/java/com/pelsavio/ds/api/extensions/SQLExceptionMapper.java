/*
 * Maps any SQLException from a REST method to an error response. An ObjectNotFoundSQLException
 * becomes a 404 with its own message and is logged only at debug level, while any other SQL
 * failure is logged as a warning with the request path and answered with a 500.
 */
package com.pelsavio.ds.api.extensions;

import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import java.sql.SQLException;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
public class SQLExceptionMapper implements ExceptionMapper<SQLException> {
	@Context private HttpHeaders headers;
	@Context private UriInfo uriInfo;
	protected static final Log log = LogFactory.getLog(SQLExceptionMapper.class);
	
	@Override
	public Response toResponse(SQLException exception) {
		if(exception instanceof ObjectNotFoundSQLException) {
			log.debug("REST API method at " + uriInfo.getPath() + " encountered error", exception);
			return ErrorMessageUtility.createResponse(Response.Status.NOT_FOUND, exception.getMessage(), headers);
		} else {
			log.warn("REST API method at " + uriInfo.getPath() + " encountered error", exception);
			// The response uses fixed text instead of the exception message, which leaves the SQL
			// details to the server log.
			return ErrorMessageUtility.createResponse(Response.Status.INTERNAL_SERVER_ERROR, "SQL exception - see server log for details", headers);
		}
	}
	
}
