<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PayloadFilter2OverrideBean" %><%
	PayloadFilter2OverrideBean model = (PayloadFilter2OverrideBean) request.getAttribute("model");
	String k = "payloadFilter2Properties.";
	String inherited = model.getInheritedString();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("payloadFilter2ID", model.getPayloadFilter2ID()) %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("securityProfileID", model.getSecurityProfileID()) %>
<% if (model.getCurrentPayloadFilter() != null) { %><h2><%= h(model.getCurrentPayloadFilter().getName()) %></h2><% } %>
<% if (model.isDetectOnlyWarning()) { %><p class="alert-message warning"><%= h(rm.getString(k + "detectOnlyWarning")) %></p><% } %>
<table>
<%= field(rm.getString(k + "mode"), select("mode", model.getMode() == null ? "" : String.valueOf(model.getMode()), "", inherited, "0", rm.getString(k + "mode.prevent"), "1", rm.getString(k + "mode.detect"))) %>
<%= field(rm.getString(k + "alert"), select("alert", model.getAlert(), 0, inherited, 2, PlatformResources.ON.getString(uiLocale), 1, PlatformResources.OFF.getString(uiLocale))) %>
<%= field(rm.getString(k + "schedule"), check("inheritSchedule", !model.isOverrideSchedule(), inherited) + " " + select("scheduleID", model.getSchedules(), "scheduleID", "name", model.getScheduleID(), rm.getString(k + "none"))) %>
<%= field(rm.getString(k + "ruleContext"), check("inheritRuleContext", !model.isOverrideRuleContext(), inherited) + " " + select("ruleContextID", model.getRuleContexts(), "ruleContextID", "name", model.getRuleContextID(), rm.getString(k + "none"))) %>
<%= field(rm.getString(k + "log"), check("inheritLog", !model.isOverrideLog(), inherited) + " " + check("disableLog", model.isDisableLog(), rm.getString(k + "disableLog"))
	+ " " + check("logPacketDrop", model.isLogPacketDrop(), rm.getString(k + "logPacketDrop")) + " " + check("includePacketData", model.isIncludePacketData(), rm.getString(k + "includePacketData"))
	+ " " + check("debugMode", model.isDebugMode(), rm.getString(k + "debugMode"))) %>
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
