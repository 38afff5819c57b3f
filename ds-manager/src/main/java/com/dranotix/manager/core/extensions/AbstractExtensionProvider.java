package com.dranotix.manager.core.extensions;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Supplies the extensions of one type (e.g. "plugin") and carries out the changes another
 * manager node made to them.
 */
public abstract class AbstractExtensionProvider
{
    public abstract String getType();

    public abstract List<? extends AbstractExtension> getCurrentExtensions(ILimitedContext context);

    public abstract void handleStartFromOtherNode(String id) throws Exception;

    public abstract void handleStopFromOtherNode(String id) throws Exception;

    public abstract void handleUninstallFromOtherNode(String id) throws Exception;
}
