<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.VirtualClientVMBean" %><%
	VirtualClientVMBean model = (VirtualClientVMBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("hostName", model.getHostName()) %>
<h2><%= h(model.getHostName()) %></h2>
<p><%= openLink("ComputerEditor.screen?hostID=" + model.getHostID(), rm.getString("virtualClient.details")) %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
