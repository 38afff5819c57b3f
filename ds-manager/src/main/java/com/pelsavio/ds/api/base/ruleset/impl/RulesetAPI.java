/*
 * Serves the ruleset endpoints: list, search, create, describe and delete application-control
 * rulesets. Each handler takes the UserContext from a request attribute, sets it as the log
 * context, then works through a connection or a command object, and maps database rows to API
 * objects through convert. Global hash rulesets are kept hidden: search filters them out by type,
 * and describe reports them as not found. Create and delete hand their work to commands and turn
 * some of the commands' failures into request errors.
 */
package com.pelsavio.ds.api.base.ruleset.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.ruleset.contract.IRulesetAPI;
import com.pelsavio.ds.api.base.ruleset.objects.Ruleset;
import com.pelsavio.ds.api.base.ruleset.objects.Rulesets;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.appcontrol.AppControlPluginResources;
import com.pelsavio.ds.appcontrol.core.command.CreateRulesetFromInventoryCommand;
import com.pelsavio.ds.appcontrol.core.command.RulesetDeleteCommand;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.InventoryMetadataPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RulesetAPI extends API<Long> implements IRulesetAPI
{
    /**
     * Maps each public search field name to its ruleset column. The type field only accepts the
     * values of Ruleset.Type.
     */
    public RulesetAPI()
    {
        super(AppControlRuleset.getTableStatic());

        addStringSearchColumn("name", AppControlRuleset.NAME.getName());
        addStringSearchColumn("description", AppControlRuleset.DESCRIPTION.getName());
        addNumericSearchColumn("version", AppControlRuleset.VERSION.getName());
        addChoiceSearchColumn("type", AppControlRuleset.TYPE.getName(), APIEnum.getValueMap(Ruleset.Type.class));
        addDateSearchColumn("created", AppControlRuleset.CREATED.getName());
        addDateSearchColumn("lastUpdated", AppControlRuleset.LASTUPDATED.getName());
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.api.base.ruleset.contract.IRulesetAPI#listRulesets(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public Rulesets listRulesets(HttpServletRequest request) throws Exception 
    {
        // Delegates to the search with no filter, so both endpoints share one query and one
        // conversion path.
        return searchRulesets(request, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.api.base.ruleset.contract.IRulesetAPI#searchRulesets(javax.servlet.http.HttpServletRequest,
     * com.pelsavio.ds.api.SearchFilter)
     */
    @Override
    public Rulesets searchRulesets(HttpServletRequest request, SearchFilter searchFilter) throws Exception 
    {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        List<AppControlRuleset> rulesets = new ArrayList<AppControlRuleset>();
        // Rows are read and post-filtered while the connection is open. Conversion happens after
        // it closes, because convert only reads fields already loaded.
        try (TNConnection connection = context.beginConnection())
        {
            // The filter's criteria are extended with a type check so global hash rulesets never
            // appear, whatever filter the caller sends.
            Criteria criteria = getFilteredCriteria(searchFilter, context)
                .and(new Where(AppControlRuleset.TYPE, Where.NOT_EQUAL, AppControlRuleset.RULESET_TYPE_GLOBAL_HASH));

            rulesets.addAll(AppControlRulesetPeer.doSelect(criteria, connection));

            // Records the row count before filterPostProcess runs, so it counts what the database
            // returned rather than what is sent back. ResponseItemCount, set below, holds the
            // final count.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", rulesets.size());
            filterPostProcess(searchFilter, rulesets);
        }

        Rulesets responseList = new Rulesets();

        for (AppControlRuleset ruleset : rulesets) responseList.add(convert(ruleset));

        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.api.base.ruleset.contract.IRulesetAPI#createRuleset(javax.servlet.http.HttpServletRequest,
     * com.pelsavio.ds.api.base.ruleset.objects.Ruleset, java.lang.Long)
     */
    @Override
    public Ruleset createRuleset(HttpServletRequest request, Ruleset ruleset, Long softwareInventoryID) throws Exception 
    {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        // Checks run in order: missing body, then missing name, then missing inventory ID. The
        // first failure decides the error, and a null description is accepted.
        if (ruleset == null)
        {
            throw new BadRequestException();
        }
        if (ruleset.getName() == null)
        {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.ruleset.missingRulesetName"));
        }
        if (softwareInventoryID == null)
        {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.ruleset.missingSoftwareInventoryID"));
        }

        CreateRulesetFromInventoryCommand command = new CreateRulesetFromInventoryCommand(softwareInventoryID, ruleset.getName(), ruleset.getDescription(), context);
        try
        {
            command.execute();
        }
        catch (IllegalStateException stateError)
        {
            try (TNConnection connection = context.beginConnection())
            {
                InventoryMetadata metadata = InventoryMetadataPeer.retrieveByPK(softwareInventoryID, connection);
                InventoryMetadata.State state = metadata.getState();
                if (state != InventoryMetadata.State.COMPLETE)
                {
                    throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.ruleset.inventoryIncomplete"));
                }
            }

            throw stateError;
        }
        // getSaved returns the persisted row, which is cast so the same convert used by reads can
        // build the response.
        AppControlRuleset dbRuleset = (AppControlRuleset) command.getSaved();

        return convert(dbRuleset);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.api.base.ruleset.contract.IRulesetAPI#describeRuleset(javax.servlet.http.HttpServletRequest,
     * java.lang.Long)
     */
    @Override
    public Ruleset describeRuleset(HttpServletRequest request, Long rulesetID) throws Exception 
    {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        AppControlRuleset dbRuleset;
        try (TNConnection connection = context.beginConnection())
        {
            dbRuleset = AppControlRulesetPeer.retrieveByPK(rulesetID, connection);
            
            // Global rulesets exist in the table but are reported as not found, matching their
            // exclusion from search.
            if (dbRuleset.isGlobal()) throw new NotFoundException();
        }

        return convert(dbRuleset);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.api.base.ruleset.contract.IRulesetAPI#deleteRuleset(javax.servlet.http.HttpServletRequest,
     * java.lang.Long)
     */
    @Override
    public void deleteRuleset(HttpServletRequest request, Long rulesetID) throws Exception 
    {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        // A null ID is rejected up front. An ID that does not exist is handled below and does not
        // fail.
        if (rulesetID == null)
        {
            throw new BadRequestException();
        }

        // Delete is idempotent: deleting a missing or already deleted ruleset returns normally.
        // Any ValidationException with a different resource still reaches the caller.
        try
        {
            new RulesetDeleteCommand(rulesetID, context).execute();
        }
        // already deleted or doesn't exist
        catch (ObjectNotFoundSQLException ex)
        {
        }
        // ignored only when it reports the ruleset as not found
        catch (ValidationException validationError)
        {
            if (!validationError.getResource().equals(AppControlPluginResources.RULESET_NOT_FOUND))
            {
                throw validationError;
            }
        }
    }

    /**
     * Builds the API object from a ruleset row. Null created or lastUpdated dates stay null
     * instead of failing on getTime. The stored type string goes through Ruleset.Type.forValue.
     */
    private Ruleset convert(AppControlRuleset ruleset)
    {
        Long created = null;
        if (ruleset.getCreated() != null)
        {
            created = ruleset.getCreated().getTime();
        }

        Long lastUpdated = null;
        if (ruleset.getLastUpdated() != null)
        {
            lastUpdated = ruleset.getLastUpdated().getTime();
        }

        return new Ruleset().withCreated(created).withDescription(ruleset.getDescription()).withLastUpdated(lastUpdated).withName(ruleset.getName()).withRulesetID(ruleset.getRulesetID())
            .withType(Ruleset.Type.forValue(ruleset.getType())).withVersion(ruleset.getVersion());
    }
}
