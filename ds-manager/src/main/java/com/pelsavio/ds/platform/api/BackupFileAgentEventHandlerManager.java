/*
 * Lets a product register callbacks on the backup-file agent event handler under the platform's
 * namespace. deregisterAll removes every callback held for that namespace.
 */
package com.pelsavio.ds.platform.api;

import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.manager.core.ctd.BackupFileAgentEventHandler;

import java.sql.SQLException;

public class BackupFileAgentEventHandlerManager extends AbstractManager
{
    public BackupFileAgentEventHandlerManager(Platform platform)
    {
        super(platform);
    }

    @Override
    public void deregisterAll()
    {
        BackupFileAgentEventHandler.deregisterCallbacks(platform.getNamespace());
    }

    /**
     * Each callback takes CallbackData and may throw SQLException.
     */
    public void registerCallback(IVoidCallback<BackupFileAgentEventHandler.CallbackData,SQLException> callback)
    {
        BackupFileAgentEventHandler.registerCallback(platform.getNamespace(), callback);
    }
}
