<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ProxyPropertiesBean" %><%
	ProxyPropertiesBean model = (ProxyPropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("proxyID", model.getProxyID()) %>
<%-- the password is posted as proxyPassword (the model keeps the stored one while it is the placeholder) --%>
<%= hidden("password", ProxyPropertiesBean.DUMMY_PASSWORD) %>
<table>
<%= field(rm.getString("proxyProperties.name"), text("name", model.getName())) %>
<%= field(rm.getString("proxyProperties.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("proxyProperties.protocol"), select("protocol", model.getProxyProtocol(),
	com.dranotix.manager.core.db.Proxy.PROTOCOL_HTTP, rm.getString("proxyProperties.protocol.http"),
	com.dranotix.manager.core.db.Proxy.PROTOCOL_SOCKS4, rm.getString("proxyProperties.protocol.socks4"),
	com.dranotix.manager.core.db.Proxy.PROTOCOL_SOCKS5, rm.getString("proxyProperties.protocol.socks5"))) %>
<%= field(rm.getString("proxyProperties.address"), text("address", model.getProxyAddress())) %>
<%= field(rm.getString("proxyProperties.port"), number("port", model.getProxyPort())) %>
<%= field("", check("requireAuthentication", model.isRequireAuthentication(), rm.getString("proxyProperties.requireAuthentication"))) %>
<%= field(rm.getString("proxyProperties.userName"), text("userName", model.getProxyUserName())) %>
<%= field(rm.getString("proxyProperties.password"), password("proxyPassword", model.getPassword())) %>
</table>
<% if (!model.isNew()) { %><%= usedBy(coreRM, null, null, null, model.getSettingsList()) %><% } %>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
