/*
 * Builds the status view for a single host on a screen that serves several levels. Only host-level
 * requests are accepted; any other request raises a ModelException. The current host is wrapped
 * with its related data and turned into a HostStatus while one connection is open, and the
 * connection is closed afterward. The getters then expose that status and the user context to the
 * view.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.manager.webclient.screens.objects.IHostStatusProvider;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

public class HostStatusBean extends MultiLevelModelBean implements IHostStatusProvider {



    private PopulatedSingleHost populatedSingleHost = null;
    private HostStatus hostStatus = null;

    public boolean processMultiLevelRequest() throws ModelException {
        if (!isForHost()) {
            throw new ModelException("This screen is only applicable for hosts");
        }
        loadReadOnlyObjects();
        return true;
    }

    public void loadReadOnlyObjects() throws ModelException {
        TNConnection con = null;
        try {
            con = context.beginConnection();
            Host host = getCurrentHost();
            // The connection is passed in here and closed once both objects are built, so this
            // construction must happen inside the try block.
            this.populatedSingleHost = new PopulatedSingleHost(host,con);
            this.hostStatus = new HostStatus(populatedSingleHost,true,servletContext,rm,"#f5f5f5",this.context);
        } catch (Exception ex) {
            // The host ID is added to the message to identify which host failed to load.
            throw new ModelException("Could load data needed for the screen for host id: " + this.getHostID(), ex);
        } finally {
            context.close(con);
        }

    }

    public String getTitle(){
        // Always returns an empty title.
        return "";
    }

    public HostStatus getHostStatus() {
        return this.hostStatus;
    }

    public UserContext getContext() {
        return this.context;
    }
}
