<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.StatefulFiltersBean" %><%
	StatefulFiltersBean model = (StatefulFiltersBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "statefulFilters";
	String listProperties = "com.pelsavio.ds.network--StatefulFilterProperties.screen";
	String listIdParameter = "statefulFilterID";
	String listIdProperty = "statefulFilterID";
	String[] listColumns = new String[] { "name", "summaryDescription" };
	String[] listCommands = new String[] { "DUPLICATE", "DELETE" };
	pageContext.setAttribute("listNewId", "0");
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
