<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PayloadFilter2sBean" %><%
	PayloadFilter2sBean model = (PayloadFilter2sBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%@ include file="/WEB-INF/jspf/assign.jspf" %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "payloadFilter2s";
	String listProperties = "com.pelsavio.ds.network--PayloadFilter2Properties.screen";
	String listIdParameter = "payloadFilter2ID";
	String listIdProperty = "payloadFilter2ID";
	String[] listColumns = model.isAssigning() ? new String[] { "controlCheck", "fullName", "summaryConnectionType", "summaryPriority", "summarySeverityHTML", "summaryMode", "summaryType", "summaryCVE", "summaryIssued", "alertIcon" } : new String[] { "fullName", "summaryDescription", "summaryConnectionType", "summaryPriority", "summarySeverityHTML", "summaryMode", "summaryType", "summaryCVE", "summaryIssued", "version", "alertIcon" };
	String[] listCommands = new String[] { "DUPLICATE", "DELETE", "EXPORT", "ALERTONANYHOST", "DONOTALERT", "ENABLELOGGING", "DISABLELOGGING", "DETECTONLYMODE", "PREVENTMODE" };
	pageContext.setAttribute("listNewId", "0");
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
