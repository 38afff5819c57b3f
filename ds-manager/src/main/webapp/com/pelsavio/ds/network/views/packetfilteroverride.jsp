<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/addresses.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PacketFilterOverrideBean" %><%
	PacketFilterOverrideBean model = (PacketFilterOverrideBean) request.getAttribute("model");
	String k = "packetFilterOverride.";
	String p = "packetFilterProperties.";
	String inherited = model.getInheritedString();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("packetFilterID", model.getPacketFilterID()) %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("securityProfileID", model.getSecurityProfileID()) %>
<%= hidden("newSourceOrDest", "") %>
<% if (model.getCurrentPacketFilter() != null) { %><h2><%= h(model.getCurrentPacketFilter().getName()) %></h2><% } %>
<table>
<%= field(rm.getString(k + "alert"), select("alert", model.getAlert(), PacketFilterOverrideBean.ALERT_INHERITED, inherited,
	PacketFilterOverrideBean.ALERT_ON, PlatformResources.ON.getString(uiLocale), PacketFilterOverrideBean.ALERT_OFF, PlatformResources.OFF.getString(uiLocale))) %>
<%= field(rm.getString(p + "schedule"), check("inheritSchedule", !model.isOverrideSchedule(), inherited) + " "
	+ select("scheduleID", model.getSchedules(), "scheduleID", "name", model.getScheduleID(), rm.getString(p + "none"))) %>
<%= field(rm.getString(p + "ruleContext"), check("inheritRuleContext", !model.isOverrideRuleContext(), inherited) + " "
	+ select("ruleContextID", model.getRuleContexts(), "ruleContextID", "name", model.getRuleContextID(), rm.getString(p + "none"))) %>
<%= field(rm.getString(k + "log"), check("inheritLog", !model.isOverrideLog(), inherited) + " "
	+ check("disabledLog", model.isDisabledLog(), rm.getString(p + "disabledLog")) + " " + check("includePacketData", model.isIncludePacketData(), rm.getString(p + "includePacketData"))) %>
</table>
<% if (model.isFrameIP()) { %>
<fieldset><legend><%= h(rm.getString(p + "source")) %></legend>
<table>
<%= field(rm.getString(p + "ip"), check("inheritSourceIP", !model.isOverrideSourceIP(), inherited) + "<br/>" + ipFields("source", model.getSourceIPType(), model.getSourceIP(), model.getSourceIPMask(),
	model.getSourceIPRangeFrom(), model.getSourceIPRangeTo(), model.getSourceIPListID(), model.getSourceSingleIP(), model.getSourceIPs(), model.isSourceIPNot(), model.getIPLists(), rm)) %>
<% if (model.isProtocolUsingPorts()) { %>
<%= field(rm.getString(p + "port"), check("inheritSourcePort", !model.isOverrideSourcePort(), inherited) + "<br/>" + portFields("source", model.getSourcePortType(), model.getSourcePorts(),
	model.getSourcePortListID(), model.isSourcePortNot(), model.getPortLists(), rm)) %>
<% } %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString(p + "destination")) %></legend>
<table>
<%= field(rm.getString(p + "ip"), check("inheritDestinationIP", !model.isOverrideDestinationIP(), inherited) + "<br/>" + ipFields("destination", model.getDestinationIPType(), model.getDestinationIP(), model.getDestinationIPMask(),
	model.getDestinationIPRangeFrom(), model.getDestinationIPRangeTo(), model.getDestinationIPListID(), model.getDestinationSingleIP(), model.getDestinationIPs(), model.isDestinationIPNot(), model.getIPLists(), rm)) %>
<% if (model.isProtocolUsingPorts()) { %>
<%= field(rm.getString(p + "port"), check("inheritDestinationPort", !model.isOverrideDestinationPort(), inherited) + "<br/>" + portFields("destination", model.getDestinationPortType(), model.getDestinationPorts(),
	model.getDestinationPortListID(), model.isDestinationPortNot(), model.getPortLists(), rm)) %>
<% } %>
</table>
</fieldset>
<% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
