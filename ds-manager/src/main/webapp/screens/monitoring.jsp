<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.MonitoringBean" %><%
	MonitoringBean model = (MonitoringBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><%= h(rm.getString("monitoring.message")) %></p>
<ul>
<li><a href="javascript:void(0)" onclick="navigateTo('SystemInformation.screen');"><%= h(rm.getString("monitoring.systemInformation")) %></a></li>
<li><a href="javascript:void(0)" onclick="navigateTo('NodeManager.screen');"><%= h(rm.getString("monitoring.managerNodes")) %></a></li>
<li><a href="javascript:void(0)" onclick="navigateTo('Tenants.screen');"><%= h(rm.getString("monitoring.tenants")) %></a></li>
</ul>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
