<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CloudProviderAmazonWizardBean,
 com.pelsavio.manager.core.cloud.amazon.AwsCredentialData" %><%
	CloudProviderAmazonWizardBean model = (CloudProviderAmazonWizardBean) request.getAttribute("model");
	String k = "cloudProviderAmazonWizard.";
	int accessKey = AwsCredentialData.AwsCredentialType.ACCESS_KEY.getIntValue();
	int instanceRole = AwsCredentialData.AwsCredentialType.INSTANCE_ROLE.getIntValue();
	int crossAccount = AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE.getIntValue();
	int credentialType = model.isUseRoleChecked() ? instanceRole : model.isUseCrossAccountRoleChecked() ? crossAccount : accessKey;
	int managerType = model.isManagerInstanceUseRoleChecked() ? instanceRole : accessKey;
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.isPage(CloudProviderAmazonWizardBean.PAGE_SELECT_CONNECT_METHOD)) { %>
<p><%= h(rm.getString(k + "chooseConnectionMethod")) %></p>
<% if (model.showDSMRoleCheckBox()) { %>
<div><%= radio("credentialType", instanceRole, credentialType == instanceRole, rm.getString(k + "useInstanceRole")) %></div>
<% } %>
<div><%= radio("credentialType", accessKey, credentialType == accessKey, rm.getString(k + "useAccessKeys")) %></div>
<table>
<%= field(rm.getString(k + "accessKey"), text("cloudProviderAccessKey", model.getCloudProviderAccessKey())) %>
<%= field(rm.getString(k + "secretKey"), password("cloudProviderSecretKey", model.getCloudProviderSecretKey())) %>
</table>
<div><%= radio("credentialType", crossAccount, credentialType == crossAccount, rm.getString(k + "useCrossAccountRole"))
	.replace(" id=\"", model.isCrossAccountRoleDisabled() ? " disabled=\"disabled\" id=\"" : " id=\"") %></div>
<table>
<%= field(rm.getString(k + "crossAccountRole"), text("awsCrossAccountRole", model.getAwsCrossAccountRoleArn())) %>
<% if (model.isExternalIdEnabled()) { %>
<%= field(rm.getString(k + "externalId"), model.isExternalIdShown() ? "<code>" + h(model.getAwsExternalId()) + "</code> " + button(rm.getString(k + "externalId.hide"), "TOGGLEEXTERNALIDSHOWN", "false")
	: button(rm.getString(k + "externalId.show"), "TOGGLEEXTERNALIDSHOWN", "true")) %>
<% } %>
</table>
<% if (model.isCrossAccountRoleDisabled()) { %>
<fieldset><legend><%= h(rm.getString(k + "managerIdentity")) %></legend>
<div><%= radio("credentialTypeManagerIdentity", instanceRole, managerType == instanceRole, rm.getString(k + "useInstanceRole")) %></div>
<div><%= radio("credentialTypeManagerIdentity", accessKey, managerType == accessKey, rm.getString(k + "useAccessKeys")) %></div>
<table>
<%= field(rm.getString(k + "accessKey"), text("cloudProviderAccessKeyManagerIdentity", model.getAccessKeyManagerIdentity())) %>
<%= field(rm.getString(k + "secretKey"), password("cloudProviderSecretKeyManagerIdentity", model.getSecretKeyManagerIdentity())) %>
</table>
</fieldset>
<% } else { %>
<%= hidden("credentialTypeManagerIdentity", "") %><%= hidden("cloudProviderAccessKeyManagerIdentity", model.getAccessKeyManagerIdentity()) %><%= hidden("cloudProviderSecretKeyManagerIdentity", model.getSecretKeyManagerIdentity()) %>
<% } %>
<% if (model.isWorkspacesVisible()) { %>
<p><%= check("workspacesEnabled", model.isWorkspacesEnabled(), rm.getString(k + "workspacesEnabled")) %></p>
<% } else { %><%= hidden("workspacesEnabled", model.isWorkspacesEnabled()) %><% } %>
<% } else { %>
<%= hidden("credentialType", credentialType) %>
<%= hidden("cloudProviderAccessKey", model.getCloudProviderAccessKey()) %>
<%= hidden("cloudProviderSecretKey", model.getCloudProviderSecretKey()) %>
<%= hidden("awsCrossAccountRole", model.getAwsCrossAccountRoleArn()) %>
<%= hidden("credentialTypeManagerIdentity", managerType) %>
<%= hidden("cloudProviderAccessKeyManagerIdentity", model.getAccessKeyManagerIdentity()) %>
<%= hidden("cloudProviderSecretKeyManagerIdentity", model.getSecretKeyManagerIdentity()) %>
<%= hidden("workspacesEnabled", model.isWorkspacesEnabled()) %>
<% if (model.isPage(CloudProviderAmazonWizardBean.PAGE_IMPORT_PROGRESS)) { %>
<p><%= h(rm.getString(k + "importing")) %></p>
<p id="progress"></p>
<% } else if (model.isPage(CloudProviderAmazonWizardBean.PAGE_RESULTS)) { %>
<p><%= h(model.getResultErrorMessage() != null && model.getResultErrorMessage().length() > 0 ? model.getResultErrorMessage() : rm.getString(k + "success")) %></p>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
