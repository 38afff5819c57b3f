package com.dranotix.manager.core.extensions;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the extensions of every provider.
 */
public class ExtensionUtilities
{
    /**
     * The current extensions of all providers, sorted by id.
     */
    public static List<AbstractExtension> getAllExtensions(ILimitedContext context)
    {
        List<AbstractExtension> all = new ArrayList<AbstractExtension>();
        for (AbstractExtensionProvider provider : ExtensionManager.getExtensionProviders())
        {
            all.addAll(provider.getCurrentExtensions(context));
        }
        all.sort((a, b) -> String.valueOf(a.getId()).compareTo(String.valueOf(b.getId())));
        return all;
    }
}
