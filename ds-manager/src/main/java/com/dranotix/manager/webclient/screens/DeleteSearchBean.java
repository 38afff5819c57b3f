/*
 * Drives a small modal that deletes one saved search. The search list is stored under the setting
 * key given in the request within this bean's namespace. Every request reloads and sorts the list.
 * A first load preselects the first entry; a postback deletes the named search and closes the
 * dialog, or shows a generic error message if that fails.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Collections;
import java.util.List;

public class DeleteSearchBean extends ModalBean {

   private String                		       searchName = null;
   private List<String>                           searchList = null;
   private String                               settingKey = "";
   
   public static final int DIALOG_DEFAULT_WIDTH = 360;
   public static final int DIALOG_DEFAULT_HEIGHT = 150;
   
   public DeleteSearchBean() {
      
   }

   public boolean processRequest() throws ModelException {
      settingKey = getParameterAsString("settingKey");
      // The list is loaded before any delete runs, so it shows the searches as they were at the
      // start of the request.
      searchList = getSavedSearches(new AdminSettingKey(this.namespace, settingKey));
      
      // sort list
      Collections.sort(searchList);
      
      if (isPostback()) {
         try {
            searchName = getParameterAsString("searchName");
            // A missing or empty name deletes nothing and leaves the dialog open.
            if (searchName != null && searchName.length() > 0) {
               deleteSearch(searchName, new AdminSettingKey(this.namespace, settingKey));
               onloadClose();
            }
         } catch (Exception ex) {
            // Any failure in the delete is caught here, so the dialog stays open and shows the
            // fallback message.
            log.error("Error unable to perform operation: ", ex);
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
         }
      } else {
         // With no saved searches, searchName stays null and nothing is preselected.
         if (searchList.size() > 0) {
            searchName = searchList.get(0);
         }
      }
      return true;
   }

   
   public String getSearchName() {
      return searchName;
   }
   public String getSettingKey() {
      return settingKey;
   }   
   public   List<String>   getSearchList() {
      return searchList;
   }
   
}
