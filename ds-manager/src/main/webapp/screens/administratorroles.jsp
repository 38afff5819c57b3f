<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AdministratorRolesBean" %><%
	AdministratorRolesBean model = (AdministratorRolesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "administratorRoles";
	String listProperties = "AdministratorRoleProperties.screen";
	String listIdParameter = "administratorRoleID";
	String listIdProperty = "AdministratorRoleID";
	String[] listColumns = { "name", "summaryDescription" };
	String[] listCommands = new String[] { "DUPLICATE", "DELETE" };
	pageContext.setAttribute("listNewId", 0);
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
