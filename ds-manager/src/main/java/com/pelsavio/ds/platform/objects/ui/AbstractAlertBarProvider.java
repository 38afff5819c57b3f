package com.pelsavio.ds.platform.objects.ui;

import javax.servlet.jsp.PageContext;

/**
 * Writes a module's bar at the top of the application page (for example a license warning).
 */
public abstract class AbstractAlertBarProvider {

    /**
     * Writes the bar's HTML to the page (nothing when there is nothing to show).
     */
    public abstract void writeAlertBar(PageContext pageContext) throws Exception;
}
