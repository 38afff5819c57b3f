<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SyslogConfigurationsBean" %><%
	SyslogConfigurationsBean model = (SyslogConfigurationsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "syslogConfigurations";
	String listProperties = "SyslogProperties.screen";
	String listIdParameter = "syslogConfigurationID";
	String listIdProperty = "SyslogConfigurationID";
	String[] listColumns = { "name", "description", "source", "serverName", "serverPort", "summaryTransport", "summaryEventFormat", "summaryIncludeTimezone", "summaryFacility", "summaryCertificateExpiry", "summaryDirect", "summaryStatus", "summaryReferenced" };
	String[] listCommands = { "DUPLICATE", "DELETE", "EXPORT" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
