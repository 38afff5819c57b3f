<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.RelayListsBean" %><%
	RelayListsBean model = (RelayListsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = null;
	String listKey = "relayLists";
	String listProperties = "RelayListProperties.screen";
	String listIdParameter = "relayListID";
	String listIdProperty = "relayListID";
	String[] listColumns = { "relayListName", "summaryIAUProxyName", "summaryUpdateSource", "description" };
	String[] listCommands = { "DELETE" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
