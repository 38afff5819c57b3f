<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CloudProviderMigrateAzureAppBean" %><%
	CloudProviderMigrateAzureAppBean model = (CloudProviderMigrateAzureAppBean) request.getAttribute("model");
	String k = "cloudProviderMigrateAzureApp.";
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<%= hidden("subscriptionID", model.getSubscriptionID()) %>
<% if (step == CloudProviderMigrateAzureAppBean.PAGE_MANUAL_CONFIGURE_APPLICATION) { %>
<table>
<%= show(rm.getString(k + "subscriptionID"), model.getSubscriptionID()) %>
<%= field(rm.getString(k + "displayName"), text("displayName", model.getDisplayName())) %>
<%= field(rm.getString(k + "azureAdID"), text("azureAdID", model.getAzureAdID())) %>
<%= field(rm.getString(k + "applicationID"), text("applicationID", model.getApplicationID())) %>
<%= field(rm.getString(k + "applicationPassword"), password("applicationPassword", model.getApplicationPassword())) %>
</table>
<% } else { %>
<h2><%= h(model.getSummaryMessageTitle()) %></h2>
<p><%= h(model.getSummaryMessageDetail()) %></p>
<% if (step == CloudProviderMigrateAzureAppBean.PAGE_RESULTS_SUCCESS) { %><p><%= h(model.getSummaryMessageInfo()) %></p><% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
