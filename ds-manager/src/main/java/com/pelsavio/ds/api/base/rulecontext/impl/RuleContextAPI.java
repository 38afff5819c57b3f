/*
 * Implements the contexts REST contract by translating between API rule context objects and
 * database rule context rows. Each handler reads the caller's UserContext from a request attribute
 * and uses it to open a connection or to run a save or delete command. Reads fetch rows through
 * RuleContextPeer inside a try-with-resources connection and map each one with convert. Create and
 * modify both go through save, which merges request fields onto a database object before
 * persisting it.
 */
package com.pelsavio.ds.api.base.rulecontext.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.rulecontext.contract.IRuleContextAPI;
import com.pelsavio.ds.api.base.rulecontext.objects.RuleContexts;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.RuleContextDeleteCommand;
import com.pelsavio.ds.network.core.command.RuleContextSaveCommand;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RuleContextAPI extends API<Integer> implements IRuleContextAPI {

    public RuleContextAPI() {
        super(RuleContext.getSchemaTableStatic());
        // Each search column pairs an API field name with the table column it is searched on, so
        // restrictedInterfacesEnabled is matched against ApplyToLockedInterfaces.
        addStringSearchColumn("name", "Name");
        addStringSearchColumn("description", "Description");
        addBooleanSearchColumn("restrictedInterfacesEnabled", "ApplyToLockedInterfaces");
    }

    @Override
    public RuleContexts listContexts(HttpServletRequest request) throws Exception {
        // Listing is a search with a null filter, so both endpoints share one query and conversion
        // path.
        return searchContexts(request, (SearchFilter) null);
    }

    @Override
    public RuleContexts searchContexts(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
        // The UserContext must already be stored in this request attribute before the handler
        // runs, and every handler in this class depends on it.
        UserContext context = ((UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext"));
        List<RuleContext> dbRuleContextList = new ArrayList<>();
        // The connection closes when this block exits, before any row is converted. convert only
        // reads from objects that are already loaded.
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = getFilteredCriteria(searchFilter, context);
            dbRuleContextList.addAll(RuleContextPeer.doSelect(criteria, connection));
            // Records how many rows the database returned, before filterPostProcess sees the list.
            // The count of items actually returned is recorded separately below.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbRuleContextList.size());
            // The raw List cast lets the typed list be passed to filterPostProcess. Conversion
            // then iterates the same list after that call.
            filterPostProcess(searchFilter, (List) dbRuleContextList);
        }
        RuleContexts responseList = new RuleContexts();
        for (RuleContext dbRuleContext : dbRuleContextList) {
            responseList.add(convert(dbRuleContext));
        }
        // Counts the converted items that go into the response.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public com.pelsavio.ds.api.base.rulecontext.objects.RuleContext createContext(HttpServletRequest request, com.pelsavio.ds.api.base.rulecontext.objects.RuleContext requestRuleContext) throws Exception {
        UserContext context = ((UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext"));
        // A missing body is rejected with BadRequestException. save starts from a new database
        // object, so any field the request leaves null takes that object's initial value.
        if (requestRuleContext == null) throw new BadRequestException();
        return save(new RuleContext(), requestRuleContext, context);
    }

    @Override
    public com.pelsavio.ds.api.base.rulecontext.objects.RuleContext describeContext(HttpServletRequest request, Integer contextID) throws Exception {
        RuleContext dbRuleContext;
        UserContext context = ((UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext"));
        try (TNConnection connection = context.beginConnection()) {
            dbRuleContext = RuleContextPeer.retrieveByPK(contextID, connection);
        }
        return convert(dbRuleContext);
    }

    @Override
    public com.pelsavio.ds.api.base.rulecontext.objects.RuleContext modifyContext(HttpServletRequest request, Integer contextID, com.pelsavio.ds.api.base.rulecontext.objects.RuleContext requestRuleContext) throws Exception {
        RuleContext dbRuleContext;
        UserContext context = ((UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext"));
        try (TNConnection connection = context.beginConnection()) {
            // The stored row is loaded first so that save can keep every field the request leaves
            // null.
            dbRuleContext = RuleContextPeer.retrieveByPK(contextID, connection);
        }
        if (requestRuleContext == null) throw new BadRequestException();
        return save(dbRuleContext, requestRuleContext, context);
    }

    @Override
    public void deleteContext(HttpServletRequest request, Integer contextID) throws Exception {
        UserContext context = ((UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext"));
        // A null ID is rejected before any command runs.
        if (contextID == null) throw new BadRequestException();
        try {
            new RuleContextDeleteCommand(contextID, context).execute();
        } catch (ObjectNotFoundSQLException ignored) {
            // A context that does not exist counts as deleted.
        } catch (Exception ex) {
            // A delete refused by an integrity constraint is reported as a ValidationException
            // carrying the error.ruleContextInUse resource. Every other failure is rethrown
            // unchanged.
            if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.ruleContextInUse"));
            }
            throw ex;
        }
    }

    /**
     * Merges the request onto dbRuleContext: each field takes the request value when it is
     * non-null, and otherwise keeps the stored value. For example, stored local=true and
     * remote=false, with a request that sets only remote=true, gives local=true, remote=true and
     * enableOnDomainStatus=true.
     */
    private com.pelsavio.ds.api.base.rulecontext.objects.RuleContext save(RuleContext dbRuleContext, com.pelsavio.ds.api.base.rulecontext.objects.RuleContext ruleContext, UserContext context) throws Exception {
        String name = dbRuleContext.getName();
        if (ruleContext.getName() != null) name = ruleContext.getName();
        String description = dbRuleContext.getDescription();
        if (ruleContext.getDescription() != null) description = ruleContext.getDescription();
        // enableOnDomainStatus ends up true when at least one of the four connection flags below
        // is true. The restricted-interfaces flag does not feed into it.
        boolean enableOnDomainStatus = false;
        Boolean localConnections = dbRuleContext.getAppliesForLocal();
        if (ruleContext.isLocalConnectionsEnabled() != null) localConnections = ruleContext.isLocalConnectionsEnabled();
        enableOnDomainStatus |= localConnections;
        Boolean remoteConnections = dbRuleContext.getAppliesForRemote();
        if (ruleContext.isRemoteConnectionsEnabled() != null)
            remoteConnections = ruleContext.isRemoteConnectionsEnabled();
        enableOnDomainStatus |= remoteConnections;
        Boolean noConnection = dbRuleContext.getAppliesForNotConnected();
        if (ruleContext.isNoConnectionEnabled() != null) noConnection = ruleContext.isNoConnectionEnabled();
        enableOnDomainStatus |= noConnection;
        Boolean noInternet = dbRuleContext.getAppliesForNotConnectedNoInternet();
        if (ruleContext.isNoInternetEnabled() != null) noInternet = ruleContext.isNoInternetEnabled();
        enableOnDomainStatus |= noInternet;
        Boolean restricted = dbRuleContext.getApplyToLockedInterfaces();
        if (ruleContext.isRestrictedInterfacesEnabled() != null)
            restricted = ruleContext.isRestrictedInterfacesEnabled();

        // The merged values are passed to the entity as named parameters, and readParameters
        // applies them together with the caller's context.
        ParametersImpl parameters = new ParametersImpl();
        parameters.put("name", name);
        parameters.put("description", description);
        parameters.put("enableOnDomainStatus", Boolean.valueOf(enableOnDomainStatus));
        parameters.put("ON_DOMAIN_STATUS_DIRECT", localConnections);
        parameters.put("ON_DOMAIN_STATUS_REMOTE", remoteConnections);
        parameters.put("ON_DOMAIN_STATUS_NOT_CONNECTED", noConnection);
        parameters.put("ON_DOMAIN_STATUS_NOT_CONNECTED_NO_INTERNET", noInternet);
        parameters.put("applyToLockedInterfaces", restricted);
        parameters.put("ruleXML", "");

        dbRuleContext.readParameters(parameters, context);
        // The entity is marked as user edited before the save command persists it.
        dbRuleContext.setUserEdited(true);
        try {
            new RuleContextSaveCommand(dbRuleContext, false, context).execute();
        } catch (AuthorizationException ex) {
            throw new ForbiddenException();
        }
        // Returns the saved entity in API form, so the response shows the merged values rather
        // than the request body alone.
        return convert(dbRuleContext);
    }

    /**
     * Builds the API object from the database entity field by field. The minimum agent version is
     * only read here; save never takes it from a request.
     */
    private com.pelsavio.ds.api.base.rulecontext.objects.RuleContext convert(RuleContext dbRuleContext) {
        return new com.pelsavio.ds.api.base.rulecontext.objects.RuleContext()
                .withID(dbRuleContext.getRuleContextID())
                .withName(dbRuleContext.getName())
                .withDescription(dbRuleContext.getDescription())
                .withMinimumAgentVersion(dbRuleContext.getSummaryMinimumAgentVersion())
                .withLocalConnectionsEnabled(dbRuleContext.getAppliesForLocal())
                .withRemoteConnectionsEnabled(dbRuleContext.getAppliesForRemote())
                .withNoConnectionEnabled(dbRuleContext.getAppliesForNotConnected())
                .withNoInternetEnabled(dbRuleContext.getAppliesForNotConnectedNoInternet())
                .withRestrictedInterfacesEnabled(dbRuleContext.getApplyToLockedInterfaces());
    }
}
