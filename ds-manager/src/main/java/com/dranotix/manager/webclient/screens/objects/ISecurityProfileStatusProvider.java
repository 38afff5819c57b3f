package com.dranotix.manager.webclient.screens.objects;

import com.pelsavio.ds.platform.objects.mt.UserContext;

/**
 * Lets a page reach the controller's SecurityProfileStatus and user context.
 */
public interface ISecurityProfileStatusProvider {
    
    /**
     * Simple translation between the controller and the page so that the page has access to this business logic
     */
    SecurityProfileStatus getSecurityProfileStatus();
    
    /**
     * Collects the context from this object directly to the JSP page's context.
     */
    UserContext getContext();
}
