/*
 * Serves the file extension list REST operations. Each handler reads the caller's UserContext from
 * a request attribute, opens a short-lived connection from it for reads, and hands writes to save
 * and delete commands. Listing delegates to search, which builds filtered criteria, selects rows,
 * post-filters them and converts each row to the API object. Create and modify both end in save,
 * which copies only the non-null fields onto a new or loaded entity before running the save
 * command. Items are stored as one newline-joined string; save builds that string and convert
 * splits it back into an array.
 */
package com.pelsavio.ds.api.base.fileextensionlist.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.antimalware.AntiMalwarePluginConstants;
import com.pelsavio.ds.antimalware.core.command.ScanFileExtListDeleteCommand;
import com.pelsavio.ds.antimalware.core.command.ScanFileExtListSaveCommand;
import com.pelsavio.ds.antimalware.db.ScanFileExtList;
import com.pelsavio.ds.antimalware.db.ScanFileExtListPeer;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.fileextensionlist.contract.IFileExtensionListAPI;
import com.pelsavio.ds.api.base.fileextensionlist.objects.FileExtensionList;
import com.pelsavio.ds.api.base.fileextensionlist.objects.FileExtensionLists;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class FileExtensionListAPI extends API<Integer> implements IFileExtensionListAPI {
   /**
    * Binds the base API to the scan file extension list table and registers name and description
    * as string search fields that a SearchFilter can use.
    */
   public FileExtensionListAPI() {
      super(ScanFileExtList.getSchemaTableStatic());
      this.addStringSearchColumn("name", "Name");
      this.addStringSearchColumn("description", "Description");
   }

   public FileExtensionLists listFileExtensionLists(HttpServletRequest request) throws Exception {
      // Passing a null filter makes listing go through the same query, counting and conversion
      // steps as search.
      return this.searchFileExtensionLists(request, (SearchFilter)null);
   }

   public FileExtensionLists searchFileExtensionLists(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
      // Every handler except list reads the UserContext from this attribute, so the attribute must
      // be set on the request before these methods run.
      UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
      // The list is declared outside the try block so the loaded rows stay usable after the
      // connection closes.
      List<ScanFileExtList> scanFileExtLists = new ArrayList();
      TNConnection connection = context.beginConnection();
      Throwable primaryException = null;

      try {
         Criteria criteria = this.getFilteredCriteria(searchFilter, context);
         scanFileExtLists.addAll(ScanFileExtListPeer.doSelect(criteria, connection));
         // This count is taken before post-processing, so it reflects rows pulled from the
         // database rather than items returned.
         request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", scanFileExtLists.size());
         this.filterPostProcess(searchFilter, (List)scanFileExtLists);
      } catch (Throwable thrown) {
         primaryException = thrown;
         throw thrown;
      } finally {
         // This hand-written close mirrors try-with-resources. If the body threw, a failure while
         // closing is attached to that exception as suppressed, so the original error propagates;
         // if the body succeeded, a close failure propagates itself.
         if (connection != null) {
            if (primaryException != null) {
               try {
                  connection.close();
               } catch (Throwable closeException) {
                  primaryException.addSuppressed(closeException);
               }
            } else {
               connection.close();
            }
         }

      }

      // Conversion runs after the connection is closed and works only from the already-loaded
      // entities.
      FileExtensionLists responseList = new FileExtensionLists();
      Iterator iterator = scanFileExtLists.iterator();

      while(iterator.hasNext()) {
         ScanFileExtList scanFileExtList = (ScanFileExtList)iterator.next();
         responseList.add(this.convert(scanFileExtList));
      }

      // Records the number of converted items actually returned, as a separate attribute from the
      // database count above.
      request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
      return responseList;
   }

   public FileExtensionList createFileExtensionList(HttpServletRequest request, FileExtensionList requestFileExtensionList) throws Exception {
      UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
      // A missing body is rejected before any database or command work is done. Create always
      // starts from a fresh entity, so unset fields keep that entity's defaults.
      if (requestFileExtensionList == null) {
         throw new BadRequestException();
      } else {
         return this.save(new ScanFileExtList(), requestFileExtensionList, context);
      }
   }

   public FileExtensionList describeFileExtensionList(HttpServletRequest request, Integer fileExtensionListID) throws Exception {
      UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
      TNConnection connection = context.beginConnection();
      Throwable primaryException = null;

      ScanFileExtList scanFileExtList;
      try {
         // The lookup uses its own connection, which is closed before the result is converted.
         scanFileExtList = ScanFileExtListPeer.retrieveByPK(fileExtensionListID, connection);
      } catch (Throwable thrown) {
         primaryException = thrown;
         throw thrown;
      } finally {
         if (connection != null) {
            if (primaryException != null) {
               try {
                  connection.close();
               } catch (Throwable closeException) {
                  primaryException.addSuppressed(closeException);
               }
            } else {
               connection.close();
            }
         }

      }

      return this.convert(scanFileExtList);
   }

   public FileExtensionList modifyFileExtensionList(HttpServletRequest request, Integer fileExtensionListID, FileExtensionList requestFileExtensionList) throws Exception {
      UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
      TNConnection connection = context.beginConnection();
      Throwable primaryException = null;

      ScanFileExtList dbScanFileExtensionList;
      try {
         // The entity is loaded in its own connection, which is closed before save runs the
         // command with the same context.
         dbScanFileExtensionList = ScanFileExtListPeer.retrieveByPK(fileExtensionListID, connection);
      } catch (Throwable thrown) {
         primaryException = thrown;
         throw thrown;
      } finally {
         if (connection != null) {
            if (primaryException != null) {
               try {
                  connection.close();
               } catch (Throwable closeException) {
                  primaryException.addSuppressed(closeException);
               }
            } else {
               connection.close();
            }
         }

      }

      // The body is checked only after the lookup, so a request with a null body still costs one
      // database read.
      if (requestFileExtensionList == null) {
         throw new BadRequestException();
      } else {
         return this.save(dbScanFileExtensionList, requestFileExtensionList, context);
      }
   }

   public void deleteFileExtensionList(HttpServletRequest request, Integer fileExtensionListID) throws Exception {
      UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
      // A null ID is rejected as a bad request before the delete command is built.
      if (fileExtensionListID == null) {
         throw new BadRequestException();
      } else {
         try {
            (new ScanFileExtListDeleteCommand(fileExtensionListID, context)).execute();
         } catch (ObjectNotFoundSQLException e) {
            // Already gone; nothing to delete.
         } catch (Exception ex) {
            // A constraint violation from the delete is reported as a validation error carrying
            // the in-use message resource; any other exception is rethrown unchanged.
            if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
               throw new ValidationException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.scanFileExtListInUseCannotDelete"));
            } else {
               throw ex;
            }
         }

      }
   }

   /**
    * Copies only the non-null name, description and items onto the entity, which is why modify
    * leaves unset fields untouched. It then runs the save command and returns the entity converted
    * after execution.
    */
   private FileExtensionList save(ScanFileExtList scanFileExtList, FileExtensionList fileExtensionList, UserContext context) throws Exception {
      if (fileExtensionList.getName() != null) {
         scanFileExtList.setName(fileExtensionList.getName());
      }

      if (fileExtensionList.getDescription() != null) {
         scanFileExtList.setDescription(fileExtensionList.getDescription());
      }

      if (fileExtensionList.getItems() != null) {
         // Null and empty entries are dropped before joining. For example, ["exe", "", null,
         // "dll"] is stored as "exe\ndll". An empty array stores an empty string, which clears the
         // items, whereas a null array leaves them as they were.
         scanFileExtList.setItems(Stream.of(fileExtensionList.getItems()).filter((s) -> {
            return s != null && !s.isEmpty();
         }).collect(Collectors.joining("\n")));
      }

      try {
         (new ScanFileExtListSaveCommand(scanFileExtList, false, context)).execute();
         return this.convert(scanFileExtList);
      } catch (AuthorizationException ex) {
         // An AuthorizationException from the save command becomes a ForbiddenException, the
         // documented 403 response.
         throw new ForbiddenException();
      }
   }

   private FileExtensionList convert(ScanFileExtList scanFileExtList) {
      // Splitting on a newline plus any surrounding whitespace trims spaces next to separators.
      // For example, "exe \n dll" yields ["exe", "dll"]. Java's split drops trailing empty
      // strings, but an empty stored string still yields a one-element array holding "".
      return (new FileExtensionList()).withID(scanFileExtList.getScanFileExtListID()).withName(scanFileExtList.getName()).withDescription(scanFileExtList.getDescription()).withItems(scanFileExtList.getItems().split("\\s*\\n\\s*"));
   }
}
