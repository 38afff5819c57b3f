/*
 * Implements the stateful configuration REST contract by translating between the API object
 * StatefulConfiguration and the stored StatefulFilter entity. Each handler reads the UserContext
 * that an earlier stage stored as a request attribute. Reads open a TNConnection in
 * try-with-resources and query StatefulFilterPeer. Create and modify both go through save, which
 * copies only the non-null request fields onto an entity and runs StatefulFilterSaveCommand;
 * delete runs StatefulFilterDeleteCommand. Every returned object comes from convert, which reports
 * logging flags and connection limits only when the matching inspection or limit flag is on.
 * Search criteria are built by the base class from the columns registered in the constructor.
 */
package com.pelsavio.ds.api.base.statefulconfiguration.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.statefulconfiguration.contract.IStatefulConfigurationAPI;
import com.pelsavio.ds.api.base.statefulconfiguration.objects.StatefulConfiguration;
import com.pelsavio.ds.api.base.statefulconfiguration.objects.StatefulConfigurations;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.StatefulFilterDeleteCommand;
import com.pelsavio.ds.network.core.command.StatefulFilterSaveCommand;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class StatefulConfigurationAPI extends API<Integer> implements IStatefulConfigurationAPI {
    
    /**
     * Each registration pairs a field name used in the API objects with a name that follows the
     * StatefulFilter property naming (DenyTcpECNFlags matches setDenyTcpECNFlags). The base class
     * uses these pairs when it turns a SearchFilter into Criteria. The numeric columns search the
     * stored limit value, which save sets to 0 when a limit is turned off.
     */
    public StatefulConfigurationAPI() {
        super(StatefulFilter.getSchemaTableStatic());
        addStringSearchColumn("name", "Name");
        addStringSearchColumn("description", "Description");
        addBooleanSearchColumn("denyPacketsContainingCwrOrEceEnabled", "DenyTcpECNFlags");
        addBooleanSearchColumn("tcpStatefulInspectionEnabled", "EnableTCPStatefulInspection");
        addBooleanSearchColumn("tcpStatefulLoggingEnabled", "EnableTCPStatefulLogging");
        addBooleanSearchColumn("udpStatefulInspectionEnabled", "EnableUDPStatefulInspection");
        addBooleanSearchColumn("udpStatefulLoggingEnabled", "EnableUDPStatefulLogging");
        addBooleanSearchColumn("icmpStatefulInspectionEnabled", "EnableICMPStatefulInspection");
        addBooleanSearchColumn("icmpStatefulLoggingEnabled", "EnableICMPStatefulLogging");
        addNumericSearchColumn("maxIncomingConnections", "LimitIncomingConnectionsTo");
        addNumericSearchColumn("maxOutgoingConnections", "LimitOutgoingConnectionsTo");
        addNumericSearchColumn("maxHalfOpenConnections", "LimitHalfOpenConnectionsTo");
    }

    @Override
    public StatefulConfigurations listStatefulConfigurations(HttpServletRequest request) throws Exception {
        // Takes the same query and conversion path as search, with a null filter standing for no
        // filtering.
        return searchStatefulConfigurations(request, null);
    }

    @Override
    public StatefulConfigurations searchStatefulConfigurations(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
        // The request must carry this attribute; if it is absent the cast yields null and
        // context.beginConnection() throws NullPointerException.
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

        List<StatefulFilter> statefulFilterList = new ArrayList<>();
        // The connection is closed as soon as the select and post-processing finish; conversion to
        // API objects happens afterwards, working from the entities already loaded into the list.
        try(TNConnection connection = context.beginConnection()) {
            Criteria criteria = getFilteredCriteria(searchFilter, context);
            statefulFilterList.addAll(StatefulFilterPeer.doSelect(criteria, connection));
            // Records the row count before filterPostProcess, while ResponseItemCount below
            // records it after conversion; for example, 10 rows pulled and 3 dropped by
            // post-processing give 10 here and 7 later.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", statefulFilterList.size());
            // Receives the same list that is converted below, so any change it makes to that list
            // is what the caller gets; the raw cast is needed because the list is typed as
            // StatefulFilter.
            filterPostProcess(searchFilter, (List) statefulFilterList);
        }

        StatefulConfigurations responseList = new StatefulConfigurations();
        for (StatefulFilter statefulFilter : statefulFilterList) {
            responseList.add(convert(statefulFilter));
        }
        
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());

        return responseList;
    }

    @Override
    public StatefulConfiguration createStatefulConfiguration(HttpServletRequest request, StatefulConfiguration requestStatefulConfiguration) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Rejected before anything is built or saved, since save dereferences the request object
        // on its first line.
        if (requestStatefulConfiguration == null) throw new BadRequestException();
        
        // A fresh entity means fields left null in the request keep whatever defaults
        // StatefulFilter has, because save only copies non-null values.
        return save(new StatefulFilter(), requestStatefulConfiguration, context);
    }

    @Override
    public StatefulConfiguration describeStatefulConfiguration(HttpServletRequest request, Integer statefulConfigurationID) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

        StatefulFilter statefulFilter;
        try(TNConnection connection = context.beginConnection()) {
            // The entity is fetched inside the try block and converted only after the connection
            // closes; any lookup failure propagates unchanged to the caller.
            statefulFilter = StatefulFilterPeer.retrieveByPK(statefulConfigurationID, connection);
        }
        return convert(statefulFilter);
    }

    @Override
    public StatefulConfiguration modifyStatefulConfiguration(HttpServletRequest request, Integer statefulConfigurationID, StatefulConfiguration requestStatefulConfiguration) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

        StatefulFilter statefulFilter;
        try(TNConnection connection = context.beginConnection()) {
            // The lookup runs before the null-body check, so an exception from the lookup takes
            // precedence over BadRequestException when both apply.
            statefulFilter = StatefulFilterPeer.retrieveByPK(statefulConfigurationID, connection);
        }
        
        if (requestStatefulConfiguration == null) throw new BadRequestException();
        
        return save(statefulFilter, requestStatefulConfiguration, context);
    }

    @Override
    public void deleteStatefulConfiguration(HttpServletRequest request, Integer statefulConfigurationID) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        
        // Needed because the command below receives the ID directly; a null would otherwise reach
        // the delete command.
        if (statefulConfigurationID == null) throw new BadRequestException();

        try {
            // A missing row is swallowed, so deleting an unknown ID returns normally and repeating
            // a delete has the same visible result as the first.
            new StatefulFilterDeleteCommand(statefulConfigurationID, context).execute();
        } catch (ObjectNotFoundSQLException e) {
            // Stateful configuration doesn't exist.
        } catch (Exception ex) {
            // A foreign-key style violation means other records still refer to this configuration,
            // and it is turned into a ValidationException carrying a localized message key; every
            // other failure is rethrown as is.
            if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
                // The stateful configuration to be deleted is still in use.
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.statefulFilterInUse"));
            } else {
                throw ex;
            }
        }
    }

    /**
     * Applies a partial update: each request field is copied only when non-null, so omitted fields
     * keep their stored values. The entity is then saved through the save command and re-read
     * through convert to build the response.
     */
    private StatefulConfiguration save(StatefulFilter statefulFilter, StatefulConfiguration statefulConfiguration, UserContext context) throws Exception {
        
        if (statefulConfiguration.getName() != null) statefulFilter.setName(statefulConfiguration.getName());
        if (statefulConfiguration.getDescription() != null) statefulFilter.setDescription(statefulConfiguration.getDescription());
        if (statefulConfiguration.isDenyFragmentedPacketsEnabled() != null) statefulFilter.setDenyFragmentedPackets(statefulConfiguration.isDenyFragmentedPacketsEnabled());
        if (statefulConfiguration.isDenyPacketsContainingCwrOrEceEnabled() != null) statefulFilter.setDenyTcpECNFlags(statefulConfiguration.isDenyPacketsContainingCwrOrEceEnabled());
        if (statefulConfiguration.isTCPStatefulInspectionEnabled() != null) statefulFilter.setEnableTCPStatefulInspection(statefulConfiguration.isTCPStatefulInspectionEnabled());
        if (statefulConfiguration.isTCPStatefulLoggingEnabled() != null) statefulFilter.setEnableTCPStatefulLogging(statefulConfiguration.isTCPStatefulLoggingEnabled());
        if (statefulConfiguration.isUDPStatefulInspectionEnabled() != null) statefulFilter.setEnableUDPStatefulInspection(statefulConfiguration.isUDPStatefulInspectionEnabled());
        if (statefulConfiguration.isUDPStatefulLoggingEnabled() != null) statefulFilter.setEnableUDPStatefulLogging(statefulConfiguration.isUDPStatefulLoggingEnabled());
        if (statefulConfiguration.isICMPStatefulInspectionEnabled() != null) statefulFilter.setEnableICMPStatefulInspection(statefulConfiguration.isICMPStatefulInspectionEnabled());
        if (statefulConfiguration.isICMPStatefulLoggingEnabled() != null) statefulFilter.setEnableICMPStatefulLogging(statefulConfiguration.isICMPStatefulLoggingEnabled());
        // A limit of 0 means no limit: it stores 0 and clears the enable flag, while any other
        // value stores the value and sets the flag. For example, 100 gives
        // LimitIncomingConnectionsTo=100 with LimitIncomingConnections=true. A later convert then
        // reports 0 back as null rather than 0.
        if (statefulConfiguration.getMaxIncomingConnections() != null) {
            // The Integer is unboxed for this comparison, so it compares values rather than object
            // identity.
            if (statefulConfiguration.getMaxIncomingConnections() == 0) {
                statefulFilter.setLimitIncomingConnectionsTo(0);
                statefulFilter.setLimitIncomingConnections(false);
            } else {
                statefulFilter.setLimitIncomingConnectionsTo(statefulConfiguration.getMaxIncomingConnections());
                statefulFilter.setLimitIncomingConnections(true);
            }
        }
        if (statefulConfiguration.getMaxOutgoingConnections() != null) {
            if (statefulConfiguration.getMaxOutgoingConnections() == 0) {
                statefulFilter.setLimitOutgoingConnectionsTo(0);
                statefulFilter.setLimitOutgoingConnections(false);
            } else {
                statefulFilter.setLimitOutgoingConnectionsTo(statefulConfiguration.getMaxOutgoingConnections());
                statefulFilter.setLimitOutgoingConnections(true);
            }
        }
        if (statefulConfiguration.getMaxHalfOpenConnections() != null) {
            if (statefulConfiguration.getMaxHalfOpenConnections() == 0) {
                statefulFilter.setLimitHalfOpenConnectionsTo(0);
                statefulFilter.setLimitHalfOpenConnections(false);
            } else {
                statefulFilter.setLimitHalfOpenConnectionsTo(statefulConfiguration.getMaxHalfOpenConnections());
                statefulFilter.setLimitHalfOpenConnections(true);
            }
        }

        try {
            // Only AuthorizationException is mapped, to a 403 ForbiddenException; validation and
            // database errors from the command propagate to the caller unchanged.
            new StatefulFilterSaveCommand(statefulFilter, context).execute();
        } catch (AuthorizationException ex) {
            throw new ForbiddenException();
        }
        return convert(statefulFilter);
    }

    /**
     * Builds the API view of an entity, hiding settings that have no effect. A logging flag is
     * reported only when its protocol's inspection is on. The three connection limits are reported
     * only when TCP inspection and the individual limit flag are both on; otherwise each is left
     * null.
     */
    private StatefulConfiguration convert(StatefulFilter statefulFilter) {
        Boolean tcpStatefulLoggingEnabled = null;
        Boolean udpStatefulLoggingEnabled = null;
        Boolean icpmStatefulLoggingEnabled = null;
        Integer maxIncomingConnections = null;
        Integer maxOutgoingConnections = null;
        Integer maxHalfOpenConnections = null;
        
        // TCP inspection also gates the connection limits. With TCP inspection off, all three
        // limits come back null even if limits are stored, and with it on but
        // LimitIncomingConnections false, maxIncomingConnections is null.
        if (statefulFilter.getEnableTCPStatefulInspection()) {
            tcpStatefulLoggingEnabled = statefulFilter.getEnableTCPStatefulLogging();
            
            if (statefulFilter.getLimitIncomingConnections()) maxIncomingConnections = statefulFilter.getLimitIncomingConnectionsTo();
            if (statefulFilter.getLimitOutgoingConnections()) maxOutgoingConnections = statefulFilter.getLimitOutgoingConnectionsTo();
            if (statefulFilter.getLimitHalfOpenConnections()) maxHalfOpenConnections = statefulFilter.getLimitHalfOpenConnectionsTo();
        }
        
        if (statefulFilter.getEnableUDPStatefulInspection()) udpStatefulLoggingEnabled = statefulFilter.getEnableUDPStatefulLogging();
        
        if (statefulFilter.getEnableICMPStatefulInspection()) icpmStatefulLoggingEnabled = statefulFilter.getEnableICMPStatefulLogging();

        // The ID, name, description, both deny flags and the three inspection flags are always
        // copied; only the logging flags and limits can be null because of the checks above.
        return new StatefulConfiguration()
            .withID(statefulFilter.getStatefulFilterID())
            .withName(statefulFilter.getName())
            .withDescription(statefulFilter.getDescription())
            .withDenyFragmentedPacketsEnabled(statefulFilter.getDenyFragmentedPackets())
            .withDenyPacketsContainingCwrOrEceEnabled(statefulFilter.getDenyTcpECNFlags())
            .withTCPStatefulInspectionEnabled(statefulFilter.getEnableTCPStatefulInspection())
            .withTCPStatefulLoggingEnabled(tcpStatefulLoggingEnabled)
            .withMaxIncomingConnections(maxIncomingConnections)
            .withMaxOutgoingConnections(maxOutgoingConnections)
            .withMaxHalfOpenConnections(maxHalfOpenConnections)
            .withUDPStatefulInspectionEnabled(statefulFilter.getEnableUDPStatefulInspection())
            .withUDPStatefulLoggingEnabled(udpStatefulLoggingEnabled)
            .withICMPStatefulInspectionEnabled(statefulFilter.getEnableICMPStatefulInspection())
            .withICMPStatefulLoggingEnabled(icpmStatefulLoggingEnabled)
        ;
    }
}
