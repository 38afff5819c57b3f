<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.loginspection.models.LogInspectionRulesBean,
 com.pelsavio.ds.loginspection.models.LogInspectionDecodersBean" %><%
	LogInspectionRulesBean model = (LogInspectionRulesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%@ include file="/WEB-INF/jspf/assign.jspf" %>
<p><%= scriptButton(rm.getString("logInspectionRules.decoders"), "windowOpen(" + js("com.pelsavio.ds.loginspection--LogInspectionDecoders.screen") + ",'LogInspectionDecoders',"
	+ LogInspectionDecodersBean.DIALOG_DEFAULT_WIDTH + "," + LogInspectionDecodersBean.DIALOG_DEFAULT_HEIGHT + ");") %></p>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "logInspectionRules";
	String listProperties = "com.pelsavio.ds.loginspection--LogInspectionRuleProperties.screen";
	String listIdParameter = "logInspectionRuleID";
	pageContext.setAttribute("listNewId", "0");
	String listIdProperty = "logInspectionRuleID";
	String[] listColumns = model.isAssigning() ? new String[] { "controlCheck", "fullName", "summarySeverityHTML", "summaryType", "summaryIssued", "alertIcon", "tags" } : new String[] { "fullName", "summaryDescription", "summarySeverityHTML", "summaryType", "summaryIssued", "version", "alertIcon", "tags", "summaryMinimumAgentVersion", "sortOrder" };
	String[] listCommands = model.isEditorMode() ? new String[] { "DUPLICATE", "DELETE", "ALERTONANYHOST", "DONOTALERT", "CHECKOUT", "CANCELCHECKOUT" } : new String[] { "DUPLICATE", "DELETE", "ALERTONANYHOST", "DONOTALERT" };
	if (model.isAssigning()) {
		pageContext.setAttribute("listOpen", "com.pelsavio.ds.loginspection--LogInspectionRuleOverride.screen?" + model.getAssignQuery());
	}
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
