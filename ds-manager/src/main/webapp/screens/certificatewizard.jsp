<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/certificate.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CertificateWizardBean" %><%
	CertificateWizardBean model = (CertificateWizardBean) request.getAttribute("model");
	String k = "certificateWizard.";
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("virtualID", model.getVirtualID()) %>
<%= hidden("directoryID", model.getDirectoryID()) %>
<%= hidden("cloudID", model.getCloudID()) %>
<%= hidden("certificateUpdateMode", model.getCertificateUpdateMode()) %>
<%= hidden("nsxAddress", request.getParameter("nsxAddress")) %>
<%= hidden("nsxPort", request.getParameter("nsxPort")) %>
<% if (step == 0) { %>
<p><%= h(rm.getString(k + "retrieving")) %></p>
<p id="progress"></p>
<% } else if (step == 1) { %>
<p><%= h(rm.getString(k + "accept")) %></p>
<%= certificateTable(model.getServerCertificateDecoder(), coreRM) %>
<% } else { %>
<p><%= h(model.getErrorMsg() != null && model.getErrorMsg().length() > 0 ? model.getErrorMsg() : rm.getString(model.getSuccess() ? k + "success" : k + "failure")) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
