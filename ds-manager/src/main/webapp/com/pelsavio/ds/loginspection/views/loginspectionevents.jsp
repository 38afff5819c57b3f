<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.loginspection.models.LogInspectionEventsBean" %><%
	LogInspectionEventsBean model = (LogInspectionEventsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "logInspectionEvents";
	String listProperties = "com.pelsavio.ds.loginspection--LogInspectionEventViewer.screen";
	String listIdParameter = "logInspectionEventID";
	String listIdProperty = "ID";
	String[] listColumns = { "summaryLogDate", "summaryHostname", "summaryReason", "OSSECDescription", "summaryRank", "summarySeverity", "OSSECGroups", "OSSECProgramName", "OSSECLocation", "OSSECSourceIP", "OSSECDestinationIP", "summaryTagsHTML", "summaryOrigin" };
	String[] listCommands = { "EXPORT" };
	String eventSettingKey = "logInspectionEvents.";
%><%@ include file="/WEB-INF/jspf/eventlist.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
