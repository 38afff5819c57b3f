<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TenantsDatabaseServerPropertiesBean,
 com.dranotix.manager.core.db.DatabaseServerType" %><%
	TenantsDatabaseServerPropertiesBean model = (TenantsDatabaseServerPropertiesBean) request.getAttribute("model");
	String k = "tenantsDatabaseServerProperties.";
	boolean locked = model.isT0ConfiguredDatabaseServer() || !model.canEdit();
	List<Object> types = new ArrayList<Object>();
	for (DatabaseServerType type : DatabaseServerType.values()) {
		types.add(type.getDatabaseServerTypeCode());
		types.add(type.convertToString());
	}
	DatabaseServerType current = model.getDatabaseServerType();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("tenantDatabaseServerID", model.getTenantDatabaseServerID()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), locked)) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "type"), locked ? h(current == null ? "" : current.convertToString()) + hidden("databaseServerType", current == null ? "" : String.valueOf(current.getDatabaseServerTypeCode()))
	: select("databaseServerType", current == null ? null : current.getDatabaseServerTypeCode(), types.toArray())) %>
<%= field(rm.getString(k + "ipAddress"), text("ipAddress", model.getServerIpAddress(), locked)) %>
<%= field(rm.getString(k + "instance"), text("instance", model.getServerInstance(), locked)) %>
<%= field(rm.getString(k + "userDomain"), text("userDomain", model.getUserDomain(), locked)) %>
<%= field(rm.getString(k + "userId"), text("userId", model.getUserId(), locked)) %>
<%= field(rm.getString(k + "userPassword"), locked ? hidden("userPassword", "********") + "********" : password("userPassword", model.getObfuscatedUserPassword())) %>
<%= show(rm.getString(k + "state"), model.getDatabaseState()) %>
</table>
<% if (model.getTenants() != null && !model.getTenants().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString(k + "tenants")) %></legend><ul>
<% for (Object tenant : model.getTenants()) { %><li><%= h(prop(tenant, "name")) %></li><% } %>
</ul></fieldset>
<% } %>
<p><% if (model.canTestDB()) { %><%= button(rm.getString(k + "testConnection"), "TEST_DATABASE_SERVER_CONNECTION", "") %><% } %></p>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
