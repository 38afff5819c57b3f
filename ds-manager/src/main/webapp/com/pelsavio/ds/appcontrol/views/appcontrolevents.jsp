<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.appcontrol.models.AppControlEventsBean" %><%
	AppControlEventsBean model = (AppControlEventsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "appControlEvents";
	String listProperties = "com.pelsavio.ds.appcontrol--AppControlEventViewer.screen";
	String listIdParameter = "appControlEventID";
	String listIdProperty = "ID";
	String[] listColumns = { "summaryLogDate", "summaryHostname", "summaryEvent", "summaryRuleset", "summaryOperation", "summaryBlockReason", "summaryPath", "summaryFileName", "summarySHA256", "summaryUser", "summaryProcessName", "repeatCount", "summaryTagsHTML", "summaryOrigin" };
	String[] listCommands = { "EXPORT" };
	String eventSettingKey = "appControlEvents.";
%><%@ include file="/WEB-INF/jspf/eventlist.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
