<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TenantsDatabaseServersBean" %><%
	TenantsDatabaseServersBean model = (TenantsDatabaseServersBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = null;
	String listKey = "tenantsDatabaseServers";
	String listProperties = model.canCreate() ? "TenantsDatabaseServerProperties.screen" : null;
	String listIdParameter = "tenantDatabaseServerID";
	String listIdProperty = "TenantDatabaseServerID";
	String[] listColumns = { "name", "ipAddress" };
	String[] listCommands = model.canDelete() ? new String[] { "DELETE" } : new String[0];
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
