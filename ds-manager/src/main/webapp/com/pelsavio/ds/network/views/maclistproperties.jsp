<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.MACListPropertiesBean" %><%
	MACListPropertiesBean model = (MACListPropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("mACListID", model.getMACListID()) %>
<table>
<%= field(rm.getString("mACListProperties.name"), text("name", model.getName())) %>
<%= field(rm.getString("mACListProperties.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("mACListProperties.items"), area("items", model.getItems())) %>
</table>
<% if (!model.isNew() && model.getPacketFilters() != null) { %><%= usedBy(coreRM, Collections.singletonList(model.getPacketFilters()), null, null, null) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
