<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CloudProviderAzureWizardBean" %><%
	CloudProviderAzureWizardBean model = (CloudProviderAzureWizardBean) request.getAttribute("model");
	String k = "cloudProviderAzureWizard.";
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("azureCreationData", model.getAzureCreationData()) %>
<% if (step == CloudProviderAzureWizardBean.PAGE_MANUAL_CONFIGURE_APPLICATION) { %>
<table>
<%= field(rm.getString(k + "displayName"), text("displayName", model.getDisplayName())) %>
<%= field(rm.getString(k + "azureAdID"), text("azureAdID", model.getAzureAdID())) %>
<%= field(rm.getString(k + "subscriptionID"), text("subscriptionID", model.getSubscriptionID())) %>
<%= field(rm.getString(k + "applicationID"), text("applicationID", model.getApplicationID())) %>
<%= field(rm.getString(k + "applicationPassword"), password("applicationPassword", model.getApplicationPassword())) %>
</table>
<% } else if (step == CloudProviderAzureWizardBean.PAGE_IMPORT_PROGRESS) { %>
<p><%= h(rm.getString(k + "importing")) %></p>
<p id="progress"></p>
<% } else { %>
<% String error = model.getResultErrorMessage(); %>
<p><%= h(error != null && error.trim().length() > 0 ? error : model.getSuccessfullyAddedMessageDetail()) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
