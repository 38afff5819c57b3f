package com.pelsavio.ds.platform.objects.vs;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Describes a module's part of a security update for its details page.
 */
public interface ISecurityUpdateParser {

    /**
     * @param available when the update became available
     * @return the description (HTML)
     */
    String getContents(Document document, long available, Locale locale, ILimitedContext context) throws Exception;
}
