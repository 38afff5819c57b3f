package com.dranotix.manager.webclient.screens.objects;

import com.pelsavio.ds.platform.objects.mt.UserContext;

/**
 * Lets a page reach the controller's HostStatus and user context.
 */
public interface IHostStatusProvider {
    
    /**
     * Simple translation between the controller and the page so that the page has access to this business logic
     */
    HostStatus getHostStatus();
    
    /**
     * Collects the context from this object directly to the JSP page's context.
     */
    UserContext getContext();
}
