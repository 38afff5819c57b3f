<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.containercontrol.models.ContainerControlEventsBean" %><%
	ContainerControlEventsBean model = (ContainerControlEventsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "containerControlEvents";
	String listProperties = "com.pelsavio.ds.containercontrol--ContainerControlEventViewer.screen";
	String listIdParameter = "containerControlEventID";
	String listIdProperty = "ID";
	String[] listColumns = { "summaryLogDate", "summaryHostname", "summaryBlockReason", "summaryActionTaken", "containerControlRepositoryTag", "containerControlImageDigest", "containerControlDockerAction" };
	String[] listCommands = { "EXPORT" };
	String eventSettingKey = "containerControlEvents.";
%><%@ include file="/WEB-INF/jspf/eventlist.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
