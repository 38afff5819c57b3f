<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DetectionRulesBean" %><%
	DetectionRulesBean model = (DetectionRulesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "detectionRules";
	String listProperties = "DetectionRuleProperties.screen";
	String listIdParameter = "detectionRuleID";
	String listIdProperty = "detectionRuleID";
	String[] listColumns = { "name", "summaryDescription", "summaryExpressionName", "version", "summaryIsEnabled" };
	String[] listCommands = { "DUPLICATE", "DELETE", "ENABLERULES", "DISABLERULES", "CHECKOUT", "CANCELCHECKOUT" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
