/*
 * Serves the MAC list REST operations by mapping between stored MAC list rows and the JSON-facing
 * MAC list objects. Every handler takes the user context from a request attribute. Reads open a
 * connection from that context inside try-with-resources and query through MACListPeer, while
 * writes go through save and delete commands built with the same context. Create and modify share
 * one merge-and-save routine, and every returned MAC list object passes through one converter that
 * turns the newline-joined items column back into an array.
 */
package com.pelsavio.ds.api.base.maclist.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.maclist.contract.IMACListAPI;
import com.pelsavio.ds.api.base.maclist.objects.MACLists;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.MACListDeleteCommand;
import com.pelsavio.ds.network.core.command.MACListSaveCommand;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class MACListAPI extends API<Integer> implements IMACListAPI {

    /**
     * Passes the table schema to the base class and registers name and description as the string
     * columns a search filter may target.
     */
    public MACListAPI() {
        super(MACList.getSchemaTableStatic());
        this.addStringSearchColumn("name", "Name");
        this.addStringSearchColumn("description", "Description");
    }

    @Override
    public MACLists listMACLists(HttpServletRequest httpServletRequest) throws Exception {
        // Listing is a search with a null filter, so both share criteria building and the
        // item-count request attributes.
        return searchMACLists(httpServletRequest, null);
    }

    @Override
    public MACLists searchMACLists(HttpServletRequest httpServletRequest, SearchFilter searchFilter) throws Exception {
        final UserContext userContext = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");

        final List<MACList> dbMACListList = new ArrayList<>();
        // The connection closes once rows are loaded and post-processed; the conversion below
        // works only on the loaded objects.
        try (TNConnection c = userContext.beginConnection()) {
            Criteria criteria = getFilteredCriteria(searchFilter, userContext);
            dbMACListList.addAll(MACListPeer.doSelect(criteria, c));
            // Set before filterPostProcess, so it counts the rows the query returned; the response
            // item count set later counts the converted results.
            httpServletRequest.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbMACListList.size());
            filterPostProcess(searchFilter, (List) dbMACListList);
        }

        MACLists responseList = new MACLists();
        for (MACList dbMACList : dbMACListList) {
            responseList.add(convert(dbMACList));
        }
        httpServletRequest.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public com.pelsavio.ds.api.base.maclist.objects.MACList createMACList(HttpServletRequest httpServletRequest, com.pelsavio.ds.api.base.maclist.objects.MACList requestMACList) throws Exception {
        final UserContext userContext = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");
        if (requestMACList == null) {
            throw new BadRequestException();
        }

        // Starting from a fresh row means that save leaves unset any field that is null in the
        // request.
        return save(new MACList(), requestMACList, userContext);
    }

    @Override
    public com.pelsavio.ds.api.base.maclist.objects.MACList describeMACList(HttpServletRequest httpServletRequest, Integer macListID) throws Exception {
        final UserContext userContext = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");

        MACList dbMACList;
        // The connection is closed before convert runs, which reads only fields of the retrieved
        // object.
        try (TNConnection c = userContext.beginConnection()) {
            dbMACList = MACListPeer.retrieveByPK(macListID, c);
        }
        return convert(dbMACList);
    }

    @Override
    public com.pelsavio.ds.api.base.maclist.objects.MACList modifyMACList(HttpServletRequest httpServletRequest, Integer macListID, com.pelsavio.ds.api.base.maclist.objects.MACList requestMACList) throws Exception {
        final UserContext userContext = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");

        MACList dbMACList;
        try (TNConnection c = userContext.beginConnection()) {
            dbMACList = MACListPeer.retrieveByPK(macListID, c);
        }

        // Checked after the lookup, so a lookup failure surfaces before a missing body is
        // reported.
        if (requestMACList == null) {
            throw new BadRequestException();
        }

        return save(dbMACList, requestMACList, userContext);
    }

    @Override
    public void deleteMACList(HttpServletRequest httpServletRequest, Integer macListID) throws Exception {
        final UserContext userContext = (UserContext) httpServletRequest.getAttribute("com.pelsavio.ds.api.UserContext");

        if (macListID == null) {
            throw new BadRequestException();
        }

        // Deleting a list that is already gone returns normally, so a repeated delete succeeds. An
        // integrity constraint violation becomes a validation error keyed error.mACListInUse, and
        // any other failure is rethrown unchanged.
        try {
            new MACListDeleteCommand(macListID, userContext).execute();
        } catch (ObjectNotFoundSQLException ignored) {
            // Not found means we are done already
        } catch (Exception e) {
            if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.mACListInUse"));
            }
            throw e;
        }
    }

    /**
     * Merges only non-null request fields into the row, so a modify that sends just a name keeps
     * the stored description and items. Items drop null and empty entries, keep whitespace-only
     * ones, and are joined with newlines: ["aa", "", null, "bb"] is stored as "aa\nbb", and an
     * empty array stores an empty string. An AuthorizationException from the save command becomes
     * a ForbiddenException.
     */
    private com.pelsavio.ds.api.base.maclist.objects.MACList save(MACList dbMACList, com.pelsavio.ds.api.base.maclist.objects.MACList macList, UserContext userContext) throws Exception {
        if (macList.getName() != null) {
            dbMACList.setName(macList.getName());
        }
        if (macList.getDescription() != null) {
            dbMACList.setDescription(macList.getDescription());
        }
        if (macList.getItems() != null) {
            dbMACList.setItems(
                    Stream.of(macList.getItems()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining("\n"))
            );
        }

        try {
            new MACListSaveCommand(dbMACList, userContext).execute();
        } catch (AuthorizationException e) {
            throw new ForbiddenException();
        }
        return convert(dbMACList);
    }

    private com.pelsavio.ds.api.base.maclist.objects.MACList convert(MACList dbMACList) {
        // Splits the stored items on each newline together with the whitespace around it, so "aa
        // \n  bb" yields ["aa", "bb"]. An empty column yields one empty string, and whitespace
        // before the first item or after the last one stays.
        return new com.pelsavio.ds.api.base.maclist.objects.MACList()
                .withID(dbMACList.getMACListID())
                .withName(dbMACList.getName())
                .withDescription(dbMACList.getDescription())
                .withItems(dbMACList.getItems().split("\\s*\n\\s*"));
    }
}
