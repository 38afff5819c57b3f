<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.ConnectionTypeOverrideBean,
 com.pelsavio.ds.network.db.ConnectionType" %><%
	ConnectionTypeOverrideBean model = (ConnectionTypeOverrideBean) request.getAttribute("model");
	String k = "connectionTypeProperties.";
	String inherited = model.getInheritedString();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("connectionTypeID", model.getConnectionTypeID()) %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("securityProfileID", model.getSecurityProfileID()) %>
<% if (model.getCurrentConnectionType() != null) { %><h2><%= h(model.getCurrentConnectionType().getName()) %></h2><% } %>
<table>
<% if (model.isPorts()) { %>
<%= field(rm.getString(k + "ports"), check("inheritPorts", !model.getOverridePorts(), inherited) + "<br/>"
	+ select("portType", model.getPortType(), ConnectionType.PORT_TYPE_ANY, rm.getString(k + "portType.any"), ConnectionType.PORT_TYPE_PORTS, rm.getString(k + "portType.ports"), ConnectionType.PORT_TYPE_DEFINED_LIST, rm.getString(k + "portType.list"))
	+ " " + text("ports", model.getPorts()) + " " + select("portListID", model.getPortLists(), "portListID", "name", model.getPortListID(), "")) %>
<% } %>
<% if (model.isRecommendationsIgnorable()) { %>
<%= field(rm.getString(k + "recommendations"), select("recommendationsMode", model.getRecommendationsMode(), 0, inherited, 1, rm.getString(k + "recommendations.on"), 2, rm.getString(k + "recommendations.ignored"))) %>
<% } %>
</table>
<% if (model.getGDLNamedControls() != null && !model.getGDLNamedControls().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString(k + "configuration")) %></legend>
<div><%= check("useInheritedMetadata", !model.isOverrideMetadata(), inherited) %></div>
<table>
<% for (String name : model.getGDLNamedControls()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
<% for (String name : model.getGDLRadioGroups()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
</table>
</fieldset>
<% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
