<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HostAssetImportancePropertiesBean" %><%
	HostAssetImportancePropertiesBean model = (HostAssetImportancePropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostAssetImportanceID", model.getHostAssetImportanceID()) %>
<table>
<%= field(rm.getString("hostAssetImportanceProperties.name"), text("name", model.getName())) %>
<%= field(rm.getString("hostAssetImportanceProperties.rank"), number("rank", model.getRank()) + " (" + h(model.getMinRankValue()) + " - " + h(model.getMaxRankValue()) + ")") %>
</table>
<% if (!model.isNew()) { %><%= usedBy(coreRM, null, null, model.getHosts(), null) %><% } %>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
