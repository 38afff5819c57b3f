<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AmazonAccountPropertiesBean,
 com.pelsavio.manager.core.cloud.amazon.AwsCredentialData" %><%
	AmazonAccountPropertiesBean model = (AmazonAccountPropertiesBean) request.getAttribute("model");
	String k = "amazonAccountProperties.";
	AwsCredentialData.AwsCredentialType type = model.getCredentialType();
	int typeValue = type == null ? 0 : type.getIntValue();
	boolean edit = model.hasRightsToEdit();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<%= hidden("isExternalIdPendingUpdate", model.isExternalIdPendingUpdate()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= show(rm.getString(k + "accountID"), model.getAccountID()) %>
<%= show(rm.getString(k + "accountAlias"), model.getAccountAlias()) %>
</table>
<fieldset><legend><%= h(rm.getString(k + "credentials")) %></legend>
<div><%= radio("credentialType", AwsCredentialData.AwsCredentialType.ACCESS_KEY.getIntValue(), typeValue == AwsCredentialData.AwsCredentialType.ACCESS_KEY.getIntValue(), rm.getString(k + "credentialType.accessKey")) %></div>
<table>
<%= field(rm.getString(k + "accessKey"), text("accessKey", model.getAccessKey())) %>
<%= field(rm.getString(k + "secretKey"), password("secretKey", model.getSecretKey())) %>
</table>
<% if (model.canUseRole()) { %>
<div><%= radio("credentialType", AwsCredentialData.AwsCredentialType.INSTANCE_ROLE.getIntValue(), typeValue == AwsCredentialData.AwsCredentialType.INSTANCE_ROLE.getIntValue(), rm.getString(k + "credentialType.instanceRole")) %></div>
<% } %>
<div><%= radio("credentialType", AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE.getIntValue(), typeValue == AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE.getIntValue(), rm.getString(k + "credentialType.crossAccountRole"))
	.replace(" id=\"", model.isCrossAccountRoleDisabled() ? " disabled=\"disabled\" id=\"" : " id=\"") %></div>
<table>
<%= field(rm.getString(k + "crossAccountRole"), text("crossAccountRole", model.getCrossAccountRole())) %>
<% if (model.isExternalIdEnabled()) { %>
<%= field(rm.getString(k + "externalId"), (model.isExternalIdShown() ? "<code>" + h(model.getExternalId()) + "</code> " + button(rm.getString(k + "externalId.hide"), "TOGGLEEXTERNALIDSHOWN", "false")
	: button(rm.getString(k + "externalId.show"), "TOGGLEEXTERNALIDSHOWN", "true"))
	+ (model.isExternalIdUpToDate() ? "" : " " + h(rm.getString(k + "externalId.outOfDate")) + " " + button(rm.getString(k + "externalId.update"), "MARK_EXTERNAL_ID_TO_UPDATE", ""))) %>
<% } %>
</table>
<p><%= button(rm.getString(k + "testCredentials"), "TEST_CREDENTIALS", "") %></p>
</fieldset>
<% if (model.isWorkspaceVisible()) { %>
<p><%= check("workspacesEnabled", model.isWorkspacesEnabled(), rm.getString(k + "workspacesEnabled")) %></p>
<% } else { %><%= hidden("workspacesEnabled", model.isWorkspacesEnabled()) %><% } %>
<%= saveButtons(uiLocale, edit) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
