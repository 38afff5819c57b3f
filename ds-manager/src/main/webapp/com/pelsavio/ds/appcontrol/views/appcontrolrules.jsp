<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.appcontrol.models.AppControlRulesBean" %><%
	AppControlRulesBean model = (AppControlRulesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%= hidden("rulesetID", model.getRulesetID()) %>
<%= hidden("dataGUID", model.getDataGUID()) %>
<%= hidden("listGUID", model.getListGUID()) %>
<%= hidden("isFileRuleset", model.isFileRuleset()) %>
<%= hidden("isPostback", "true") %>
<%= hidden("searchOpen", "true") %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "appControlRules";
	String listProperties = null;
	String listIdParameter = "ruleID";
	String listIdProperty = "ruleID";
	String[] listColumns = model.isFileRuleset() ? new String[] { "summaryActionHTML", "summaryFileName", "summaryPath", "summaryFileSize", "sha256", "summaryUser", "summaryDate" }
		: new String[] { "summaryActionHTML", "sha256", "description", "summaryUser", "summaryDate" };
	String[] listCommands = { "ALLOW", "BLOCK", "TOGGLE", "DELETE" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
