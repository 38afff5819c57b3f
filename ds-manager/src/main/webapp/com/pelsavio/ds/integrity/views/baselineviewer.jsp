<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.integrity.models.BaselineViewerBean" %><%
	BaselineViewerBean model = (BaselineViewerBean) request.getAttribute("model");
	pageContext.setAttribute("listNoNew", Boolean.TRUE);
	StringBuilder entityIDs = new StringBuilder();
	if (model.getList() != null) {
		for (Object entity : model.getList()) {
			entityIDs.append(entityIDs.length() == 0 ? "" : ",").append(prop(entity, "entityID"));
		}
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%= hidden("hostID", model.getHostID()) %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "baselineViewer";
	String listProperties = "com.pelsavio.ds.integrity--EntityProperties.screen?list=" + entityIDs;
	String listIdParameter = "entityID";
	String listIdProperty = "entityID";
	String[] listColumns = { "key", "summaryType", "summaryFingerPrinted", "summaryIMRuleName" };
	String[] listCommands = { };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
