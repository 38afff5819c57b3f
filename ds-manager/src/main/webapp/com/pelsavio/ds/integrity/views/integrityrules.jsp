<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.integrity.models.IntegrityRulesBean" %><%
	IntegrityRulesBean model = (IntegrityRulesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%@ include file="/WEB-INF/jspf/assign.jspf" %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "integrityRules";
	String listProperties = "com.pelsavio.ds.integrity--IntegrityRuleProperties.screen";
	String listIdParameter = "integrityRuleID";
	pageContext.setAttribute("listNewId", "0");
	String listIdProperty = "integrityRuleID";
	String[] listColumns = model.isAssigning() ? new String[] { "controlCheck", "fullName", "summarySeverityHTML", "summaryType", "summaryIssued", "alertIcon", "tags" } : new String[] { "fullName", "summaryDescription", "summarySeverityHTML", "summaryType", "summaryIssued", "version", "alertIcon", "tags", "summaryMinimumAgentVersion" };
	String[] listCommands = model.isEditorMode() ? new String[] { "DUPLICATE", "DELETE", "ALERTONANYHOST", "DONOTALERT", "ALLOWONCHANGEON", "ALLOWONCHANGEOFF", "CHECKOUT", "CANCELCHECKOUT" } : new String[] { "DUPLICATE", "DELETE", "ALERTONANYHOST", "DONOTALERT", "ALLOWONCHANGEON", "ALLOWONCHANGEOFF" };
	if (model.isAssigning()) {
		pageContext.setAttribute("listOpen", "com.pelsavio.ds.integrity--IntegrityRuleOverride.screen?" + model.getAssignQuery());
	}
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
