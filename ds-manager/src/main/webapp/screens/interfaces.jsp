<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.InterfacesBean,
 com.dranotix.manager.core.db.HostBridge,
 com.dranotix.manager.core.db.HostInterface,
 com.dranotix.manager.core.db.HostInterfaceIP" %><%
	InterfacesBean model = (InterfacesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.getHostBridges() != null && !model.getHostBridges().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString("interfaces.bridges")) %></legend>
<table>
<% for (HostBridge bridge : model.getHostBridges()) { %>
<%= field(bridge.getName(), text("bridge_" + bridge.getHostBridgeID(), model.getBridgeDisplayName(bridge.getHostBridgeID()))) %>
<% } %>
</table>
</fieldset>
<% } %>
<fieldset><legend><%= h(rm.getString("interfaces.interfaces")) %></legend>
<table>
<tr><th><%= h(rm.getString("interfaces.name")) %></th><th><%= h(rm.getString("interfaces.displayName")) %></th><th><%= h(rm.getString("interfaces.mac")) %></th>
<% if (model.hasMultipleInterfaceTypes()) { %><th><%= h(rm.getString("interfaces.type")) %></th><% } %><th><%= h(rm.getString("interfaces.ips")) %></th><th><%= h(rm.getString("interfaces.delete")) %></th></tr>
<% for (HostInterface hi : model.getHostInterfaces()) {
	Integer id = hi.getHostInterfaceID(); %>
<tr><td><%= h(hi.getName()) %></td>
<td><%= text("interface_" + id, model.getInterfaceDisplayName(id)) %></td>
<td><%= h(hi.getMAC()) %></td>
<% if (model.hasMultipleInterfaceTypes()) { %><td><%= select("interface_type_" + id, model.getInterfaceTypes(), "interfaceTypeID", "name", model.getInterfaceInterfaceType(id), "") %></td><% } %>
<td><% for (HostInterfaceIP ip : model.getHostInterfaceIPs()) { if (id.equals(ip.getHostInterfaceID())) { %>
<div><%= h(ip.getIP()) %> <%= check("ip_delete_" + ip.getHostInterfaceIPID(), model.isInterfaceIPDeleteChecked(ip.getHostInterfaceIPID()), rm.getString("interfaces.deleteIP")) %></div>
<% } } %></td>
<td><%= check("interface_delete_" + id, model.isInterfaceDeleteChecked(id)) %></td></tr>
<% } %>
</table>
</fieldset>
<% if (model.isEditable()) { %><p><%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %></p><% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
