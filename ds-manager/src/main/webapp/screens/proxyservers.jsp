<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ProxyServersBean" %><%
	ProxyServersBean model = (ProxyServersBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "proxyServers";
	String listProperties = "ProxyProperties.screen";
	String listIdParameter = "proxyID";
	String listIdProperty = "ProxyID";
	String[] listColumns = { "name", "summaryDescription", "summaryProtocol", "address", "port" };
	String[] listCommands = { "DUPLICATE", "DELETE", "EXPORT" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
