<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SAMLIdentityProviderWizardBean" %><%
	SAMLIdentityProviderWizardBean model = (SAMLIdentityProviderWizardBean) request.getAttribute("model");
	String k = "samlIdentityProviderWizard.";
	pageContext.setAttribute("enctype", "multipart/form-data");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.getStep() == SAMLIdentityProviderWizardBean.STEP_METADATA) { %>
<p><%= h(rm.getString(k + "metadata")) %></p>
<p><%= file("metadataFile") %></p>
<%= hidden("name", model.getName()) %>
<%= hidden("description", model.getDescription()) %>
<%= hidden("openRoles", "false") %>
<% } else { %>
<table>
<%= show(rm.getString(k + "entityID"), model.getEntityID()) %>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field("", check("openRoles", false, rm.getString(k + "openRoles"))) %>
</table>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
