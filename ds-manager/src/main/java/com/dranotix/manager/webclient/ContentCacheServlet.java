package com.dranotix.manager.webclient;

import java.util.Calendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * A {@link CommonServlet} descendant for servlets whose content is cached.
 **/
public abstract class ContentCacheServlet extends CommonServlet {
    /** Version serial id. */
    private static final long serialVersionUID = 1L;
    /** A static initialized constant of {@code (60 * 60 * 24 * 365)}. */
    protected static final String YEAR_IN_SECONDS = Integer.toString(60*60*24*365); //max age per resource to be 1 year        
    /**
     * Time to be used to indicate "compiling" time of the served content.
     **/
    protected long compiled = 0L;
    
    /**
     * Runs once per servlet instance, so compiled stays fixed until the servlet is reinitialized.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        //set the compiled time to ten days ago
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(System.currentTimeMillis());
        // Ten days before startup. Calendar.add rolls over months and years.
        instance.add(Calendar.DATE, -10);

        compiled = instance.getTimeInMillis();
    }
}
