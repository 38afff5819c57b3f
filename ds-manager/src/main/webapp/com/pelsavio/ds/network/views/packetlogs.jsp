<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PacketLogsBean" %><%
	PacketLogsBean model = (PacketLogsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "packetLogs";
	String listProperties = "com.pelsavio.ds.network--PacketLogViewer.screen";
	String listIdParameter = "packetLogID";
	String listIdProperty = "ID";
	String[] listColumns = { "summaryLogDate", "summaryHostname", "summaryReason", "summaryAction", "summaryRank", "summaryDirection", "interface", "summaryFrame", "summaryProtocol", "flags", "summarySourceIP", "summarySourcePort", "summaryDestinationIP", "summaryDestinationPort", "packetSize", "repeatCount", "summaryTagsHTML", "summaryOrigin" };
	String[] listCommands = { "EXPORT" };
	String eventSettingKey = "packetLogs.";
%><%@ include file="/WEB-INF/jspf/eventlist.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
