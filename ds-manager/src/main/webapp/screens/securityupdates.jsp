<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SecurityUpdatesBean" %><%!
static String iconText(String icon, String text) {
	return (icon == null || icon.isEmpty() ? "" : "<img src=\"" + h(icon) + "\" alt=\"\"/> ") + h(text);
}
%><%
	SecurityUpdatesBean model = (SecurityUpdatesBean) request.getAttribute("model");
	String k = "securityUpdates.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<fieldset><legend><%= h(rm.getString(k + "patterns")) %></legend>
<table>
<%= field(rm.getString(k + "relays"), iconText(model.getRelayStatusIcon(), model.getRelayStatusText())) %>
<%= field(rm.getString(k + "lastCheck"), iconText(model.patternsLastCheckForUpdatesIcon(), model.patternsLastCheckForUpdatesString())) %>
<%= field(rm.getString(k + "lastDownloaded"), iconText(model.patternsLastDownloadedIcon(), model.patternsLastDownloadedString())) %>
<% if (model.patternsIsRelaysOutOfSync()) { %><%= show("", model.patternsRelaysOutOfSyncString()) %><% } %>
<% if (model.patternsHostOutOfDateCount() > 0) { %><%= field("", link(model.patternsHostOutOfDateQueryLink(), model.patternsHostOutOfDateString())) %><% } %>
<%= show(rm.getString(k + "nextScheduledTask"), model.getNextScheduledTaskString()) %>
</table>
<p>
<% if (model.canUpdateDSR()) { %><%= openButton(rm.getString(k + "checkForUpdates"), "DownloadPatternsWizard.screen") %><% } %>
<%= scriptButton(rm.getString(k + "components"), "navigateTo('PatternUpdates.screen');") %>
<% if (model.patternsCanSendToComputers()) { %><%= button(rm.getString(k + "patternsToComputers"), "PATTERNS_TO_COMPUTERS", "") %><% } %>
</p>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "rules")) %></legend>
<table>
<%= field(rm.getString(k + "lastCheck"), iconText(model.rulesLastCheckForUpdatesIcon(), model.rulesLastCheckForUpdatesString())) %>
<%= field(rm.getString(k + "lastDownloaded"), iconText(model.rulesLastDownloadedIcon(), model.rulesLastDownloadedVersion() + " " + model.rulesLastDownloadedDate())) %>
<%= field(rm.getString(k + "applied"), iconText(model.rulesLatestAppliedIcon(), model.rulesLatestAppliedString())) %>
<% if (model.rulesHostOutOfDateCount() > 0) { %><%= show("", model.rulesHostOutOfDateString()) %><% } %>
</table>
<p>
<% if (model.canUpdateDSR()) { %><%= openButton(rm.getString(k + "checkForRuleUpdates"), "DownloadRulesWizard.screen") %><% } %>
<% if (model.isShowApplyLatestRuleButton() && model.canApplyLatestDsru()) { %><%= openButton(rm.getString(k + "applyRules"), "ApplyUpdateWizard.screen?vulnerabilityShieldUpdateID=" + model.rulesLatestDownloadedID()) %><% } %>
<% if (model.rulesCanSendToComputers()) { %><%= button(rm.getString(k + "rulesToComputers"), "RULES_TO_COMPUTERS", "") %><% } %>
</p>
</fieldset>
<% if (model.isShowConnectedThreatDefense()) { %>
<fieldset><legend><%= h(rm.getString(k + "soList")) %></legend>
<table>
<%= field(rm.getString(k + "lastCheck"), iconText(model.soListLastCheckForUpdatesIcon(), model.soListLastCheckForUpdatesString())) %>
<%= field(rm.getString(k + "lastDownloaded"), iconText(model.soListLastDownloadedIcon(), model.soListLastDownloadedString())) %>
<% if (model.soListHostOutOfDateCount() > 0) { %><%= show("", model.soListHostOutOfDateString()) %><% } %>
<%= show(rm.getString(k + "nextScheduledTask"), model.getNextSOUpdateScheduledTaskString()) %>
</table>
<p>
<% if (model.canUpdateSOList()) { %><%= button(rm.getString(k + "soListDownload"), "SOLIST_DOWNLOAD_TO_DSM", "") %><% } %>
<% if (model.soListCanSendToComputers()) { %><%= button(rm.getString(k + "soListToComputers"), "SOLIST_TO_COMPUTERS", "") %><% } %>
<% if (model.canClearSOList()) { %><%= button(rm.getString(k + "clearSOList"), "CLEAR_SOLIST", "") %><% } %>
</p>
</fieldset>
<% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
