<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.FirewallBean,
 com.dranotix.manager.core.db.HostScanPeer" %><%
	FirewallBean model = (FirewallBean) request.getAttribute("model");
	HostScanPeer.PortScanSummary portScan = model.getPortScanSummary();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %>
<% if (model.getNetworkDriverModeMessageSetting() != null && model.getNetworkDriverModeMessageSetting().length() > 0) { %>
<p><%= h(model.getNetworkDriverModeMessagePreSetting()) %> <%= h(model.getNetworkDriverModeMessageSetting()) %> <%= h(model.getNetworkDriverModeMessagePostSetting()) %></p>
<% } %>
<%= hidden("userEditedExclusiveInterfacePatterns", model.getUserEditedExclusiveInterfacePatterns()) %>
<%@ include file="/WEB-INF/jspf/statefulfilters.jspf" %>
<% if (model.isForHost()) { %>
<fieldset><legend><%= h(rm.getString("firewall.portScan")) %></legend>
<% if (portScan != null) { %>
<p><%= h(portScan.getDate()) %> <%= h(portScan.getScannedPorts()) %> <%= h(portScan.getNoPorts()) %></p>
<ul><% for (Object port : portScan.getPorts()) { %><li><%= h(prop(port, "port")) %> <%= h(prop(port, "protocol")) %> <%= h(prop(port, "description")) %></li><% } %></ul>
<% } %>
<%= button(rm.getString("firewall.scanForOpenPorts"), "SCANFOROPENPORTS", "") %>
<%= button(rm.getString("firewall.cancelScanForOpenPorts"), "CANCELSCANFOROPENPORTS", "") %>
</fieldset>
<% } %>
<%@ include file="/WEB-INF/jspf/feature.jspf" %>
<p><a href="<%= h(model.getEventsViewPath()) %>" target="_blank"><%= h(rm.getString("firewall.events")) %></a></p>
<iframe src="<%= h(model.getRulesViewPath()) %>" style="width:100%;height:60vh;border:0" title=""></iframe>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
