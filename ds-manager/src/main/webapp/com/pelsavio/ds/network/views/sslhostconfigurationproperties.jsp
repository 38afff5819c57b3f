<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.SSLHostConfigurationPropertiesBean" %><%
	SSLHostConfigurationPropertiesBean model = (SSLHostConfigurationPropertiesBean) request.getAttribute("model");
	String k = "sslHostConfigurationProperties.";
	Set<String> checkedInterfaces = new HashSet<String>(Arrays.asList(model.getCheckedInterfaces() == null ? new String[0] : model.getCheckedInterfaces()));
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("sslHostConfigurationID", model.getSSLHostConfigurationID()) %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("sslCredentialID", model.getSSLCredentialID()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field("", check("enabled", model.isEnabled(), rm.getString(k + "enabled"))) %>
</table>
<fieldset><legend><%= h(rm.getString(k + "interfaces")) %></legend>
<div><%= radio("interfaceRadio", SSLHostConfigurationPropertiesBean.INTERFACES_ALL, model.getInterfaceRadio() == SSLHostConfigurationPropertiesBean.INTERFACES_ALL, rm.getString(k + "interfaces.all")) %></div>
<div><%= radio("interfaceRadio", SSLHostConfigurationPropertiesBean.INTERFACES_SPECIFIC, model.getInterfaceRadio() == SSLHostConfigurationPropertiesBean.INTERFACES_SPECIFIC, rm.getString(k + "interfaces.specific")) %></div>
<% if (model.getHostInterfaces() != null) { for (Object i : model.getHostInterfaces()) { String id = prop(i, "id"); %>
<div style="margin-left:20px"><input type="checkbox" name="<%= h(model.getHostInterfaceListId()) %>" value="<%= h(id) %>"<%= checkedInterfaces.contains(id) ? " checked=\"checked\"" : "" %> onclick="setChanged();"/> <%= h(prop(i, "name")) %></div>
<% } } %>
<div><%= radio("ipRadio", SSLHostConfigurationPropertiesBean.IP_ALL, model.getIPRadio() == SSLHostConfigurationPropertiesBean.IP_ALL, rm.getString(k + "ip.all")) %></div>
<div><%= radio("ipRadio", SSLHostConfigurationPropertiesBean.IP_SPECIFIC, model.getIPRadio() == SSLHostConfigurationPropertiesBean.IP_SPECIFIC, rm.getString(k + "ip.specific")) %> <%= text("specificIP", model.getSpecificIP()) %></div>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "ports")) %></legend>
<div><%= radio("portType", 1, model.getPortType() == 1, rm.getString(k + "ports.ports")) %> <%= text("ports", model.getPorts()) %></div>
<div><%= radio("portType", 3, model.getPortType() == 3, rm.getString(k + "ports.portList")) %> <%= select("portListID", model.getPortLists(), "portListID", "name", model.getPortListID(), null) %></div>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "credentials")) %></legend>
<p><%= h(model.getCredentialSummary()) %></p>
<p><%= openButton(rm.getString(k + "changeCredentials"), "com.pelsavio.ds.network--SSLHostConfigurationWizard.screen?credentialsOnly=true&hostID=" + model.getHostID() + "&sslHostConfigurationID=" + model.getSSLHostConfigurationID() + "&sslCredentialID=" + model.getSSLCredentialID()) %></p>
</fieldset>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
