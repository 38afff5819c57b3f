<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ContactsBean" %><%
	ContactsBean model = (ContactsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "contacts";
	String listProperties = "ContactProperties.screen";
	String listIdParameter = "contactID";
	String listIdProperty = "ContactID";
	String[] listColumns = { "name", "summaryDescription", "autoJoinedAdministratorRole", "phoneNumber", "mobileNumber", "pagerNumber", "emailAddress" };
	String[] listCommands = new String[] { "DELETE" };
	pageContext.setAttribute("listNewId", 0);
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
