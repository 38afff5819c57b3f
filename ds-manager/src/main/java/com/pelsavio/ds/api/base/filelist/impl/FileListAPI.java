/*
 * Serves the file list REST endpoints by mapping FileList request objects onto stored ScanFileList
 * rows. Each handler reads the UserContext that earlier request processing placed on the servlet
 * request, and uses it for connections and commands. Reads fetch rows through ScanFileListPeer and
 * then convert them. Create and modify both end in save, which copies only non-null fields, runs
 * the save command and converts the result back. Items are stored as one newline-joined string and
 * split back into an array on read.
 */
package com.pelsavio.ds.api.base.filelist.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.antimalware.AntiMalwarePluginConstants;
import com.pelsavio.ds.antimalware.core.command.ScanFileListDeleteCommand;
import com.pelsavio.ds.antimalware.core.command.ScanFileListSaveCommand;
import com.pelsavio.ds.antimalware.db.ScanFileList;
import com.pelsavio.ds.antimalware.db.ScanFileListPeer;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.filelist.contract.IFileListAPI;
import com.pelsavio.ds.api.base.filelist.objects.FileList;
import com.pelsavio.ds.api.base.filelist.objects.FileLists;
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

/**
 * API for interacting with file list objects.
 */
public class FileListAPI extends API<Integer> implements IFileListAPI {
	/**
	 * Class constructor.
	 */
	public FileListAPI() {
		super(ScanFileList.getSchemaTableStatic());
		
		// Registers name and description as string columns that a search filter can refer to.
		this.addStringSearchColumn("name", "Name");
		this.addStringSearchColumn("description", "Description");
	}
	
	@Override
	public FileLists listFileLists(HttpServletRequest httpRequest) throws Exception {
		// Listing reuses the search path with a null filter, so both endpoints share conversion
		// and the response-count attributes.
		return this.searchFileLists(httpRequest, null);
	}
	
	@Override
	public FileLists searchFileLists(HttpServletRequest httpRequest, SearchFilter searchFilter) throws Exception {
		UserContext userContext = (UserContext)httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");
		
		List<ScanFileList> scanFileLists = new ArrayList<ScanFileList>();
		
		try (TNConnection conn = userContext.beginConnection()) {
			Criteria criteria = this.getFilteredCriteria(searchFilter, userContext);
			
			scanFileLists.addAll(ScanFileListPeer.doSelect(criteria, conn));
			
			// Recorded before filterPostProcess runs on the fetched list, so this count and
			// ResponseItemCount can differ if that step drops items.
			httpRequest.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", scanFileLists.size());
			
			this.filterPostProcess(searchFilter, (List) scanFileLists);
		}
		
		FileLists responseList = new FileLists();
		
		// Conversion runs after the try block has closed the connection.
		for (ScanFileList scanFileList : scanFileLists) {
			responseList.add(this.convert(scanFileList));
		}
		
		httpRequest.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
		
		return responseList;
	}
	
	@Override
	public FileList createFileList(HttpServletRequest httpRequest, FileList requestFileList) throws Exception {
		UserContext userContext = (UserContext)httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");
		
		if (requestFileList == null) {
			throw new BadRequestException();
		}
		
		// A fresh ScanFileList means fields left unset in the request stay at the new row's
		// defaults.
		return this.save(new ScanFileList(), requestFileList, userContext);
	}
	
	@Override
	public FileList describeFileList(HttpServletRequest httpRequest, Integer fileListID) throws Exception {
		UserContext userContext = (UserContext)httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");
		
		ScanFileList scanFileList;
		
		try (TNConnection conn = userContext.beginConnection()) {
			scanFileList = ScanFileListPeer.retrieveByPK(fileListID, conn);
		}
		
		return this.convert(scanFileList);
	}
	
	@Override
	public FileList modifyFileList(HttpServletRequest httpRequest, Integer fileListID, FileList requestFileList) throws Exception {
		UserContext userContext = (UserContext)httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");
		
		ScanFileList dbScanFileList;
		
		try (TNConnection conn = userContext.beginConnection()) {
			// The stored row is loaded first so that fields left null in the request keep their
			// current values in save.
			dbScanFileList = ScanFileListPeer.retrieveByPK(fileListID, conn);
		}
		
		if (requestFileList == null) {
			throw new BadRequestException();
		}
		
		return this.save(dbScanFileList, requestFileList, userContext);
	}
	
	@Override
	public void deleteFileList(HttpServletRequest httpRequest, Integer fileListID) throws Exception {
		UserContext userContext = (UserContext)httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");
		
		if (fileListID == null) {
			throw new BadRequestException();
		}
		
		try {
			new ScanFileListDeleteCommand(fileListID, userContext).execute();
		}
		catch (ObjectNotFoundSQLException ex) {
			// A list that is already gone is not an error, so deleting an absent ID returns
			// normally.
			return;
		}
		catch (Exception ex) {
			// A constraint violation is reported as the list being in use rather than passing on
			// the raw database error.
			if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
				throw new ValidationException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.scanFileListInUseCannotDelete"));
			}
			else {
				throw ex;
			}
		}
	}
	
	/**
	 * Applies each non-null field of fileList onto scanFileList, persists it, and returns the
	 * converted row. Items have null and empty entries removed before joining; for example,
	 * ["*.log", "", null, "tmp"] is stored as "*.log\ntmp".
	 */
	private FileList save(ScanFileList scanFileList, FileList fileList, UserContext userContext) throws Exception {
		if (fileList.getName() != null) {
			scanFileList.setName(fileList.getName());
		}
		
		if (fileList.getDescription() != null) {
			scanFileList.setDescription(fileList.getDescription());
		}
		
		if (fileList.getItems() != null) {
			scanFileList.setItems(
				Stream.of(fileList.getItems())
					.filter(s -> (s != null && !s.isEmpty()))
					.collect(Collectors.joining("\n"))
			);
		}
		
		try {
			new ScanFileListSaveCommand(scanFileList, false, userContext).execute();
		}
		catch (AuthorizationException ex) {
			throw new ForbiddenException();
		}
		
		return this.convert(scanFileList);
	}
	
	/**
	 * Splitting on newlines with any surrounding whitespace trims spaces around each line break,
	 * so "a \n  b" becomes ["a", "b"]. Whitespace at the very start or end of the whole string is
	 * kept, and an empty stored string gives a single empty element.
	 */
	private FileList convert(ScanFileList scanFileList) {
		return new FileList()
			.withID(scanFileList.getScanFileListID())
			.withName(scanFileList.getName())
			.withDescription(scanFileList.getDescription())
			.withItems(scanFileList.getItems().split("\\s*\\n\\s*"));
	}
}
