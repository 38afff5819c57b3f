<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.MultiTenantConfigurationWizardBean,
 com.pelsavio.ds.platform.objects.mt.MultiTenantLicenseModeType" %><%
	MultiTenantConfigurationWizardBean model = (MultiTenantConfigurationWizardBean) request.getAttribute("model");
	String k = "multiTenantConfigurationWizard.";
	MultiTenantLicenseModeType mode = model.getSelectedLicenseMode() == null ? MultiTenantLicenseModeType.PRIMARY_TENANT_INHERITANCE : model.getSelectedLicenseMode();
	boolean acPage = model.isPage(MultiTenantConfigurationWizardBean.PAGE_ACTIVATION_CODE);
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (acPage) { %>
<p><%= h(rm.getString(k + "activationCode.intro")) %></p>
<p><% for (int i = 1; i <= 7; i++) { %><input type="text" name="multitenant_ac<%= i %>" value="<%= h(model.getACPart("multitenant_ac" + i)) %>" size="6" maxlength="6"/><%= i < 7 ? " - " : "" %><% } %></p>
<% } else { for (int i = 1; i <= 7; i++) { %><%= hidden("multitenant_ac" + i, model.getACPart("multitenant_ac" + i)) %><% } } %>
<% if (model.isPage(MultiTenantConfigurationWizardBean.PAGE_LICENSE_MODE_CONFIG)) { %>
<p><%= h(rm.getString(k + "licenseMode.intro")) %></p>
<div><%= radio("selectedLicenseMode", MultiTenantLicenseModeType.PRIMARY_TENANT_INHERITANCE.getTypeCode(), mode == MultiTenantLicenseModeType.PRIMARY_TENANT_INHERITANCE, rm.getString(k + "licenseMode.inherit")) %></div>
<div><%= radio("selectedLicenseMode", MultiTenantLicenseModeType.PER_TENANT.getTypeCode(), mode == MultiTenantLicenseModeType.PER_TENANT, rm.getString(k + "licenseMode.perTenant")) %></div>
<% } else { %><%= hidden("selectedLicenseMode", mode.getTypeCode()) %><% } %>
<% if (model.isPage(MultiTenantConfigurationWizardBean.PAGE_UNSUPPORTED_DB)) { %>
<p><%= h(rm.getString(k + "unsupportedDB")) %></p>
<% } else if (model.isPage(MultiTenantConfigurationWizardBean.PAGE_ENTERPRISE_SUMMARY_CONFIGURATION) || model.isPage(MultiTenantConfigurationWizardBean.PAGE_SAAS_SUMMARY_CONFIGURATION)) { %>
<p><%= h(rm.getString(k + "summary")) %></p>
<table>
<%= show(rm.getString(k + "licenseMode"), rm.getString(k + "licenseMode." + (mode == MultiTenantLicenseModeType.PER_TENANT ? "perTenant" : "inherit"))) %>
</table>
<% } else if (model.isPage(MultiTenantConfigurationWizardBean.PAGE_MULTI_TENANT_PROGRESS)) { %>
<p id="progress"></p>
<% } else if (model.isPage(MultiTenantConfigurationWizardBean.PAGE_ERROR) || model.isPage(MultiTenantConfigurationWizardBean.PAGE_RESULTS)) { %>
<p><%= h(model.getErrors() ? model.getSummaryErrorMessage() : rm.getString(k + "success")) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
