<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TrendSoftwareUpdatesBean" %><%
	TrendSoftwareUpdatesBean model = (TrendSoftwareUpdatesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "trendSoftwareUpdates";
	String listProperties = null;
	String listIdParameter = "softwareUpdateEntryID";
	String listIdProperty = "softwareUpdateEntryID";
	String[] listColumns = { "icon", "summaryName", "summaryPlatform", "version", "summaryReleaseType", "summaryReleaseDate", "downloadedIcon", "downloadedTooltip" };
	String[] listCommands = { "DOWNLOAD", "CLEARERROR" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
