/*
 * Backs the read-only status tab of a security profile. It rejects any other object type, then
 * loads the profile's populated data on a connection that is closed in finally. From that data it
 * builds a SecurityProfileStatus, created with true as its second argument where the general tab
 * passes false. The populated profile and the status are exposed to the view through getters.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.util.PopulatedSingleSecurityProfile;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.screens.objects.ISecurityProfileStatusProvider;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

public class SecurityProfileStatusBean extends MultiLevelModelBean implements ISecurityProfileStatusProvider {
    PopulatedSingleSecurityProfile populatedSingleSecurityProfile = null;
    SecurityProfileStatus securityProfileStatus = null;

    @Override
    public boolean processMultiLevelRequest() throws ModelException {
        if (!isForSecurityProfile()) {
            throw new ModelException("This screen is only applicable for security profiles");
        }
        loadReadOnlyObjects();
        return true;
    }

    /**
     * Any load failure, including one from the status constructor, is rethrown as a ModelException
     * after the connection is closed.
     */
    public void loadReadOnlyObjects() throws ModelException {
        TNConnection con = null;
        try {
            con = context.beginConnection();
            populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile(getCurrentSecurityProfile(), con);

            securityProfileStatus = new SecurityProfileStatus(populatedSingleSecurityProfile, true, servletContext, rm, "#ffffff", context);

        } catch (Exception ex) {
            throw new ModelException("Unable to load", ex);
        } finally {
            context.close(con);
        }

    }

    public PopulatedSingleSecurityProfile getPopulatedSingleSecurityProfile() {
        return populatedSingleSecurityProfile;
    }

    @Override
    public SecurityProfileStatus getSecurityProfileStatus() {
        return securityProfileStatus;
    }

    @Override
    public UserContext getContext() {
        return context;
    }
}
