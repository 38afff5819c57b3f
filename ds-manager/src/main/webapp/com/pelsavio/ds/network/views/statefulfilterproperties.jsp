<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.StatefulFilterPropertiesBean" %><%
	StatefulFilterPropertiesBean model = (StatefulFilterPropertiesBean) request.getAttribute("model");
	String k = "statefulFilterProperties.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("statefulFilterID", model.getStatefulFilterID()) %>
<% if (model.isAutoAssign()) { %><%= hidden("autoAssign", "true") %><% } %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
</table>
<fieldset><legend><%= h(rm.getString(k + "ip")) %></legend>
<div><%= check("denyFragmentedPackets", model.isDenyFragmentedPackets(), rm.getString(k + "denyFragmentedPackets")) %></div>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "tcp")) %></legend>
<div><%= check("denyTcpECNFlags", model.isDenyTcpECNFlags(), rm.getString(k + "denyTcpECNFlags")) %></div>
<div><%= check("enableTCPStatefulInspection", model.isEnableTCPStatefulInspection(), rm.getString(k + "enableTCPStatefulInspection")) %>
<%= check("enableTCPStatefulLogging", model.isEnableTCPStatefulLogging(), rm.getString(k + "enableTCPStatefulLogging")) %></div>
<div><%= check("limitIncomingConnections", model.isLimitIncomingConnections(), rm.getString(k + "limitIncomingConnections")) %> <%= number("limitIncomingConnectionsTo", model.getLimitIncomingConnectionsTo()) %></div>
<div><%= check("limitOutgoingConnections", model.isLimitOutgoingConnections(), rm.getString(k + "limitOutgoingConnections")) %> <%= number("limitOutgoingConnectionsTo", model.getLimitOutgoingConnectionsTo()) %></div>
<div><%= check("limitHalfOpenConnections", model.isLimitHalfOpenConnections(), rm.getString(k + "limitHalfOpenConnections")) %> <%= number("limitHalfOpenConnectionsTo", model.getLimitHalfOpenConnectionsTo()) %></div>
<div><%= check("ackStormProtection", model.isAckStormProtection(), rm.getString(k + "ackStormProtection")) %> <%= number("ackStormProtectionThreshold", model.getAckStormProtectionThreshold()) %>
<%= check("ackStormDropConnection", model.isAckStormDropConnection(), rm.getString(k + "ackStormDropConnection")) %></div>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "ftp")) %></legend>
<p><%= h(model.getLimitedFTPOptionsNote()) %></p>
<div><%= check("allowIncomingActiveFTP", model.isAllowIncomingActiveFTP(), rm.getString(k + "allowIncomingActiveFTP")) %></div>
<div><%= check("allowIncomingPassiveFTP", model.isAllowIncomingPassiveFTP(), rm.getString(k + "allowIncomingPassiveFTP")) %></div>
<div><%= check("allowOutgoingActiveFTP", model.isAllowOutgoingActiveFTP(), rm.getString(k + "allowOutgoingActiveFTP")) %></div>
<div><%= check("allowOutgoingPassiveFTP", model.isAllowOutgoingPassiveFTP(), rm.getString(k + "allowOutgoingPassiveFTP")) %></div>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "udpIcmp")) %></legend>
<div><%= check("enableUDPStatefulInspection", model.isEnableUDPStatefulInspection(), rm.getString(k + "enableUDPStatefulInspection")) %>
<%= check("enableUDPStatefulLogging", model.isEnableUDPStatefulLogging(), rm.getString(k + "enableUDPStatefulLogging")) %></div>
<div><%= check("enableICMPStatefulInspection", false, rm.getString(k + "enableICMPStatefulInspection")) %>
<%= check("enableICMPStatefulLogging", false, rm.getString(k + "enableICMPStatefulLogging")) %></div>
</fieldset>
<% if (!model.isNew()) { %><%= usedBy(coreRM, null, model.getSecurityProfiles(), model.getHosts(), model.getSettingsList()) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
