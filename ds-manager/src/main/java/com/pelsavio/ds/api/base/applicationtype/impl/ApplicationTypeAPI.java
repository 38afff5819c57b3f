/*
 * Implements the application-type endpoints by mapping between the API's ApplicationType objects
 * and ConnectionType database rows. Each method takes its UserContext from a request attribute.
 * Reads open a TNConnection in try-with-resources and pass the loaded rows to convert. Create and
 * modify both go through save, which copies the request's non-null fields onto a ConnectionType,
 * runs ConnectionTypeSaveCommand and converts the saved row back. Search relies on the columns
 * registered in the constructor, which the inherited getFilteredCriteria uses when it builds the
 * query Criteria.
 */
package com.pelsavio.ds.api.base.applicationtype.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.applicationtype.contract.IApplicationTypeAPI;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationType;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationTypes;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.ConnectionTypeDeleteCommand;
import com.pelsavio.ds.network.core.command.ConnectionTypeSaveCommand;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class ApplicationTypeAPI extends API<Integer> implements IApplicationTypeAPI {
  public ApplicationTypeAPI() {
    // Search columns are registered against the connection-type schema table passed to super, so a
    // SearchFilter field such as "name" resolves against that table.
    super(ConnectionType.getSchemaTableStatic());
    addStringSearchColumn("name", "Name");
    addStringSearchColumn("description", "Description");
    addStringSearchColumn("minimumAgentVersion", "MinimumAgentVersion");
    // Choice columns take their value maps from the enums themselves, so a search by direction
    // uses the same integer values that save writes with getValue() and convert reads back with
    // forValue.
    addChoiceSearchColumn("direction", "Direction", APIEnum.getValueMap(ApplicationType.Direction.class));
    addChoiceSearchColumn("protocol", "Protocol", APIEnum.getValueMap(ApplicationType.Protocol.class));
    addChoiceSearchColumn("portType", "PortType", APIEnum.getValueMap(ApplicationType.PortType.class));
    // The API field "portMultiple" is searched through the "Ports" name, which matches save
    // storing the port array as a single comma-joined ports string.
    addStringSearchColumn("portMultiple", "Ports");
    addNumericSearchColumn("portListID", "PortListID");
    addChoiceSearchColumn("recommendationsMode", "RecommendationsMode", APIEnum.getValueMap(ApplicationType.RecommendationsMode.class));
  }

  @Override
  public ApplicationTypes listApplicationTypes(HttpServletRequest request) throws Exception {
    // Listing is a search with a null filter, so both endpoints share the same query,
    // post-processing, counters and conversion.
    return searchApplicationTypes(request, null);
  }

  @Override
  public ApplicationTypes searchApplicationTypes(final HttpServletRequest request, final SearchFilter searchFilter) throws Exception {
    // The request must carry a UserContext under this attribute, because it supplies the database
    // connection and is handed to the filter and to the commands.
    final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

    final List<ConnectionType> applicationTypeList = new ArrayList<>();
    // The connection closes after the select and post-processing, and conversion runs after that,
    // so convert must use nothing but the getters of the objects already retrieved.
    try (TNConnection connection = context.beginConnection()) {
      final Criteria criteria = getFilteredCriteria(searchFilter, context);
      applicationTypeList.addAll(ConnectionTypePeer.doSelect(criteria, connection));
      // This count is taken before filterPostProcess runs, and ResponseItemCount is taken after
      // conversion, so the two attributes give the size before and after post-processing.
      request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", applicationTypeList.size());
      // The raw List cast lets the ConnectionType list be passed to the inherited post-processing
      // method regardless of the element type that method declares.
      filterPostProcess(searchFilter, (List) applicationTypeList);
    }

    final ApplicationTypes responseList = new ApplicationTypes();
    for (final ConnectionType applicationType : applicationTypeList) {
      responseList.add(convert(applicationType));
    }

    request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
    return responseList;
  }

  @Override
  public ApplicationType createApplicationType(final HttpServletRequest request, final ApplicationType requestApplicationType) throws Exception {
    final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

    // A missing body is rejected before any database work.
    if (requestApplicationType == null) {
      throw new BadRequestException();
    }

    // Starting from a new ConnectionType means that fields the request leaves null keep whatever
    // values a fresh ConnectionType holds.
    return save(new ConnectionType(), requestApplicationType, context);
  }

  @Override
  public ApplicationType describeApplicationType(final HttpServletRequest request, final Integer applicationTypeID) throws Exception {
    final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

    final ConnectionType applicationType;
    try (TNConnection connection = context.beginConnection()) {
      applicationType = ConnectionTypePeer.retrieveByPK(applicationTypeID, connection);
    }

    return convert(applicationType);
  }

  @Override
  public ApplicationType modifyApplicationType(final HttpServletRequest request, final Integer applicationTypeID, final ApplicationType requestApplicationTypeUser) throws Exception {
    final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

    final ConnectionType applicationType;
    try (TNConnection connection = context.beginConnection()) {
      // The stored row is loaded first, so that save can overlay only the request's non-null
      // fields, which gives modify its rule of leaving unset elements unchanged.
      applicationType = ConnectionTypePeer.retrieveByPK(applicationTypeID, connection);
    }

    if (requestApplicationTypeUser == null) {
      throw new BadRequestException();
    }

    return save(applicationType, requestApplicationTypeUser, context);
  }

  @Override
  public void deleteApplicationType(final HttpServletRequest request, final Integer applicationTypeID) throws Exception {
    final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

    // The path template already restricts the ID to digits; this check covers any direct call that
    // passes null.
    if (applicationTypeID == null) {
      throw new BadRequestException();
    }

    try {
      new ConnectionTypeDeleteCommand(applicationTypeID, context).execute();
    } catch (ObjectNotFoundSQLException e) {
      // it's deleted, that's the main thing
    } catch (Exception ex) {
      // A delete blocked by an integrity constraint becomes a ValidationException with the
      // "error.connectionTypeInUse" resource, and any other failure is rethrown unchanged.
      if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
        throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.connectionTypeInUse"));
      } else {
        throw ex;
      }
    }
  }

  /**
   * Name and description are always copied when non-null, while direction, protocol, port type and
   * ports are copied only for non-authoritative types; for authoritative types those four are
   * skipped without any error, whereas recommendationsMode is rejected with one.
   */
  private ApplicationType save(final ConnectionType connectionType, final ApplicationType applicationType, final UserContext context) throws Exception {
    if (applicationType.getName() != null) {
      connectionType.setName(applicationType.getName());
    }
    if (applicationType.getDescription() != null) {
      connectionType.setDescription(applicationType.getDescription());
    }
    if (!connectionType.isAuthoritative()) {
      if (applicationType.getDirection() != null) {
        connectionType.setDirection(applicationType.getDirection().getValue());
      }
      if (applicationType.getProtocol() != null) {
        connectionType.setProtocol(applicationType.getProtocol().getValue());
      }
      if (applicationType.getPortType() != null) {
        connectionType.setPortType(applicationType.getPortType().getValue());
      }
      if (applicationType.getPortListID() != null) {
        // A port list ID of 0 clears the link: a request with portListID 0 stores null, and a
        // request with portListID 7 stores 7.
        if (applicationType.getPortListID() == 0) {
          connectionType.setPortListID(null);
        } else {
          connectionType.setPortListID(applicationType.getPortListID());
        }
      }
      if (applicationType.getPortMultiple() != null) {
        // Null and empty entries are dropped before joining, so ["80", "", null, "443"] is stored
        // as "80,443". None of these port fields changes portType itself, and convert reports only
        // the field that matches the stored port type.
        connectionType.setPorts(Stream.of(applicationType.getPortMultiple())
            .filter(s -> s != null && !s.isEmpty())
            .collect(Collectors.joining(",")));
      }
    }

    // A non-null recommendationsMode is applied only to types where recommendations are ignorable.
    // Otherwise it is rejected, and the message depends on whether the type is authoritative.
    if (applicationType.getRecommendationsMode() != null) {
      if (connectionType.isRecommendationsIgnorable()) {
        connectionType.setRecommendationsMode(applicationType.getRecommendationsMode().getValue());
      } else if (connectionType.isAuthoritative()) {
        throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.connectionTypeReadOnly"));
      } else {
        throw new ValidationException(PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);
      }
    }

    try {
      // An AuthorizationException from the save command becomes a 403 ForbiddenException, and
      // other exceptions propagate unchanged.
      new ConnectionTypeSaveCommand(connectionType, false, context).execute();
    } catch (final AuthorizationException ex) {
      throw new ForbiddenException();
    }

    // The response is built from the merged, saved object, not from the request, so fields the
    // request left unset show their stored values.
    return convert(connectionType);
  }

  private ApplicationType convert(final ConnectionType connectionType) {
    // The stored port type decides which port field is returned: MULTIPLE fills portMultiple,
    // PORT_LIST fills portListID, and any other type leaves both null.
    final ApplicationType.PortType portType = ApplicationType.PortType.forValue(connectionType.getPortType());

    String[] portMultiple = null;
    Integer portListID = null;
    switch (portType) {
      case MULTIPLE:
        // The split removes whitespace around each comma, reversing save's join; for example, "80,
        // 443 ,8080" becomes ["80", "443", "8080"].
        portMultiple = connectionType.getPorts().split("\\s*,\\s*");
        break;
      case PORT_LIST:
        portListID = connectionType.getPortListID();
        break;
      default :
        break;
    }

    ApplicationType.RecommendationsMode recommendationsMode = null;
    // recommendationsMode is reported only for types where recommendations are ignorable, which
    // matches the only case in which save accepts it.
    if (connectionType.isRecommendationsIgnorable()) {
      recommendationsMode = ApplicationType.RecommendationsMode.forValue(connectionType.getRecommendationsMode());
    }

    // minimumAgentVersion comes from the summary getter, and because save never writes it, this
    // API can search on that field and return it but never change it.
    return new ApplicationType()
        .withID(connectionType.getConnectionTypeID())
        .withName(connectionType.getName())
        .withDescription(connectionType.getDescription())
        .withMinimumAgentVersion(connectionType.getSummaryMinimumAgentVersion())
        .withDirection(ApplicationType.Direction.forValue(connectionType.getDirection()))
        .withProtocol(ApplicationType.Protocol.forValue(connectionType.getProtocol()))
        .withPortType(portType)
        .withPortMultiple(portMultiple)
        .withPortListID(portListID)
        .withRecommendationsMode(recommendationsMode);
  }
}
