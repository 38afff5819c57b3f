<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.ConnectionTypesBean" %><%
	ConnectionTypesBean model = (ConnectionTypesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%@ include file="/WEB-INF/jspf/assign.jspf" %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "connectionTypes";
	String listProperties = "com.pelsavio.ds.network--ConnectionTypeProperties.screen";
	String listIdParameter = "connectionTypeID";
	String listIdProperty = "connectionTypeID";
	String[] listColumns = new String[] { "name", "summaryDescription", "summaryDirection", "summaryProtocol", "summaryProtocolDetails", "version", "tags" };
	String[] listCommands = model.isEditorMode() ? new String[] { "DUPLICATE", "DELETE", "CHECKOUT", "CANCELCHECKOUT" } : new String[] { "DUPLICATE", "DELETE" };
	pageContext.setAttribute("listNewId", "0");
	if (model.isAssigning()) {
		pageContext.setAttribute("listOpen", "com.pelsavio.ds.network--ConnectionTypeOverride.screen?" + model.getAssignQuery());
	}
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
