<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/certificate.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CloudProviderVCloudWizardBean" %><%
	CloudProviderVCloudWizardBean model = (CloudProviderVCloudWizardBean) request.getAttribute("model");
	String k = "cloudProviderWizard.";
	int step = model.getStep();
	String certificate = model.getvCloudCertificate();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("partitionOrganizationCount", model.getPartitionOrganizationCount()) %>
<%= hidden("partitionDatacenterCount", model.getPartitionDatacenterCount()) %>
<%= hidden("partitionVirtualApplicationCount", model.getPartitionVirtualApplicationCount()) %>
<%= hidden("partitionRunningVirtualMachineCount", model.getPartitionRunningVirtualMachineCount()) %>
<%= hidden("vCloudCertificate", step == CloudProviderVCloudWizardBean.PAGE_CONNECTION_PROGRESS ? certificate : "") %>
<% if (step == CloudProviderVCloudWizardBean.PAGE_SELECT_CONNECT_METHOD) { %>
<table>
<%= field(rm.getString(k + "endpoint"), text("cloudProviderEndpoint", model.getCloudProviderEndpoint())) %>
<%= field(rm.getString(k + "userId"), text("cloudProviderUserId", model.getCloudProviderUserId())) %>
<%= field(rm.getString(k + "userPassword"), password("cloudProviderUserPassword", model.getCloudProviderUserPassword())) %>
</table>
<% } else { %>
<%= hidden("cloudProviderEndpoint", model.getCloudProviderEndpoint()) %>
<%= hidden("cloudProviderUserId", model.getCloudProviderUserId()) %>
<%= hidden("cloudProviderUserPassword", model.getCloudProviderUserPassword()) %>
<% if (step == CloudProviderVCloudWizardBean.PAGE_CONNECTION_PROGRESS) { %>
<% if (certificate.length() > 0) { %>
<p><%= h(rm.getString(k + "acceptCertificate")) %></p>
<%= certificateTable(model.getvCloudCertificateDecoder(), coreRM) %>
<% } else { %>
<p><%= h(rm.getString(k + "connecting")) %></p>
<p id="progress"></p>
<% } %>
<% } else if (step == CloudProviderVCloudWizardBean.PAGE_PREVIEW_RESOURCES) { %>
<p><%= h(model.getPreviewBody()) %></p>
<% } else if (step == CloudProviderVCloudWizardBean.PAGE_IMPORT_PROGRESS) { %>
<p><%= h(model.getImportError() ? model.getImportErrorMessage() : rm.getString(k + "importing")) %></p>
<p id="progress"></p>
<% } else { %>
<p><%= h(model.getSuccessfullyAddedPartitionMessageText()) %></p>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
