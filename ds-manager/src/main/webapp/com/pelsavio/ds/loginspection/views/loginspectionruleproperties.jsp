<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.loginspection.models.LogInspectionRulePropertiesBean,
 com.dranotix.manager.webclient.screens.RulesViewerBean,
 com.pelsavio.ds.loginspection.db.LogInspectionRule" %><%
	LogInspectionRulePropertiesBean model = (LogInspectionRulePropertiesBean) request.getAttribute("model");
	String k = "logInspectionRuleProperties.";
	boolean builtIn = model.isCurrentDranoTixRule();
	LogInspectionRule rule = model.getCurrentLogInspectionRule();
	String[] formats = { "syslog", "snort-full", "snort-fast", "apache", "iis", "squid", "nmapg", "mysql_log", "postgresql_log", "djb-multilog", "eventlog", "eventchannel", "multi-line", "command", "full_command" };
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("logInspectionRuleID", model.getLogInspectionRuleID()) %>
<%= hidden("previousTemplate", builtIn ? LogInspectionRule.TYPE_DEFINED : LogInspectionRule.TYPE_CUSTOM) %>
<% if (model.isAutoAssign()) { %><%= hidden("autoAssign", "true") %><% } %>
<%= hidden("minimumAgentVersion", rule == null ? "" : rule.getMinimumAgentVersion()) %><%= hidden("minimumManagerVersion", rule == null ? "" : rule.getMinimumManagerVersion()) %>
<fieldset><legend><%= h(rm.getString(k + "general")) %></legend>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), builtIn)) %>
<%= field(rm.getString(k + "description"), builtIn ? hbr(model.getDescription()) + hidden("description", model.getDescription()) : area("description", model.getDescription())) %>
<%= field(rm.getString(k + "sortOrder"), number("sortOrder", model.getSortOrder())) %>
<%= show(rm.getString(k + "minimumAgentVersion"), model.getSummaryMinimumAgentVersion()) %>
</table>
</fieldset>
<% if (!builtIn) { %>
<fieldset><legend><%= h(rm.getString(k + "content")) %></legend>
<table>
<%= field(rm.getString(k + "template"), select("template", LogInspectionRule.TYPE_CUSTOM, LogInspectionRule.TYPE_CUSTOM, rm.getString(k + "template.basic"), 0, rm.getString(k + "template.xml"))) %>
<%= field(rm.getString(k + "ruleID"), text("ruleID", model.getRuleID())) %>
<%= field(rm.getString(k + "level"), number("level", model.getLevel())) %>
<%= field(rm.getString(k + "group"), text("group", model.getGroup())) %>
<%= field(rm.getString(k + "ruleDescription"), text("ruleDescription", model.getRuleDescription())) %>
<%= field(rm.getString(k + "patterns"), area("patterns", model.getPatterns()) + " " + select("patternType", model.getPatternType(), 0, rm.getString(k + "patternType.basic"), 1, rm.getString(k + "patternType.regex"))) %>
<%= field(rm.getString(k + "dependency"), select("dependency", model.getDependency(), LogInspectionRule.TEMPLATE_DEPENDENCY_OFF, rm.getString(k + "dependency.none"),
	LogInspectionRule.TEMPLATE_DEPENDENCY_RULE, rm.getString(k + "dependency.rule"), LogInspectionRule.TEMPLATE_DEPENDENCY_GROUP, rm.getString(k + "dependency.group"))
	+ " " + text("dependencyRuleID", model.getDependencyRuleID()) + " " + text("dependencyGroupName", model.getDependencyGroupName())) %>
<%= field(rm.getString(k + "frequency"), text("frequency", model.getFrequency()) + " " + h(rm.getString(k + "timeFrame")) + " " + text("timeFrame", model.getTimeFrame())) %>
<%= field(rm.getString(k + "ruleXML"), area("ruleXML", model.getRuleXML())) %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "files")) %></legend>
<table>
<% LogInspectionRule.LocalFile[] files = model.getFiles();
	for (int i = 0; files != null && i < files.length; i++) { %>
<tr><td><input type="text" name="location" value="<%= h(files[i].getLocation()) %>" size="50"/></td>
<td><%= select("logFormat", Arrays.asList(formats), files[i].getLogFormat()).replace(" id=\"logFormat\"", "") %></td>
<td><%= button(rm.getString(k + "removeFile"), "REMOVEFILE", i) %></td></tr>
<% } %>
</table>
<%= button(rm.getString(k + "addFile"), "ADDFILE", "") %>
</fieldset>
<% } else { %>
<p><%= button(rm.getString(k + "toCustom"), "TOCUSTOM", "") %></p>
<% } %>
<% if (model.getGDLNamedControls() != null && !model.getGDLNamedControls().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString(k + "configuration")) %></legend>
<table>
<% for (String name : model.getGDLNamedControls()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
<% for (String name : model.getGDLRadioGroups()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
</table>
</fieldset>
<% } %>
<% if (!model.isNew() && !rule.getConfidential()) { %>
<p><%= scriptButton(rm.getString(k + "rulesViewer"), "windowOpen(" + js("RulesViewer.screen?objectType=loginspectionrule&objectID=" + model.getLogInspectionRuleID()) + ",'RulesViewer',"
	+ RulesViewerBean.DIALOG_DEFAULT_WIDTH + "," + RulesViewerBean.DIALOG_DEFAULT_HEIGHT + ");") %></p>
<% } %>
<fieldset><legend><%= h(rm.getString(k + "options")) %></legend>
<div><%= check("alert", model.isAlert(), rm.getString(k + "alert")) %> <%= h(rm.getString(k + "alertMinSeverity")) %> <%= number("alertMinSeverity", model.getAlertMinSeverity()) %></div>
<% if (model.isRecommendationsIgnorable()) { %><div><%= check("ignoreRecommendations", model.isRecommendationsIgnored(), rm.getString(k + "ignoreRecommendations")) %></div><% } %>
</fieldset>
<% if (!model.isNew()) { %><%= usedBy(coreRM, null, model.getSecurityProfiles(), model.getHosts(), null) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
