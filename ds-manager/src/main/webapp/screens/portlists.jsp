<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.PortListsBean" %><%
	PortListsBean model = (PortListsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "portLists";
	String listProperties = "PortListProperties.screen";
	String listIdParameter = "portListID";
	String listIdProperty = "PortListID";
	String[] listColumns = { "name", "summaryDescription", "summaryVersionControlIcon", "details", "version" };
	String[] listCommands = model.isEditorMode() ? new String[] { "DUPLICATE", "DELETE", "EXPORT", "CHECKOUT", "CANCELCHECKOUT" } : new String[] { "DUPLICATE", "DELETE", "EXPORT" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
