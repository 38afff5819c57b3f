<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.RuleContextsBean" %><%
	RuleContextsBean model = (RuleContextsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "ruleContexts";
	String listProperties = "com.pelsavio.ds.network--RuleContextProperties.screen";
	String listIdParameter = "ruleContextID";
	String listIdProperty = "RuleContextID";
	String[] listColumns = { "name", "summaryDescription", "summaryVersionControlIcon", "summaryOnDomainStatus", "version" };
	String[] listCommands = new String[] { "DUPLICATE", "DELETE", "EXPORT" };
	pageContext.setAttribute("listNewId", "0");
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
