<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CloudProviderPropertiesBean,
 com.pelsavio.manager.core.cloud.api.impl.CloudProvider" %><%
	CloudProviderPropertiesBean model = (CloudProviderPropertiesBean) request.getAttribute("model");
	String k = "cloudProviderProperties.";
	CloudProvider type = model.getCloudProviderType();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= show(rm.getString(k + "cloudProvider"), model.getCloudProviderName()) %>
<% if (type == CloudProvider.AMAZON) { %>
<%= show(rm.getString(k + "partition"), model.getCloudPartitionName()) %>
<%= field(rm.getString(k + "accessKey"), text("accessKey", model.getAccessKey())) %>
<%= field(rm.getString(k + "secretKey"), password("secretKey", model.getObfuscatedCloudProviderSecretKey())) %>
<% } else if (type == CloudProvider.VCLOUD_PRIVATE_CLOUD) { %>
<%= field(rm.getString(k + "endpoint"), text("cloudProviderEndpoint", model.getCloudProviderEndpoint())) %>
<%= field(rm.getString(k + "userId"), text("cloudProviderUserId", model.getCloudProviderUserId())) %>
<%= field(rm.getString(k + "userPassword"), password("cloudProviderUserPassword", model.getObfuscatedCloudProviderUserPassword())) %>
<% } else if (type == CloudProvider.AZURE) { %>
<%= field(rm.getString(k + "subscriptionID"), text("subscriptionID", model.getSubscriptionID())) %>
<%= field(rm.getString(k + "certificatePassword"), password("certificatePassword", "")) %>
<% } else if (type == CloudProvider.AZURE_ARM) { %>
<%= show(rm.getString(k + "azureAdID"), model.getAzureAdID()) %>
<%= show(rm.getString(k + "subscriptionID"), model.getSubscriptionIDArm()) %>
<%= field(rm.getString(k + "applicationName"), text("applicationName", model.getApplicationName())) %>
<%= field(rm.getString(k + "applicationID"), text("applicationID", model.getApplicationID())) %>
<%= field(rm.getString(k + "applicationPassword"), password("applicationPassword", model.getObfuscatedApplicationPassword())) %>
<% } %>
<%= field("", check("realTimeSyncTaskFlag", Boolean.TRUE.equals(model.getRealTimeSyncTaskFlag()), rm.getString(k + "realTimeSync"))) %>
</table>
<p>
<%= button(rm.getString(k + "synchronizeNow"), "SYNCHRONIZE_NOW", "") %>
<% if (type == CloudProvider.AZURE_ARM) { %><%= button(rm.getString(k + "testConnection"), "TEST_CLOUD_PROVIDER_CONNECTION", "") %><% } %>
<% if (model.enableMigrationFunction()) { %><%= button(rm.getString(k + "migrateToArm"), "MIGRATE_TO_ARM", "") %><% } %>
</p>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
