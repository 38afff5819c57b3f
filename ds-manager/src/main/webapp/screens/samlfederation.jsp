<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SAMLFederationBean" %><%
	SAMLFederationBean model = (SAMLFederationBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<fieldset><legend><%= h(rm.getString("sAMLFederation.serviceProvider")) %></legend>
<% if (model.isShowServiceProviderGettingStarted()) { %>
<p><%= h(rm.getString("sAMLFederation.serviceProvider.gettingStarted")) %></p>
<%= openButton(rm.getString("sAMLFederation.serviceProvider.configure"), "SAMLServiceProviderWizard.screen") %>
<% } else { %>
<table>
<%= show(rm.getString("sAMLFederation.entityID"), model.getServiceProviderEntityID()) %>
<%= show(rm.getString("sAMLFederation.serviceName"), model.getServiceProviderServiceName()) %>
<%= show(rm.getString("sAMLFederation.validUntil"), model.getServiceProviderValidUntilDate()) %>
</table>
<%= button(rm.getString("sAMLFederation.exportMetadata"), "EXPORT", "") %>
<%= openButton(rm.getString("sAMLFederation.serviceProvider.update"), "SAMLServiceProviderWizard.screen") %>
<% } %>
</fieldset>
<fieldset><legend><%= h(rm.getString("sAMLFederation.identityProviders")) %></legend>
<% if (model.isShowIDPGettingStarted()) { %><p><%= h(rm.getString("sAMLFederation.identityProviders.gettingStarted")) %></p><% } %>
<%= openButton(rm.getString("sAMLFederation.identityProviders.new"), "SAMLIdentityProviderWizard.screen") %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = null;
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "sAMLFederation";
	String listProperties = "SAMLIdentityProviderProperties.screen";
	String listIdParameter = "samlIdentityProviderID";
	String listIdProperty = "sAMLIdentityProviderID";
	String[] listColumns = { "name", "description", "summaryCreated", "summaryUpdated", "summaryValidUntil", "summaryURN" };
	String[] listCommands = { "DELETE" };
	pageContext.setAttribute("listNewId", 0);
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
</fieldset>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
