/*
 * Implements the GCP connector REST contract on top of ConnectorManager, always with provider type
 * GOOGLE. Each endpoint reads a UserContext from a request attribute and passes it to every
 * manager call. Inbound GCPConnector objects are checked and copied into a GoogleConnectorObject,
 * and the service account is base64-decoded on the way. Stored objects come back through convert,
 * which copies no service account field, so responses never carry it. The constructor gives the
 * base class a search table built in a static method and maps API filter names to its columns.
 * Persistence and connector failures are turned into NotFoundException, BadRequestException or a
 * quiet 204.
 */
package com.pelsavio.ds.api.base.gcpconnector.impl;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.gcpconnector.contract.IGCPConnectorAPI;
import com.pelsavio.ds.api.base.gcpconnector.objects.GCPConnector;
import com.pelsavio.ds.api.base.gcpconnector.objects.GCPConnectors;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorManager;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.connector.common.IConnectorObject;
import com.pelsavio.ds.connector.provider.google.GoogleConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.provider.google.GoogleConnectorObject;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class GCPConnectorAPI extends API<Integer> implements IGCPConnectorAPI {

    /**
     * These are the table and column names shared by getSearchTable and the search-column mappings
     * in the constructor; renaming one changes both.
     */
    private static final String TABLE_NAME_FOR_SEARCH = "googleconnectors";

    private static final String GOOGLECONNECTORID = "GoogleConnectorID";

    private static final String NAME = "Name";

    private static final String PROJECTID = "ProjectID";

    private static final String PRIVATEKEYID = "PrivateKeyID";

    private static final String CLIENTEMAIL = "ClientEmail";

    /**
     * getSearchTable is static because it runs inside the super(...) call, before the instance
     * exists. Each addStringSearchColumn maps an API field name to a column; a filter on
     * "ownerProjectID", for example, targets the ProjectID column. The GoogleConnectorID column is
     * not registered here as a string column.
     */
    public GCPConnectorAPI() {
        super(getSearchTable());
        addStringSearchColumn("name", NAME);
        addStringSearchColumn("ownerProjectID", PROJECTID);
        addStringSearchColumn("privateKeyID", PRIVATEKEYID);
        addStringSearchColumn("clientEmail", CLIENTEMAIL);
    }

    /**
     * List all GCP connectors.
     * @param request
     * @return all GCP connectors found in the database
     * @throws Exception
     */
    @Override
    public GCPConnectors listGCPConnectors(HttpServletRequest request) throws Exception {
        // Passing a null filter makes filterPostProcessForConnector return at once, so the list
        // comes back in whatever order searchConnector produced.
        return searchGCPConnectors(request, null);
    }

    /**
     * Searches for GCP connectors using optional filters.
     * @param request
     * @param searchFilter
     * @return GCP connectors that match the criteria in filter
     */
    @Override
    public GCPConnectors searchGCPConnectors(HttpServletRequest request, SearchFilter searchFilter)
            throws Exception {
        // The cast assumes the request attribute holds a UserContext. The same lookup opens every
        // endpoint.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        try {
            Criteria criteria = getFilteredCriteria(searchFilter, context);
            List dbGoogleConnectors = ConnectorManager.searchConnector(ConnectorProviderType.GOOGLE, criteria, context);
            // This records how many rows the database returned. ResponseItemCount further down
            // records how many were converted, and the two match because every row is converted.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbGoogleConnectors.size());

            // sort the objects if the SearchFilter requires to
            filterPostProcessForConnector(searchFilter, dbGoogleConnectors);

            GCPConnectors responseList = new GCPConnectors();
            // The raw list is cast without a check, so an element that is not a
            // GoogleConnectorObject fails with ClassCastException during this loop.
            for (GoogleConnectorObject dbGoogleConnector : (List<GoogleConnectorObject>)dbGoogleConnectors) {
                responseList.add(convert(dbGoogleConnector));
            }

            request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());

            return responseList;
        }
        catch (Exception ex) {
            // The same exception is rethrown unchanged after a debug log, so callers see the
            // original failure.
            log.debug("Failed to search gcpconnector.", ex);
            throw ex;
        }
    }

    /**
     * Describes a GCP connector by ID.
     * @param request
     * @param gcpConnectorID ID of the GCP connector to describe
     * @return type GCPConnector
     */
    @Override
    public GCPConnector describeGCPConnector(HttpServletRequest request,
            Integer gcpConnectorID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // get either returns a connector or throws, so convert is not reached when the lookup
        // fails.
        return convert(get(gcpConnectorID, context));
    }

    /**
     * Creates a new GCP connector.
     * @param request
     * @param requestGCPConnector GCP connector to create
     * @return GCPConnector object
     */
    @Override
    public GCPConnector createGCPConnector(HttpServletRequest request,
            GCPConnector requestGCPConnector) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A null body is rejected with 400 here. The name and service account checks happen later
        // in save.
        if (requestGCPConnector == null) {
            throw new BadRequestException();
        }
        return save(requestGCPConnector, context);
    }

    /**
     * Modifies a GCP connector.
     * @param request
     * @param gcpConnectorID ID of the GCP connector to modify
     * @param requestGCPConnector GCP connector to modify
     * @return GCPConnector object
     */
    @Override
    public GCPConnector modifyGCPConnector(HttpServletRequest request,
            Integer gcpConnectorID, GCPConnector requestGCPConnector) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        if (requestGCPConnector == null) {
            throw new BadRequestException();
        }
        // Checks run in this order: a null body gives 400, then an unknown ID gives 404 from get,
        // and only after that does update validate the fields.
        GoogleConnectorObject googleConnectorObject = get(gcpConnectorID, context);
        return update(googleConnectorObject, requestGCPConnector, context);
    }

    /**
     * Deletes a GCP connector
     * @param request
     * @param gcpConnectorID ID of the GCP connector to delete
     * @return status of the operation
     */
    @Override
    public Response deleteGCPConnector(HttpServletRequest request, Integer gcpConnectorID)
            throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Deletion goes straight to the manager without a prior get, so a missing connector is
        // only detected from the exception it throws.
        if (gcpConnectorID == null) {
            throw new BadRequestException();
        }

        try {
            ConnectorManager.deleteConnector(ConnectorProviderType.GOOGLE, gcpConnectorID, context);
        }
        catch (Exception ex) {
            // A not-found cause is treated as success, so deleting an ID twice returns 204 both
            // times. Any other failure is logged as a warning and rethrown.
            if (ex.getCause() instanceof ObjectNotFoundSQLException) {
                log.debug("The gcpconnector does not exist with ID: " + gcpConnectorID, ex);
                return Response.noContent().build();
            } else {
                log.warn("Failed to delete gcpconnector with ID: " + gcpConnectorID, ex);
                throw ex;
            }
        }
        return Response.noContent().build();
    }

    /**
     * Applies a partial update: a null name or service account leaves that field unchanged, but a
     * non-null blank value is rejected. For example, a name of "   " gives the blank-name error,
     * and a 255-character name gives the too-long error with 254 as its format argument.
     */
    private GCPConnector update(GoogleConnectorObject updatedGCPConnectorObject, GCPConnector updatedGCPConnector,
                                Context context) throws Exception {
        if (updatedGCPConnector.getName() != null) {
            if (StringUtils.isBlank(updatedGCPConnector.getName())) {
                throw new BadRequestException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
            }
            if (!isInputNameValidate(updatedGCPConnector.getName())) {
                throw new BadRequestException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[]{Integer.valueOf(254)}));
            }
            updatedGCPConnectorObject.setName(updatedGCPConnector.getName());
        }
        if (updatedGCPConnector.getServiceAccount() != null) {
            if (StringUtils.isBlank(updatedGCPConnector.getServiceAccount())) {
                throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.gcpconnectors.serviceAccountCanNotBeBlank"));
            }
            // The stored service account is the decoded text, not the base64 string the client
            // sent.
            updatedGCPConnectorObject.setServiceAccount(decodeBase64(updatedGCPConnector.getServiceAccount()));
        }

        // throwExceptionWithSuitableMessage throws on every branch, so convert runs only after
        // updateConnector has returned. Exceptions other than ConnectorException pass up uncaught.
        GoogleConnectorObject result = null;
        try{
            result = ConnectorManager.updateConnector(updatedGCPConnectorObject, context);
        } catch (ConnectorException ex) {
            throwExceptionWithSuitableMessage(ex);
        }
        return convert(result);
    }

    /**
     * Unlike update, save requires both fields, since isBlank treats null as blank. The name is
     * checked first, so a body missing both fields reports the name error.
     */
    private GCPConnector save(GCPConnector newConnector, Context context) throws Exception {
        GoogleConnectorObject newGoogleConnectorObject = new GoogleConnectorObject();

        if (StringUtils.isBlank(newConnector.getName())) {
            throw new BadRequestException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        // This length check comes after the blank check, so the name is known to be non-null and
        // length() cannot fail.
        if (!isInputNameValidate(newConnector.getName())) {
            throw new BadRequestException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[]{Integer.valueOf(254)}));
        }
        newGoogleConnectorObject.setName(newConnector.getName());

        if (StringUtils.isBlank(newConnector.getServiceAccount())) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.gcpconnectors.serviceAccountCanNotBeBlank"));
        }
        // The object starts empty, so only the name and the decoded service account are set before
        // it is added.
        newGoogleConnectorObject.setServiceAccount(decodeBase64(newConnector.getServiceAccount()));

        GoogleConnectorObject result = null;
        try {
            result = ConnectorManager.addConnector(newGoogleConnectorObject, context);
        } catch (ConnectorException ex) {
            throwExceptionWithSuitableMessage(ex);
        }
        return convert(result);
    }

    /**
     * A null ID gives 400. A missing row is recognised by the exception's cause, not the exception
     * itself, and is turned into a 404.
     */
    private GoogleConnectorObject get(Integer gcpConnectorID, Context context) throws Exception {
        if (gcpConnectorID != null) {
            try {
                return (GoogleConnectorObject) ConnectorManager
                        .getConnector(ConnectorProviderType.GOOGLE, gcpConnectorID, context);
            }
            catch (Exception ex) {
                if (ex.getCause() instanceof ObjectNotFoundSQLException) {
                    log.debug("The gcpconnector does not exist with ID: " + gcpConnectorID, ex);
                    throw new NotFoundException();
                } else {
                    log.warn("Failed to get gcpconnector with ID: " + gcpConnectorID, ex);
                    throw ex;
                }
            }
        }
        // Reached only when the ID is null, because the try block returns or throws on every path.
        throw new BadRequestException();
    }

    /**
     * Copies five fields: ID, name, client email, private key ID and project ID. The project ID is
     * exposed as ownerProjectID.
     */
    private GCPConnector convert(GoogleConnectorObject dbGoogleConnector) {
        return (new GCPConnector())
                .withID(dbGoogleConnector.getID())
                .withName(dbGoogleConnector.getName())
                .withClientEmail(dbGoogleConnector.getClientEmail())
                .withPrivateKeyID(dbGoogleConnector.getPrivateKeyID())
                .withOwnerProjectID(dbGoogleConnector.getProjectID());
    }

    /**
     * new String(byte[]) uses the platform default charset, so non-ASCII content after decoding
     * depends on that setting. For example, "YWJj" becomes "abc".
     */
    private String decodeBase64(String encodeString){
        byte[] byteArray = Base64.decodeBase64(encodeString);
        return new String(byteArray);
    }

    /**
     * The limit is inclusive and counts UTF-16 code units: a 254-character name passes and 255
     * fails. Callers must pass a non-null name.
     */
    private boolean isInputNameValidate(String name) {
        return name.length() <= 254;
    }

    /**
     * Sorts the list from searchConnector in place, ascending by ID, only when the filter's
     * sortByObjectID is TRUE. A null filter, a null flag, a null list or fewer than two items
     * leave it untouched.
     */
    private void filterPostProcessForConnector(SearchFilter filter, List<? extends IConnectorObject> result) {
        if (filter == null) return;
        if (filter.isSortByObjectID() == null) return;
        if (!filter.isSortByObjectID()) return;
        if (result == null) return;
        if (result.size() < 2) return;
        Collections.sort(result, (IConnectorObject o1, IConnectorObject o2) -> o1.getID().compareTo(o2.getID()));
    }

    /**
     * The ID column is built from its name alone. The other four are VARCHAR columns built with
     * the same two extra arguments.
     */
    private static SchemaTable getSearchTable() {
        SchemaColumn<Integer> googleConnectorID = new SchemaColumn(GOOGLECONNECTORID);
        SchemaColumn<String> googleConnectorName = new SchemaColumn(NAME, Types.VARCHAR, "", false);
        SchemaColumn<String> googleConnectorProjectID = new SchemaColumn(PROJECTID, Types.VARCHAR, "", false);
        SchemaColumn<String> googleConnectorClientEmail = new SchemaColumn(CLIENTEMAIL, Types.VARCHAR, "", false);
        SchemaColumn<String> googleConnectorPrivateKeyID = new SchemaColumn(PRIVATEKEYID, Types.VARCHAR, "", false);
        return new SchemaTable(TABLE_NAME_FOR_SEARCH,
                new SchemaColumn[]{googleConnectorID, googleConnectorName, googleConnectorProjectID,
                        googleConnectorClientEmail, googleConnectorPrivateKeyID});
    }

    /**
     * Maps connector error codes to 400 responses with a specific message: a duplicated service
     * account, a forbidden or failed call to the Google API, or overlapping projects. Every other
     * code, including null, falls to the generic invalid-service-account message. Each branch
     * throws with the original exception as its cause, so this method never returns normally.
     */
    private void throwExceptionWithSuitableMessage(ConnectorException ex) {
        if (Objects.equals(ex.getErrorCode(), GoogleConnectorExceptionErrorCode.GOOGLE_SERVICE_ACCOUNT_IS_DUPLICATED)) {
            log.debug("The service account is duplicated.", ex);
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.gcpconnectors.serviceAccountIsDuplicated"), ex);
        }
        else if (Objects.equals(ex.getErrorCode(), GoogleConnectorExceptionErrorCode.GOOGLE_API_FORBIDDEN) || Objects.equals(ex.getErrorCode(), GoogleConnectorExceptionErrorCode.GOOGLE_API_ERROR)) {
            Resource resource = new Resource(APIPlugin.NAMESPACE, "error.gcpconnectors.serviceAccountPermissionIsInvalid");
            // Uses the variant message that includes the exception text only when that text is not
            // blank; otherwise the plain permission message is used.
            if (StringUtils.isNotBlank(ex.getMessage())) {
                resource = new Resource(APIPlugin.NAMESPACE, "error.gcpconnectors.serviceAccountPermissionIsInvalidDetails", ex.getMessage());
            }
            throw new BadRequestException(resource, ex);
        } else if (Objects.equals(ex.getErrorCode(), GoogleConnectorExceptionErrorCode.GOOGLE_PROJECT_OVERLAPPED)) {
            Resource resource = new Resource(APIPlugin.NAMESPACE, "error.gcpconnectors.serviceAccountProjectsOverlapped", ex.getExtendedMessage());
            throw new BadRequestException(resource, ex);
        } else {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.gcpconnectors.serviceAccountIsInvalid"), ex);
        }
    }

}
