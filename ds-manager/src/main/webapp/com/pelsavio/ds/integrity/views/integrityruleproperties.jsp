<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.integrity.models.IntegrityRulePropertiesBean,
 com.dranotix.manager.webclient.screens.RulesViewerBean,
 com.pelsavio.ds.integrity.db.IntegrityRule" %><%
	IntegrityRulePropertiesBean model = (IntegrityRulePropertiesBean) request.getAttribute("model");
	String k = "integrityRuleProperties.";
	boolean builtIn = model.isCurrentDranoTixRule();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("integrityRuleID", model.getIntegrityRuleID()) %>
<%= hidden("previousTemplate", model.getTemplate()) %>
<% if (model.isAutoAssign()) { %><%= hidden("autoAssign", "true") %><% } %>
<fieldset><legend><%= h(rm.getString(k + "general")) %></legend>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), builtIn)) %>
<%= field(rm.getString(k + "description"), builtIn ? hbr(model.getDescription()) + hidden("description", model.getDescription()) : area("description", model.getDescription())) %>
<%= field(rm.getString(k + "severity"), select("severity", model.getSeverity(), IntegrityRule.SEVERITY_LOW, rm.getString(k + "severity.low"), IntegrityRule.SEVERITY_MEDIUM, rm.getString(k + "severity.medium"),
	IntegrityRule.SEVERITY_HIGH, rm.getString(k + "severity.high"), IntegrityRule.SEVERITY_CRITICAL, rm.getString(k + "severity.critical"))) %>
<%= show(rm.getString(k + "minimumAgentVersion"), model.getSummaryMinimumAgentVersion()) %>
<%= show(rm.getString(k + "minimumManagerVersion"), model.getSummaryMinimumManagerVersion()) %>
<%= hidden("minimumAgentVersion", model.getCurrentIntegrityRule() == null ? "" : model.getCurrentIntegrityRule().getMinimumAgentVersion()) %><%= hidden("minimumManagerVersion", model.getCurrentIntegrityRule() == null ? "" : model.getCurrentIntegrityRule().getMinimumManagerVersion()) %>
</table>
</fieldset>
<% if (!builtIn) { %>
<fieldset><legend><%= h(rm.getString(k + "content")) %></legend>
<table>
<%= field(rm.getString(k + "template"), select("template", model.getTemplate(), 1, rm.getString(k + "template.baseDirectory"), 2, rm.getString(k + "template.registry"), 0, rm.getString(k + "template.custom"))) %>
<%= field(rm.getString(k + "baseDirectory"), text("baseDirectory", model.getBaseDirectory()) + " " + check("includeSubDirectories", model.getIncludeSubDirectories(), rm.getString(k + "includeSubDirectories"))) %>
<%= field(rm.getString(k + "includePatterns"), text("includePatterns", model.getIncludePatterns())) %>
<%= field(rm.getString(k + "excludePatterns"), text("excludePatterns", model.getExcludePatterns())) %>
<%= field(rm.getString(k + "attributesToMonitor"), text("attributesToMonitor", model.getAttributesToMonitor())) %>
<%= field(rm.getString(k + "baseKey"), text("baseKeyRoot", model.getBaseKeyRoot()) + " " + text("baseKey", model.getBaseKey())
	+ " " + check("includeSubKeys", model.getIncludeSubKeys(), rm.getString(k + "includeSubKeys")) + " " + check("includeDefaultValue", model.getIncludeDefaultValue(), rm.getString(k + "includeDefaultValue"))) %>
<%= field(rm.getString(k + "registryIncludePatterns"), text("registryIncludePatterns", model.getRegistryIncludePatterns())) %>
<%= field(rm.getString(k + "registryExcludePatterns"), text("registryExcludePatterns", model.getRegistryExcludePatterns())) %>
<%= field(rm.getString(k + "registryAttributesToMonitor"), text("registryAttributesToMonitor", model.getRegistryAttributesToMonitor())) %>
<%= field(rm.getString(k + "ruleXML"), area("ruleXML", model.getRuleXML())) %>
</table>
</fieldset>
<% } else { %>
<%= hidden("template", model.getTemplate()) %>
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
<% if (!model.isNew() && !model.getCurrentIntegrityRule().getConfidential()) { %>
<p><%= scriptButton(rm.getString(k + "rulesViewer"), "windowOpen(" + js("RulesViewer.screen?objectType=integrityrule&objectID=" + model.getIntegrityRuleID()) + ",'RulesViewer',"
	+ RulesViewerBean.DIALOG_DEFAULT_WIDTH + "," + RulesViewerBean.DIALOG_DEFAULT_HEIGHT + ");") %></p>
<% } %>
<fieldset><legend><%= h(rm.getString(k + "options")) %></legend>
<div><%= check("alert", model.isAlert(), rm.getString(k + "alert")) %></div>
<div><%= check("allowOnChange", model.isAllowOnChange(), rm.getString(k + "allowOnChange")) %></div>
<% if (model.isRecommendationsIgnorable()) { %><div><%= check("ignoreRecommendations", model.isRecommendationsIgnored(), rm.getString(k + "ignoreRecommendations")) %></div><% } %>
</fieldset>
<% if (!model.isNew()) { %><%= usedBy(coreRM, null, model.getSecurityProfiles(), model.getHosts(), null) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
