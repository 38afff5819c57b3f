<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.PortListPropertiesBean" %><%
	PortListPropertiesBean model = (PortListPropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("portListID", model.getPortListID()) %>
<table>
<%= field(rm.getString("portListProperties.name"), text("name", model.getName())) %>
<%= field(rm.getString("portListProperties.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("portListProperties.items"), area("items", model.getItems())) %>
</table>
<% if (!model.isNew()) { %><%= usedBy(coreRM, model.getReferringObjects(), model.getSecurityProfiles(), model.getHosts(), model.getSettingsList()) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
