/*
 * Opens and closes a tenant connection on each request, turning a connection failure into a logged
 * ModelException, and reports whether the user holds the tag-delete right.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Screen bean for the tags page.
 */
public class TagsBean extends ScreenBean {

    @Override
    public boolean processRequest() throws ModelException {
        TNConnection con = null;
        try {
            con = context.beginConnection();
        } catch (Exception ex) {
            log.error("Unable to load information:", ex);
            throw new ModelException("Unable to load information", ex);
        } finally {
            if (con != null) {
                context.close(con);
            }
        }
        return true;
    }

    public boolean canDeleteTags() {
        return can(Rights.Right.TAG_DELETE);
    }
}
