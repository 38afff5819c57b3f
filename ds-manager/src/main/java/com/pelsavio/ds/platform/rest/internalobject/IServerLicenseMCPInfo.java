/*
 * Declares one method that takes a Message and a UserContext; implementations may throw any
 * exception back to the caller.
 */
package com.pelsavio.ds.platform.rest.internalobject;

import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.util.mcp.Message;

public interface IServerLicenseMCPInfo {
    public void setServerStatusLicenceMCPInfo(Message message,UserContext context) throws Exception;
}
