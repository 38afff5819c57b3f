<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ScheduledTasksBean" %><%
	ScheduledTasksBean model = (ScheduledTasksBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%= hidden("eventBased", model.isEventBased()) %>
<%= hidden("embeddedForReport", model.isEmbeddedForReport()) %>
<div class="toolbar">
<%= openButton(rm.getString(model.isEventBased() ? "eventBasedTasks.new" : "scheduledTasks.new"),
	model.isEventBased() ? "EventBasedTaskWizard.screen" : "ScheduledTaskWizard.screen" + (model.isEmbeddedForReport() ? "?scheduledReportType=" + model.getScheduledReportType() : "")) %>
</div>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = model.isEventBased() ? "eventBasedTasks" : "scheduledTasks";
	String listProperties = model.isEventBased() ? "EventBasedTaskProperties.screen" : "ScheduledTaskProperties.screen";
	String listIdParameter = "scheduledTaskID";
	String listIdProperty = "scheduledTaskID";
	String[] listColumns = model.isEventBased() ? new String[] { "name", "summaryType", "summaryDetails", "enabledIcon" }
		: new String[] { "name", "summaryType", "summarySchedule", "summaryLastRun", "summaryNextRun", "summaryDetails", "enabledIcon" };
	String[] listCommands = model.isEventBased() ? new String[] { "DUPLICATE", "DELETE", "ENABLE", "DISABLE" }
		: new String[] { "DUPLICATE", "DELETE", "ENABLE", "DISABLE", "EXECUTE" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
