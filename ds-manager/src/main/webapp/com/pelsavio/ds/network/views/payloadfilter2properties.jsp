<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PayloadFilter2PropertiesBean,
 com.dranotix.manager.webclient.screens.RulesViewerBean,
 com.pelsavio.ds.network.db.PayloadFilter2" %><%
	PayloadFilter2PropertiesBean model = (PayloadFilter2PropertiesBean) request.getAttribute("model");
	String k = "payloadFilter2Properties.";
	String ns = "com.pelsavio.ds.network--";
	boolean builtIn = model.isCurrentDranoTixFilter();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("payloadFilter2ID", model.getPayloadFilter2ID()) %>
<%= hidden("selectedTab", model.getSelectedTab()) %>
<% if (model.isAutoAssign()) { %><%= hidden("autoAssign", "true") %><% } %>
<% if (model.isDetectOnlyWarning()) { %><p class="alert-message warning"><%= h(rm.getString(k + "detectOnlyWarning")) %></p><% } %>
<% if (model.isDependedOnWarning()) { %><p class="alert-message warning"><%= h(rm.getString(k + "dependedOnWarning")) %></p><% } %>
<fieldset><legend><%= h(rm.getString(k + "general")) %></legend>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), builtIn)) %>
<%= field(rm.getString(k + "description"), builtIn ? hbr(model.getDescription()) + hidden("description", model.getDescription()) : area("description", model.getDescription())) %>
<%= field(rm.getString(k + "connectionType"), select("connectionTypeID", model.getConnectionTypes(), "connectionTypeID", "name", model.getConnectionTypeID(), null)
	+ (builtIn ? "" : " " + openButton(rm.getString(k + "newConnectionType"), ns + "ConnectionTypeProperties.screen"))) %>
<%= field(rm.getString(k + "priority"), select("priority", model.getPriority(), 0, "0", 1, "1", 2, "2", 3, "3", 4, "4")) %>
<%= field(rm.getString(k + "severity"), select("severity", model.getSeverity(), PayloadFilter2.SEVERITY_LOW, rm.getString(k + "severity.low"), PayloadFilter2.SEVERITY_MEDIUM, rm.getString(k + "severity.medium"),
	PayloadFilter2.SEVERITY_HIGH, rm.getString(k + "severity.high"), PayloadFilter2.SEVERITY_CRITICAL, rm.getString(k + "severity.critical"))) %>
<%= show(rm.getString(k + "cvssScore"), model.getCvssScore()) %>
<%= field(rm.getString(k + "mode"), radio("passive", "false", !model.isPassive(), rm.getString(k + "mode.prevent")) + " " + radio("passive", "true", model.isPassive(), rm.getString(k + "mode.detect"))) %>
<%= show(rm.getString(k + "minimumAgentVersion"), model.getSummaryMinimumAgentVersion()) %>
</table>
</fieldset>
<% if (!builtIn) { %>
<fieldset><legend><%= h(rm.getString(k + "rules")) %></legend>
<table>
<%= field(rm.getString(k + "template"), select("template", model.getTemplate(), 0, rm.getString(k + "template.xml"), 1, rm.getString(k + "template.signature"), 2, rm.getString(k + "template.patterns"))) %>
<%= field(rm.getString(k + "template1Signature"), text("template1Signature", model.getTemplate1Signature()) + " " + check("template1CaseSensitive", model.isTemplate1CaseSensitive(), rm.getString(k + "caseSensitive"))
	+ " " + text("template1Action", model.getTemplate1Action())) %>
<%= field(rm.getString(k + "template2"), h(rm.getString(k + "template2Start")) + " " + text("template2Start", model.getTemplate2Start())
	+ "<br/>" + h(rm.getString(k + "template2Patterns")) + " " + area("template2Patterns", model.getTemplate2Patterns())
	+ "<br/>" + h(rm.getString(k + "template2End")) + " " + text("template2End", model.getTemplate2End())
	+ "<br/>" + h(rm.getString(k + "template2If")) + " " + text("template2If", model.getTemplate2If()) + " " + text("template2Action", model.getTemplate2Action())
	+ " " + check("template2CaseSensitive", model.isTemplate2CaseSensitive(), rm.getString(k + "caseSensitive"))) %>
<%= field(rm.getString(k + "ruleXML"), area("ruleXML", model.getRuleXML())) %>
</table>
</fieldset>
<% } %>
<% if (model.getGDLNamedControls() != null && !model.getGDLNamedControls().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString(k + "configuration")) %></legend>
<table>
<% for (String name : model.getGDLNamedControls()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
<% for (String name : model.getGDLRadioGroups()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
</table>
</fieldset>
<% } %>
<% if (!model.isNew() && !model.getPayloadFilter2().getConfidential()) { %>
<p><%= scriptButton(rm.getString(k + "rulesViewer"), "windowOpen(" + js("RulesViewer.screen?objectType=payloadfilter2&objectID=" + model.getPayloadFilter2ID()) + ",'RulesViewer',"
	+ RulesViewerBean.DIALOG_DEFAULT_WIDTH + "," + RulesViewerBean.DIALOG_DEFAULT_HEIGHT + ");") %></p>
<% } %>
<fieldset><legend><%= h(rm.getString(k + "options")) %></legend>
<table>
<%= field(rm.getString(k + "schedule"), select("scheduleID", model.getSchedules(), "scheduleID", "name", model.getScheduleID(), rm.getString(k + "none"))) %>
<%= field(rm.getString(k + "ruleContext"), select("ruleContextID", model.getRuleContexts(), "ruleContextID", "name", model.getRuleContextID(), rm.getString(k + "none"))) %>
<%= field("", check("alert", model.isAlert(), rm.getString(k + "alert"))) %>
<%= field("", check("disableLog", model.isDisableLog(), rm.getString(k + "disableLog")) + " " + check("logPacketDrop", model.isLogPacketDrop(), rm.getString(k + "logPacketDrop"))
	+ " " + check("includePacketData", model.isIncludePacketData(), rm.getString(k + "includePacketData")) + " " + check("debugMode", model.isDebugMode(), rm.getString(k + "debugMode"))) %>
<% if (model.isRecommendationsIgnorable()) { %><%= field("", check("ignoreRecommendations", model.isRecommendationsIgnored(), rm.getString(k + "ignoreRecommendations"))) %><% } %>
</table>
</fieldset>
<% if (model.getVulnerabilities() != null && !model.getVulnerabilities().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString(k + "vulnerabilities")) %></legend><ul>
<% for (Object v : model.getVulnerabilities()) { %><li><%= h(prop(v, "name")) %> (<%= h(prop(v, "cvssScore")) %>) <%= h(prop(v, "description")) %></li><% } %>
</ul></fieldset>
<% } %>
<% for (PayloadFilter2PropertiesBean.PayloadFilter2PropertiesTab tab : model.getTabList()) {
	if (tab == null || !tab.isVisible() || tab.getJspPath() == null) { continue; } %>
<fieldset><legend><%= h(tab.getTabName() == null ? tab.getPrefix() : tab.getTabName().getString(uiLocale)) %></legend>
<jsp:include page="<%= tab.getJspPath() %>" flush="true"/>
</fieldset>
<% } %>
<% if (!model.isNew()) { %><%= usedBy(coreRM, null, model.getSecurityProfiles(), model.getHosts(), null) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
