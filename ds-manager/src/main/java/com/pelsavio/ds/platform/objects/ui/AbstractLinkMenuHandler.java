package com.pelsavio.ds.platform.objects.ui;

import java.util.List;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Supplies a module's entries of the header's help or account menu.
 */
public abstract class AbstractLinkMenuHandler {

    /**
     * @return the entries for the user of the context (an empty list for none)
     */
    public abstract List<LinkItem> getMenuLinkItems(ILimitedContext context);
}
