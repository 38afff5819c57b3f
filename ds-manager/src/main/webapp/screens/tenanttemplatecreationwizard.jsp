<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TenantTemplateCreationWizardBean,
 com.pelsavio.ds.platform.objects.mt.TenantInfo" %><%
	TenantTemplateCreationWizardBean model = (TenantTemplateCreationWizardBean) request.getAttribute("model");
	String k = "tenantTemplateCreationWizard.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.isPage(TenantTemplateCreationWizardBean.PAGE_CREATION_TEMPLATE)) { %>
<p><%= h(rm.getString(k + "intro")) %></p>
<p><select name="tenantId" id="tenantId">
<% for (TenantInfo tenant : model.getTenantSelectOptions()) { %><%= option(tenant.getID(), tenant.getTenantName(), String.valueOf(tenant.getID()).equals(model.getSelectedTenantId())) %><% } %>
</select></p>
<% } else { %>
<%= hidden("tenantId", model.getSelectedTenantId()) %>
<% if (model.isPage(TenantTemplateCreationWizardBean.PAGE_CREATION_CONFIRM)) { %>
<p><%= h(rm.format(k + "confirm", new Object[] { model.getTenantName() })) %></p>
<% } else if (model.isPage(TenantTemplateCreationWizardBean.PAGE_CREATION_PROGRESS)) { %>
<p><%= h(rm.getString(k + "creating")) %></p>
<p id="progress"></p>
<% } else { %>
<p><%= h(model.getResultMessage()) %></p>
<% if (model.getErrors()) { %><p class="error"><%= h(model.getSummaryErrorMessage()) %></p><% } %>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
