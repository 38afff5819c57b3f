/*
 * Implements the directory list REST contract on top of the anti-malware scan directory list
 * table. Each request reads its UserContext from a request attribute. Reads open a TNConnection in
 * try-with-resources and close it before rows are converted, while writes go through the save and
 * delete command objects. Create and modify both funnel into save, which merges the non-null
 * fields of the API object into a table row, runs the save command and converts the row back.
 * Items are stored in the row as one newline-joined string and split apart again in convert.
 */
package com.pelsavio.ds.api.base.directorylist.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.antimalware.AntiMalwarePluginConstants;
import com.pelsavio.ds.antimalware.core.command.ScanDirectoryListDeleteCommand;
import com.pelsavio.ds.antimalware.core.command.ScanDirectoryListSaveCommand;
import com.pelsavio.ds.antimalware.db.ScanDirectoryList;
import com.pelsavio.ds.antimalware.db.ScanDirectoryListPeer;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.directorylist.contract.IDirectoryListAPI;
import com.pelsavio.ds.api.base.directorylist.objects.DirectoryList;
import com.pelsavio.ds.api.base.directorylist.objects.DirectoryLists;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class DirectoryListAPI extends API<Integer> implements IDirectoryListAPI {

    /**
     * Binds the base class to the scan directory list table and registers name and description as
     * string search columns.
     */
    public DirectoryListAPI() {
        super(ScanDirectoryList.getSchemaTableStatic());
        addStringSearchColumn("name", "Name");
        addStringSearchColumn("description", "Description");
    }

    @Override
    public DirectoryLists listDirectoryLists(HttpServletRequest request) throws Exception {
        // Passing a null filter makes listing an unfiltered search, so the same counting
        // attributes are set on the request.
        return searchDirectoryLists(request, null);
    }

    @Override
    public DirectoryLists searchDirectoryLists(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        List<ScanDirectoryList> scanDirectoryLists = new ArrayList<>();

        try (TNConnection con = userContext.beginConnection()) {
            Criteria crit = getFilteredCriteria(searchFilter, userContext);
            scanDirectoryLists.addAll(ScanDirectoryListPeer.doSelect(crit, con));
            // Records how many rows the query returned before post-processing, while
            // ResponseItemCount below records how many are sent back; the two differ only if
            // filterPostProcess changes the list.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", scanDirectoryLists.size());
            // The raw List cast lets the typed list be passed to the base-class post-processing;
            // the response is built from this same list afterwards, so any change made to it shows
            // up in the result.
            filterPostProcess(searchFilter, (List) scanDirectoryLists);
        }

        DirectoryLists response = new DirectoryLists();
        for (ScanDirectoryList scanDirectoryList : scanDirectoryLists){
            response.add(convert(scanDirectoryList));
        }
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", response.size());
        return response;
    }

    @Override
    public DirectoryList createDirectoryList(HttpServletRequest request, DirectoryList directoryList) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if(directoryList == null){
            throw new BadRequestException();
        }
        // A fresh row is used, so any field the body leaves null keeps the row's default value.
        return save(new ScanDirectoryList(), directoryList, userContext);
    }

    @Override
    public DirectoryList describeDirectoryList(HttpServletRequest request, Integer directoryListID) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        ScanDirectoryList scanDirectoryList;
        try (TNConnection con = userContext.beginConnection()) {
            scanDirectoryList = ScanDirectoryListPeer.retrieveByPK(directoryListID, con);
        }
        // Conversion runs after the connection is closed and works only on the row already loaded.
        return convert(scanDirectoryList);
    }

    @Override
    public DirectoryList modifyDirectoryList(HttpServletRequest request, Integer directoryListID, DirectoryList directoryList) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        ScanDirectoryList scanDirectoryList;
        try (TNConnection con = userContext.beginConnection()) {
            scanDirectoryList = ScanDirectoryListPeer.retrieveByPK(directoryListID, con);
        }
        if(directoryList == null){
            throw new BadRequestException();
        }
        // The loaded row goes to save, which overwrites only the fields that are non-null in the
        // body, so omitted fields keep their stored values.
        return save(scanDirectoryList, directoryList, userContext);
    }

    @Override
    public void deleteDirectoryList(HttpServletRequest request, Integer directoryListID) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if(directoryListID == null){
            throw new BadRequestException();
        }
        try {
            new ScanDirectoryListDeleteCommand(directoryListID, userContext).execute();
        } catch(ObjectNotFoundSQLException ignore) {
            // a directory list that is already gone is not treated as an error
        } catch(Exception e) {
            // An integrity-constraint failure, such as a list that is still referenced elsewhere,
            // becomes a ValidationException keyed to the list-in-use message; any other failure is
            // rethrown unchanged.
            if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                throw new ValidationException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.scanDirectoryListInUseCannotDelete"));
            } else {
                throw e;
            }
        }
    }

    private DirectoryList save(ScanDirectoryList scanDirectoryList, DirectoryList directoryList, UserContext userContext) throws Exception {
        if(directoryList.getName() != null) {
            scanDirectoryList.setName(directoryList.getName());
        }
        if(directoryList.getDescription() != null) {
            scanDirectoryList.setDescription(directoryList.getDescription());
        }
        if(directoryList.getItems() != null) {
            // Null and empty entries are dropped before joining, for example ["C:\a", "", null,
            // "D:\b"] becomes "C:\a\nD:\b", and an empty array stores "". Entries made only of
            // whitespace are not empty, so they pass this filter.
            scanDirectoryList.setItems(Stream.of(directoryList.getItems())
                    .filter(s -> s != null && !s.isEmpty())
                    .collect(Collectors.joining("\n")));
        }
        try {
            new ScanDirectoryListSaveCommand(scanDirectoryList, false, userContext).execute();
        } catch (AuthorizationException e) {
            throw new ForbiddenException();
        }
        return convert(scanDirectoryList);
    }

    private DirectoryList convert(ScanDirectoryList scanDirectoryList){
      // The split removes whitespace around each newline, so "a \n b" gives ["a", "b"], but it
      // leaves leading and trailing whitespace on the whole string alone; a stored empty string
      // gives a one-element array holding "".
      return new DirectoryList()
              .withID(scanDirectoryList.getScanDirectoryListID())
              .withName(scanDirectoryList.getName())
              .withDescription(scanDirectoryList.getDescription())
              .withItems((scanDirectoryList.getItems().split("\\s*\n\\s*")));
    }
}
