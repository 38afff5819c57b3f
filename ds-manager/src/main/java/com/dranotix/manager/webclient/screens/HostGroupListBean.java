/*
 * Builds the host group tree for a tree view on each request. It reads the administrator setting
 * "hostgroups.empty.visible", passes it into the tree builder along with fixed flags, converts the
 * resulting tree to a TreeviewItem marked as root, and keeps it for the view. The connection is
 * closed by try-with-resources, and any failure is wrapped as a ModelException.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

public class HostGroupListBean extends ScreenBean {

    private TreeviewItem hostGroupTreeRoot;

    public boolean processRequest() throws ModelException {
        boolean emptyAwsGroupsVisible = getAdminBoolean("hostgroups.empty.visible");
        try (TNConnection con = context.beginConnection()) {
            hostGroupTreeRoot = MenuItemUtilities.convert(
                HostGroupUtilities.buildTree(true, true, true, true, true, emptyAwsGroupsVisible, 2, null, con), false, context.getLocale());
            hostGroupTreeRoot.setRoot(true);
            return true;
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }
    }

    public TreeviewItem getHostGroupTreeRoot() {
        return this.hostGroupTreeRoot;
    }
}
