/*
 * Builds the second search criterion for payload log links: a summaryAction filter against five
 * localized action names, using IN for prevented and NOT IN for detected. Each method returns an
 * empty string if UTF-8 encoding fails.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.commoncore.resources.ResourceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WidgetLinkUtilities {
    
    protected static final Log log = LogFactory.getLog(WidgetLinkUtilities.class);
    
    /**
     * For searchIndex 1 the result starts with
     * searchActive_1=true&searchColumn_1=summaryAction&searchType_1=IN&searchQuery_1= and is
     * followed by the encoded list.
     */
    public static String getPayloadLogSearchCriteriaForPrevented(ResourceManager rm, int searchIndex){
        try
        {
            // Only the joined action names are URL-encoded, so each comma-space separator becomes
            // %2C+; the parameter names and the search type are not encoded.
            String query = "searchActive_" + searchIndex + "=true&searchColumn_" + searchIndex + "=summaryAction" +
                    "&searchType_" + searchIndex + "=" + "IN" +
                    "&searchQuery_" + searchIndex + "=" + URLEncoder.encode(
                    rm.getString("all.payloadLog.action.block") + ", " + 
                    rm.getString("all.payloadLog.action.delete") + ", " + 
                    rm.getString("all.payloadLog.action.insert") + ", " + 
                    rm.getString("all.payloadLog.action.replace") + ", " + 
                    rm.getString("all.payloadLog.action.reset"), "UTF-8");
            return query;
        } catch (UnsupportedEncodingException ex){
            //If UTF-8 is somehow not supported on this server, then just log a warning and return an empty string.
            log.warn("Caught UnsupportedEncodingException encoding link, ignoring.", ex);
        }
        // Reached only after the exception has been logged; callers then append nothing after
        // their trailing ampersand.
        return "";
    }
    
    /**
     * Works the same as the prevented variant except for the search type, which excludes the five
     * actions instead of requiring one of them.
     */
    public static String getPayloadLogSearchCriteriaForDetected(ResourceManager rm, int searchIndex){
        try
        {
            String query = "searchActive_" + searchIndex + "=true&searchColumn_" + searchIndex + "=summaryAction" +
                    "&searchType_" + searchIndex + "=" + "NOT IN" +
                    "&searchQuery_" + searchIndex + "=" + URLEncoder.encode(
                    rm.getString("all.payloadLog.action.block") + ", " + 
                    rm.getString("all.payloadLog.action.delete") + ", " + 
                    rm.getString("all.payloadLog.action.insert") + ", " + 
                    rm.getString("all.payloadLog.action.replace") + ", " + 
                    rm.getString("all.payloadLog.action.reset"), "UTF-8");
            return query;
        } catch (UnsupportedEncodingException ex){
            //If UTF-8 is somehow not supported on this server, then just log a warning and return an empty string.
            log.warn("Caught UnsupportedEncodingException encoding link, ignoring.", ex);
        }
        return "";
    }
}
