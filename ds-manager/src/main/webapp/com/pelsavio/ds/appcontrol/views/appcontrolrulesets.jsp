<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.appcontrol.models.AppControlRulesetsBean" %><%
	AppControlRulesetsBean model = (AppControlRulesetsBean) request.getAttribute("model");
	pageContext.setAttribute("listNoNew", Boolean.TRUE);
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<% if (!model.isFeatureLicensed()) { %><p class="warning"><%= h(rm.getString("appControlRulesets.notLicensed")) %></p><% } %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "appControlRulesets";
	String listProperties = "com.pelsavio.ds.appcontrol--AppControlRulesetProperties.screen";
	String listIdParameter = "rulesetID";
	String listIdProperty = "rulesetID";
	String[] listColumns = { "name", "description", "summaryType", "summaryCreated", "summaryLastUpdated" };
	String[] listCommands = { "DELETE" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
