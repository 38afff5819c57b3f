<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.EnvironmentVariablePropertiesBean" %><%
	EnvironmentVariablePropertiesBean model = (EnvironmentVariablePropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("securityProfileID", model.getSecurityProfileID()) %>
<%= hidden("newFlag", model.isNew()) %>
<%= hidden("nameHash", model.getNameHash()) %>
<table>
<%= field(rm.getString("environmentVariableProperties.name"), text("name", model.getName(), !model.isNew())) %>
<% if (model.hasParent()) { %>
<%= field("", check("inheritedCheck", model.isInherited(), rm.getString("environmentVariableProperties.inherited")) + " (" + h(model.getParentValue()) + ")") %>
<% } %>
<%= field(rm.getString("environmentVariableProperties.value"), text("value", model.getValue())) %>
</table>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
