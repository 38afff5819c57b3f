<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.MACListsBean" %><%
	MACListsBean model = (MACListsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "mACLists";
	String listProperties = "com.pelsavio.ds.network--MACListProperties.screen";
	String listIdParameter = "mACListID";
	String listIdProperty = "MACListID";
	String[] listColumns = { "name", "summaryDescription", "details" };
	String[] listCommands = new String[] { "DUPLICATE", "DELETE", "EXPORT" };
	pageContext.setAttribute("listNewId", "0");
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
