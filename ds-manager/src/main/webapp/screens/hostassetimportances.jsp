<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HostAssetImportancesBean" %><%
	HostAssetImportancesBean model = (HostAssetImportancesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = null;
	String listKey = "hostAssetImportances";
	String listProperties = "HostAssetImportanceProperties.screen";
	String listIdParameter = "hostAssetImportanceID";
	String listIdProperty = "HostAssetImportanceID";
	String[] listColumns = { "name", "rank" };
	String[] listCommands = { "DELETE" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
