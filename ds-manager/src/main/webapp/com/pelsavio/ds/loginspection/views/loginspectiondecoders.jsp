<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.loginspection.models.LogInspectionDecodersBean" %><%
	LogInspectionDecodersBean model = (LogInspectionDecodersBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "logInspectionDecoders";
	String listProperties = "com.pelsavio.ds.loginspection--LogInspectionDecoderProperties.screen";
	String listIdParameter = "logInspectionDecoderID";
	pageContext.setAttribute("listNewId", "0");
	String listIdProperty = "logInspectionDecoderID";
	String[] listColumns = new String[] { "fullName", "summaryDescription", "summaryType", "summaryIssued", "version", "tags", "summaryMinimumAgentVersion", "sortOrder" };
	String[] listCommands = model.isEditorMode() ? new String[] { "DUPLICATE", "DELETE", "CHECKOUT", "CANCELCHECKOUT" } : new String[] { "DUPLICATE", "DELETE" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
