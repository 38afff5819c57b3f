<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.integrity.models.IntegrityEventsBean" %><%
	IntegrityEventsBean model = (IntegrityEventsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "integrityEvents";
	String listProperties = "com.pelsavio.ds.integrity--IntegrityEventViewer.screen";
	String listIdParameter = "integrityEventID";
	String listIdProperty = "ID";
	String[] listColumns = { "summaryLogDate", "summaryHostname", "summaryReason", "summaryChange", "summaryRank", "summarySeverity", "summaryType", "summaryKey", "summaryUser", "summaryProcess", "summaryTagsHTML", "summaryOrigin" };
	String[] listCommands = { "EXPORT" };
	String eventSettingKey = "integrityEvents.";
%><%@ include file="/WEB-INF/jspf/eventlist.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
