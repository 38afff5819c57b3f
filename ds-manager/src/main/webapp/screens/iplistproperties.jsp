<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.IPListPropertiesBean" %><%
	IPListPropertiesBean model = (IPListPropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("iPListID", model.getIPListID()) %>
<table>
<%= field(rm.getString("iPListProperties.name"), text("name", model.getName())) %>
<%= field(rm.getString("iPListProperties.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("iPListProperties.items"), area("items", model.getItems())) %>
</table>
<% if (!model.isNew()) { %><%= usedBy(coreRM, model.getReferringObjects(), model.getSecurityProfiles(), model.getHosts(), model.getSettingsList()) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
