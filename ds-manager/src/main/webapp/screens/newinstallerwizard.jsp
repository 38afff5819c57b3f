<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.NewInstallerWizardBean" %><%
	NewInstallerWizardBean model = (NewInstallerWizardBean) request.getAttribute("model");
	String k = "newInstallerWizard.";
	int step = model.getStep();
	pageContext.setAttribute("enctype", "multipart/form-data");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("installerName", model.getInstallerName()) %>
<%= hidden("platform", model.getPlatform()) %>
<%= hidden("visiblePlatform", model.getVisiblePlatform()) %>
<%= hidden("version", model.getVersion()) %>
<%= hidden("fingerprint", model.getFingerprint()) %>
<%= hidden("signedBy", model.getSignedBy()) %>
<%= hidden("timestampStatus", model.getTimestampStatus()) %>
<%= hidden("filenameGUID", model.getFilenameGUID()) %>
<%= hidden("summaryGUID", model.getSummaryGUID()) %>
<%= hidden("isSignedCorrectly", model.isSignedCorrectly()) %>
<% if (step == 0) { %>
<p><%= h(rm.getString(k + "selectPackage")) %></p>
<p><%= file("installerFile") %></p>
<% } else if (step == 1) { %>
<table>
<%= show(rm.getString(k + "name"), model.getInstallerName()) %>
<%= show(rm.getString(k + "platform"), model.getVisiblePlatform()) %>
<%= show(rm.getString(k + "version"), model.getVersion()) %>
<%= show(rm.getString(k + "fingerprint"), model.getFingerprint()) %>
<%= field(rm.getString(k + "signature"), (model.getSignatureIcon() == null || model.getSignatureIcon().isEmpty() ? "" : "<img src=\"" + h(model.getSignatureIcon()) + "\" alt=\"\"/> ") + h(model.getSignedString())) %>
<%= show(rm.getString(k + "signedBy"), model.getSignedByString()) %>
<%= field(rm.getString(k + "timestamp"), (model.getTimestampIcon() == null || model.getTimestampIcon().isEmpty() ? "" : "<img src=\"" + h(model.getTimestampIcon()) + "\" alt=\"\"/> ") + h(model.getTimestampString())) %>
</table>
<% } else if (step == 2) { %>
<p><%= h(rm.getString(k + "importing")) %></p>
<p id="progress"></p>
<% } else { %>
<p><%= h(rm.getString(model.isImported() ? k + "imported" : k + "notImported")) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
