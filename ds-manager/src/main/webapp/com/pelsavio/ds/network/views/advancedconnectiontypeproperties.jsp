<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.AdvancedConnectionTypePropertiesBean,
 com.pelsavio.ds.network.db.ConnectionType" %><%
	AdvancedConnectionTypePropertiesBean model = (AdvancedConnectionTypePropertiesBean) request.getAttribute("model");
	String k = "connectionTypeProperties.";
	boolean editable = model.isEditable();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("connectionTypeID", model.getConnectionTypeID()) %>
<script>var checkInObjectType = 'ConnectionType', checkInObjectIDs = '<%= model.getConnectionTypeID() %>';</script>
<%= hidden("editorModeCommand", "") %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "type"), select("type", model.getType(), ConnectionType.TYPE_CUSTOM, rm.getString(k + "type.custom"), ConnectionType.TYPE_DEFINED, rm.getString(k + "type.defined"))) %>
<%= field(rm.getString(k + "direction"), select("direction", model.getDirection(), ConnectionType.DIRECTION_INCOMING, rm.getString(k + "direction.incoming"), ConnectionType.DIRECTION_OUTGOING, rm.getString(k + "direction.outgoing"))) %>
<%= field(rm.getString(k + "protocol"), select("protocol", model.getProtocol(), ConnectionType.PROTOCOL_TCP, "TCP", ConnectionType.PROTOCOL_UDP, "UDP", ConnectionType.PROTOCOL_TCP_UDP, "TCP+UDP", ConnectionType.PROTOCOL_ICMP, "ICMP")) %>
<%= field(rm.getString(k + "icmp"), number("icmp", model.getIcmp())) %>
<%= field(rm.getString(k + "ports"), select("portType", model.getPortType(), ConnectionType.PORT_TYPE_ANY, rm.getString(k + "portType.any"), ConnectionType.PORT_TYPE_PORTS, rm.getString(k + "portType.ports"), ConnectionType.PORT_TYPE_DEFINED_LIST, rm.getString(k + "portType.list"))
	+ " " + text("ports", model.getPorts()) + " " + select("portListID", model.getPortLists(), "portListID", "name", model.getPortListID(), "")) %>
<%= field(rm.getString(k + "virtualPortName"), text("virtualPortName", model.getVirtualPortName())) %>
<%= field(rm.getString(k + "category"), text("category", model.getCategory())) %>
<%= field(rm.getString(k + "minimumAgentVersion"), text("minimumAgentVersion", model.getMinimumAgentVersion())) %>
<%= field(rm.getString(k + "tags"), text("tags", model.getTags())) %>
<%= field(rm.getString(k + "engineXML"), area("engineXML", model.getEngineXML())) %>
<%= field(rm.getString(k + "gDL"), area("gDL", model.getGDL())) %>
</table>
<fieldset><legend><%= h(rm.getString(k + "metadata")) %></legend>
<table>
<tr><th><%= h(rm.getString(k + "metadata.name")) %></th><th><%= h(rm.getString(k + "metadata.value")) %></th><th><%= h(rm.getString(k + "metadata.userEditable")) %></th></tr>
<% for (int i = 0; i < AdvancedConnectionTypePropertiesBean.METADATA; i++) { %>
<tr><td><%= text("metadata_name_" + i, model.getMetadataName(i)) %></td><td><%= text("metadata_value_" + i, model.getMetadataValue(i)) %></td>
<td><%= check("metadata_userEditable_" + i, model.isMetadataUserEditable(i)) %></td></tr>
<% } %>
</table>
</fieldset>
<%@ include file="/WEB-INF/jspf/editorbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
