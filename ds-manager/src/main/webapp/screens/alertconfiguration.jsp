<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AlertConfigurationBean" %><%
	AlertConfigurationBean model = (AlertConfigurationBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = null;
	String listKey = "alertConfiguration";
	String listProperties = "AlertTypeProperties.screen";
	String listIdParameter = "alertTypeID";
	String listIdProperty = "alertTypeConfigurationID";
	String[] listColumns = { "icon", "summaryName", "summarySeverity", "alertOnIcon" };
	String[] listCommands = {};
	pageContext.setAttribute("listNoNew", Boolean.TRUE);
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
