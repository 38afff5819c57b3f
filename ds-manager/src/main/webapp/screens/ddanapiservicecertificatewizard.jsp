<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/certificate.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DDAnAPIServiceCertificateWizardBean" %><%
	DDAnAPIServiceCertificateWizardBean model = (DDAnAPIServiceCertificateWizardBean) request.getAttribute("model");
	String k = "dDAnAPIServiceCertificateWizard.";
	String certificate = model.getCertificate();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("configKey", model.getConfigKey()) %>
<%= hidden("serverCertificate", model.getStep() == 0 ? certificate : "") %>
<% if (model.getStep() == 0) { %>
<% if (certificate.length() > 0) { %>
<p><%= h(rm.getString(k + "acceptCertificate")) %></p>
<%= certificateTable(model.getCertificateDecoder(), coreRM) %>
<% } else { %>
<p><%= h(rm.getString(k + "testing")) %></p>
<p id="progress"></p>
<% } %>
<% } else { %>
<p><%= hbr(model.getSummaryString()) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
