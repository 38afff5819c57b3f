/*
 * Runs the modal that lets a user choose which optional columns of a table listing are shown. The
 * request follows one of three paths. If columnsParams equals the marker "_lastColumnsParams", the
 * method only schedules doPostForCopyParams on load and raises isPostForCopyParams. Otherwise it
 * parses the comma-separated setting names and display names, resolving the display names under
 * namespacePrefix. A first load or the POSTFORCOPYPARAMS command then only validates those inputs.
 * Any other postback saves one boolean visibility setting per column. If any column went from
 * visible to hidden, it tells the parent page to drop those columns from its advanced search
 * before closing.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.ModalBean;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.ArrayList;

/**
 * AddRemoveColumn.screen
 *
 * Used to add or remove optional columns in a table listing
 *
 * Usage:
 * JavaScript:
 * window.open('AddRemoveColumns.screen?columnAdminSettingNames=[AdminSettingKeyList]&screenSettingKey=[settingKey]', format, size);
 */
public class AddRemoveColumnsBean extends ModalBean {
    public static final int DIALOG_DEFAULT_WIDTH = 405;
    public static final int DIALOG_DEFAULT_HEIGHT = 360;

    // string including the base namespace for the screen being referenced
    private String namespacePrefix = CoreNamespace.CNS.asDatabasePrefix();
    
    // list of columns to display
    private Resource[] columnDisplayNames = null;
    
    // list of column names, corresponding to data structure of columnDisplayNames
    private String[] columnAdminSettingNames = null;
    
    // setting for the screen the values are saved to
    private String screenSettingKey = null;
    
    // root element for the advancedsearch calls
    private String rootSearchID = "search";

    // number of advanced search bars allowed
    private int numberOfAdvancedSearchBars = 0;

    /**
     * This flag is set only on the marker path, where none of the other parameters are read.
     */
    private boolean isPostForCopyParams = false;

    /**
     * getSettingKey returns this constant, not the per-request screenSettingKey field.
     */
    public static final String SCREEN_SETTING_KEY = "AddRemoveColumns.";

    @Override
    public boolean processRequest() throws ModelException {
        if(getParameterAsString("columnsParams").equals("_lastColumnsParams")) {
            onloadCustomForModal("doPostForCopyParams();");
            isPostForCopyParams = true;
        } else { 
            // Only an explicit namespacePrefix parameter replaces the default taken from
            // CoreNamespace.CNS. That prefix feeds both the display-name decoding and
            // getFullAdminSettingKey.
            if (!isParameterNull("namespacePrefix")) {
                namespacePrefix = getParameterAsString("namespacePrefix");
            }
            String columnAdminSettingNamesString = getParameterAsString("columnAdminSettingNames");
            String columnDisplayNameString = getParameterAsString("columnDisplayNames");

            // Input containing a carriage return or line feed in either list is rejected before
            // any parsing. It is logged only through sanitizeUserInputForLog.
            if (columnAdminSettingNamesString.contains("\r") || columnAdminSettingNamesString.contains("\n")
                    || columnDisplayNameString.contains("\r") || columnDisplayNameString.contains("\n")) {
                log.error("Invalid parameters passed to AddRemoveColumn.screen: columnDisplayNames = "
                        + StringUtilities.sanitizeUserInputForLog(columnDisplayNameString) + "; columnAdminSettingNames = "
                        + StringUtilities.sanitizeUserInputForLog(columnAdminSettingNamesString));
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                return true;
            }

            if (columnAdminSettingNamesString != null && columnAdminSettingNamesString.length() > 0) {
                columnAdminSettingNames = columnAdminSettingNamesString.split(",");
            }
            
            if (columnDisplayNameString != null && columnDisplayNameString.length() > 0) {
                String[] columnDisplayNameStrings = columnDisplayNameString.split(",");
                columnDisplayNames = new Resource[columnDisplayNameStrings.length];
                for (int i = 0; i < columnDisplayNames.length; i++) {
                    // With a prefix P, an entry that already starts with P is decoded as is, while
                    // an entry "name" is decoded as P + "name". An empty prefix always takes the
                    // else branch, which decodes the bare entry.
                    if (!namespacePrefix.isEmpty() && columnDisplayNameStrings[i].startsWith(namespacePrefix)) {
                        columnDisplayNames[i] = Resource.decode(columnDisplayNameStrings[i]);
                    } else {
                        //Display name is key only and prefix from the namespacePrefix
                        columnDisplayNames[i] = Resource.decode(namespacePrefix + columnDisplayNameStrings[i]);
                    }
                }
            }

            screenSettingKey = getParameterAsString("screenSettingKey");

            // A removed column reference from the advancedsearch array
            ArrayList<String> removedColumns = new ArrayList<String>();

            // Use the given root search ID, if any
            String rootString = getParameterAsString("rootSearchID");
            // A null or empty rootSearchID keeps the default "search".
            if (rootString != null && rootString.length() > 0) {
                rootSearchID = rootString;
            }

            // The save branch below reads columnDisplayNames[i] with the same index i as
            // columnAdminSettingNames. It depends on the two lists lining up position by position.
            if(!isPostback() || isCommand("POSTFORCOPYPARAMS")) {
                // For example, setting names "a,b" with display names "x" give lengths 2 and 1, so
                // the request is rejected. A null or empty screenSettingKey is rejected too.
                if (columnDisplayNames == null || columnAdminSettingNames == null || columnDisplayNames.length != columnAdminSettingNames.length || screenSettingKey == null || screenSettingKey.length() <= 0) {
                    log.error("Invalid parameters passed to AddRemoveColumn.screen: columnDisplayNames = "
                            + StringUtilities.sanitizeUserInputForLog(columnDisplayNameString) + "; columnAdminSettingNames = "
                            + StringUtilities.sanitizeUserInputForLog(columnAdminSettingNamesString));
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                    return true;
                }
            } else {
                try {
                    // Each entry in columnAdminSettingNames is a checkbox parameter. An unchecked
                    // box makes getParameterAsBoolean(columnID) the new value of the stored
                    // setting.
                    for (int i = 0; i < columnAdminSettingNames.length; i++) {
                        String columnID = columnAdminSettingNames[i];
                        AdminSettingKey fullAdminSettingKey = getFullAdminSettingKey(columnID);
                        // The old value is read before the set call overwrites it. It is needed to
                        // detect a column being turned off.
                        boolean oldValue = getAdministratorSettingAsBoolean(fullAdminSettingKey);
                        boolean newValue = getParameterAsBoolean(columnID);
                        setAdministratorSettingAsBoolean(fullAdminSettingKey, newValue);
                        // If the column is removed, add it its refernce result array
                        if (oldValue && !newValue) {
                            removedColumns.add(columnDisplayNames[i].getString(locale));
                        }
                    }

                    // numberOfAdvancedSearchBars is loaded only when at least one column was
                    // removed. Otherwise it keeps its initial 0.
                    if (removedColumns.size() > 0) {
                        // Get the number of allowed advanced search comparisons
                        numberOfAdvancedSearchBars = Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context);
                        // Calls the modifyParentSearch function in the parent frame to modify advanced search parameters
                        onloadCustomForModal("modifyParentSearch(" + generateRemovedColumnJSArray(removedColumns) + ");");
                    }
                    // The close is registered after modifyParentSearch. If an exception is thrown
                    // earlier in the loop, neither is registered and the dialog stays open with
                    // the error message.
                    onloadClose();
                } catch (Exception ex) {
                    log.error("Error unable to perform operation: ", ex);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                }
            }
        }
        
        return true;
    }

    public Resource[] getColumnDisplayNames() {
        return columnDisplayNames;
    }
    
    public String[] getColumnAdminSettingNames() {
        return columnAdminSettingNames;
    }

    /**
     * The key takes one of two forms. An encoded namespace key keeps its own namespace and becomes
     * screenSettingKey + key + ".visible". A plain name is prefixed with namespacePrefix, so
     * screenSettingKey "S." and column "c" decode from namespacePrefix + "S.c.visible".
     */
    public AdminSettingKey getFullAdminSettingKey(String columnSettingName) {
        if (AdminSettingKey.isEncodedNamespaceKey(columnSettingName)) {
            AdminSettingKey columnKey = AdminSettingKey.decode(columnSettingName);
            return new AdminSettingKey(columnKey.getNamespace(), screenSettingKey + columnKey.getKey() + ".visible");
        }
        return AdminSettingKey.decode(namespacePrefix + screenSettingKey + columnSettingName + ".visible");
    }
    
    public String getNamespacePrefix() {
        return namespacePrefix;
    }


    public String getScreenSettingKey() {
        return screenSettingKey;
    }

    public int getNumberOfAdvancedSearchBars() {
        return numberOfAdvancedSearchBars;
    }
    
    public String getRootSearchID() {
        return rootSearchID;
    }

    /**
     * The result is a JavaScript array literal. For example, ["A", "B's"] becomes new
     * Array('A','B\'s'). Backslashes are doubled before quotes are escaped, so the backslashes
     * added for quotes are not doubled again.
     */
    private String generateRemovedColumnJSArray(ArrayList<String> removedColumns) {
        StringBuilder builder = new StringBuilder("new Array(");
        for (int i = 0; i < removedColumns.size(); i++) {
            if(i>0) {
                builder.append(",");
            }
            // Escape the name so it stays inside the single-quoted JavaScript string
            String escaped = removedColumns.get(i).replace("\\", "\\\\").replace("'", "\\'");
            builder.append("'" + escaped + "'");
        }

        builder.append(")");

        return builder.toString();
    }

    /**
     * Every encoded name is followed by a comma, including the last one, as in "x,y,". If no
     * display names were parsed, the result is the empty string.
     */
    public String getEncodedDisplayColumns() {
        StringBuilder displayNames = new StringBuilder();
        if(getColumnDisplayNames()!=null) {
            for (Resource displayName : getColumnDisplayNames()) {
                displayNames.append(displayName.encode() + ",");
            }
        }
        return displayNames.toString();
    }

    public boolean isPostForCopyParams() {
        return isPostForCopyParams;
    }

    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

}
