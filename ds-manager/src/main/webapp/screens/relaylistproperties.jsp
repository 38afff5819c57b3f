<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.RelayListPropertiesBean,
 com.dranotix.manager.core.db.view.LightHost" %><%
	RelayListPropertiesBean model = (RelayListPropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("relayListID", model.getRelayListID()) %>
<%= hidden("SRC", "iauProxyID") %>
<%= hidden("previousPatternsOnlyUpdates", model.isPatternsOnlyUpdates()) %>
<table>
<%= field(rm.getString("relayListProperties.name"), text("name", model.getName(), model.isUnassignRelayList())) %>
<%= field(rm.getString("relayListProperties.description"), area("desc", model.getDesc())) %>
<% if (!model.isUnassignRelayList()) { %>
<%= field(rm.getString("relayListProperties.parentList"), select("parentListID", model.getPossibleParentLists(), "relayListID", "relayListName", model.getParentListID(), rm.getString("relayListProperties.parentList.none"))) %>
<% } %>
<%= field(rm.getString("relayListProperties.iauProxy"), select("iauProxyID", model.getProxyList(), "proxyID", "name", model.getIAUProxyID(), model.getIAUProxyDefault())
	+ " " + openButton(rm.getString("relayListProperties.newProxy"), "ProxyProperties.screen")) %>
<%= field("", check("patternsOnlyUpdates", model.isPatternsOnlyUpdates(), rm.getString("relayListProperties.patternsOnlyUpdates"))) %>
</table>
<fieldset><legend><%= h(rm.getString("relayListProperties.memberRelays")) %></legend>
<% if (model.getMemberRelays() != null) { for (LightHost relay : model.getMemberRelays()) { %>
<div><%= check("member_" + relay.getHostID(), true, relay.getDisplayName()) %></div>
<% } } %>
</fieldset>
<% if (!model.isUnassignRelayList() && model.getUnassignedRelays() != null) { %>
<fieldset><legend><%= h(rm.getString("relayListProperties.unassignedRelays")) %></legend>
<% for (LightHost relay : model.getUnassignedRelays()) { %>
<div><%= check("unassigned_" + relay.getHostID(), false, relay.getDisplayName()) %></div>
<% } %>
</fieldset>
<% } %>
<% if (!model.isNew()) { %><%= usedBy(coreRM, null, null, model.getAgents(), null) %><% } %>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
