<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.EventsBean" %><%
	EventsBean model = (EventsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%= timeFilterBar(model.getTimeRange(), 0, 0, 0, null, coreRM, "RESETPAGING") %>
<%= hostFilterBar(model, coreRM, model.showAllHosts(), model.showMyHosts(), "RESETPAGING") %>
<%= tagFilterBar(model.getTagFilter(), coreRM, "RESETPAGING") %>
<%= savedSearchBar(model, EventsBean.SCREEN_SETTING_KEY, coreRM) %>
<div class="toolbar">
<%= openSelectedButton(rm.getString("events.view"), "EventViewer.screen", "systemEventID") %>
<%= scriptButton(rm.getString("events.tag"), "openForSelected('TagWizard.screen?startingPage=AddTags&type=" + com.dranotix.manager.core.tagging.TaggingStatics.TYPE_SYSTEM_EVENT + "','objectIDs','mainTable',false);") %>
</div>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "events";
	String listProperties = "EventViewer.screen";
	String listIdParameter = "systemEventID";
	String listIdProperty = "ID";
	String[] listColumns = { "summaryTime", "summarySeverity", "number", "summaryTitle", "targetName", "summaryActionBy", "summaryTagsHTML", "summaryOrigin" };
	String[] listCommands = { "EXPORT" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
