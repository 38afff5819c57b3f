/*
 * Backs the modal for creating a host group. Every request ends by loading the host group tree for
 * the parent dropdown. On a postback, the name, description and parent ID are first read from the
 * form and a HostGroupCreateCommand is run. Failures become localized error messages rather than
 * exceptions. Tree items where the user lacks the add-and-remove right on that group are disabled
 * by HostGroupTreeListener. The method returns true on every path, including load failures, so the
 * page is always rendered.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.HostGroupCreateCommand;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.IHostGroupTreeListener;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.MenuItem;

import java.sql.SQLException;

/**
 * AddHostGroup command structure
 * <pre>
 * AddHostGroup.screen
 * May contain a parentGroupID to start editing the item as a child
 * may not have a parentGroupID
 *
 * POST to this screen can perform one operation:
 * 0.  Creates a group in the parent with the name and description passed via parameters
 *
 * Usage:
 * JavaScript:
 * window.open('AddHostGroup.screen?parentGroupID=1234', format, size);
 *
 * </pre>
 */
public class AddHostGroupBean extends ModalBean {
    private String name = "";
    private String description = "";
    private TreeviewItem addToRoot = null;
    private Integer parentGroupID = null;
    public static final int DIALOG_DEFAULT_HEIGHT = 460;

    private static final WidthKey ADD_HOST_GROUP_SCREEN_WIDTH = new WidthKey(CoreNamespace.CNS, "dimensions.addHostGroupScreen.width", DIALOG_DEFAULT_HEIGHT);

    @Override
    public boolean processRequest() throws ModelException {
        // A plain first load only picks up parentGroupID so that getParentGroupID can expose it to
        // the page. Name and description keep their empty defaults.
        if (isPostback()) {
            try {
                this.name = getParameterAsString("name");
                this.description = getParameterAsString("description");
                this.parentGroupID = getParameterAsInteger("parentGroupID");
                HostGroupCreateCommand createCommand = new HostGroupCreateCommand(this.name, this.description, this.parentGroupID, false, "", context);

                createCommand.execute();
                // The fields are cleared only after execute returns normally. If it throws, the
                // user's input stays in the fields for the re-rendered form.
                this.name = "";
                this.description = "";
            } catch (AuthorizationException ae) {
                setMessage(Severity.ERROR, rm.getString("error.unableToAddGroupSecurity"));
            } catch (ValidationException ex) {
                setMessage(Severity.ERROR, ex.getMessage(locale));
            } catch (Exception ex) {
                log.error("Error unable to perform operation: ", ex);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            }
        } else {
            parentGroupID = getParameterAsInteger("parentGroupID");
        }
    
        // Get data for drop down
        TNConnection connection = null;
        
        // The tree is loaded after the create step whether or not that step succeeded, so a group
        // created in this request can appear in the same response.
        try {
            connection = context.beginConnection();
            // The listener is called for each item while the tree is built. This lets permissions
            // be applied before conversion to the TreeviewItem.
            addToRoot = MenuItemUtilities.convert(HostGroupUtilities.buildTree(true, false, false, false, false, 2, new HostGroupTreeListener(), connection), false, locale);
            addToRoot.setRoot(true);
        } catch (SQLException ex) {
            log.error("Error loading data: ", ex);
            setMessage(Severity.ERROR, rm.getString("error.unableToLoadHostGroups"));
            // On a load failure addToRoot is left unset by this request, and the page still
            // renders with the error message.
            return true;
        } finally {
            // The connection is closed in finally on both success and failure.
            context.close(connection);
        }

        return true;
    }

    /**
     * This is an inner, non-static class so that it can call the bean's canWithHostGroup. Items
     * without the right stay in the tree but are disabled, not removed.
     */
    public class HostGroupTreeListener implements IHostGroupTreeListener {
        public void updateItem(MenuItem item, Integer hostGroupID) {
            if (!canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, hostGroupID)) {
                item.setDisabled(true);
            }
        }
    }
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public TreeviewItem getAddToRoot() {
        return addToRoot;
    }

    /**
     * @return parent group ID
     */
    public Integer getParentGroupID() {
        return parentGroupID;
    }

    public static int getWidth(ResourceManager rm) {
        return ADD_HOST_GROUP_SCREEN_WIDTH.getWidth(rm.getLocale());
    }

}
