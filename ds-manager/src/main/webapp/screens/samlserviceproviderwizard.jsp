<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SAMLServiceProviderWizardBean,
 java.security.cert.X509Certificate" %><%
	SAMLServiceProviderWizardBean model = (SAMLServiceProviderWizardBean) request.getAttribute("model");
	String k = "samlServiceProviderWizard.";
	int step = model.getStep();
	pageContext.setAttribute("enctype", "multipart/form-data");
	X509Certificate certificate = model.getCertificate();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (step == SAMLServiceProviderWizardBean.STEP_SETTINGS) { %>
<table>
<%= field(rm.getString(k + "entityID"), text("entityID", model.getEntityID())) %>
<%= field(rm.getString(k + "serviceName"), text("serviceName", model.getServiceName())) %>
</table>
<% } else { %>
<%= hidden("entityID", model.getEntityID()) %>
<%= hidden("serviceName", model.getServiceName()) %>
<% } %>
<% if (step == SAMLServiceProviderWizardBean.STEP_CERT_CHOICE) { %>
<p><%= h(rm.getString(k + "certChoice")) %></p>
<% if (model.hasOldCertificate()) { %><div><%= radio("certAction", SAMLServiceProviderWizardBean.CERT_ACTION_NO_CHANGE, model.getCertAction() == SAMLServiceProviderWizardBean.CERT_ACTION_NO_CHANGE, rm.getString(k + "certAction.noChange")) %></div><% } %>
<div><%= radio("certAction", SAMLServiceProviderWizardBean.CERT_ACTION_IMPORT, model.getCertAction() == SAMLServiceProviderWizardBean.CERT_ACTION_IMPORT, rm.getString(k + "certAction.import")) %></div>
<div><%= radio("certAction", SAMLServiceProviderWizardBean.CERT_ACTION_GENERATE, model.getCertAction() == SAMLServiceProviderWizardBean.CERT_ACTION_GENERATE, rm.getString(k + "certAction.generate")) %></div>
<% } else { %>
<%= hidden("certAction", model.getCertAction()) %>
<% } %>
<% if (step == SAMLServiceProviderWizardBean.STEP_CERT_IMPORT) { %>
<table>
<%= field(rm.getString(k + "keystore"), file("keystore")) %>
<%= field(rm.getString(k + "keystorePassword"), password("keystorePassword", "")) %>
</table>
<% } %>
<% if (step == SAMLServiceProviderWizardBean.STEP_CERT_GENERATE) { %>
<table>
<%= field(rm.getString(k + "commonName"), text("commonName", model.getCommonName())) %>
<%= field(rm.getString(k + "email"), text("email", model.getEmail())) %>
<%= field(rm.getString(k + "organization"), text("organization", model.getOrganization())) %>
<%= field(rm.getString(k + "organizationalUnit"), text("organizationalUnit", model.getOrganizationalUnit())) %>
</table>
<% } else { %>
<%= hidden("commonName", model.getCommonName()) %>
<%= hidden("email", model.getEmail()) %>
<%= hidden("organization", model.getOrganization()) %>
<%= hidden("organizationalUnit", model.getOrganizationalUnit()) %>
<% } %>
<% if (step == SAMLServiceProviderWizardBean.STEP_CERT_SUMMARY) { %>
<p><%= h(rm.getString(k + "summary")) %></p>
<table>
<%= show(rm.getString(k + "entityID"), model.getEntityID()) %>
<%= show(rm.getString(k + "serviceName"), model.getServiceName()) %>
<% if (certificate != null) { %>
<%= show(rm.getString(k + "certificateSubject"), certificate.getSubjectX500Principal().getName()) %>
<%= show(rm.getString(k + "certificateExpires"), certificate.getNotAfter()) %>
<% } %>
</table>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
