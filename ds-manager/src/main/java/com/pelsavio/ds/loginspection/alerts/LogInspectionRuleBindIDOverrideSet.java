/*
 * Binds an alert to a log inspection rule through one Alert2LogInspectionRule row per alert, found
 * from the alert itself. getBindID reads that row and setBindID creates or updates it, while
 * getBindIDs gathers rule IDs from the alert's module data instead of the table. The remaining
 * methods turn the binding into a rule name and into the JavaScript and HTML rows shown by the
 * alert viewer and summary. The viewer row's link calls doOpenLogInspectionRuleProperties, which
 * only getAlertViewerBindIDJavaScript defines, so a page needs both pieces. The summary row writes
 * out the windowOpenScreen call itself.
 */
package com.pelsavio.ds.loginspection.alerts;

import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRule;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRule;
import com.pelsavio.ds.loginspection.models.LogInspectionRulePropertiesBean;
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
 * Bind IDs for LogInspectionRules are implied by the Alert2LogInspectionRule table.
 */
public class LogInspectionRuleBindIDOverrideSet extends AbstractAlertType.BaseBindIDOverrideSet {
	/**
	 * Used by getBindIDTargetName to record lookup failures that it does not rethrow.
	 */
	static final Log log = LogFactory.getLog(LogInspectionRuleBindIDOverrideSet.class);

	@Override
	public Integer getBindID(IDatabaseAlert databaseAlert, TNSession session) throws SQLException {
		// A missing link row means the alert has no bound rule, and the caller gets null rather
		// than an exception.
		Alert2LogInspectionRule alert2LogInspectionRule = Alert2LogInspectionRulePeer.getForAlert(databaseAlert, session);
		if (alert2LogInspectionRule != null)  {
			return alert2LogInspectionRule.getLogInspectionRuleID();
		} else {
			return null;
		}
	}

	@Override
	public void setBindID(IDatabaseAlert databaseAlert, Integer bindID, TNSession session) throws SQLException {
		// Works as an upsert: an existing link row is reused, otherwise a new one is built.
		// Passing a null bindID stores a null rule ID on the row rather than deleting it.
		Alert2LogInspectionRule alert2LogInspectionRule = Alert2LogInspectionRulePeer.getForAlert(databaseAlert, session);
		if (alert2LogInspectionRule == null) {
			alert2LogInspectionRule = new Alert2LogInspectionRule();
			// Only a new row needs the alert's ID set; a row loaded by getForAlert already carries
			// it.
			alert2LogInspectionRule.setAlert2ID(databaseAlert.getAlert2ID());
		}
		alert2LogInspectionRule.setLogInspectionRuleID(bindID);
		alert2LogInspectionRule.save(session);
	}

	/**
	 * The cast assumes moduleData is AlertDataLogInspection; any other type throws
	 * ClassCastException. The HashSet drops repeated rule IDs, so rules with IDs 5, 5 and 7 give
	 * {5, 7}.
	 */
	public Set<Integer> getBindIDs(IAlertDataShared sharedData, IAlertData moduleData) {
		Set<Integer> returnSet = new HashSet<>();
		
		AlertDataLogInspection alertData = (AlertDataLogInspection) moduleData;

		for (LightLogInspectionRule ir : alertData.getLogInspectionRules()) {
			returnSet.add(ir.getLogInspectionRuleID());
		}
		
		return returnSet;
	}
	
	/**
	 * Falls back to an empty string both when no rule is bound and when the lookup throws
	 * SQLException. The exception is logged at warn level and not passed on.
	 */
	public String getBindIDTargetName(IDatabaseAlert databaseAlert, TNSession session) {
		try {
			LogInspectionRule li = Alert2LogInspectionRulePeer.getLogInspectionRule(databaseAlert, session);
			if (li == null)	{
				return "";
			}
			return li.getName();
		} catch (SQLException ex) {
			log.warn("Could not load bind id target", ex);
		}
		return "";
	}

	public String getAlertViewerBindIDJavaScript(IWidth iWidth, IHeight iHeight, Locale locale) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("function doOpenLogInspectionRuleProperties(id) {\n");
		// The generated function adds id to the query string as logInspectionRuleID. It opens the
		// rule properties screen at the properties bean's default dialog width and height.
		sb.append("windowOpenScreen(\"" + LogInspectionPluginConstants.NAMESPACE.getNamespace() + "\", \"LogInspectionRuleProperties\", \"logInspectionRuleID=\"+id, true, " + LogInspectionRulePropertiesBean.DIALOG_DEFAULT_WIDTH + ", " + LogInspectionRulePropertiesBean.DIALOG_DEFAULT_HEIGHT + ");\n");
		sb.append("}\n");
		
		return sb.toString();
	}
	
	public String getAlertViewerBindIDHtml(IDatabaseAlert databaseAlert, TNSession session) throws SQLException {
		// Loads the full rule so its name can be shown; unlike getBindIDTargetName, an
		// SQLException here reaches the caller.
		LogInspectionRule li = Alert2LogInspectionRulePeer.getLogInspectionRule(databaseAlert, session);
		if (li == null) {
			return "";
		}
		
		// The label text is looked up through the session, so it follows that session's resource
		// strings.
		String label = new Resource(LogInspectionPluginConstants.NAMESPACE, "alertViewer.logInspectionRule").getString(session);
		String assetPath = new AssetPath(LogInspectionPluginConstants.NAMESPACE, "images/icons/log_inspection.svg").getEffectivePath();
		StringBuilder sb = new StringBuilder();
		
		sb.append("<tr>\n");
		sb.append("<td><label>" + label + "</label></td>\n");
		sb.append("<td>\n");
		// This onclick needs the function emitted by getAlertViewerBindIDJavaScript to be present
		// on the page.
		sb.append("<a href=\"javascript:void(0)\" onclick=\"doOpenLogInspectionRuleProperties(" + li.getLogInspectionRuleID() + ");\">\n");
		sb.append("<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" />\n");
		// The rule name is HTML-encoded before it goes into the markup.
		sb.append(EncodingUtilities.encodeHTML(li.getName()) + "\n");
		sb.append("</a>\n");
		sb.append("</td>\n");
		sb.append("</tr>\n");
		
		return sb.toString();
	}
	
	public String getAlertSummaryBindIDHtml(IDatabaseAlert databaseAlert, IWidth iWidth, IHeight iHeight, List<IDatabaseAlert> mergedAlertList, TNSession session) throws SQLException {
		// Needs only the link row, not the rule itself, because the link text is the alert's
		// summary detail rather than the rule name.
		Alert2LogInspectionRule alert2LogInspectionRule = Alert2LogInspectionRulePeer.getForAlert(databaseAlert, session);
		if (alert2LogInspectionRule == null) {
			return "";
		}
		String assetPath = new AssetPath(LogInspectionPluginConstants.NAMESPACE, "images/icons/log_inspection.svg").getEffectivePath();
		final String ALERT_SUMMARY_LOG_INSPECTION_RULE_KEY = "alertsSummary.logInspectionRule";
		StringBuilder sb = new StringBuilder();
		
		sb.append("<tr>\n");
		sb.append("<td valign=\"top\"><b><label>" + new Resource(LogInspectionPluginConstants.NAMESPACE, ALERT_SUMMARY_LOG_INSPECTION_RULE_KEY).getString(session) + "</label></b></td>\n");
		sb.append("<td valign=\"top\">\n");
		// The inline call uses single-quoted arguments because the onclick attribute is itself
		// wrapped in double quotes.
		sb.append("<a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('" + LogInspectionPluginConstants.NAMESPACE.getNamespace() + "', 'LogInspectionRuleProperties', 'logInspectionRuleID=" + alert2LogInspectionRule.getLogInspectionRuleID() + "', true, " + LogInspectionRulePropertiesBean.DIALOG_DEFAULT_WIDTH + ", " + LogInspectionRulePropertiesBean.DIALOG_DEFAULT_HEIGHT + ");\"><img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" />" + EncodingUtilities.encodeHTML(databaseAlert.getSummaryDetail()) + "</a>\n");
		sb.append("</td>\n");
		sb.append("</tr>\n");
		
		return sb.toString();
	}
}
