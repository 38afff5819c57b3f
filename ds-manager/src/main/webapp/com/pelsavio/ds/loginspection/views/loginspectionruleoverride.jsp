<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.loginspection.models.LogInspectionRuleOverrideBean" %><%
	LogInspectionRuleOverrideBean model = (LogInspectionRuleOverrideBean) request.getAttribute("model");
	String k = "logInspectionRuleProperties.";
	String inherited = model.getInheritedString();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("logInspectionRuleID", model.getLogInspectionRuleID()) %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("securityProfileID", model.getSecurityProfileID()) %>
<% if (model.getCurrentLogInspectionRule() != null) { %><h2><%= h(model.getCurrentLogInspectionRule().getName()) %></h2><% } %>
<table>
<%= field(rm.getString(k + "alert"), select("alert", model.getAlert(), 0, inherited, 2, PlatformResources.ON.getString(uiLocale), 1, PlatformResources.OFF.getString(uiLocale))) %>
<%= field(rm.getString(k + "alertMinSeverity"), number("alertMinSeverity", model.getAlertMinSeverity())) %>
<% if (model.isRecommendationsIgnorable()) { %>
<%= field(rm.getString(k + "recommendations"), select("recommendationsMode", model.getRecommendationsMode(), 0, inherited, 1, rm.getString(k + "recommendations.on"), 2, rm.getString(k + "recommendations.ignored"))) %>
<% } %>
</table>
<% if (model.getGDLNamedControls() != null && !model.getGDLNamedControls().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString(k + "configuration")) %></legend>
<div><%= check("useInheritedMetadata", !model.isOverrideMetadata(), inherited) %></div>
<table>
<% for (String name : model.getGDLNamedControls()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
<% for (String name : model.getGDLRadioGroups()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
</table>
</fieldset>
<% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
