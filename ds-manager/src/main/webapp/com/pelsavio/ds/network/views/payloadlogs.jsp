<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PayloadLogsBean" %><%
	PayloadLogsBean model = (PayloadLogsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "payloadLogs";
	String listProperties = "com.pelsavio.ds.network--PayloadLogViewer.screen";
	String listIdParameter = "payloadLogID";
	String listIdProperty = "ID";
	String[] listColumns = { "summaryLogDate", "summaryHostname", "summaryReason", "summaryAction", "summaryRank", "summarySeverity", "summaryFlow", "summaryDirection", "interface", "summaryProtocol", "summarySourceIP", "summarySourcePort", "summaryDestinationIP", "summaryDestinationPort", "repeatCount", "summaryTagsHTML", "summaryOrigin" };
	String[] listCommands = { "EXPORT" };
	String eventSettingKey = "payloadLogs.";
%><%@ include file="/WEB-INF/jspf/eventlist.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
