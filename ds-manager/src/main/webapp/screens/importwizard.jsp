<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ImportWizardBean" %><%
	ImportWizardBean model = (ImportWizardBean) request.getAttribute("model");
	String k = "importWizard.";
	int step = model.getStep();
	pageContext.setAttribute("enctype", "multipart/form-data");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("type", model.getType()) %>
<% if (step == 0) { %>
<h2><%= h(model.getImportTitleString()) %></h2>
<p><%= h(model.getImportDetailsString()) %></p>
<p><%= file("importFile") %></p>
<p><%= h(model.getImportInfoString()) %></p>
<% if (model.isCertificateType()) { %>
<div><%= radio("certificatePurpose", 1, model.getCertificatePurpose() == 1, rm.getString(k + "certificatePurpose.1")) %></div>
<div><%= radio("certificatePurpose", 2, model.getCertificatePurpose() == 2, rm.getString(k + "certificatePurpose.2")) %></div>
<% } %>
<% if (model.isForSecurityProfile()) { %>
<fieldset><legend><%= h(rm.getString(k + "parentProfile")) %></legend><%= treeRadios(model.getTreeRoot(), "parentProfileID", model.getParentProfileID()) %></fieldset>
<% } %>
<% } else { %>
<%= hidden("filePath", model.getFilePath()) %>
<%= hidden("certificatePurpose", model.getCertificatePurpose()) %>
<%= hidden("parentProfileID", model.getParentProfileID()) %>
<% if (step == 1 || step == 3) { %>
<p><%= h(step == 1 ? model.getProgress1String() : model.getProgress3String()) %></p>
<p id="progress"></p>
<%= hidden("detectOnly", model.isDetectOnly()) %>
<% } else if (step == 2) { %>
<pre><%= h(model.getSummary()) %></pre>
<% if (model.isOfferDetectOnly()) { %><p><%= check("detectOnly", model.isDetectOnly(), model.getDetectOnlyString()) %></p><% } else { %><%= hidden("detectOnly", model.isDetectOnly()) %><% } %>
<% } else { %>
<pre><%= h(model.getSummary()) %></pre>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
