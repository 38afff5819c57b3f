<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TenantDatabaseUpgradeWizardBean" %><%
	TenantDatabaseUpgradeWizardBean model = (TenantDatabaseUpgradeWizardBean) request.getAttribute("model");
	String k = "tenantDatabaseUpgradeWizard.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("tenantId", model.getSelectedTenantId()) %>
<% if (model.isPage(TenantDatabaseUpgradeWizardBean.PAGE_UPGRADE_CONFIRM)) { %>
<p><%= h(rm.format(k + "confirm", new Object[] { model.getTenantName() })) %></p>
<% } else if (model.isPage(TenantDatabaseUpgradeWizardBean.PAGE_UPGRADE_PROGRESS)) { %>
<p><%= h(rm.getString(k + "upgrading")) %></p>
<p id="progress"></p>
<% } else { %>
<p><%= h(model.getResultMessage()) %></p>
<% if (model.getErrors()) { %><p class="error"><%= h(model.getSummaryErrorMessage()) %></p><% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
