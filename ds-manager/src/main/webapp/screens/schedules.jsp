<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SchedulesBean" %><%
	SchedulesBean model = (SchedulesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "schedules";
	String listProperties = "ScheduleProperties.screen";
	String listIdParameter = "scheduleID";
	String listIdProperty = "ScheduleID";
	String[] listColumns = { "name", "summaryDescription", "summarySchedule" };
	String[] listCommands = { "DUPLICATE", "DELETE", "EXPORT" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
