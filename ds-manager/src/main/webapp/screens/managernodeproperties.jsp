<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ManagerNodePropertiesBean,
 com.dranotix.manager.core.db.ManagerNode" %><%
	ManagerNodePropertiesBean model = (ManagerNodePropertiesBean) request.getAttribute("model");
	ManagerNode node = model.getCurrentManagerNode();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("managerNodeID", model.getManagerNodeID()) %>
<table>
<%= field(rm.getString("managerNodeProperties.hostname"), text("hostname", model.getHostname(), !model.canEdit())) %>
<%= field(rm.getString("managerNodeProperties.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("managerNodeProperties.performanceProfile"), select("performanceProfileID", model.getPps(), "performanceProfileID", "name", model.getPerformanceProfileID(), null)
	+ " " + openButton(rm.getString("managerNodeProperties.importPerformanceProfile"), "ImportWizard.screen?type=PerformanceProfile")) %>
</table>
<% if (node != null) { %>
<fieldset><legend><%= h(rm.getString("managerNodeProperties.details")) %></legend>
<table>
<%= show(rm.getString("managerNodeProperties.managerURL"), node.getManagerURL()) %>
<%= show(rm.getString("managerNodeProperties.version"), node.getVersion()) %>
<%= show(rm.getString("managerNodeProperties.platform"), node.getPlatform()) %>
<%= show(rm.getString("managerNodeProperties.systemArchitecture"), node.getSystemArchitecture()) %>
<%= show(rm.getString("managerNodeProperties.javaVersion"), node.getJavaVersion()) %>
<%= show(rm.getString("managerNodeProperties.processors"), node.getProcessors()) %>
<%= show(rm.getString("managerNodeProperties.totalMemory"), node.getTotalMemory()) %>
<%= show(rm.getString("managerNodeProperties.freeMemory"), node.getFreeMemory()) %>
<%= show(rm.getString("managerNodeProperties.freeDisk"), node.getFreeDisk()) %>
<%= show(rm.getString("managerNodeProperties.installDirectory"), node.getInstallDirectory()) %>
<%= show(rm.getString("managerNodeProperties.startupDate"), node.getStartupDate()) %>
<%= show(rm.getString("managerNodeProperties.lastActivityDate"), node.getLastActivityDate()) %>
<%= show(rm.getString("managerNodeProperties.lastIPUsed"), node.getLastIPUsed()) %>
</table>
</fieldset>
<% } %>
<% if (model.canEdit() && model.isOffline()) { %>
<p><%= scriptButton(rm.getString("managerNodeProperties.decommission"), "confirmPost(" + js(rm.getString("managerNodeProperties.decommission.confirm")) + ",'DECOMISSION','');") %></p>
<% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
