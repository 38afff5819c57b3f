<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.awsmarketplace.models.MeteredBillingDataBean" %><%
	MeteredBillingDataBean model = (MeteredBillingDataBean) request.getAttribute("model");
	pageContext.setAttribute("listNoNew", Boolean.TRUE);
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%= timeFilterBar(model.getTimeRange(), 0, 0, 0, null, coreRM, "RESETPAGING") %>
<%= savedSearchBar(model, MeteredBillingDataBean.SCREEN_SETTING_KEY, coreRM) %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "meteredBillingData";
	String listProperties = "com.pelsavio.ds.awsmarketplace--BillingDetails.screen";
	String listIdParameter = "meteredBillingDataID";
	String listIdProperty = "meteredBillingDataID";
	String[] listColumns = { "summaryIntervalEnding", "summaryVariant", "quantity", "billedStateIcon", "summaryBilledState" };
	String[] listCommands = { "EXPORT" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
