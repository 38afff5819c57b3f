/*
 * Links stored alerts to integrity rules and renders that link in the alert screens. getBindID and
 * setBindID read and write the Alert2IntegrityRule row for an alert, and getBindIDs lists the
 * candidate rule IDs from the module data. The viewer output has two parts.
 * getAlertViewerBindIDJavaScript emits a doOpenIntegrityRuleProperties function. The row from
 * getAlertListHtmlTemplate calls that function once the IR_ID and IR_NAME markers are replaced.
 * The summary row instead inlines its own windowOpenScreen call. The script text is cached in a
 * static field shared by all instances after it is first built.
 */
package com.pelsavio.ds.integrity.alerts;

import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRule;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRule;
import com.pelsavio.ds.integrity.models.IntegrityRulePropertiesBean;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.IHeight;
import com.pelsavio.ds.platform.objects.ui.IWidth;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides access to the IntegrityRule that is associated with an IntegrityRule Alert.
 */
public class IntegrityRuleBindIDOverrideSet extends AbstractAlertType.BaseBindIDOverrideSet
{
    /**
     * Used only when getBindIDTargetName fails to load the rule.
     */
    final static Log log = LogFactory.getLog(IntegrityRuleBindIDOverrideSet.class);

    @SuppressWarnings({"AutoUnboxing"})
    public Integer getBindID(IDatabaseAlert databaseAlert, TNSession session) throws SQLException
    {
        // An alert with no link row has no bind ID, so null is returned.
        Alert2IntegrityRule linked = Alert2IntegrityRulePeer.getForAlert(databaseAlert, session);
        if (linked != null)
            return linked.getIntegrityRuleID();

        return null;
    }

    public void setBindID(IDatabaseAlert databaseAlert, Integer bindID, TNSession session) throws SQLException
    {
        Alert2IntegrityRule link = Alert2IntegrityRulePeer.getForAlert(databaseAlert, session);
        // An existing link is updated in place rather than a second link being created; a new one
        // is keyed by the alert's Alert2ID.
        if (link == null)
        {
            link = new Alert2IntegrityRule();
            link.setAlert2ID(databaseAlert.getAlert2ID());
        }
        link.setIntegrityRuleID(bindID);
        link.save(session);
    }

    public Set<Integer> getBindIDs(IAlertDataShared sharedData, IAlertData moduleData)
    {
        // sharedData is ignored; the IDs come only from the module's rule list.
        return getIntegrityRuleIDs(moduleData);
    }

    public String getBindIDTargetName(IDatabaseAlert databaseAlert, TNSession session)
    {
        try
        {
            IntegrityRule ir = Alert2IntegrityRulePeer.getIntegrityRule(databaseAlert, session);
            // An empty string is returned both when no rule is linked and, after a logged warning,
            // when the lookup throws SQLException, so callers never see the exception.
            if (ir == null) return "";
            return ir.getName();
        }
        catch (SQLException ex)
        {
            log.warn("Could not load bind id target", ex);
        }
        return "";
    }

    /**
     * Get the IDs of all IntegrityRules in the module data
     * @param moduleData
     * @return set of Integer
     */
    public Set<Integer> getIntegrityRuleIDs(IAlertData moduleData)
    {
        // The HashSet drops repeated IDs, and an empty rule list gives an empty set.
        Set<Integer> returnSet = new HashSet<Integer>();
        // putting together every IR individually
        for (LightIntegrityRule ir : ((AlertDataIntegrity) moduleData).getIntegrityRules())
        {
            returnSet.add(ir.getIntegrityRuleID());
        }
        return returnSet;
    }

    /**
     * Null until the first getAlertViewerBindIDJavaScript call; iWidth and iHeight are not used to
     * build it.
     */
    private static String bindIDJavaScript = null;

    /**
     * Placeholders in the viewer row template; String.replace substitutes every occurrence.
     */
    private final static String IR_ID_MARKER = "IR_ID";
    private final static String IR_NAME_MARKER = "IR_NAME";

    public String getAlertViewerBindIDJavaScript(IWidth iWidth, IHeight iHeight, Locale locale)
    {
        if (bindIDJavaScript == null)
        {
            synchronized (this)
            {
                StringBuilder sb = new StringBuilder();
                
                // The width comes from the bean for the given locale, while the height is the
                // bean's fixed default.
                String width = new Integer(IntegrityRulePropertiesBean.getWidth(locale)).toString();
                String height = new Integer(IntegrityRulePropertiesBean.DIALOG_DEFAULT_HEIGHT).toString();
                sb.append("function doOpenIntegrityRuleProperties(id) {\n");
                // The emitted function forwards its id as the "integrityRuleID=" parameter string,
                // so the row only needs to pass the numeric ID.
                sb.append("windowOpenScreen(\"" + IntegrityPluginConstants.NAMESPACE.getNamespace() + "\", \"IntegrityRuleProperties\", \"integrityRuleID=\"+id, true, " + width + ", " + height + " );");
                sb.append("}");

                bindIDJavaScript = sb.toString();
            }
        }

        return bindIDJavaScript;
    }

    public String getAlertViewerBindIDHtml(IDatabaseAlert databaseAlert, TNSession session) throws SQLException
    {
        IntegrityRule ir = Alert2IntegrityRulePeer.getIntegrityRule(databaseAlert, session);
        if (ir == null) return "";
        // The ID is substituted before the HTML-encoded name is inserted, so a rule name
        // containing "IR_ID" is left untouched. For example, rule 42 gives
        // onclick="doOpenIntegrityRuleProperties(42);".
        return getAlertListHtmlTemplate(session).replace(IR_ID_MARKER, ir.getIntegrityRuleID().toString()).replace(IR_NAME_MARKER, EncodingUtilities.encodeHTML(ir.getName()));
    }

    private static String getAlertListHtmlTemplate(TNSession session)
    {
        // The label is resolved through the session on every call, so the template is rebuilt each
        // time rather than cached.
        String label = new Resource(IntegrityPluginConstants.NAMESPACE, "alertViewer.integrityRule").getString(session);
        String assetPath = new AssetPath(IntegrityPluginConstants.NAMESPACE, "images/icons/integrity_monitoring.svg").getEffectivePath();

        StringBuilder sb = new StringBuilder();
        sb.append("<tr>\n");
        sb.append("<td><label>" + label + "</label></td>\n");
        sb.append("<td>\n");
        // The marker sits unquoted as the function argument, which works because it becomes a
        // numeric rule ID.
        sb.append("<a href=\"javascript:void(0)\" onclick=\"doOpenIntegrityRuleProperties(" + IR_ID_MARKER + ");\">\n");
        sb.append("<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" />\n");
        sb.append(IR_NAME_MARKER + "\n");
        sb.append("</a>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");

        return sb.toString();
    }

    public String getAlertSummaryBindIDHtml(IDatabaseAlert databaseAlert, IWidth iWidth, IHeight iHeight, List<IDatabaseAlert> mergedAlertList, TNSession session) throws SQLException
    {
        Alert2IntegrityRule link = Alert2IntegrityRulePeer.getForAlert(databaseAlert, session);
        // Without a link row, no summary row is rendered.
        if (link == null) return "";

        String label = new Resource(IntegrityPluginConstants.NAMESPACE, "alertsSummary.integrityRule").getString(session);
        String assetPath = new AssetPath(IntegrityPluginConstants.NAMESPACE, "images/icons/integrity_monitoring.svg").getEffectivePath();
        
        StringBuilder sb = new StringBuilder();
        sb.append("<tr>\n");
        sb.append("<td valign=\"top\"><b><label>" + label + "</label></b></td>\n");
        sb.append("<td valign=\"top\">\n");
        // Single quotes are used because the call sits inside a double-quoted onclick attribute.
        // The width here is the bean's default, not the locale-dependent one, and iWidth, iHeight
        // and mergedAlertList are not read.
        sb.append("<a href=\"javascript:void(0)\" onclick=\"" +
                      "windowOpenScreen(" +
                      "'" + IntegrityPluginConstants.NAMESPACE.getNamespace() + "', " +
                      "'IntegrityRuleProperties', " +
                      "'integrityRuleID=" + link.getIntegrityRuleID() + "', " +
                      "true, " +
                      IntegrityRulePropertiesBean.DIALOG_DEFAULT_WIDTH + ", " +
                      IntegrityRulePropertiesBean.DIALOG_DEFAULT_HEIGHT + ");" +
                  "\">");
        // The link text is the alert's encoded summary detail, so the rule itself is never loaded
        // for the summary.
        sb.append("<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " +
            EncodingUtilities.encodeHTML(databaseAlert.getSummaryDetail()) + "</a>");
        sb.append("</td>");
        sb.append("</tr>");

        return sb.toString();
    }
    
}
