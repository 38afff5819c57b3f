<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.NodeManagerBean" %><%
	NodeManagerBean model = (NodeManagerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = null;
	Grouping2 listGrouping = null;
	AdvancedSearch2<?> listSearch = null;
	String listKey = "nodeManager";
	String listProperties = "ManagerNodeProperties.screen";
	String listIdParameter = "managerNodeID";
	String listIdProperty = "managerNodeID";
	String[] listColumns = { "icon", "managerHostname", "summaryStatus", "version" };
	String[] listCommands = {};
	pageContext.setAttribute("listNoNew", Boolean.TRUE);
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
