<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AgentInstallerPropertiesBean" %><%
	AgentInstallerPropertiesBean model = (AgentInstallerPropertiesBean) request.getAttribute("model");
	String k = "agentInstallerProperties.";
	Object installer = model.getCurrentAgentInstaller();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("agentInstallerID", model.getAgentInstallerID()) %>
<table>
<% if (installer != null) { %>
<%= show(rm.getString(k + "name"), prop(installer, "name")) %>
<%= show(rm.getString(k + "platform"), model.getVisiblePlatform()) %>
<%= show(rm.getString(k + "version"), prop(installer, "version")) %>
<%= show(rm.getString(k + "packageName"), prop(installer, "packageName")) %>
<%= show(rm.getString(k + "available"), prop(installer, "available")) %>
<%= show(rm.getString(k + "downloaded"), prop(installer, "summaryDownloaded")) %>
<%= show(rm.getString(k + "fingerprint"), prop(installer, "fingerprint")) %>
<% } %>
<%= field(rm.getString(k + "signature"), (model.getSignatureIcon() == null || model.getSignatureIcon().isEmpty() ? "" : "<img src=\"" + h(model.getSignatureIcon()) + "\" alt=\"\"/> ") + h(model.getSignatureText())) %>
<%= field(rm.getString(k + "notes"), area("notes", model.getNotes())) %>
</table>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
