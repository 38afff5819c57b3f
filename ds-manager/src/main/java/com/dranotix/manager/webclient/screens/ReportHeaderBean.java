/*
 * Reads the report name from a request parameter and turns it into the screen title through a
 * resource lookup.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;

public class ReportHeaderBean extends ScreenBean {

    private String report;

    public ReportHeaderBean() {
        report = "";
    }

    @Override
    public boolean processRequest() throws ModelException {
        report = getParameterAsString("report");
        
        return true;
    }

    public String getReport() {
        return report;
    }

    @Override
    public String getTitle() {
        // Lowercases the first character and appends .title, so "UsageSummary" becomes
        // usageSummary.title. An empty report makes substring(0, 1) throw.
        return rm.getString(report.substring(0, 1).toLowerCase() + report.substring(1, report.length()) + ".title");
    }


}
