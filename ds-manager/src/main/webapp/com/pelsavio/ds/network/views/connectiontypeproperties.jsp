<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.ConnectionTypePropertiesBean,
 com.pelsavio.ds.network.db.ConnectionType,
 com.pelsavio.ds.network.db.ConnectionTypeBeanConstantMap" %><%
	ConnectionTypePropertiesBean model = (ConnectionTypePropertiesBean) request.getAttribute("model");
	String k = "connectionTypeProperties.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("connectionTypeID", model.getConnectionTypeID()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), !model.canEdit() || model.isCurrentDranoTixConnectionType())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "direction"), select("direction", model.getDirection(), ConnectionType.DIRECTION_INCOMING, rm.getString(k + "direction.incoming"), ConnectionType.DIRECTION_OUTGOING, rm.getString(k + "direction.outgoing"))) %>
<%= field(rm.getString(k + "protocol"), select("protocol", model.getProtocol(), ConnectionType.PROTOCOL_TCP, "TCP", ConnectionType.PROTOCOL_UDP, "UDP", ConnectionType.PROTOCOL_TCP_UDP, "TCP+UDP", ConnectionType.PROTOCOL_ICMP, "ICMP")) %>
<%= field(rm.getString(k + "icmp"), select("icmp", model.getIcmp(), ConnectionTypeBeanConstantMap.BEAN_ICMP_ECHO, rm.getString(k + "icmp.echo"), ConnectionTypeBeanConstantMap.BEAN_ICMP_TIMESTAMP, rm.getString(k + "icmp.timestamp"), ConnectionTypeBeanConstantMap.BEAN_ICMP_INFORMATION, rm.getString(k + "icmp.information"), ConnectionTypeBeanConstantMap.BEAN_ICMP_ADDRESS_MASK, rm.getString(k + "icmp.addressMask"), ConnectionTypeBeanConstantMap.BEAN_ICMP_MOBILE_REGISTRATION, rm.getString(k + "icmp.mobileRegistration"))) %>
<%= field(rm.getString(k + "ports"), select("portType", model.getPortType(), ConnectionType.PORT_TYPE_ANY, rm.getString(k + "portType.any"), ConnectionType.PORT_TYPE_PORTS, rm.getString(k + "portType.ports"), ConnectionType.PORT_TYPE_DEFINED_LIST, rm.getString(k + "portType.list"))
	+ " " + text("ports", model.getPorts()) + " " + select("portListID", model.getPortLists(), "portListID", "name", model.getPortListID(), "")) %>
<% if (model.isRecommendationsIgnorable()) { %><%= field("", check("ignoreRecommendations", model.isRecommendationsIgnored(), rm.getString(k + "ignoreRecommendations"))) %><% } %>
<%= show(rm.getString(k + "minimumAgentVersion"), model.getSummaryMinimumAgentVersion()) %>
</table>
<% if (model.getGDLNamedControls() != null && !model.getGDLNamedControls().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString(k + "configuration")) %></legend>
<table>
<% for (String name : model.getGDLNamedControls()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
<% for (String name : model.getGDLRadioGroups()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
</table>
</fieldset>
<% } %>
<% if (!model.isNew() && model.getPayloadFilters() != null) { %><%= usedBy(coreRM, Collections.singletonList(model.getPayloadFilters()), null, null, null) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
