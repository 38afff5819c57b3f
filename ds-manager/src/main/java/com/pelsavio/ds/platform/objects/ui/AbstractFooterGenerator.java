package com.pelsavio.ds.platform.objects.ui;

import java.util.Locale;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Adds HTML to the footer of the application's pages.
 */
public abstract class AbstractFooterGenerator {

    /**
     * @return the HTML to add (empty for none)
     */
    public abstract String generateFooter(Locale locale, ILimitedContext context);
}
